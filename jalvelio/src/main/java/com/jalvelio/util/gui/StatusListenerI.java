/*
 * Receives each StatusEvent that a status source publishes.
 */
package com.jalvelio.util.gui;

public interface StatusListenerI {
	void statusChanged(StatusEvent event);
}
