/*
 * Holds one node of an immutable tree of selection rules and answers, for a given item or node
 * path, whether it is included and which selection state applies. Each node carries a rule type,
 * optional exclusion and inclusion filter sets and a sorted map of children keyed by their path
 * entry, where null stands for "none". Queries start at a node, step one path element per level to
 * the child keyed for that depth, and combine the child's answer with the node's own rule on the
 * way back up. A rule found before descending, such as an exclusion, cuts the walk short; a rule
 * found after descending, such as an inclusion, only applies when no deeper node decided.
 * getRelativeRoot builds a new tree rooted at a descendant path, carrying inherited rules and
 * recursive filters, and the RuleRepository passed in is handed unchanged to every node this class
 * builds.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Instances are never changed after construction; relative roots and rebased copies are built as
 * new trees that share the immutable filter sets.
 */
class ImmutableLocalRuleNode implements InclusionCalculator {
    /**
     * Supplies the selection objects returned by the state queries and the bubble-up switch read
     * by hasSubExclusion.
     */
    private final RuleRepository rules;
    /**
     * Full path from the tree root, or an empty path for a relative root; queries compare it with
     * equals to decide whether the walk has reached its target.
     */
    private final BasicEntry path;
    /**
     * Exclusion, Inclusion or None; an inherited exclusion overrides any inclusion below it.
     */
    private final RuleType ruleType;
    /**
     * Null when there are none; recursive filters reach every descendant, other filters only the
     * items whose direct parent is this node.
     */
    private final ImmutableSet<ItemFilter> exclusionFilters;
    private final ImmutableSet<ItemFilter> inclusionFilters;
    /**
     * Null for a leaf; each key is the child's own path entry, and the child-lookup steps index it
     * with the query's prefix at the matching depth.
     */
    private final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children;


    /**
     * Stores the arguments as given, so null filter sets and a null child map are accepted and
     * keep meaning "none".
     */
    public ImmutableLocalRuleNode(
            final RuleRepository rules,
            final BasicEntry path,
            final RuleType ruleType,
            final ImmutableSet<ItemFilter> exclusionFilters,
            final ImmutableSet<ItemFilter> inclusionFilters,
            final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children) {
        this.rules = rules;
        this.path = path;
        this.ruleType = ruleType;
        this.exclusionFilters = exclusionFilters;
        this.inclusionFilters = inclusionFilters;
        this.children = children;
    }

    public TreePath getPath() {
        return path.getTreePath();
    }

    /**
     * Starts the descent from this node with no rule and empty filter lists; the lists fill up
     * along the way and are copied into the result. Example: with /a marked Exclusion and no rule
     * on /a/b, getRelativeRoot(/a/b) yields an empty-path node whose rule is Exclusion.
     */
    public ImmutableLocalRuleNode getRelativeRoot(final TreePath path) {
        return getRelativeLocalRuleNode(RuleType.None, new LinkedList<>(), new LinkedList<>(), path);
    }

