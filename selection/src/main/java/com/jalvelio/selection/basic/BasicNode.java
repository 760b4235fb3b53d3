/*
 * A folder entry in the rule tree; because equality checks the class, it never equals a file entry
 * with the same path.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;

class BasicNode extends BasicEntry {
    BasicNode(TreePath path) {
        super(path);
    }

    @Override
    BasicEntry copyRelative(int index) {
        // Keeps the elements from index to the end, still as a folder.
        return new BasicNode(getTreePath().subPath(index, getTreePath().getElementCount()));
    }

    @Override
    void accept(BasicEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    <T> T accept(BasicEntryObjectResultVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
