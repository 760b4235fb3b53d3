package com.jalvelio.disk.win32;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;

/**
 * A Windows error code from a volume call that the caller doesn't handle itself.
 */
public class UnhandledVolumeApiException extends Exception {
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_PATH_NOT_FOUND = 3;
    private static final int ERROR_ACCESS_DENIED = 5;

    private final int code;

    public UnhandledVolumeApiException(String message, int code) {
        super(message + " (error " + code + ")");
        this.code = code;
    }

    /**
     * The IOException that stands for the error code at <code>path</code>, with this as its
     * cause.
     */
    public IOException translateToIOException(String path) {
        IOException result;
        switch (code) {
            case ERROR_FILE_NOT_FOUND:
            case ERROR_PATH_NOT_FOUND:
                result = new FileNotFoundException(path + ": not found");
                break;
            case ERROR_ACCESS_DENIED:
                result = new AccessDeniedException(path, null, "access denied");
                break;
            default:
                result = new IOException(path + ": " + getMessage());
        }
        result.initCause(this);
        return result;
    }
}
