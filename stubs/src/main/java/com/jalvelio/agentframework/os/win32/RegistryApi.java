package com.jalvelio.agentframework.os.win32;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Windows registry calls over RegKey's folders: a key is a folder, a value a
 * file holding "type:value". Opening a missing key fails as on Windows.
 */
public final class RegistryApi {
    private RegistryApi() {
    }

    public static RegKey RegOpenKeyEx(RegKey parent, String subKey) throws IOException {
        RegKey key = parent.sub(subKey);
        if (!key.folder().isDirectory()) {
            throw new FileNotFoundException("Registry key not found: " + key);
        }
        return key;
    }

    public static RegKey RegCreateKeyEx(RegKey parent, String subKey) throws IOException {
        RegKey key = parent.sub(subKey);
        if (!key.folder().isDirectory() && !key.folder().mkdirs()) {
            throw new IOException("Cannot create registry key " + key);
        }
        return key;
    }

    public static void RegCloseKey(RegKey key) {
    }

    public static void RegSetValueEx(RegKey key, RegValue value) throws IOException {
        Files.write(new java.io.File(key.folder(), value.getName()).toPath(),
                (value.getType() + ":" + value.getValue()).getBytes(StandardCharsets.UTF_8));
    }
}
