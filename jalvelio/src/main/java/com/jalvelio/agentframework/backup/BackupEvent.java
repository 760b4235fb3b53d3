package com.jalvelio.agentframework.backup;

import java.util.EventObject;

/**
 * A step of a backup run, sent by its BackupProcessor. Ids: 0 thread exited, 1 backup started,
 * 8 backup finished, 14 epilogue, 21 indexing started.
 */
public class BackupEvent extends EventObject {
	private final int id;
	private final BackupSet backupSet;

	public BackupEvent(BackupProcessor source, int id, BackupSet backupSet) {
		super(source);
		this.id = id;
		this.backupSet = backupSet;
	}

	public int getId() {
		return id;
	}

	public BackupSet getBackupSet() {
		return backupSet;
	}
}
