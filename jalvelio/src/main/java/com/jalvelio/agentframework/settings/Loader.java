/*
 * Reads a Java properties file into a new Properties object; the stream is closed even when
 * loading fails, and an empty file gives empty properties.
 */
package com.jalvelio.agentframework.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Loader {
	private Loader() {
	}

	/**
	 * @throws FileNotFoundException when the file does not exist
	 */
	public static Properties loadProperties(File file) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
