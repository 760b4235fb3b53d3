package com.jalvelio.agentframework.plugin;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What a plug-in's manifest says of it: Plugin-Name and Plugin-Version.
 */
public class PluginMetaInfo {
	private final String id;
	private final String name;
	private final String version;

	public PluginMetaInfo(Manifest manifest, String id) {
		Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
		this.id = id;
		this.name = attributes.getValue("Plugin-Name") != null ? attributes.getValue("Plugin-Name") : id;
		this.version = attributes.getValue("Plugin-Version");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
