package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;

/**
 * A path in the rule tree, a file or a folder; equal only to an entry of the same kind and path.
 */
abstract class BasicEntry {
    private final TreePath path;

    BasicEntry(TreePath path) {
        this.path = path;
    }

    public TreePath getTreePath() {
        return path;
    }

    /**
     * The entry of the first <code>pathIndex + 1</code> elements: this entry itself when that is
     * the whole path, otherwise the folder above it at that depth.
     */
    BasicEntry sub(int pathIndex) {
        if (pathIndex + 1 >= path.getElementCount()) {
            return this;
        }
        return new BasicNode(path.subPath(0, pathIndex + 1));
    }

    /**
     * The same kind of entry with the first <code>index</code> elements dropped.
     */
    abstract BasicEntry copyRelative(int index);

    abstract void accept(BasicEntryVisitor visitor);

    abstract <T> T accept(BasicEntryObjectResultVisitor<T> visitor);

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && path.equals(((BasicEntry) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
