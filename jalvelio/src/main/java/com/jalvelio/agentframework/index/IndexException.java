package com.jalvelio.agentframework.index;

/**
 * The backup index could not be written or read.
 */
public class IndexException extends Exception {
	public IndexException(String message, Throwable cause) {
		super(message, cause);
	}
}
