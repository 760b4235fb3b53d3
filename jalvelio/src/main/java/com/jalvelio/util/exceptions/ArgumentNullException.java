package com.jalvelio.util.exceptions;

/**
 * A required argument was null.
 */
public class ArgumentNullException extends IllegalArgumentException {
	public ArgumentNullException(String name) {
		super(name + " may not be null");
	}
}
