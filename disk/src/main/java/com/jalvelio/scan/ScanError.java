/*
 * Pairs a path that could not be read with the IOException that explains why, and accept sends it
 * to the visitor's ScanError overload.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

import java.io.IOException;

/**
 * A path that could not be read, with the reason.
 */
public class ScanError extends ScanEntry {
    private final IOException exception;

    private ScanError(TreePath path, IOException exception) {
        super(path);
        this.exception = exception;
    }

    /**
     * Since the constructor is private, this factory is the only way to build an error entry.
     */
    public static ScanError forException(TreePath path, IOException exception) {
        return new ScanError(path, exception);
    }

    public IOException getException() {
        return exception;
    }

    @Override
    public <T> T accept(ScanEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
