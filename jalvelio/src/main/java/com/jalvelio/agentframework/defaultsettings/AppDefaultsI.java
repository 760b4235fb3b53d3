package com.jalvelio.agentframework.defaultsettings;

import java.util.Properties;

/**
 * Typed read access to application defaults, keyed by the names in AppDefaultKeys.
 */
public interface AppDefaultsI
{
	/**
	 * Returns the value under <code>key</code> as a boolean value, or
	 * <code>defaultVal</code> if <code>key</code> doesn't exist.
	 *
	 * @param key        the key to search for
	 * @param defaultVal default value
	 * @return a boolean representation of <code>key</code> or
	 *         <code>defaultVal</code> if <code>key</code> doesn't exist.
	 */
	boolean getBoolean(String key, boolean defaultVal);

	/**
	 * Returns the value under <code>key</code> as an integer.
	 *
	 * @param key        the key to search for
	 * @param defaultVal default value
	 * @return an integer representation of <code>key</code> or
	 *         <code>defaultVal</code> if <code>key</code> doesn't exists.
	 */
	int getInt(String key, int defaultVal);

	/**
	 * Exposes the underlying properties, for example so they can be written out with
	 * AppDefaults.stream.
	 */
	Properties getProperties();

	/**
	 * Returns the value under <code>key</code> as a string.
	 *
	 * @param key the key to search for
	 * @return a string representation of <code>key</code> or
	 *         <code>null</code> if <code>key</code> doesn't exists.
	 */
	String getString(String key);

	/**
	 * Returns the value under <code>key</code> as a string, or
	 * <code>defaultVal</code> if <code>key</code> doesn't exist.
	 *
	 * @param key        the key to search for
	 * @param defaultVal default value
	 * @return a string representation of <code>key</code> or
	 *         <code>defaultVal</code> if <code>key</code> doesn't exists.
	 */
	String getString(String key, String defaultVal);
}
