/*
 * Wraps the path of a file being asked about, passed to item filters and rule lookups.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A file asked about.
 */
public class SelectionItem {
    private final TreePath path;

    public SelectionItem(TreePath path) {
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}
