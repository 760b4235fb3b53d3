package com.jalvelio.agentframework.rez;

import java.io.File;

/**
 * The agent's folders: the install folder (the system property jalvelio.install.dir, else the
 * working folder) and folders in it, made when first asked for.
 */
public final class Files {
	public static final String LOG_DIR = "logs";
	public static final String BACKUP_DIR = "backup";

	private Files() {
	}

	public static File getInstallDir() {
		return new File(System.getProperty("jalvelio.install.dir", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	public static File getFile(String dir) {
		File file = new File(getInstallDir(), dir);
		file.mkdirs();
		return file;
	}
}
