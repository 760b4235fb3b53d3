/*
 * Walks the tree under root depth first, storing each folder as a node and every other entry as an
 * item with its length, while counting both; index resets the counts first, so read them after it
 * returns.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;

import java.io.File;
import java.io.IOException;

/**
 * Adds a folder and everything under it to a backup's index, counting folders, files and bytes.
 */
public class Indexer {
	private final File root;
	private final Sqlite2SelectionIndexingStore store;
	private long dirCount;
	private long fileCount;
	private long totalSizeBytes;

	public Indexer(File root, Sqlite2SelectionIndexingStore store) {
		this.root = root;
		this.store = store;
	}

	public void index() throws IndexException, IOException {
		dirCount = fileCount = totalSizeBytes = 0;
		index(root.getAbsoluteFile());
	}

	private void index(File dir) throws IndexException, IOException {
		File[] children = dir.listFiles();
		// listFiles gives null when a folder can't be listed, and also when root is a file; the
		// whole walk then stops with IOException.
		if (children == null) {
			throw new IOException("Cannot list " + dir);
		}
		store.addNode(dir.getPath(), dir.lastModified());
		dirCount++;
		for (File child : children) {
			if (child.isDirectory()) {
				index(child);
			} else {
				store.addItem(child.getPath(), child.length(), child.lastModified());
				fileCount++;
				totalSizeBytes += child.length();
			}
		}
	}

	public long getDirCount() {
		return dirCount;
	}

	public long getFileCount() {
		return fileCount;
	}

	public long getTotalSizeBytes() {
		return totalSizeBytes;
	}
}
