/*
 * Maps each kind of scan entry to a sort rank: 0 for a ScanNode, 1 for a ScanItem and 2 for a
 * ScanError, so sorting by ascending rank puts folders before files and errors last.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;

/**
 * The sort group of an entry: folders, then files, then errors.
 */
public final class OrderScanEntryVisitor implements ScanEntryVisitor<Integer> {
    /**
     * A single shared instance is enough because the visitor holds no state.
     */
    public static final OrderScanEntryVisitor INSTANCE = new OrderScanEntryVisitor();

    private OrderScanEntryVisitor() {
    }

    @Override
    public Integer visit(ScanNode node) {
        return 0;
    }

    @Override
    public Integer visit(ScanItem item) {
        return 1;
    }

    @Override
    public Integer visit(ScanError error) {
        return 2;
    }
}
