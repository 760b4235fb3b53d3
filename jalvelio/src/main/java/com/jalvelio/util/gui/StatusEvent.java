/*
 * Carries a message and its kind, error or information, to StatusListenerI implementations; the
 * EventObject source identifies the sender.
 */
package com.jalvelio.util.gui;

import java.util.EventObject;

/**
 * A change of state to show the user.
 */
public class StatusEvent extends EventObject {
	public enum Type {
		ERROR,
		INFORMATION
	}

	private final Type type;
	private final String message;

	public StatusEvent(Object source, Type type, String message) {
		super(source);
		this.type = type;
		this.message = message;
	}

	public Type getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
