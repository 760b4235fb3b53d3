package com.jalvelio.selection.basic;

import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * A view of an iterable whose elements are all known to be of type T.
 */
final class CastIterable<T> implements Iterable<T> {
    private final Iterable<?> source;

    CastIterable(Iterable<?> source) {
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<T> iterator() {
        return (Iterator<T>) Iterators.unmodifiableIterator(source.iterator());
    }
}
