package com.jalvelio.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

public final class FileUtils {
	private static final Logger log = Logger.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/**
	 * Copies the content of <code>source</code> over <code>target</code>.
	 */
	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a folder with everything in it; a missing folder is no error.
	 */
	public static void forceDirectoryDelete(File directory) throws IOException {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					forceDirectoryDelete(child);
				} else if (!child.delete()) {
					throw new IOException("Delete failed for " + child.getAbsolutePath());
				}
			}
		}
		if (directory.exists() && !directory.delete()) {
			throw new IOException("Delete failed for " + directory.getAbsolutePath());
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file; a failure is logged and gives false.
	 */
	public static boolean writeTextFile(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			log.error("Writing " + file.getAbsolutePath() + " failed", e);
			return false;
		}
	}
}
