package com.jalvelio.util.text;

public final class FormatUtils {
	private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB"};

	private FormatUtils() {
	}

	/**
	 * A size in the largest unit that keeps the number at 1 or more, never below kilobytes, e.g.
	 * "0.5 KB", "1.5 MB".
	 */
	public static String formatDiskSizeMinimumKiloByte(long bytes) {
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format("%.1f %s", size, UNITS[unit]);
	}
}
