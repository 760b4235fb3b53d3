/*
 * Plug-in failure whose message starts with the plug-in's name, as "Name: message".
 */
package com.jalvelio.agentframework.plugin;

public class PluginException extends Exception {
	public PluginException(AbstractPlugin plugin, String message) {
		super(plugin.getMetaInfo().getName() + ": " + message);
	}
}
