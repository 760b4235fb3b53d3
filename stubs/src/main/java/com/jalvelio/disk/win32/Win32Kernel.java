/*
 * GetFileAttributesEx here returns 0 on success and the error code on failure, unlike Windows,
 * which returns nonzero on success and leaves the code to GetLastError.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Stand-in for the Windows kernel calls, over this machine's file system; failures return Windows'
 * error codes.
 */
public final class Win32Kernel {
    public static final int ERROR_FILE_NOT_FOUND = 2;
    public static final int ERROR_PATH_NOT_FOUND = 3;
    public static final int ERROR_ACCESS_DENIED = 5;
    public static final int ERROR_NO_MORE_FILES = 18;
    public static final int ERROR_GEN_FAILURE = 31;

    private Win32Kernel() {
    }

    /**
     * Fills <code>data</code> for the file or folder at <code>path</code>; returns 0, or the error
     * code.
     */
    public static int GetFileAttributesEx(String path, FileAttributeData data) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
            data.directory = attributes.isDirectory();
            data.lastWriteTime = attributes.lastModifiedTime().toMillis();
            data.size = attributes.isDirectory() ? 0 : attributes.size();
            return 0;
        } catch (IOException e) {
            return errorCode(e);
        }
    }

    static int errorCode(IOException e) {
        if (e instanceof NoSuchFileException) {
            return ERROR_FILE_NOT_FOUND;
        }
        if (e instanceof AccessDeniedException) {
            return ERROR_ACCESS_DENIED;
        }
        return ERROR_GEN_FAILURE;
    }

    static Path parent(Path path) {
        Path parent = path.toAbsolutePath().getParent();
        return parent != null ? parent : path.toAbsolutePath();
    }
}
