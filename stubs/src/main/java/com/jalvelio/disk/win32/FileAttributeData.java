package com.jalvelio.disk.win32;

/**
 * Stand-in for Windows' WIN32_FILE_ATTRIBUTE_DATA, filled from this machine's file system.
 */
public class FileAttributeData {
    boolean directory;
    long lastWriteTime;
    long size;

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public long getSize() {
        return size;
    }
}
