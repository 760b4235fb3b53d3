package com.jalvelio.util.file;

import java.io.ObjectOutputStream;

/**
 * Writes the content of a file that FileTemplate replaces.
 */
public interface ObjectOutputStreamCallback {
	void write(ObjectOutputStream out) throws Exception;
}