    /**
     * Walks towards destinationPath one level per call, folding each node's rule and recursive
     * filters into the accumulators before deciding whether to stop or go deeper.
     */
    private ImmutableLocalRuleNode getRelativeLocalRuleNode(
            RuleType accumulatedRule,
            final LinkedList<ItemFilter> accumulatedExclusionFilters,
            final LinkedList<ItemFilter> accumulatedInclusionFilters,
            final TreePath destinationPath) {
        // Recursive filters of every node passed, including the destination itself, are collected
        // because they reach all paths below.
        if (hasRecursiveExclusionFilter()) {
            for (final ItemFilter filter : this.exclusionFilters) {
                if (filter.isRecursive()) {
                    accumulatedExclusionFilters.add(filter);
                }
            }
        }
        if (hasRecursiveInclusionFilter()) {
            for (final ItemFilter filter : this.inclusionFilters) {
                if (filter.isRecursive()) {
                    accumulatedInclusionFilters.add(filter);
                }
            }
        }
        // A None rule leaves the accumulated rule unchanged. Once Exclusion is set it stays: /a
        // Exclusion with /a/b Inclusion gives Exclusion, while /a Inclusion with /a/b Exclusion
        // also gives Exclusion.
        switch (this.ruleType) {
            case Exclusion:
                accumulatedRule = RuleType.Exclusion;
                break;
            case Inclusion:
                if (accumulatedRule != RuleType.Exclusion) {
                    accumulatedRule = RuleType.Inclusion;
                }
                break;
        }
        // The returned node becomes a new root with an empty path, holding the rule and recursive
        // filters inherited along the way plus this node's own filters, which reach its immediate
        // children, and its children are re-based so paths are relative to the destination.
        if (this.path.getTreePath().equals(destinationPath)) {
            if (this.exclusionFilters != null) {
                // This node's recursive filters were already added above; ImmutableSet.copyOf
                // drops the duplicates.
                accumulatedExclusionFilters.addAll(this.exclusionFilters);
            }
            if (this.inclusionFilters != null) {
                accumulatedInclusionFilters.addAll(this.inclusionFilters);
            }
            // Empty accumulators become null so the new root keeps the null-means-none convention,
            // and the destination's children are rebased by its element count.
            return new ImmutableLocalRuleNode(this.rules,
                    new BasicNode(destinationPath.subPath(0, 0)),
                    accumulatedRule,
                    accumulatedExclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(accumulatedExclusionFilters),
                    accumulatedInclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(accumulatedInclusionFilters),
                    copyRelativeChildren(destinationPath.getElementCount()));
        }
        // Key of the next child on the way: the destination's prefix one element longer than this
        // node's path. Example: this path /a (1 element), destination /a/b/c, so the key is /a/b.
        final BasicNode basicNode = new BasicNode(destinationPath.subPath(0, this.path.getTreePath().getElementCount() + 1));
        if (this.children != null && this.children.containsKey(basicNode)) {
            final ImmutableLocalRuleNode child = this.children.get(basicNode);
            return child.getRelativeLocalRuleNode(accumulatedRule, accumulatedExclusionFilters, accumulatedInclusionFilters, destinationPath);
        } else {
            // No rule node exists further down, so the result has no children; this node's
            // non-recursive filters are left out because they reach only items directly under this
            // node, not under the destination.
            return new ImmutableLocalRuleNode(this.rules,
                    new BasicNode(destinationPath.subPath(0, 0)),
                    accumulatedRule,
                    accumulatedExclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(accumulatedExclusionFilters),
                    accumulatedInclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(accumulatedInclusionFilters),
                    null);
        }
    }

