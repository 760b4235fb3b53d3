package com.jalvelio.util.file;

import java.io.Writer;

/**
 * Writes the text of a file that FileTemplate replaces.
 */
public interface WriterCallback {
	void write(Writer writer) throws Exception;
}
