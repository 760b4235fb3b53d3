/*
 * Detects Windows 8 or later from the os.name and os.version system properties.
 */
package com.jalvelio.util.os;

public final class OperatingSystem {
	private OperatingSystem() {
	}

	/**
	 * True on Windows 8 / Server 2012 (version 6.2) and later.
	 */
	public static boolean isWin8Plus() {
		if (!System.getProperty("os.name", "").startsWith("Windows")) {
			return false;
		}
		// Example: "10.0" gives major 10 and true; "6.1" gives 6 and 1, so false.
		String[] version = System.getProperty("os.version", "0.0").split("\\.");
		int major = Integer.parseInt(version[0]);
		int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
		return major > 6 || (major == 6 && minor >= 2);
	}
}
