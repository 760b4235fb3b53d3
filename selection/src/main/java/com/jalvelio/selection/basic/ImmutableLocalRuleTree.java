/*
 * Path-bound rules behind BasicSelection. BasicSelection asks them about inclusion and states only
 * after the global filters give no answer, and asks them directly for rule specifications and
 * inclusion roots. The absolute tree built by the Builder implements this interface, and
 * getRelativeInclusionRoot cuts out the rule node that a relative selection then answers from.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;

/**
 * The rules that stand on paths, as opposed to the global filters.
 */
interface ImmutableLocalRuleTree extends InclusionCalculator {
    Optional<ItemSelection> getItemState(SelectionItem item);

    Optional<NodeSelection> getNodeState(TreePath path);

    boolean hasChildExclusion(TreePath path);

    boolean hasChildInclusion(TreePath path);

    void traverse(StandardSelectionVisitor visitor);

    RuleSpecification getItemRuleSpecification(TreePath path);

    RuleSpecification getNodeRuleSpecification(TreePath path);

    Iterable<InclusionEntry> listInclusionRoots();

    ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path);
}