    /**
     * Rebuilds the child map recursively with every path rebased by index; keys are taken from the
     * rebased child paths so the map stays consistent with them. A null or empty map gives null,
     * so callers keep seeing null for "no children".
     */
    private ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> copyRelativeChildren(final int index) {
        if (this.children != null && !this.children.isEmpty()) {
            final ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder =
                    ImmutableSortedMap.orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
            for (final Map.Entry<BasicEntry, ImmutableLocalRuleNode> entry : this.children.entrySet()) {
                final ImmutableLocalRuleNode child = entry.getValue().copyRelative(index);
                builder.put(child.path, child);
            }
            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Keeps rule type and filter sets and only shortens the path, via BasicEntry.copyRelative, and
     * those of all descendants.
     */
    private ImmutableLocalRuleNode copyRelative(final int index) {
        final BasicEntry relativePath = this.path.copyRelative(index);
        return new ImmutableLocalRuleNode(
                this.rules,
                relativePath,
                this.ruleType,
                this.exclusionFilters,
                this.inclusionFilters,
                copyRelativeChildren(index));
    }

    /**
     * Reports only the rule attached exactly at the item's path, not one inherited from an
     * ancestor; with no node there it returns None and null filters.
     */
    public RuleSpecification getItemRuleSpecification(final BasicItem path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        if (node == null) {
            return new BasicRuleSpecification(RuleType.None, null, null);
        } else {
            return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
        }
    }

    /**
     * Same exact-node lookup as for items, applied to a node path.
     */
    public RuleSpecification getNodeRuleSpecification(final BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        if (node == null) {
            return new BasicRuleSpecification(RuleType.None, null, null);
        } else {
            return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
        }
    }

    /**
     * Filters that are not recursive apply only when this node is the item's direct parent. A
     * relative root, with its empty path, is the parent of the one-element paths below it.
     */
    boolean isImmediateParent(final BasicItem basicItem) {
        final Optional<BasicNode> parentOptional = basicItem.getParent();
        return parentOptional.isPresent() ? this.path.equals(parentOptional.get())
                : this.path.getTreePath().getElementCount() == 0;
    }

    /**
     * Resolves an item's selection in a fixed order: an exact match, this node's exclusion,
     * matching exclusion filters, the descendants, this node's inclusion, then matching inclusion
     * filters. Exclusions are checked before descending, so nothing below an exclusion can include
     * the item. Inclusions are checked after, so a deeper rule overrides them. Absent means no
     * rule on the path decides.
     */
    Optional<ItemSelection> getItemState(final BasicItem basicItem, final SelectionItem item, final int pathIndex) {
        if (this.path.equals(basicItem)) {
            switch (this.ruleType) {
                case Exclusion:
                    return Optional.of(this.rules.getItemExclusionSelf());
                case Inclusion:
                    return Optional.of(this.rules.getItemInclusionSelf());
                default:
                    // A node sitting at an item's own path is expected to carry a rule; None there
                    // raises IllegalStateException.
                    throw new IllegalStateException("no ruleType on item");
            }
        }
        // item children do not exist. If this has an exclusion rule, the item cannot be selected.
        // or the item satisfies an exclusion filter from a recursive parent.
        if (this.ruleType == RuleType.Exclusion) {
            return Optional.of(this.rules.getItemExclusionParent());
        }
        if (this.exclusionFilters != null) {
            // Worked out once so each filter only needs its recursive flag checked.
            final boolean immediateParent = isImmediateParent(basicItem);
            for (final ItemFilter filter : this.exclusionFilters) {
                if (!immediateParent && !filter.isRecursive()) {
                    continue;
                }
                if (filter.match(item)) {
                    return Optional.of(this.rules.getItemFilterExclusionParent());
                }
            }
        }
        final Optional<ItemSelection> result;
        if (this.children != null) {
            // The child on the item's path at this depth; pathIndex grows by one per level.
            final BasicEntry parent = basicItem.sub(pathIndex);
            if (this.children.containsKey(parent)) {
                final ImmutableLocalRuleNode tree = this.children.get(parent);
                result = tree.getItemState(basicItem, item, pathIndex + 1);
            } else {
                result = Optional.absent();
            }
        } else {
            result = Optional.absent();
        }
        if (result.isPresent()) {
            final ItemSelection selection = result.get();
            // Example: /a is Inclusion and /a/b, without a rule, has an inclusion filter that
            // matches item /a/b/x; the child answers FilterInclusion and this node turns it into
            // InclusionParent, since /a includes the item anyway.
            if (selection.getRuleType() == ItemRuleType.FilterInclusion && this.ruleType == RuleType.Inclusion) {
                return Optional.of(this.rules.getItemInclusionParent());
            } else {
                // Any other child answer, exclusions included, is returned unchanged, so a deeper
                // rule wins over this node's inclusion.
                return result;
            }
        }

        // Reached only when no descendant decided.
        if (this.ruleType == RuleType.Inclusion) {
            return Optional.of(this.rules.getItemInclusionParent());
        }
        if (this.inclusionFilters != null) {
            final boolean immediateParent = isImmediateParent(basicItem);
            for (final ItemFilter filter : this.inclusionFilters) {
                if (!immediateParent && !filter.isRecursive()) {
                    continue;
                }
                if (filter.match(item)) {
                    return Optional.of(this.rules.getItemFilterInclusionParent());
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Three-valued node check: Yes and No are definite, Maybe means some items or descendants
     * inside may be included, and absent means no rule applies. Descent and precedence follow
     * getItemState.
     */
    Optional<InclusionResult> isIncluded(final BasicNode path,
                                          final int pathIndex) {
        if (this.path.equals(path)) {
            switch (this.ruleType) {
                case Exclusion:
                    return Optional.of(InclusionResult.No);
                case Inclusion:
                    return Optional.of(InclusionResult.Yes);
                default:
                    // With no rule here, Maybe when this node has inclusion filters or any
                    // descendant has an inclusion rule or inclusion filters.
                    if (this.inclusionFilters != null || hasChildInclusion()) {
                        return Optional.of(InclusionResult.Maybe);
                    } else {
                        return Optional.absent();
                    }
            }
        }
        // this node is not at the given path. If this has an exclusion rule, the node cannot
        // be included, since exclusion rules are recursive.
        if (this.ruleType == RuleType.Exclusion) {
            return Optional.of(InclusionResult.No);
        }
        final Optional<InclusionResult> result;
        if (this.children != null) {
            final BasicEntry parent = path.sub(pathIndex);
            if (this.children.containsKey(parent)) {
                final ImmutableLocalRuleNode tree = this.children.get(parent);
                result = tree.isIncluded(path, pathIndex+1);
            } else {
                result = Optional.absent();
            }
        } else {
            result = Optional.absent();
        }
        if (result.isPresent()) {
            // A Maybe from below becomes Yes under an including ancestor; Yes and No pass through.
            // Example: /a Inclusion, /a/b None with an inclusion filter; isIncluded(/a/b) gets
            // Maybe from /a/b and returns Yes.
            if (result.get() == InclusionResult.Maybe && this.ruleType == RuleType.Inclusion) {
                return Optional.of(InclusionResult.Yes);
            }
            return result;
        }
        if (this.ruleType == RuleType.Inclusion) {
            return Optional.of(InclusionResult.Yes);
        }
        // Only recursive inclusion filters reach a node below this one, so non-recursive ones do
        // not make it Maybe.
        if (hasRecursiveInclusionFilter()) {
            return Optional.of(InclusionResult.Maybe);
        }
        return Optional.absent();
    }

    /**
     * Node counterpart of getItemState that returns a NodeSelection from the repository, flagged
     * with whether inclusion or exclusion filters apply and whether exclusions exist underneath.
     * The precedence matches isIncluded, and this node's recursive filters are merged into any
     * state coming up from below.
     */
    Optional<NodeSelection> getNodeState(final BasicNode path,
                                          final int pathIndex) {
        Optional<NodeSelection> result;
        NodeSelection selection;
        boolean filterInclusion;
        boolean filterExclusion;
        boolean childExclusion;
        if (this.path.equals(path)) {
            switch (this.ruleType) {
                case Exclusion:
                    return Optional.of(this.rules.getNodeExclusion());
                case Inclusion:
                    filterExclusion = (this.exclusionFilters != null);
                    childExclusion = hasChildExclusion();
                    // An included node reports whether its own exclusion filters or excluded
                    // descendants carve holes into it.
                    return Optional.of(this.rules.getNodeInclusion(filterExclusion, childExclusion));
                default:
                    filterInclusion = (this.inclusionFilters != null);
                    filterExclusion = (this.exclusionFilters != null);
                    // The repository returns an Optional here, so it decides whether a node with
                    // no rule yields a state; the last two flags also count filters and rules
                    // further down.
                    return this.rules.getNodeChild(
                    filterInclusion,
                    filterExclusion,
                    filterInclusion || hasSubInclusion(),
                    filterExclusion || hasSubExclusion());
            }
        }
        // this node is not at the given path. If this has an exclusion rule, the node cannot
        // be included, since exclusion rules are recursive.
        if (this.ruleType == RuleType.Exclusion) {
            return Optional.of(this.rules.getNodeExclusion());
        }
        if (this.children != null) {
            final BasicEntry parent = path.sub(pathIndex);
            if (this.children.containsKey(parent)) {
                final ImmutableLocalRuleNode tree = this.children.get(parent);
                result = tree.getNodeState(path, pathIndex+1);
            } else {
                result = Optional.absent();
            }
        } else {
            result =  Optional.absent();
        }
        if (result.isPresent()) {
            selection = result.get();
            final InclusionResult included = selection.isIncluded();
            // The child's inclusion result decides whether this node's inclusion rewrites the
            // child state or only adds its recursive filter flags.
            switch (included) {
                case No:
                    // A No that carries no rule type is replaced by this node's inclusion, keeping
                    // the child's filter and exclusion flags merged with this node's recursive
                    // filters; a No with a rule type is kept as is.
                    if (!selection.getRuleType().isPresent() && this.ruleType == RuleType.Inclusion) {
                        filterInclusion = (selection.hasFilterInclusion() || hasRecursiveInclusionFilter());
                        filterExclusion = (selection.hasFilterExclusion() || hasRecursiveExclusionFilter());
                        childExclusion = filterExclusion || selection.hasChildExclusion();
                        return Optional.of(this.rules.getNodeInclusion(filterInclusion, filterExclusion, childExclusion));
                    }
                    return result;
                case Maybe:
                    // Under an including node a Maybe becomes an inclusion state; without
                    // inclusion it falls through to the filter merge below.
                    if (this.ruleType == RuleType.Inclusion) {
                        filterExclusion = selection.hasFilterExclusion() || hasRecursiveExclusionFilter();
                        childExclusion = filterExclusion || selection.hasChildExclusion();
                        return Optional.of(this.rules.getNodeInclusion(filterExclusion, childExclusion));
                    }
                    break;
                case Yes:
                    break;
                default:
                    throw new IllegalStateException("unknown inclusion result " + included);
            }
            // Yes, and Maybe without inclusion here, keep the child's state and only gain this
            // node's recursive filter flags.
            filterInclusion = selection.hasFilterInclusion() || hasRecursiveInclusionFilter();
            filterExclusion = selection.hasFilterExclusion() || hasRecursiveExclusionFilter();
            result = Optional.of(this.rules.addNodeFilters(selection, filterInclusion, filterExclusion));
            return result;
        }

        // No descendant decided, so this node's inclusion covers the path; only a recursive
        // exclusion filter can carve into it, which sets both flags.
        if (this.ruleType == RuleType.Inclusion) {
            filterExclusion = hasRecursiveExclusionFilter();
            return Optional.of(this.rules.getNodeInclusion(filterExclusion, filterExclusion));
        }
        filterInclusion = hasRecursiveInclusionFilter();
        filterExclusion = hasRecursiveExclusionFilter();
        // No rule and no filter reaching below, so this node has nothing to say.
        if (!filterInclusion && !filterExclusion) {
            return Optional.absent();
        }
        // Only this node's recursive filters reach the queried node, so they alone set all four
        // flags.
        return this.rules.getNodeChild(filterInclusion, filterExclusion, filterInclusion, filterExclusion);
    }

    /**
     * Null filters count as none; the scan stops at the first recursive filter.
     */
    private boolean hasRecursiveExclusionFilter() {
        if (this.exclusionFilters == null) {
            return false;
        } else {
            for (final ItemFilter filter : this.exclusionFilters) {
                if (filter.isRecursive()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasRecursiveInclusionFilter() {
        if (this.inclusionFilters == null) {
            return false;
        } else {
            for (final ItemFilter filter : this.inclusionFilters) {
                if (filter.isRecursive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when this node or any descendant has an inclusion rule or inclusion filters; despite
     * the name it also checks this node itself, and the depth-first search stops at the first hit.
     */
    private boolean hasChildInclusion() {
        if (this.ruleType == RuleType.Inclusion) {
            return true;
        }
        if (this.inclusionFilters != null) {
            return true;
        }
        return hasSubInclusion();
    }

    /**
     * Checks descendants only; false for a leaf.
     */
    private boolean hasSubInclusion() {
        if (this.children == null) {
            return false;
        }
        for (final ImmutableLocalRuleNode child : this.children.values()) {
            if (child.hasChildInclusion()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Optional<InclusionResult> isIncluded(final SelectionItem item) {
        // Reduces the full item selection to its inclusion result, keeping absent as absent.
        final Optional<ItemSelection> itemState = getItemState(item);
        if (itemState.isPresent()) {
            return Optional.of(itemState.get().isIncluded());
        } else {
            return Optional.absent();
        }
    }

    @Override
    public Optional<InclusionResult> isIncluded(final BasicNode path) {
        // Starting at this node's own path length lets both a full-path node and an empty-path
        // relative root index the query at the next level.
        return isIncluded(path, this.path.getTreePath().getElementCount());
    }

    public Optional<ItemSelection> getItemState(final SelectionItem item) {
        // Wraps the item's path in a BasicItem so it can be compared with and looked up among the
        // entry keys.
        return getItemState(new BasicItem(item.getPath()), item, this.path.getTreePath().getElementCount());
    }

    public Optional<NodeSelection> getNodeState(final BasicNode path) {
        return getNodeState(path, this.path.getTreePath().getElementCount());
    }

    /**
     * Exclusion counterpart of hasChildInclusion, except that descendants count only when the
     * repository lets child exclusion bubble up.
     */
    private boolean hasChildExclusion() {
        if (this.ruleType == RuleType.Exclusion) {
            return true;
        }
        if (this.exclusionFilters != null) {
            return true;
        }
        return hasSubExclusion();
    }

    private boolean hasSubExclusion() {
        if (this.children == null) {
            return false;
        }
        // With bubbling off, each node's check sees only its own rule and filters, so excluded
        // descendants never mark an ancestor.
        if (!this.rules.shouldChildExclusionBubbleUp()) {
            return false;
        }
        for (final ImmutableLocalRuleNode child : this.children.values()) {
            if (child.hasChildExclusion()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the node sitting exactly at entry, or null; it creates nothing. Example: from an
     * empty-path root with entry /a/b, pathIndex 0 selects /a, then pathIndex 1 selects /a/b,
     * whose path equals the entry.
     */
    ImmutableLocalRuleNode findNode(final BasicEntry entry, final int pathIndex) {
        if (this.path.equals(entry)) {
            return this;
        }
        if (this.children == null) {
            return null;
        }
        final BasicEntry parent = entry.sub(pathIndex);
        if (!this.children.containsKey(parent)) {
            return null;
        }
        final ImmutableLocalRuleNode tree = this.children.get(parent);
        return tree.findNode(entry, pathIndex+1);
    }

    /**
     * False when no node exists at the path, even if an ancestor has exclusions.
     */
    public boolean hasChildExclusion(final BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        return node != null && node.hasChildExclusion();
    }

    public boolean hasChildInclusion(final BasicNode path) {
        final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
        return node != null && node.hasChildInclusion();
    }

    /**
     * Depth-first, parent before children: an item entry gives one visit, while a node entry gives
     * visitNode, then each child in map order, then leaveNode, so enter and leave calls for nodes
     * stay balanced and items get no leave call.
     */
    public void traverse(final StandardSelectionVisitor visitor) {
        this.path.accept(new BasicEntryVisitor() {
            @Override
            public void visit(final BasicItem item) {
                switch (ImmutableLocalRuleNode.this.ruleType) {
                case Exclusion: visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Exclusion)); break;
                case Inclusion: visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Inclusion)); break;
                case None: visitor.visit(item.getTreePath(), Optional.<ItemRuleType>absent()); break;
                default:
                    throw new IllegalStateException("Unknown rule type: " + ImmutableLocalRuleNode.this.ruleType);
                }
            }

            @Override
            public void visit(final BasicNode basicNode) {
                // Null filter sets become empty iterables so the visitor never receives null; the
                // sets are presented as ItemNameFilter.
                final Iterable<ItemNameFilter> exclusions =
                        (ImmutableLocalRuleNode.this.exclusionFilters == null) ? Collections.<ItemNameFilter>emptyList() : new CastIterable<>(ImmutableLocalRuleNode.this.exclusionFilters);
                final Iterable<ItemNameFilter> inclusions =
                        (ImmutableLocalRuleNode.this.inclusionFilters == null) ? Collections.<ItemNameFilter>emptyList() : new CastIterable<>(ImmutableLocalRuleNode.this.inclusionFilters);
                switch (ImmutableLocalRuleNode.this.ruleType) {
                case Exclusion: visitor.visitNode(basicNode.getTreePath(), Optional.of(NodeRuleType.Exclusion), exclusions, inclusions); break;
                case Inclusion: visitor.visitNode(basicNode.getTreePath(), Optional.of(NodeRuleType.Inclusion), exclusions, inclusions); break;
                case None: visitor.visitNode(basicNode.getTreePath(), Optional.<NodeRuleType>absent(), exclusions, inclusions); break;
                default:
                    throw new IllegalStateException("Unknown rule type: " + ImmutableLocalRuleNode.this.ruleType);
                }
                if (ImmutableLocalRuleNode.this.children != null) {
                    for (final ImmutableLocalRuleNode child : ImmutableLocalRuleNode.this.children.values()) {
                        child.traverse(visitor);
                    }
                }
                visitor.leaveNode();
            }
        });
    }

    /**
     * Lists the topmost entries where inclusion starts: an entry with an Inclusion rule, or a node
     * with inclusion filters, ends the search there, and an excluded subtree contributes nothing.
     * Paths are those of this tree, so entries from a relative root are relative.
     */
    public Iterable<InclusionEntry> listInclusionRoots() {
        return this.path.accept(new BasicEntryObjectResultVisitor<Iterable<InclusionEntry>>() {

            @Override
            public Iterable<InclusionEntry> visit(final BasicItem item) {
                // An item with None yields nothing.
                if (ImmutableLocalRuleNode.this.ruleType == RuleType.Inclusion) {
                    return Collections.<InclusionEntry>singletonList(new InclusionItem(ImmutableLocalRuleNode.this.path.getTreePath()));
                } else {
                    // exclusion is already handled by the parent
                    return Collections.emptyList();
                }
            }

            @Override
            public Iterable<InclusionEntry> visit(final BasicNode node) {
                switch (ImmutableLocalRuleNode.this.ruleType) {
                case Exclusion:
                    // all done
                    return Collections.emptyList();
                case Inclusion:
                    return Collections.<InclusionEntry>singletonList(new InclusionNode(ImmutableLocalRuleNode.this.path.getTreePath()));
                default:
                    if (ImmutableLocalRuleNode.this.inclusionFilters != null && !ImmutableLocalRuleNode.this.inclusionFilters.isEmpty()) {
                        // filters end the hunt
                        return Collections.<InclusionEntry>singletonList(new InclusionNode(ImmutableLocalRuleNode.this.path.getTreePath()));
                    }
                    if (ImmutableLocalRuleNode.this.children == null) {
                        return Collections.emptyList();
                    }
                    // Each child's list is itself sorted by the same comparator, which mergeSorted
                    // needs to produce one sorted sequence; the result is a lazy view recomputed
                    // on each iteration.
                    return Iterables.<InclusionEntry>mergeSorted(
                            Iterables.transform(ImmutableLocalRuleNode.this.children.values(),
                                    new Function<ImmutableLocalRuleNode, Iterable<InclusionEntry>>() {
                                        @Override
                                        @Nullable
                                        public Iterable<InclusionEntry> apply(@Nullable final ImmutableLocalRuleNode input) {
                                            return (input == null) ? Collections.<InclusionEntry>emptyList() : input.listInclusionRoots();
                                        }
                                    }),
                            InclusionEntryNaturalOrderComparator.INSTANCE);
                }
            }
        });

    }
}
