package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.backup.BackupAnalysis;
import com.jalvelio.agentframework.logging.Logger;

/**
 * A plug-in's lines in the backup log, marked with its prefix; warnings and errors also count in
 * the backup's analysis.
 */
public class PluginLogger {
	private final Logger logger;
	private final BackupAnalysis backupAnalysis;
	private final String prefix;

	public PluginLogger(PluginMetaInfo metaInfo, Logger logger, BackupAnalysis backupAnalysis, String prefix) {
		this.logger = logger;
		this.backupAnalysis = backupAnalysis;
		this.prefix = "[" + metaInfo.getName() + (prefix != null ? " " + prefix : "") + "] ";
	}

	public void logInfo(String message) {
		logger.logInfo(prefix + message);
	}

	public void logWarning(String message) {
		backupAnalysis.addWarning();
		logger.logWarning(prefix + message);
	}

	/**
	 * The message is <code>format</code> filled with <code>args</code>, or <code>format</code>
	 * itself when there are none.
	 */
	public void logError(String format, Object... args) {
		backupAnalysis.addException();
		logger.logError(prefix + (args.length == 0 ? format : String.format(format, args)));
	}
}
