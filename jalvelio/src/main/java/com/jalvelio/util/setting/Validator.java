/*
 * Maps a value to an accepted one, such as a default or a clamped number.
 */
package com.jalvelio.util.setting;

public interface Validator<T> {

	T validate(T value);
}
