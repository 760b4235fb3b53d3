/*
 * Reads a child process's standard output and error on two daemon threads, one per stream, and
 * logs each line prefixed "out>" or "err>". startGobblingOutput returns at once, while the threads
 * run until their stream ends.
 */
package com.jalvelio.util.env;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Drains a child process's output so that a full pipe never blocks it; the lines go to the log.
 */
public final class OutputGobbler {
	private static final Logger log = Logger.getLogger(OutputGobbler.class);

	private OutputGobbler() {
	}

	public static void startGobblingOutput(Process process) {
		gobble(process.getInputStream(), "out");
		gobble(process.getErrorStream(), "err");
	}

	private static void gobble(final InputStream stream, final String name) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
					String line;
					while ((line = reader.readLine()) != null) {
						log.info(name + "> " + line);
					}
				} catch (IOException e) {
					// A read failure ends only that stream's thread and is logged at debug level.
					log.debug("Output of the process ended", e);
				}
			}
		}, "OutputGobbler-" + name);
		// As daemon threads they do not keep the JVM running if the child never closes its
		// streams.
		thread.setDaemon(true);
		thread.start();
	}
}
