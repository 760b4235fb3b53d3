/*
 * Orders inclusion roots by path, the same order BasicEntryNaturalOrderComparator gives rule
 * entries.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;

import java.util.Comparator;

/**
 * By path, a folder before a file of the same path.
 */
final class InclusionEntryNaturalOrderComparator implements Comparator<InclusionEntry> {
    static final InclusionEntryNaturalOrderComparator INSTANCE = new InclusionEntryNaturalOrderComparator();

    @Override
    public int compare(InclusionEntry left, InclusionEntry right) {
        int result = left.getTreePath().compareTo(right.getTreePath());
        if (result != 0) {
            return result;
        }
        // Boolean.compare(false, true) is negative, so at an equal path any entry that is not an
        // InclusionItem precedes the InclusionItem.
        return Boolean.compare(left instanceof InclusionItem, right instanceof InclusionItem);
    }
}
