package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A folder under which content is included.
 */
public class InclusionNode extends InclusionEntry {
    public InclusionNode(TreePath path) {
        super(path);
    }

    @Override
    public String toString() {
        return "folder " + getTreePath();
    }
}
