package com.jalvelio.backup5.plugin.wbadmin;

/**
 * The system-state step failed so that the whole backup must stop.
 */
public class AbortBackupException extends Exception {
	public AbortBackupException(String message) {
		super(message);
	}
}
