/*
 * Typed accessors over a caller-supplied map. Values are kept as strings, and each typed getter
 * converts the stored text, falling back to the given default when the key is missing or the text
 * does not convert. The map is held rather than copied, so every read and write acts on the
 * caller's map.
 */
package com.jalvelio.util.setting;

import java.util.Map;

public class PropertiesWrapper {

	protected Map<Object, Object> properties;

	public PropertiesWrapper(Map<Object, Object> props) {
		this.properties = props;
	}

	public final String getString(String key) {
		// Throws ClassCastException if a non-String value was stored under the key, for example
		// through setObject.
		return (String) this.properties.get(key);
	}

	public final void setString(String key, String value) {
		// A null value removes the key rather than storing null.
		if (value == null) {
			this.properties.remove(key);
		} else {
			this.properties.put(key, value);
		}
	}

	public final String getString(String key, String defaultValue) {
		if (null == this.properties.get(key)) {
			return defaultValue;
		}
		return (String) this.properties.get(key);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		String val = (String) this.properties.get(key);
		if (val == null) {
			return defaultValue;
		}
		// Only on/off and true/false, in any letter case, are recognised; any other text, such as
		// "yes", yields the default.
		if (val.equalsIgnoreCase("off")) {
			return false;
		}
		if (val.equalsIgnoreCase("false")) {
			return false;
		}
		if (val.equalsIgnoreCase("on")) {
			return true;
		}
		if (val.equalsIgnoreCase("true")) {
			return true;
		}
		return defaultValue;
	}

	public final void setBoolean(String key, boolean value) {
		if (value) {
			this.properties.put(key, "true");
		} else {
			this.properties.put(key, "false");
		}
	}

	public final int getInt(String key, int defaultValue) {
		String intStr = (String) this.properties.get(key);
		if (null == intStr) {
			return defaultValue;
		}
		// Unparsable text such as "12a" leaves parsed at the default, so the default is returned.
		int parsed = defaultValue;
		try {
			parsed = Integer.parseInt(intStr);
		} catch (NumberFormatException ex) {}
		return parsed;
	}

	public void setInt(String key, int value) {
		this.properties.put(key, Integer.toString(value));
	}

	public void setLong(String key, long value) {
		this.properties.put(key, Long.toString(value));
	}

	public long getLong(String key, long defaultValue) {
		String text = (String) this.properties.get(key);
		if (null == text)
			return defaultValue;
		long parsed = defaultValue;
		try {
			parsed = Long.parseLong(text);
		} catch (NumberFormatException ex) {}
		return parsed;
	}

	public Object getObject(String key) {
		return this.properties.get(key);
	}

	public void setObject(String key, Object obj) {
		this.properties.put(key, obj);
	}

	public String remove(String key) {
		return (String) this.properties.remove(key);
	}
}
