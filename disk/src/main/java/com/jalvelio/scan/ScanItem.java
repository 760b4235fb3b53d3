/*
 * Holds a file's path, size and last write time exactly as the caller passes them, without checks,
 * and accept sends it to the visitor's ScanItem overload.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

/**
 * A file.
 */
public class ScanItem extends ScanEntry {
    private final long size;
    private final long lastWriteTime;

    public ScanItem(TreePath path, long size, long lastWriteTime) {
        super(path);
        this.size = size;
        this.lastWriteTime = lastWriteTime;
    }

    public long getSize() {
        return size;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public <T> T accept(ScanEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
