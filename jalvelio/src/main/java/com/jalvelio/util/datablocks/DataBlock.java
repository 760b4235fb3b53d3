package com.jalvelio.util.datablocks;

import java.nio.ByteBuffer;

/**
 * A run of bytes inside a buffer.
 */
public interface DataBlock {
	ByteBuffer getDataBuffer();

	int getDataOffset();

	int getDataSizeBytes();
}
