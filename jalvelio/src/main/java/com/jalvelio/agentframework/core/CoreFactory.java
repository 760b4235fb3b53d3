package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.defaultsettings.AppDefaults;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.setting.Settings;

import java.io.File;
import java.util.Properties;

/**
 * Hands out the agent's settings and its backup event dispatcher.
 */
public class CoreFactory {
	/** The application defaults, in the working folder. */
	public static final String DEFAULTS_FILE = "defaults.properties";

	private final Properties accountSettings = new Properties();
	private final BackupEventDispatcher backupEventDispatcher = new BackupEventDispatcher();

	CoreFactory() {
	}

	public UserSettings getUserSettings() {
		return Settings.USER;
	}

	public void saveUserSettings() {
		Settings.USER.save();
	}

	public BackupEventDispatcher getBackupEventDispatcher() {
		return backupEventDispatcher;
	}

	/**
	 * Read from DEFAULTS_FILE on each call; empty when there is none.
	 */
	public AppDefaultsI getDefaults() {
		return new AppDefaults(new File(DEFAULTS_FILE));
	}

	/**
	 * The backup account: "suser" its user name, "spassword" its password.
	 */
	public Properties getAccountSettings() {
		return accountSettings;
	}
}
