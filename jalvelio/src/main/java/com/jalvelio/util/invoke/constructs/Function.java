package com.jalvelio.util.invoke.constructs;

/**
 * Makes a value.
 */
public interface Function<T> {
	T invoke();
}
