/*
 * Compresses one block with java.util.zip Deflater at a chosen level, 6 by default, and returns
 * the zlib output split into blocks of at most 32768 bytes. A signature other than -1 is written
 * big-endian into the first 4 bytes of the first block only. That block therefore holds at most
 * 32764 compressed bytes.
 */
package com.jalvelio.agentframework.datapackformat.zlib;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.util.convert.BigEndian;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;

public class ZlibDeflateTransform implements ChunkTransform
{
	public static final int DEFAULT_COMRESSION_LEVEL = 6;

	private static final int BUFFER_SIZE = 32768;

	private final int signature;
	private final int compressionLevel;

	public ZlibDeflateTransform(final int signature)
	{
		this.signature = signature;
		this.compressionLevel = DEFAULT_COMRESSION_LEVEL;
	}

	public ZlibDeflateTransform(final int signature, final int compressionLevel)
	{
		this.signature = signature;
		this.compressionLevel = compressionLevel;
	}

	@Override
	public Iterator<DataBlock> transform(final DataBlock input, final Integer context) throws IOException
	{
		final List<DataBlock> result = new LinkedList<DataBlock>();
		final Deflater deflater = new Deflater();

		deflater.setLevel(compressionLevel);

		deflater.setInput(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes());
		// finish() marks the input as complete, so deflate keeps producing output until finished()
		// turns true and the loop ends.
		deflater.finish();

		boolean first = true;
		while (!deflater.finished())
		{
			final byte[] outBuffer = new byte[BUFFER_SIZE];

			// The first block starts with the signature, if there is one
			int ofs = 0;
			if (first)
			{
				first = false;
				if (signature != -1)
				{
					ofs = 4;
					BigEndian.putInt(outBuffer, 0, signature);
				}
			}
			final int compressedBytes = deflater.deflate(outBuffer, ofs, outBuffer.length - ofs);
			// Empty deflate results are dropped, except the first block when it carries the
			// signature.
			if (compressedBytes > 0 || ofs > 0)
			{
				result.add(ArrayBackedDataBlock.wrap(outBuffer, 0, compressedBytes + ofs));
			}
		}

		// end() frees the Deflater's native memory; the instance is not reused afterwards.
		deflater.end();

		return result.iterator();
	}
}
