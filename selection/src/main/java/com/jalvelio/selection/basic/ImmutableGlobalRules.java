/*
 * Applies exclusion filters that hold regardless of where a path sits in a local rule tree. A node
 * is excluded when any node filter matches the node itself or one of its ancestors. An item is
 * excluded when its parent node is excluded or when any item filter matches the item. Each match
 * returns the stored global exclusion selection. The isIncluded methods turn that selection into a
 * result, which is expected to be No. getRelativeSelection builds, for an excluded node, a rule
 * set whose filters match every name.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RegularExpressionPattern;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

class ImmutableGlobalRules implements InclusionCalculator {
    /**
     * Returned as-is whenever an item is excluded; being an Optional, it can itself be absent.
     */
    private final Optional<ItemSelection> itemFilterExclusionGlobal;
    private final Optional<NodeSelection> nodeFilterExclusionGlobal;
    /**
     * May be null; every method that reads either filter set checks for null first.
     */
    private final ImmutableSet<ItemFilter> itemFilters;
    private final ImmutableSet<NodeFilter> nodeFilters;

    public ImmutableGlobalRules(Optional<ItemSelection> itemFilterExclusionGlobal, Optional<NodeSelection> nodeFilterExclusionGlobal, ImmutableSet<ItemFilter> itemFilters, ImmutableSet<NodeFilter> nodeFilters) {
        this.itemFilterExclusionGlobal = itemFilterExclusionGlobal;
        this.nodeFilterExclusionGlobal = nodeFilterExclusionGlobal;
        this.itemFilters = itemFilters;
        this.nodeFilters = nodeFilters;
    }

    public Optional<ItemSelection> getItemState(SelectionItem item) {

        // The parent node is checked before the item filters. An item whose path has no parent
        // skips straight to the filters.
        Optional<TreePath> parentOptional = item.getPath().getParent();
        if (parentOptional.isPresent()) {
            Optional<NodeSelection> parentState = getNodeState(parentOptional.get());
            if (parentState.isPresent()) {
                return itemFilterExclusionGlobal;
            }
        }

        if (itemFilters != null) {
            // The first matching filter ends the search, and every match returns the same
            // selection.
            for (ItemFilter filter : itemFilters) {
                if (filter.match(item)) {
                    return itemFilterExclusionGlobal;
                }
            }
        }

        return Optional.absent();
    }

    public Optional<NodeSelection> getNodeState(TreePath path) {
        if (nodeFilters != null) {
            // Built once per call and reused against every filter.
            SelectionNode node = new SelectionNode(path);
            for (NodeFilter filter : nodeFilters) {
                // check for exclusion on branch
                int parentCount = path.getElementCount();
                for (int i = 1; i < parentCount; i++) {
                    TreePath ancestor = path.subPath(0, i);
                    if (filter.match(new SelectionNode(ancestor))) {
                        return nodeFilterExclusionGlobal;
                    }
                }

                // check for exclusion on node
                if (filter.match(node)) {
                    return nodeFilterExclusionGlobal;
                }
            }
        }

        return Optional.absent();
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        Optional<ItemSelection> itemState = getItemState(item);
        if (itemState.isPresent()) {
            InclusionResult result = itemState.get().isIncluded();
            // The check runs only when assertions are enabled; otherwise any result from the
            // stored selection is passed through.
            assert result == InclusionResult.No;
            return Optional.of(result);
        }
        return Optional.absent();
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        // Node exclusion depends only on the tree path, so the BasicNode is unwrapped.
        Optional<NodeSelection> nodeState = getNodeState(path.getTreePath());
        if (nodeState.isPresent()) {
            InclusionResult result = nodeState.get().isIncluded();
            assert result == InclusionResult.No;
            return Optional.of(result);
        }
        return Optional.absent();
    }

    public void traverse(StandardSelectionVisitor visitor) {
        if (itemFilters != null) {
            // Item filters are visited before node filters.
            for (ItemFilter itemFilter : itemFilters) {
                visitor.visitGlobal(itemFilter);
            }
        }
        if (nodeFilters != null) {
            for (NodeFilter nodeFilter : nodeFilters) {
                visitor.visitGlobal(nodeFilter);
            }
        }
    }

    public Optional<ImmutableGlobalRules> getRelativeSelection(TreePath path) {
        Optional<NodeSelection> nodeState = getNodeState(path);
        // Only an exclusion reached through a present rule type produces relative rules; an absent
        // state or any other rule type yields absent.
        if (nodeState.isPresent() && nodeState.get().getRuleType().isPresent()) {
            if (nodeState.get().getRuleType().get() == NodeRuleType.Exclusion) {
                // The pattern ".*" matches any name, so the returned rules exclude every item and
                // every node below the excluded path, while keeping the same exclusion selections.
                return Optional.of(new ImmutableGlobalRules(itemFilterExclusionGlobal, nodeFilterExclusionGlobal, ImmutableSet.<ItemFilter>of(new ItemNameFilter(new RegularExpressionPattern(".*", true))), ImmutableSet.<NodeFilter>of(new NodeNameFilter(new RegularExpressionPattern(".*", true)))));
            }
        }

        return Optional.absent();
    }
}
