package com.jalvelio.util.setting;

/**
 * A validator over a numeric range that also reports its bounds and a step size.
 */
public abstract interface RangeValidator<T extends Number> extends Validator<T> {

	public abstract T min();

	public abstract T max();

	public abstract T step();
}
