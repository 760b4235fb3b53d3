package com.jalvelio.agentframework.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the user interface (main) and of the backup log (log) for one locale.
 */
public final class AppLocale {
	private static AppLocale current = new AppLocale(Locale.getDefault());

	private final MessageBundle mainRes;
	private final MessageBundle logRes;

	private AppLocale(Locale locale) {
		this.mainRes = new MessageBundle(ResourceBundle.getBundle("com.jalvelio.agentframework.locale.main", locale));
		this.logRes = new MessageBundle(ResourceBundle.getBundle("com.jalvelio.agentframework.locale.log", locale));
	}

	public static AppLocale getCurrent() {
		return current;
	}

	public MessageBundle getMainRes() {
		return mainRes;
	}

	public MessageBundle getLogRes() {
		return logRes;
	}
}
