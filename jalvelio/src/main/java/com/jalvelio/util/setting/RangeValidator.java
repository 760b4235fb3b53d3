/*
 * Numeric validator that also exposes its bounds and a step size.
 */
package com.jalvelio.util.setting;

public interface RangeValidator<T extends Number> extends Validator<T> {

	T min();

	T max();

	T step();
}
