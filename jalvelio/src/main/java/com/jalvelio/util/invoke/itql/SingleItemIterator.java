/*
 * Yields its single item, null included, exactly once and then reports no more elements; next
 * clears the field so the item is no longer held.
 */
package com.jalvelio.util.invoke.itql;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over one item.
 */
public class SingleItemIterator<T> implements Iterator<T> {
	private T item;
	private boolean done;

	public SingleItemIterator(T item) {
		this.item = item;
	}

	public boolean hasNext() {
		return !done;
	}

	public T next() {
		if (done) {
			throw new NoSuchElementException();
		}
		done = true;
		T result = item;
		item = null;
		return result;
	}
}
