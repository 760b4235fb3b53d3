/*
 * Answers whether an entry's children can be listed: only a ScanNode gives true, so files and
 * ScanError entries count as not listable, even when the unreadable path was a folder.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;

/**
 * True for entries whose children can be listed: folders.
 */
public final class VisitableScanEntryVisitor implements BooleanScanEntryVisitor {
    /**
     * A single shared instance is enough because the visitor holds no state.
     */
    public static final VisitableScanEntryVisitor INSTANCE = new VisitableScanEntryVisitor();

    private VisitableScanEntryVisitor() {
    }

    @Override
    public Boolean visit(ScanNode node) {
        return true;
    }

    @Override
    public Boolean visit(ScanItem item) {
        return false;
    }

    @Override
    public Boolean visit(ScanError error) {
        return false;
    }
}
