/*
 * Describes one change to a Settings key: the value before and after. A listener can use it to
 * write more settings back through the same Settings object.
 */
package com.jalvelio.util.setting;

public class SettingEvent {

	private final Settings settings;
	private final String key;
	private final Object oldValue;
	private Object newValue;

	public SettingEvent(Settings settings, String key, Object oldValue,
			Object newValue) {
		this.settings = settings;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getKey() {
		return this.key;
	}

	public Object getCurrentValue() {
		// Returns the value held before this change, or null if the key was absent.
		return this.oldValue;
	}

	public Object getNewValue() {
		return this.newValue;
	}

	public void setProperty(String value) {
		// Writing through Settings runs its put, which fires this key's listener again.
		this.newValue = value;
		this.settings.setProperty(this.key, value);
	}

	public void save() {
		this.settings.save();
	}

	public Settings getSettings() {
		return this.settings;
	}

	public String getProperty(String key) {
		return this.settings.getProperty(key);
	}

	public void setProperty(String key, String value) {
		this.settings.setProperty(key, value);
	}
}
