/*
 * Callback run by Settings.put after a registered key changes.
 */
package com.jalvelio.util.setting;

public interface SettingListener {

	Object getProperty(SettingEvent event);

	void update(SettingEvent event);
}
