/*
 * Inflates one zlib block into a list of output blocks, each buffer sized to the caller-supplied
 * uncompressed length. The finally block always releases the Inflater, even when inflation fails.
 */
package com.jalvelio.agentframework.datapackformat.zlib;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZlibInflateTransform implements ChunkTransform
{
	public ZlibInflateTransform()
	{
	}

	@Override
	public Iterator<DataBlock> transform(final DataBlock input, final Integer uncompressedSize) throws IOException
	{
		final List<DataBlock> result = new LinkedList<DataBlock>();
		final Inflater inflater = new Inflater();

		try
		{
			inflater.setInput(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes());

			while (!inflater.finished())
			{
				final byte[] outBuffer = new byte[uncompressedSize.intValue()];

				int byteCount;
				try
				{
					byteCount = inflater.inflate(outBuffer, 0, outBuffer.length);
				}
				catch (final DataFormatException e)
				{
					// Corrupt input surfaces as an IOException that carries the
					// DataFormatException as its cause.
					final IOException ioException = new IOException("Invalid compression format.");
					ioException.initCause(e);
					throw ioException;
				}

				// inflate returns 0 when it needs more input, needs a dictionary, or has no room,
				// e.g. an uncompressedSize of 0. Breaking here stops the loop from spinning
				// forever.
				if (byteCount <= 0)
				{
					break;
				}

				result.add(ArrayBackedDataBlock.wrap(outBuffer, 0, byteCount));
			}
		}
		finally
		{
			inflater.end();
		}

		return result.iterator();
	}
}
