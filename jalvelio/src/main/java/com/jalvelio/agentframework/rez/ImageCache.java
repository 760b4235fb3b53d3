package com.jalvelio.agentframework.rez;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons from this package's resources, each loaded once.
 */
public final class ImageCache {
	public static final String FILE = "file.png";
	public static final String INCLUDED_FILE = "included_file.png";

	private static final Map<String, ImageIcon> icons = new HashMap<>();

	private ImageCache() {
	}

	/**
	 * @throws IllegalArgumentException when there is no such icon
	 */
	public static synchronized ImageIcon getIcon(String name) {
		ImageIcon icon = icons.get(name);
		if (icon == null) {
			java.net.URL url = ImageCache.class.getResource(name);
			if (url == null) {
				throw new IllegalArgumentException("No icon " + name);
			}
			icon = new ImageIcon(url);
			icons.put(name, icon);
		}
		return icon;
	}
}
