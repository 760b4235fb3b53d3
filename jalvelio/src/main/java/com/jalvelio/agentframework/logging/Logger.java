package com.jalvelio.agentframework.logging;

import com.jalvelio.agentframework.backup.BackupSet;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.os.windows.api.types.Guid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The log of one backup run: LOG_DIR/&lt;set GUID&gt;/&lt;name&gt;.log, or LOG_DIR/&lt;name&gt;.log for
 * the default set. Error, warning and info lines start with the log bundle's L_Error, L_Warning
 * and L_Info texts.
 */
public class Logger {
	private static final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(Logger.class);

	private final File file;
	private final MessageBundle messages = AppLocale.getCurrent().getLogRes();

	public Logger(BackupSet backupSet, String name) {
		File dir = Files.getFile(Files.LOG_DIR);
		Guid guid = backupSet.getId().getGUID();
		if (!guid.equals(Guid.IID_NULL)) {
			dir = new File(dir, guid.toString());
		}
		dir.mkdirs();
		this.file = new File(dir, name + ".log");
	}

	public File getFile() {
		return file;
	}

	/**
	 * A line as it is, without a prefix.
	 */
	public synchronized void log(String line) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			out.write(line + System.lineSeparator());
		} catch (IOException e) {
			log4j.error("Writing the backup log " + file + " failed: " + line, e);
		}
	}

	public void logInfo(String message) {
		log(messages.getString("L_Info") + " " + message);
	}

	public void logWarning(String message) {
		log(messages.getString("L_Warning") + " " + message);
	}

	public void logError(String message) {
		log(messages.getString("L_Error") + " " + message);
	}

	/**
	 * An error line that also goes to the agent's own log.
	 */
	public void prlogErr(String message) {
		log4j.error(message);
		logError(message);
	}
}
