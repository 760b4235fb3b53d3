package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * A tree of folders and files that can be looked up by path and listed.
 */
public interface TreeEntrySystem {
    /**
     * The entry at the path, an error entry when it can't be read, or absent when it doesn't
     * exist.
     */
    Optional<ScanEntry> locate(TreePath item);

    /**
     * The children of a folder; the caller closes the listing.
     */
    TreePathChildrenIterable traverse(TreePath node) throws IOException;
}
