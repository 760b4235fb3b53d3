package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.util.datablocks.DataBlock;

import java.io.IOException;
import java.util.Iterator;

/**
 * One step of turning a chunk into stored form or back, such as compression; the context is
 * transform specific (the uncompressed size, for decompression).
 */
public interface ChunkTransform {
	Iterator<DataBlock> transform(DataBlock input, Integer context) throws IOException;
}
