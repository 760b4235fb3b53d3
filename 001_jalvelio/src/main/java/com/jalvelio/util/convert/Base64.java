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
	 * Characters outside the Base64 alphabet are skipped.
	 *
	 * @throws IllegalArgumentException when the padding is wrong
	 */
	public static byte[] decode(byte[] text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
