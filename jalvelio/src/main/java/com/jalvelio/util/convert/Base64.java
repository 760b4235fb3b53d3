package com.jalvelio.util.convert;

/**
 * Standard Base64 text.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Never throws: characters outside the Base64 alphabet, padding among them, are skipped, and a
	 * last unit of one character, which holds no whole byte, is dropped.
	 */
	public static byte[] decode(byte[] text) {
		StringBuilder units = new StringBuilder(text.length);
		for (byte b : text) {
			char c = (char) b;
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '/') {
				units.append(c);
			}
		}
		if (units.length() % 4 == 1) {
			units.setLength(units.length() - 1);
		}
		return java.util.Base64.getDecoder().decode(units.toString());
	}
}
