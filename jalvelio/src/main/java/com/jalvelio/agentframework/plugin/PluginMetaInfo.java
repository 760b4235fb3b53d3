/*
 * Reads a plug-in's display name from the Plugin-Name main attribute of its manifest; a null
 * manifest or a missing attribute falls back to the given id.
 */
package com.jalvelio.agentframework.plugin;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What a plug-in's manifest says of it: Plugin-Name.
 */
public class PluginMetaInfo {
	private final String name;

	public PluginMetaInfo(Manifest manifest, String id) {
		Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
		this.name = attributes.getValue("Plugin-Name") != null ? attributes.getValue("Plugin-Name") : id;
	}

	public String getName() {
		return name;
	}
}
