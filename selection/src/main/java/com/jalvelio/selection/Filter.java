package com.jalvelio.selection;

/**
 * A test on a selection entry.
 */
public interface Filter<T> {
    boolean match(T entry);
}
