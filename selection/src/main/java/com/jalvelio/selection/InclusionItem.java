/*
 * An inclusion root that is a file, printed as "file" followed by its path.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * An included file.
 */
public class InclusionItem extends InclusionEntry {
    public InclusionItem(TreePath path) {
        super(path);
    }

    @Override
    public String toString() {
        return "file " + getTreePath();
    }
}
