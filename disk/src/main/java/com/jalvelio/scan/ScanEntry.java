package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

/**
 * An entry found while scanning a tree: a folder, a file or an error.
 */
public abstract class ScanEntry {
    private final TreePath path;

    protected ScanEntry(TreePath path) {
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public abstract <T> T accept(ScanEntryVisitor<T> visitor);
}
