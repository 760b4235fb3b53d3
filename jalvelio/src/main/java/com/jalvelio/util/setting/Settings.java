/*
 * Keeps one Properties object per settings file, created lazily and cached per Type, and loaded
 * from a file in the working directory. Writes through put record the change time and notify the
 * listener registered for that key, which may write more keys in turn. update then either saves
 * pending edits or reloads the file if it is newer on disk. The log type installs a listener that
 * rewrites log4j levels when the debug flag changes.
 */
package com.jalvelio.util.setting;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class Settings extends Properties implements UserSettings {
	/**
	 * Cache of one instance per Type, guarded by locking Type.class in getInstance.
	 */
	private static final Map<Type, Settings> instances = new HashMap<>(5);
	/**
	 * One listener per key; adding another for the same key replaces the first.
	 */
	private final Map<String, SettingListener> listeners = new HashMap<>(5);
	/**
	 * Static initialisers run in textual order, so instances must be declared above these fields
	 * or it would still be null here.
	 */
	public static final Settings LOG4J = getInstance(Type.LOG);
	public static final Settings USER = getInstance(Type.USER);
	public static final String LOG4J_DEBUG = "jalvelio.log.debug";
	public static final String LOG4J_LEVEL_ROOT = "log4j.rootLogger";
	public static final String LOG4J_LEVEL_XML_RPC = "log4j.logger.xml-rpc";
	private final File file;
	/**
	 * Milliseconds. A lastChange newer than lastSave means unsaved edits, and lastRead is compared
	 * with the file's modification time.
	 */
	private long lastChange;
	private long lastSave;
	private long lastRead;

	private enum Type implements SettingsType {
		LOG {
			public String getFilename() {
				return "log.properties";
			}

			public void initialize(Settings settings) {
				settings.addListener(LOG4J_DEBUG,
						new Settings.DebugListener());
			}
		}, USER {
			public String getFilename() {
				return "a5backup.properties";
			}

			public void initialize(Settings settings) {
			}
		};
	}

	private Settings(File file) {
		if (file == null) {
			throw new IllegalArgumentException("Settings file not specified");
		}
		this.file = file;
		load();
	}

	private Settings(Type type) {
		this(type != null ? new File(type.getFilename()) : null);
	}

	public static Settings getInstance(Type type) {
		synchronized (Type.class) {
			Settings result = instances.get(type);
			if (result == null) {
				// Listeners are attached before the instance is cached and returned.
				result = new Settings(type);
				type.initialize(result);
				instances.put(type, result);
			}
			return result;
		}
	}

	public void update() {
		// Unsaved edits take priority: if anything changed since the last save, the file is
		// overwritten. Only otherwise is a newer file on disk reloaded.
		if (this.lastChange > this.lastSave) {
			save();
		} else if (this.lastRead < this.file.lastModified()) {
			load();
		}
	}

	public void load() {
		try (InputStream in = new FileInputStream(this.file)) {
			super.load(in);
			// Clears change tracking after reading so the loaded values count as saved. On failure
			// the error is logged and nothing is thrown.
			this.lastChange = 0L;
			this.lastSave = 0L;
			this.lastRead = System.currentTimeMillis();
		} catch (IOException e) {
			Logger.getLogger(Settings.class).error(
					"Loading properties failed (" + this.file + ")", e);
		}
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(this.file)) {
			store(out, "Settings");
			this.lastSave = System.currentTimeMillis();
			// Clearing lastChange stops update from saving again until the next put.
			this.lastChange = 0L;
		} catch (IOException e) {
			Logger.getLogger(Settings.class).error(
					"Saving properties failed (" + this.file + ")", e);
		}
	}

	public String getFilename() {
		return this.file.getAbsolutePath();
	}

	public Object put(Object key, Object value) {
		// A null key is ignored and returns null. A null value is stored as an empty string, since
		// Hashtable rejects nulls. Any other non-String key is converted to its string form.
		if (key == null) {
			return null;
		}
		if (value == null) {
			value = "";
		}
		if (!(key instanceof String)) {
			key = key.toString();
		}
		this.lastChange = System.currentTimeMillis();
		Object result = super.put(key, value);
		// The listener runs after the value is stored, and the event carries the previous value
		// returned by super.put.
		SettingListener listener = this.listeners.get(key);
		if (listener != null) {
			SettingEvent event = new SettingEvent(this, Cast.toString(key),
					result, value);

			listener.update(event);
		}
		return result;
	}

	public void addListener(String key, SettingListener listener) {
		this.listeners.put(key, listener);
	}

	public void removeListener(String key) {
		this.listeners.remove(key);
	}

	public void setBoolean(String key, boolean value) {
		// setProperty goes through put, so these setters also record the change and fire
		// listeners.
		setProperty(key, Boolean.toString(value));
	}

	public void setInt(String key, int value) {
		setProperty(key, Integer.toString(value));
	}

	public void setLong(String key, long value) {
		setProperty(key, Long.toString(value));
	}

	public void setShort(String key, short value) {
		setProperty(key, Short.toString(value));
	}

	public void setByte(String key, byte value) {
		setProperty(key, Byte.toString(value));
	}

	public void setString(String key, String value) {
		setProperty(key, value);
	}

	public void setObject(String key, Object value) {
		// Unlike the other setters, the value is formatted by Cast and passed straight to put.
		put(key, Cast.format(value));
	}

	public boolean getBoolean(String key) {
		return Cast.toBoolean(getProperty(key));
	}

	public int getInt(String key) {
		return Cast.toInt(getProperty(key));
	}

	public long getLong(String key) {
		return Cast.toLong(getProperty(key));
	}

	public short getShort(String key) {
		return Cast.toShort(getProperty(key));
	}

	public byte getByte(String key) {
		return Cast.toByte(getProperty(key));
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public Object getObject(String key) {
		return getProperty(key);
	}

	public <T> T getObject(String key, Class<T> clazz) {
		return Cast.cast(getProperty(key), clazz);
	}

	public boolean getBoolean(String key, boolean dflt) {
		// The default applies only when the key is absent. A stored empty string, which put writes
		// for null values, is passed to Cast instead.
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.toBoolean(getProperty(key));
	}

	public int getInt(String key, int dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.toInt(getProperty(key));
	}

	public long getLong(String key, long dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.toLong(getProperty(key));
	}

	public short getShort(String key, short dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.toShort(getProperty(key));
	}

	public byte getByte(String key, byte dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.toByte(getProperty(key));
	}

	public String getString(String key, String dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return getProperty(key);
	}

	public <T> T getObject(String key, Class<T> clazz, T dflt) {
		if (!containsKey(key)) {
			return dflt;
		}
		return Cast.cast(getProperty(key), clazz);
	}

	// Switches the log4j levels between DEBUG and INFO when the debug flag changes.
	private static final class DebugListener implements SettingListener {

		/**
		 * Each setProperty runs through put. initialize registers no listener for the level keys,
		 * so these writes do not re-enter.
		 */
		public void update(SettingEvent event) {
			boolean debug = Cast.toBoolean(event.getNewValue());
			if (debug) {
				event.setProperty(LOG4J_LEVEL_ROOT, "DEBUG, A1, R");
				event.setProperty(LOG4J_LEVEL_XML_RPC, "DEBUG");
			} else {
				event.setProperty(LOG4J_LEVEL_ROOT, "INFO, A1, R");
				event.setProperty(LOG4J_LEVEL_XML_RPC, "INFO");
			}
		}

		public Object getProperty(SettingEvent event) {
			return event.getCurrentValue();
		}
	}

	private interface SettingsType {
		String getFilename();

		void initialize(Settings settings);
	}
}
