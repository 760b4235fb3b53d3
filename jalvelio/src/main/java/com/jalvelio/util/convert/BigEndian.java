package com.jalvelio.util.convert;

public final class BigEndian {
	private BigEndian() {
	}

	/**
	 * Writes <code>value</code> into the four bytes from <code>offset</code>, most significant
	 * first.
	 */
	public static void putInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}
}
