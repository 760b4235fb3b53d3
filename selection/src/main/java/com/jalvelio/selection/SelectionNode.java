/*
 * Wraps the path of a folder being asked about; NodeNameFilter matches against its name.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A folder asked about.
 */
public class SelectionNode {
    private final TreePath path;

    public SelectionNode(TreePath path) {
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}
