package com.jalvelio.scan;

/**
 * A yes or no question about an entry, such as a filter.
 */
public interface BooleanScanEntryVisitor extends ScanEntryVisitor<Boolean> {
}
