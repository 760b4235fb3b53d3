package com.jalvelio.agentframework.os.win32;

import java.io.File;

/**
 * Stand-in for an open Windows registry key: a folder under the registry root, the folder named
 * by the system property jalvelio.registry.root (default "registry" in the working folder).
 */
public final class RegKey {
    public static final RegKey HKLM = new RegKey("HKEY_LOCAL_MACHINE");

    private final String path;

    RegKey(String path) {
        this.path = path;
    }

    RegKey sub(String name) {
        return new RegKey(path + "/" + name.replace('\\', '/'));
    }

    File folder() {
        return new File(System.getProperty("jalvelio.registry.root", "registry"), path);
    }

    @Override
    public String toString() {
        return path.replace('/', '\\');
    }
}
