/*
 * A file entry in the rule tree, routed to the item overloads of both visitor kinds.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

class BasicItem extends BasicEntry {
    BasicItem(TreePath path) {
        super(path);
    }

    /**
     * Absent when the path has no parent; otherwise a folder entry on the parent path.
     */
    Optional<BasicNode> getParent() {
        Optional<TreePath> parent = getTreePath().getParent();
        return parent.isPresent() ? Optional.of(new BasicNode(parent.get())) : Optional.<BasicNode>absent();
    }

    @Override
    BasicEntry copyRelative(int index) {
        // Index 1 on a three-element path keeps the last two elements.
        return new BasicItem(getTreePath().subPath(index, getTreePath().getElementCount()));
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
