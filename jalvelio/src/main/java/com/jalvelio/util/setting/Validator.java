package com.jalvelio.util.setting;

/**
 * Returns the value to use in place of the given one, for example a default for null or a clamped
 * number.
 */
public abstract interface Validator<T> {

	public abstract T validate(T value);
}
