package com.jalvelio.agentframework.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * A plug-in that the agent loads with its manifest, starts with init() and ends with stop().
 */
public abstract class AbstractPlugin {
	private final PluginMetaInfo metaInfo;
	private final Map<Class<?>, Object> interfaceSupport = new HashMap<>();

	protected AbstractPlugin(Manifest manifest, String id) {
		this.metaInfo = new PluginMetaInfo(manifest, id);
	}

	public PluginMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * Offers <code>support</code> to the agent as this plug-in's part for <code>type</code>.
	 */
	protected <T> void addInterfaceSupport(Class<T> type, T support) {
		interfaceSupport.put(type, support);
	}

	public abstract void init() throws PluginException;

	public abstract void stop();
}
