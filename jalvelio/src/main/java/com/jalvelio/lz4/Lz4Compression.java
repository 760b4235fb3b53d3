package com.jalvelio.lz4;

import java.io.IOException;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 block compression through lz4-java.
 */
public class Lz4Compression {
	private static final LZ4Factory FACTORY = LZ4Factory.fastestInstance();

	public int getMaxCompressedSize(int uncompressedSize) {
		return FACTORY.fastCompressor().maxCompressedLength(uncompressedSize);
	}

	/**
	 * @return the compressed size
	 */
	public int compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) {
		return FACTORY.fastCompressor().compress(src, srcOffset, length, dest, destOffset, dest.length - destOffset);
	}

	/**
	 * @return the decompressed size
	 * @throws IOException when the data is not LZ4 or does not fit in dest
	 */
	public int decompress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) throws IOException {
		try {
			return FACTORY.safeDecompressor().decompress(src, srcOffset, length, dest, destOffset);
		} catch (LZ4Exception e) {
			throw new IOException("Invalid LZ4 data: " + e.getMessage(), e);
		}
	}
}
