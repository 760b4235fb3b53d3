/*
 * Answers rule queries for absolute paths by routing each one to the rule node stored under that
 * path's root. Every lookup computes the root with getRoot() and hands the call to the matching
 * ImmutableLocalRuleNode. When no node is stored for that root, the lookup returns a neutral
 * default: absent, false, or a None specification. Traversal and inclusion-root listing walk all
 * stored nodes in the sorted map's key order.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import java.util.Collections;

import javax.annotation.Nullable;

class ImmutableAbsoluteLocalRuleTree implements ImmutableLocalRuleTree {
    /**
     * Used only to build the empty fallback node in getRelativeInclusionRoot.
     */
    private final RuleRepository rules;
    /**
     * Keyed by root path, and each node answers for every path under that root. The key order of
     * the sorted map sets the order used by traverse and listInclusionRoots.
     */
    private final ImmutableSortedMap<TreePath, ImmutableLocalRuleNode> roots;

    public ImmutableAbsoluteLocalRuleTree(RuleRepository rules, ImmutableSortedMap<TreePath, ImmutableLocalRuleNode> roots) {
        this.rules = rules;
        this.roots = roots;
    }

    @Override
    public Optional<ItemSelection> getItemState(SelectionItem item) {
        TreePath root = item.getPath().getRoot();
        // The same containsKey-then-get pattern appears in every lookup below, so a root with no
        // entry never reaches a node.
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.getItemState(item);
        }

        return Optional.absent();
    }

    @Override
    public Optional<NodeSelection> getNodeState(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            // The node API takes node-typed arguments, so the raw path is wrapped in a BasicNode
            // before delegation.
            return node.getNodeState(new BasicNode(path));
        }

        return Optional.absent();
    }

    @Override
    public boolean hasChildExclusion(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.hasChildExclusion(new BasicNode(path));
        }

        return false;
    }

    @Override
    public boolean hasChildInclusion(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.hasChildInclusion(new BasicNode(path));
        }

        return false;
    }

    @Override
    public void traverse(StandardSelectionVisitor visitor) {
        // Roots are visited one after another in key order, and each node traverses its own
        // subtree.
        for (ImmutableLocalRuleNode node : roots.values()) {
            node.traverse(visitor);
        }
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        TreePath root = item.getPath().getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.isIncluded(item);
        }

        return Optional.absent();
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        // This overload already receives a BasicNode, so it is passed through unchanged rather
        // than rewrapped.
        TreePath root = path.getTreePath().getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.isIncluded(path);
        }

        return Optional.absent();
    }

    @Override
    public RuleSpecification getItemRuleSpecification(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            // Item specifications wrap the path as a BasicItem, while getNodeRuleSpecification
            // wraps it as a BasicNode.
            return node.getItemRuleSpecification(new BasicItem(path));
        }

        // An unknown root yields a None specification with both remaining arguments null rather
        // than an absent value, so callers always get an object.
        return new BasicRuleSpecification(RuleType.None, null, null);
    }

    @Override
    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode node = roots.get(root);
            return node.getNodeRuleSpecification(new BasicNode(path));
        }

        return new BasicRuleSpecification(RuleType.None, null, null);
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        // Guava's transform and concat return lazy views, so each node's listInclusionRoots is
        // called during iteration rather than here.
        return Iterables.concat(Iterables.transform(roots.values(), new Function<ImmutableLocalRuleNode, Iterable<InclusionEntry>>() {
            @Nullable
            @Override
            public Iterable<InclusionEntry> apply(@Nullable ImmutableLocalRuleNode input) {
                // A null element contributes nothing instead of failing the concatenation.
                if (input == null) return Collections.emptyList();
                return input.listInclusionRoots();
            }
        }));
    }

    @Override
    public ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path) {
        TreePath root = path.getRoot();
        if (roots.containsKey(root)) {
            ImmutableLocalRuleNode immutableLocalRuleNode = roots.get(root);
            return immutableLocalRuleNode.getRelativeRoot(path);
        }

        // With no stored root, the result is a fresh node of RuleType.None built on
        // path.subPath(0, 0), with the repository passed through and the remaining arguments null.
        return new ImmutableLocalRuleNode(rules, new BasicNode(path.subPath(0, 0)), RuleType.None, null, null, null);
    }
}
