/*
 * Reads each option from UserSettings under its wbadmin. key at every call, with a default where
 * it is unset; Settings keeps no copy, so a changed setting counts at the next call.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.settings.UserSettings;

/**
 * The plug-in's settings, read from the user settings under "wbadmin.".
 */
public class Settings {
	public static final String ENABLED_BOOL = "wbadmin.enabled";
	public static final String TARGET_VOLUME_STR = "wbadmin.target.volume";
	public static final String SPLIT_VHD_FILES_BOOL = "wbadmin.split.vhd";
	public static final String OPTIMIZE_DISK_USAGE_BOOL = "wbadmin.split.optimize";
	public static final String SPLITTER_PARAMS_STR = "wbadmin.split.params";
	public static final String MIN_VHD_FILE_SIZE_TO_SPLIT_LONG = "wbadmin.split.minsize";
	public static final String WAIT_RENAME_MINUTES_INT = "wbadmin.rename.wait.minutes";

	private final UserSettings settings;

	public Settings(UserSettings settings) {
		this.settings = settings;
	}

	public boolean isEnabled() {
		return settings.getBoolean(ENABLED_BOOL, false);
	}

	/**
	 * The volume that wbadmin dumps to, e.g. "E:".
	 */
	public String getTargetVolume() {
		return settings.getString(TARGET_VOLUME_STR, "E:");
	}

	public boolean isSplitVhdFiles() {
		return settings.getBoolean(SPLIT_VHD_FILES_BOOL, false);
	}

	public boolean isOptimizeDiskUsage() {
		return settings.getBoolean(OPTIMIZE_DISK_USAGE_BOOL, false);
	}

	public String splitterParams() {
		return settings.getString(SPLITTER_PARAMS_STR, "");
	}

	/**
	 * In bytes; 1 MB when unset or not a number.
	 */
	public long minVhdFileSizeToSplit() {
		try {
			// The string is trimmed, so " 2048 " parses; a value such as 10MB falls back to
			// 1048576 bytes, the same 1 MB as the default.
			return Long.parseLong(settings.getString(MIN_VHD_FILE_SIZE_TO_SPLIT_LONG, "1048576").trim());
		} catch (NumberFormatException e) {
			return 1048576;
		}
	}

	/**
	 * 5 when unset or not a number.
	 */
	public int waitRenameMinutes() {
		try {
			// Same scheme as minVhdFileSizeToSplit; 0 or a negative value is passed through, not
			// replaced by 5.
			return Integer.parseInt(settings.getString(WAIT_RENAME_MINUTES_INT, "5").trim());
		} catch (NumberFormatException e) {
			return 5;
		}
	}
}
