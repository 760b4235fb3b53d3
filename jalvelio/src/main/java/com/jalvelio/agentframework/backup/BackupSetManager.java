/*
 * Keeps the agent's backup sets in a list and writes their include/exclude selections as one HTML
 * page, with a heading and a table for each set, in the order the sets were added.
 */
package com.jalvelio.agentframework.backup;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's backup sets.
 */
public class BackupSetManager {
	/**
	 * Copy-on-write, so an export walks a snapshot and is not disturbed by a set added at the same
	 * time.
	 */
	private final List<BackupSet> backupSets = new CopyOnWriteArrayList<>();

	public void add(BackupSet backupSet) {
		backupSets.add(backupSet);
	}

	/**
	 * Writes each set's selection to an HTML page: the set's name, then its paths, included or
	 * excluded.
	 */
	public void exportBackupsetSelection(File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			out.println("<html><head><meta charset=\"UTF-8\"><title>Backup selection</title></head><body>");
			for (BackupSet backupSet : backupSets) {
				out.println("<h2>" + escape(backupSet.getName()) + "</h2><table>");
				for (Map.Entry<String, Boolean> entry : backupSet.getSelection().entrySet()) {
					out.println("<tr><td>" + (entry.getValue() ? "Included" : "Excluded") + "</td><td>" + escape(entry.getKey()) + "</td></tr>");
				}
				out.println("</table>");
			}
			out.println("</body></html>");
		}
	}

	private static String escape(String text) {
		// Ampersand goes first, or the & of &lt; would itself be escaped; "a<b&c" becomes
		// "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
