package com.jalvelio.selection;

/**
 * Matches files by name. A recursive filter on a folder applies to files anywhere below it, any
 * other only to the files directly in it.
 */
public class ItemNameFilter implements ItemFilter {
    private final RegularExpressionPattern pattern;
    private final boolean recursive;

    public ItemNameFilter(RegularExpressionPattern pattern) {
        this(pattern, true);
    }

    public ItemNameFilter(RegularExpressionPattern pattern, boolean recursive) {
        this.pattern = pattern;
        this.recursive = recursive;
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public boolean match(SelectionItem item) {
        return pattern.matches(item.getPath().getName());
    }
}
