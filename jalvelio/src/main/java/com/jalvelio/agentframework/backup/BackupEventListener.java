/*
 * Receives each backup event that BackupEventDispatcher.dispatch sends, on the dispatching thread.
 */
package com.jalvelio.agentframework.backup;

public interface BackupEventListener {
	void handleBackupEvent(BackupEvent event);
}
