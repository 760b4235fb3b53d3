/*
 * Orders rule entries by path, so that sorted child maps and draft trees keep path order.
 */
package com.jalvelio.selection.basic;

import java.util.Comparator;

/**
 * By path, a folder before a file of the same path.
 */
final class BasicEntryNaturalOrderComparator implements Comparator<BasicEntry> {
    static final BasicEntryNaturalOrderComparator INSTANCE = new BasicEntryNaturalOrderComparator();

    @Override
    public int compare(BasicEntry left, BasicEntry right) {
        int result = left.getTreePath().compareTo(right.getTreePath());
        if (result != 0) {
            return result;
        }
        // Boolean.compare puts false first, so at an equal path the folder, a non-item, sorts
        // before the file.
        return Boolean.compare(left instanceof BasicItem, right instanceof BasicItem);
    }
}
