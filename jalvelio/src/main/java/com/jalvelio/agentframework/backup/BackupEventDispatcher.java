package com.jalvelio.agentframework.backup;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends each backup event to every listener, in the order they were added.
 */
public class BackupEventDispatcher {
	private final CopyOnWriteArrayList<BackupEventListener> listeners = new CopyOnWriteArrayList<>();

	public void add(BackupEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void remove(BackupEventListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(BackupEvent event) {
		for (BackupEventListener listener : listeners) {
			listener.handleBackupEvent(event);
		}
	}
}
