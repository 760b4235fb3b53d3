package com.jalvelio.agentframework.backup;

/**
 * Counts the warnings and errors (exceptions) reported during a backup.
 */
public class BackupAnalysis {
	private int warnings;
	private int exceptions;

	public synchronized void addWarning() {
		warnings++;
	}

	public synchronized void addException() {
		exceptions++;
	}

	public synchronized boolean hasWarnings() {
		return warnings > 0;
	}

	public synchronized boolean hasExceptions() {
		return exceptions > 0;
	}
}
