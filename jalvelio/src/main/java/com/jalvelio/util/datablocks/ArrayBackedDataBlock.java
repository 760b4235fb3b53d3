/*
 * Presents a slice of a byte array as a DataBlock. wrap checks the bounds before the private
 * constructor wraps the whole array, so readers must start at getDataOffset and read
 * getDataSizeBytes bytes.
 */
package com.jalvelio.util.datablocks;

import java.nio.ByteBuffer;

/**
 * A data block over part of a byte array, which it shares rather than copies.
 */
public final class ArrayBackedDataBlock implements DataBlock {
	private final ByteBuffer buffer;
	private final int offset;
	private final int size;

	private ArrayBackedDataBlock(byte[] array, int offset, int size) {
		this.buffer = ByteBuffer.wrap(array);
		this.offset = offset;
		this.size = size;
	}

	public static ArrayBackedDataBlock wrap(byte[] array, int offset, int size) {
		// Example: a 10-byte array accepts offset 4 with size 6 (4+6=10) but rejects size 7; a
		// size of 0 is accepted.
		if (offset < 0 || size < 0 || offset + size > array.length) {
			throw new IndexOutOfBoundsException("Block " + offset + "+" + size + " outside " + array.length + " bytes");
		}
		return new ArrayBackedDataBlock(array, offset, size);
	}

	public ByteBuffer getDataBuffer() {
		return buffer;
	}

	public int getDataOffset() {
		return offset;
	}

	public int getDataSizeBytes() {
		return size;
	}
}
