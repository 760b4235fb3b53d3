/*
 * Records the folders and files of a backup in a SQLite table keyed by path. The constructor opens
 * the file, creates the table when it is missing and prepares one insert, which addNode and
 * addItem share through add. close ends the connection.
 */
package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.index.IndexException;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A backup's index of folders and files, in a SQLite file: one row an entry, by path.
 */
public class Sqlite2SelectionIndexingStore implements Closeable {
	private final Connection connection;
	private final PreparedStatement insert;

	public Sqlite2SelectionIndexingStore(File file) throws IndexException {
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS entry (path TEXT PRIMARY KEY, folder INTEGER NOT NULL, size INTEGER NOT NULL, modified INTEGER NOT NULL)");
			}
			// INSERT OR REPLACE: a path added again overwrites its earlier row instead of failing
			// on the primary key.
			insert = connection.prepareStatement("INSERT OR REPLACE INTO entry (path, folder, size, modified) VALUES (?, ?, ?, ?)");
		} catch (SQLException e) {
			throw new IndexException("Cannot open the index " + file, e);
		}
	}

	public void addNode(String path, long modified) throws IndexException {
		// Folders are stored with size 0.
		add(path, true, 0, modified);
	}

	public void addItem(String path, long size, long modified) throws IndexException {
		add(path, false, size, modified);
	}

	/**
	 * Synchronized because every call rebinds the one shared prepared statement; parallel calls
	 * would mix their parameters.
	 */
	private synchronized void add(String path, boolean folder, long size, long modified) throws IndexException {
		try {
			insert.setString(1, path);
			insert.setInt(2, folder ? 1 : 0);
			insert.setLong(3, size);
			insert.setLong(4, modified);
			insert.executeUpdate();
		} catch (SQLException e) {
			throw new IndexException("Cannot index " + path, e);
		}
	}

	@Override
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			// A failed close is only logged, so close never throws.
			org.apache.log4j.Logger.getLogger(Sqlite2SelectionIndexingStore.class).warn("Closing the index failed", e);
		}
	}
}
