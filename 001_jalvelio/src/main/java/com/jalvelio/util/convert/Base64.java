package com.jalvelio.util.convert;

import java.nio.charset.StandardCharsets;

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
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] decode(byte[] text) {
		return java.util.Base64.getDecoder().decode(new String(text, StandardCharsets.US_ASCII).trim());
	}
}
