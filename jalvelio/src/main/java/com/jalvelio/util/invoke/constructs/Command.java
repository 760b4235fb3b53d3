package com.jalvelio.util.invoke.constructs;

/**
 * An action without arguments or result.
 */
public interface Command {
	void execute();
}
