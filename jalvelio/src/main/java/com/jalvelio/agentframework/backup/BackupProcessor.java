package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.invoke.constructs.Operation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One backup run of a set: its log, figures and outcome, and the index operations that plug-ins
 * register for its indexing step.
 */
public class BackupProcessor {
	private final BackupSet backupSet;
	private final Logger logger;
	private final BackupStats backupStats = new BackupStats();
	private final List<Operation<Sqlite2SelectionIndexingStore>> indexOperations = new CopyOnWriteArrayList<>();
	private volatile int error;

	public BackupProcessor(BackupSet backupSet, Logger logger) {
		this.backupSet = backupSet;
		this.logger = logger;
	}

	public BackupSet getBackupSet() {
		return backupSet;
	}

	public Logger getLogger() {
		return logger;
	}

	public BackupStats getBackupStats() {
		return backupStats;
	}

	/**
	 * 0 when the backup went through, else its error code.
	 */
	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	/**
	 * Stops the backup: the reason goes to its log and the backup fails with error 1 unless it
	 * already failed.
	 */
	public void interruptBackup(String reason) {
		logger.logError("Backup interrupted: " + reason);
		if (error == 0) {
			error = 1;
		}
	}

	public void registerIndexOperation(Operation<Sqlite2SelectionIndexingStore> operation) {
		indexOperations.add(operation);
	}

	/**
	 * Runs, once, the operations registered so far on the run's index.
	 */
	public void runIndexOperations(Sqlite2SelectionIndexingStore store) {
		for (Operation<Sqlite2SelectionIndexingStore> operation : indexOperations) {
			indexOperations.remove(operation);
			operation.perform(store);
		}
	}
}
