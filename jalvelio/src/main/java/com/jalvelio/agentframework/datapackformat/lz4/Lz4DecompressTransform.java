/*
 * Decompresses one LZ4 block into a fresh array sized by the caller-supplied uncompressed length
 * and returns it as a one-block iterator.
 */
package com.jalvelio.agentframework.datapackformat.lz4;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Lz4DecompressTransform implements ChunkTransform
{
	public Lz4DecompressTransform()
	{
	}

	@Override
	public Iterator<DataBlock> transform(final DataBlock input, final Integer uncompressedSize) throws IOException
	{
		final Lz4Compression compression = new Lz4Compression();

		// The context argument must be the exact uncompressed size, since it fixes the output
		// capacity.
		final byte[] buffer = new byte[uncompressedSize.intValue()];
		final int decompressedSize = compression.decompress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(), buffer, 0);

		// The block covers only the bytes decompress reports, which can be fewer than the
		// allocated length.
		final DataBlock result = ArrayBackedDataBlock.wrap(buffer, 0, decompressedSize);
		return Arrays.asList(result).iterator();
	}
}
