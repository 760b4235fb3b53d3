/*
 * Settings map whose reads can be overlaid by a map of overruling values. While enabled, a String
 * key with a non-null overlay value reads from the overlay, and put leaves such keys unchanged.
 * Keys in the ignored set always use this map's own values. Storing writes only the map's own
 * entries.
 */
package com.jalvelio.util.setting;

import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SupersedableProperties extends HashMap<String, Object> {

	private static final long serialVersionUID = 8194349191937887960L;

	private boolean enabled;

	private Map<String, Object> overrulingProperties;

	private final Set<String> ignoredOverrulingProperties;

	public SupersedableProperties(Map<String, Object> overrulingProperties,
			Set<String> ignoredOverrulingProperties) {
		this.overrulingProperties = overrulingProperties;
		// A null ignore set becomes an empty one, so the later contains checks need no null test.
		this.ignoredOverrulingProperties = ignoredOverrulingProperties != null ? ignoredOverrulingProperties
				: new HashSet<>(1);

		this.enabled = (overrulingProperties != null);
	}

	public synchronized Object get(Object key) {
		if (this.ignoredOverrulingProperties.contains(key)) {
			return super.get(key);
		}
		// The overlay is consulted only when enabled and the key is a String. A null overlay value
		// falls through to this map's own value.
		Object val = this.enabled ? (key instanceof String) ? this.overrulingProperties
				.get(key) : null : null;

		return val != null ? val : super.get(key);
	}

	public synchronized boolean containsKey(Object key) {
		if (this.ignoredOverrulingProperties.contains(key)) {
			return super.containsKey(key);
		}
		// Unlike get, this checks the overlay whenever one is set, whether or not it is enabled.
		if ((this.overrulingProperties != null)
				&& (this.overrulingProperties.containsKey(key))) {
			return true;
		}
		return super.containsKey(key);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isOverrided(String key) {
		if (this.ignoredOverrulingProperties.contains(key)) {
			return false;
		}
		if (this.enabled) {
			return this.overrulingProperties.get(key) != null;
		}
		return false;
	}

	public boolean isSupercedable() {
		return this.enabled;
	}

	public synchronized Object put(String key, Object value) {
		// An overruled key is not written; the caller gets the overlay value back instead of the
		// previous own value.
		if (isOverrided(key)) {
			return get(key);
		}
		return super.put(key, value);
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = ((enabled) && (this.overrulingProperties != null));
	}

	public void setOverrulingProperties(Map<String, Object> overrulingProperties) {
		this.overrulingProperties = overrulingProperties;
		// Replacing the overlay can disable it but never enables it; call setEnabled afterwards to
		// activate a new one.
		this.enabled = this.enabled && overrulingProperties != null;
	}

	public Map<String, Object> getOverrulingProperties() {
		// Expects an overlay to be set. The copy omits null and ignored keys.
		Map<String, Object> result = new HashMap<>(
				this.overrulingProperties.size());
		for (Map.Entry<?,?> e : this.overrulingProperties.entrySet()) {
			if ((e.getKey() != null)
					&& (!this.ignoredOverrulingProperties.contains(e.getKey()))) {
				result.put(e.getKey().toString(), e.getValue());
			}
		}
		return result;
	}

	public synchronized void store(OutputStream out, String comments)
			throws IOException {
		boolean wasEnabled = this.enabled;
		// The flag is restored in finally even if writing fails.
		this.enabled = false;
		try {
			Map<String, Object> copy = new LinkedHashMap<>();
			for (String key : keySet()) {
				copy.put(key, super.get(key));
			}
			store(copy, out, comments);
		} finally {
			this.enabled = wasEnabled;
		}
	}

	public static void store(Map<String, Object> properties,
			OutputStream out, String comments) throws IOException {
		Properties tmp = new Properties();
		for (Map.Entry<?,?> e : properties.entrySet()) {
			if (e.getKey() != null) {
				tmp.put(e.getKey().toString(), Cast.format(e.getValue()));
			}
		}
		tmp.store(out, comments);
	}

	public static void load(Map<String, Object> properties, InputStream in)
			throws IOException {
		Properties tmp = new Properties();
		tmp.load(in);
		// Properties holds only String keys and values, which makes the raw cast hold.
		properties.putAll((Map<? extends String, ? extends Object>) (Map) tmp);
	}
}
