package com.jalvelio.index;

/**
 * Extra values that an index keeps beside an entry; entries read from a disk carry none.
 */
public final class ExtraMap<T> {
    private static final ExtraMap<Object> EMPTY = new ExtraMap<>();

    private ExtraMap() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtraMap<T> empty() {
        return (ExtraMap<T>) EMPTY;
    }
}
