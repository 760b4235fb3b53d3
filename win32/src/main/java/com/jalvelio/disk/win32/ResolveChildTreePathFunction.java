package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

/**
 * Names found in a listing of a folder are that folder's children.
 */
public class ResolveChildTreePathFunction implements ResolveTreePathFunction {
    private final TreePath parent;

    public ResolveChildTreePathFunction(TreePath parent) {
        this.parent = parent;
    }

    @Override
    public TreePath resolve(String name) {
        return parent.child(name);
    }
}
