package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

/**
 * Turns a name from a find record into the path of that entry.
 */
public interface ResolveTreePathFunction {
    TreePath resolve(String name);
}
