package com.jalvelio.agentframework.util;

import com.jalvelio.agentframework.locale.AppLocale;

import java.text.MessageFormat;

/**
 * Short names for what the user interface calls everywhere.
 */
public final class Shortcuts {
	private Shortcuts() {
	}

	/**
	 * The text of <code>key</code> in the main bundle.
	 */
	public static String $S(String key) {
		return AppLocale.getCurrent().getMainRes().getString(key);
	}

	/**
	 * The text of <code>key</code> in the main bundle with {0}, {1}, ... filled from
	 * <code>args</code>.
	 */
	public static String $S(String key, Object[] args) {
		return MessageFormat.format($S(key), args);
	}
}
