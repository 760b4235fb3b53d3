/*
 * Compresses one data block with LZ4 into a single output block, prefixed by a 4-byte big-endian
 * signature unless the signature is -1. When thread safety isn't required, the output array is
 * kept and reused across calls. Each returned block is then only valid until the next transform
 * call.
 */
package com.jalvelio.agentframework.datapackformat.lz4;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.util.convert.BigEndian;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import java.io.IOException;
import java.util.Iterator;

public class Lz4CompressTransform implements ChunkTransform
{
	private final int signature;

	private byte[] sharedBuffer;
	private boolean mustBeThreadSafe;

	public Lz4CompressTransform(final int signature, final boolean mustBeThreadSafe)
	{
		this.signature = signature;
		this.mustBeThreadSafe = mustBeThreadSafe;
	}

	@Override
	public Iterator<DataBlock> transform(final DataBlock input, final Integer context) throws IOException
	{
		final Lz4Compression compression = new Lz4Compression();

		int ofs = 0;
		if (signature != -1)
		{
			ofs = 4;
		}

		final int uncompressedSize = input.getDataSizeBytes();
		// The buffer must hold the worst-case LZ4 size plus the prefix; with a signature the
		// compressed data starts at offset 4.
		final int maxSize = compression.getMaxCompressedSize(uncompressedSize) + ofs;

		byte[] buffer = this.sharedBuffer;
		if (this.mustBeThreadSafe || buffer == null || maxSize > buffer.length)
			buffer = new byte[maxSize];

		if (!this.mustBeThreadSafe)
			this.sharedBuffer = buffer;

		// Write the signature
		if (ofs != 0)
			BigEndian.putInt(buffer, 0, signature);

		final int compressedSize = compression.compress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(), buffer, ofs);

		final DataBlock result = ArrayBackedDataBlock.wrap(buffer, 0, compressedSize + ofs);
		return new SingleItemIterator<DataBlock>(result);
	}
}
