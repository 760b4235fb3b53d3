package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

/**
 * Receives the rules of a selection: global filters, then each folder (paired with leaveNode after
 * what lies below it) and file that carries a rule.
 */
public interface StandardSelectionVisitor {
    void visitGlobal(ItemFilter filter);

    void visitGlobal(NodeFilter filter);

    void visit(TreePath item, Optional<ItemRuleType> ruleType);

    void visitNode(TreePath node, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusions, Iterable<ItemNameFilter> inclusions);

    void leaveNode();
}
