/*
 * Holds the fixed path where included content starts; the subclasses differ only in their kind.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A path where included content starts.
 */
public abstract class InclusionEntry {
    private final TreePath path;

    protected InclusionEntry(TreePath path) {
        this.path = path;
    }

    public TreePath getTreePath() {
        return path;
    }
}
