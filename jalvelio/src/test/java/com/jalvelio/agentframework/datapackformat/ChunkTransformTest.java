/*
 * Tests the LZ4 and zlib chunk transforms. Generated data is compressed into an iterator of
 * blocks, the blocks are joined into one array, and the array is decompressed back and compared.
 * roundTrip checks the optional four-byte big-endian signature, skips it, and passes a context
 * value to the decompressor; the tests use the input length or 4096. Further tests check that a
 * non-thread-safe LZ4 compressor reuses its output array and that corrupt input raises
 * IOException.
 */
package com.jalvelio.agentframework.datapackformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.agentframework.datapackformat.lz4.Lz4CompressTransform;
import com.jalvelio.agentframework.datapackformat.lz4.Lz4DecompressTransform;
import com.jalvelio.agentframework.datapackformat.zlib.ZlibDeflateTransform;
import com.jalvelio.agentframework.datapackformat.zlib.ZlibInflateTransform;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import org.junit.Test;

public class ChunkTransformTest {
	private static final int SIGNATURE = 0x4C5A3401;

	/**
	 * Repeatable mix of compressible and random bytes. In each 97-byte cycle, positions 0 to 59
	 * run through the letters a to m, and the rest come from a Random seeded with 7. Example:
	 * i=100 gives 100%97=3, which is below 60, so the byte is 'a'+100%13, which is 'j'.
	 */
	private static byte[] input(int size) {
		byte[] data = new byte[size];
		Random random = new Random(7);
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i % 97 < 60 ? 'a' + i % 13 : random.nextInt());
		}
		return data;
	}

	/**
	 * Copies each block's slice of its backing array, so it needs array-backed buffers and uses
	 * the block's offset and size, not the buffer's position.
	 */
	private static byte[] join(Iterator<DataBlock> blocks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (blocks.hasNext()) {
			DataBlock block = blocks.next();
			out.write(block.getDataBuffer().array(), block.getDataOffset(), block.getDataSizeBytes());
		}
		return out.toByteArray();
	}

	/** Compresses, checks the signature, and decompresses what follows it. */
	private static byte[] roundTrip(ChunkTransform compress, ChunkTransform decompress, int signature, byte[] data, int context)
			throws IOException {
		byte[] packed = join(compress.transform(ArrayBackedDataBlock.wrap(data, 0, data.length), null));
		int offset = 0;
		// A signature of -1 means none was written, so decompression starts at byte 0.
		if (signature != -1) {
			// Rebuilds the first four bytes as a big-endian int; byte 0 is left unmasked because
			// its sign bits are shifted out past bit 31 anyway.
			assertEquals(signature, (packed[0] << 24) | ((packed[1] & 0xff) << 16) | ((packed[2] & 0xff) << 8) | (packed[3] & 0xff));
			offset = 4;
		}
		return join(decompress.transform(ArrayBackedDataBlock.wrap(packed, offset, packed.length - offset), context));
	}

	@Test
	public void lz4RoundTripsWithAndWithoutSignature() throws IOException {
		byte[] data = input(100000);
		assertArrayEquals(data, roundTrip(new Lz4CompressTransform(SIGNATURE, false), new Lz4DecompressTransform(), SIGNATURE, data, data.length));
		assertArrayEquals(data, roundTrip(new Lz4CompressTransform(-1, true), new Lz4DecompressTransform(), -1, data, data.length));
	}

	@Test
	public void lz4SharesItsBufferOnlyWhenNotThreadSafe() throws IOException {
		byte[] data = input(1000);
		DataBlock block = ArrayBackedDataBlock.wrap(data, 0, data.length);
		Lz4CompressTransform shared = new Lz4CompressTransform(-1, false);
		// Two calls on one non-thread-safe compressor return blocks over the same array, while the
		// thread-safe one gives a new array per call.
		assertSame(shared.transform(block, null).next().getDataBuffer().array(), shared.transform(block, null).next().getDataBuffer().array());
		Lz4CompressTransform safe = new Lz4CompressTransform(-1, true);
		assertNotSame(safe.transform(block, null).next().getDataBuffer().array(), safe.transform(block, null).next().getDataBuffer().array());
	}

	@Test
	public void zlibRoundTripsOverSeveralBlocks() throws IOException {
		byte[] data = input(300000);
		Iterator<DataBlock> packed = new ZlibDeflateTransform(SIGNATURE, 9).transform(ArrayBackedDataBlock.wrap(data, 0, data.length), null);
		// Skipping the first block and finding another shows that level-9 deflate of 300000 bytes
		// yields more than one block.
		packed.next();
		assertTrue("deflate output spans several blocks", packed.hasNext());
		// Inflating with a context of 4096 still restores all 300000 bytes, so the output is not
		// capped by the context value.
		assertArrayEquals(data, roundTrip(new ZlibDeflateTransform(SIGNATURE, 9), new ZlibInflateTransform(), SIGNATURE, data, 4096));
		assertArrayEquals(data, roundTrip(new ZlibDeflateTransform(-1), new ZlibInflateTransform(), -1, data, data.length));
	}

	@Test
	public void corruptInputGivesIOException() {
		byte[] garbage = new byte[64];
		Arrays.fill(garbage, (byte) 0x7f);
		for (ChunkTransform transform : new ChunkTransform[] {new ZlibInflateTransform(), new Lz4DecompressTransform()}) {
			try {
				// The 64 bytes of 0x7f must make transform itself throw; fail runs if the call
				// returns an iterator.
				transform.transform(ArrayBackedDataBlock.wrap(garbage, 0, garbage.length), 100);
				fail(transform.getClass().getSimpleName());
			} catch (IOException expected) {
			}
		}
	}
}
