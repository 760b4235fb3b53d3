package com.jalvelio.scan;

/**
 * One result per kind of scan entry.
 */
public interface ScanEntryVisitor<T> {
    T visit(ScanNode node);

    T visit(ScanItem item);

    T visit(ScanError error);
}
