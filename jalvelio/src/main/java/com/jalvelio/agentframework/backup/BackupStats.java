/*
 * Holds the figures of one backup run: the count of skipped files, its BackupAnalysis, and whether
 * the run was segmented.
 */
package com.jalvelio.agentframework.backup;

/**
 * Figures of one backup run.
 */
public class BackupStats {
	public int skippedFiles;
	public final BackupAnalysis backupAnalysis = new BackupAnalysis();
	private boolean segmentedBackup;

	public boolean isSegmentedBackup() {
		return segmentedBackup;
	}

	public void setSegmentedBackup(boolean segmentedBackup) {
		this.segmentedBackup = segmentedBackup;
	}
}
