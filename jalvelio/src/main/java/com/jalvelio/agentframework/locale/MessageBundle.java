package com.jalvelio.agentframework.locale;

import java.util.ResourceBundle;

/**
 * Texts by key from one resource bundle.
 */
public class MessageBundle {
	private final ResourceBundle bundle;

	MessageBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @throws java.util.MissingResourceException when the key is not in the bundle
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
