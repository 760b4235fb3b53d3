package com.jalvelio.util.setting;

/**
 * Settings.put calls update after the new value is stored. Through the event, a listener may write
 * further keys.
 */
public abstract interface SettingListener {

	public abstract Object getProperty(SettingEvent event);

	public abstract void update(SettingEvent event);
}
