package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntry;

import java.io.Closeable;

/**
 * An open listing of a folder's children.
 */
public interface TreePathChildrenIterable extends Iterable<ScanEntry>, Closeable {
}
