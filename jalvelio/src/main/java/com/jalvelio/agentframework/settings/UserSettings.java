package com.jalvelio.agentframework.settings;

/**
 * The user's own settings; Settings.USER holds them.
 */
public interface UserSettings {
	boolean getBoolean(String key, boolean dflt);

	String getString(String key, String dflt);

	void setString(String key, String value);
}
