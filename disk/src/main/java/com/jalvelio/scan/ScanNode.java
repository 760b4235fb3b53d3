/*
 * Holds a folder's path, its last write time and the index's extra map, which this class stores
 * but does not expose; accept sends it to the visitor's ScanNode overload.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/**
 * A folder.
 */
public class ScanNode extends ScanEntry {
    private final long lastWriteTime;
    private final ExtraMap<?> extra;

    public ScanNode(TreePath path, long lastWriteTime, ExtraMap<?> extra) {
        super(path);
        this.lastWriteTime = lastWriteTime;
        this.extra = extra;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public <T> T accept(ScanEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
