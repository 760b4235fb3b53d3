package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A backup selection built from rules: global exclusion filters, asked first, then the rules that
 * stand on folders and files. Either the absolute tree, keyed by root, or a relative inclusion
 * root, whose paths start below the folder it was made for.
 */
public final class BasicSelection {
    private final ImmutableGlobalRules global;
    private final ImmutableLocalRuleTree tree;
    private final ImmutableLocalRuleNode relativeRoot;

    private BasicSelection(ImmutableGlobalRules global, ImmutableLocalRuleTree tree, ImmutableLocalRuleNode relativeRoot) {
        this.global = global;
        this.tree = tree;
        this.relativeRoot = relativeRoot;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Yes, No or Maybe; No when no rule covers the file.
     */
    public InclusionResult isItemIncluded(TreePath path) {
        SelectionItem item = new SelectionItem(path);
        Optional<InclusionResult> result = global.isIncluded(item);
        if (!result.isPresent()) {
            result = tree != null ? tree.isIncluded(item) : relativeRoot.isIncluded(item);
        }
        return result.or(InclusionResult.No);
    }

    /**
     * Yes, No or Maybe (something below it is included); No when no rule covers the folder.
     */
    public InclusionResult isNodeIncluded(TreePath path) {
        BasicNode node = new BasicNode(path);
        Optional<InclusionResult> result = global.isIncluded(node);
        if (!result.isPresent()) {
            result = tree != null ? tree.isIncluded(node) : relativeRoot.isIncluded(node);
        }
        return result.or(InclusionResult.No);
    }

    public Optional<ItemSelection> getItemState(TreePath path) {
        SelectionItem item = new SelectionItem(path);
        Optional<ItemSelection> state = global.getItemState(item);
        if (state.isPresent()) {
            return state;
        }
        return tree != null ? tree.getItemState(item) : relativeRoot.getItemState(item);
    }

    public Optional<NodeSelection> getNodeState(TreePath path) {
        Optional<NodeSelection> state = global.getNodeState(path);
        if (state.isPresent()) {
            return state;
        }
        return tree != null ? tree.getNodeState(path) : relativeRoot.getNodeState(new BasicNode(path));
    }

    public RuleSpecification getItemRuleSpecification(TreePath path) {
        return tree != null ? tree.getItemRuleSpecification(path) : relativeRoot.getItemRuleSpecification(new BasicItem(path));
    }

    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        return tree != null ? tree.getNodeRuleSpecification(path) : relativeRoot.getNodeRuleSpecification(new BasicNode(path));
    }

    /**
     * The global filters, then the rule tree depth first.
     */
    public void traverse(StandardSelectionVisitor visitor) {
        global.traverse(visitor);
        if (tree != null) {
            tree.traverse(visitor);
        } else {
            relativeRoot.traverse(visitor);
        }
    }

    /**
     * The topmost folders and files under which something is included, in path order.
     */
    public Iterable<InclusionEntry> listInclusionRoots() {
        return tree != null ? tree.listInclusionRoots() : relativeRoot.listInclusionRoots();
    }

    /**
     * The selection as seen from the folder at <code>path</code>: paths asked of it start below
     * that folder, and the rules above it that reach down are kept.
     */
    public BasicSelection getRelativeInclusionRoot(TreePath path) {
        ImmutableLocalRuleNode root = tree != null ? tree.getRelativeInclusionRoot(path) : relativeRoot.getRelativeRoot(path);
        return new BasicSelection(global.getRelativeSelection(path).or(global), null, root);
    }

    /**
     * Collects rules; a later rule on the same path replaces the earlier one.
     */
    public static final class Builder {
        private final Set<ItemFilter> globalItemFilters = new LinkedHashSet<>();
        private final Set<NodeFilter> globalNodeFilters = new LinkedHashSet<>();
        private final Map<TreePath, Draft> roots = new TreeMap<>();
        private boolean childExclusionBubbleUp = true;

        private Builder() {
        }

        public Builder includeNode(TreePath path) {
            draft(new BasicNode(path)).ruleType = RuleType.Inclusion;
            return this;
        }

        public Builder excludeNode(TreePath path) {
            draft(new BasicNode(path)).ruleType = RuleType.Exclusion;
            return this;
        }

        public Builder includeItem(TreePath path) {
            draft(new BasicItem(path)).ruleType = RuleType.Inclusion;
            return this;
        }

        public Builder excludeItem(TreePath path) {
            draft(new BasicItem(path)).ruleType = RuleType.Exclusion;
            return this;
        }

        /**
         * Files in the folder whose name the filter matches are excluded: anywhere below it when
         * the filter is recursive, else only directly in it.
         */
        public Builder addExclusionFilter(TreePath node, ItemFilter filter) {
            draft(new BasicNode(node)).exclusionFilters.add(filter);
            return this;
        }

        public Builder addInclusionFilter(TreePath node, ItemFilter filter) {
            draft(new BasicNode(node)).inclusionFilters.add(filter);
            return this;
        }

        public Builder addGlobalExclusion(ItemFilter filter) {
            globalItemFilters.add(filter);
            return this;
        }

        public Builder addGlobalExclusion(NodeFilter filter) {
            globalNodeFilters.add(filter);
            return this;
        }

        /**
         * Whether exclusions below a folder are reported on the folders above it; on by default.
         */
        public Builder setChildExclusionBubbleUp(boolean childExclusionBubbleUp) {
            this.childExclusionBubbleUp = childExclusionBubbleUp;
            return this;
        }

        public BasicSelection build() {
            RuleRepository rules = new RuleRepository(childExclusionBubbleUp);
            ImmutableSortedMap.Builder<TreePath, ImmutableLocalRuleNode> built = ImmutableSortedMap.naturalOrder();
            for (Map.Entry<TreePath, Draft> root : roots.entrySet()) {
                built.put(root.getKey(), root.getValue().build(rules));
            }
            ImmutableGlobalRules global = new ImmutableGlobalRules(
                    Optional.of(rules.getItemFilterExclusionParent()), Optional.of(rules.getNodeExclusion()),
                    ImmutableSet.copyOf(globalItemFilters), ImmutableSet.copyOf(globalNodeFilters));
            return new BasicSelection(global, new ImmutableAbsoluteLocalRuleTree(rules, built.build()), null);
        }

        private Draft draft(BasicEntry entry) {
            TreePath path = entry.getTreePath();
            TreePath rootPath = path.getRoot();
            Draft draft = roots.get(rootPath);
            if (draft == null) {
                draft = new Draft(new BasicNode(rootPath));
                roots.put(rootPath, draft);
            }
            for (int index = 1; index < path.getElementCount(); index++) {
                BasicEntry key = entry.sub(index);
                Draft child = draft.children.get(key);
                if (child == null) {
                    child = new Draft(key);
                    draft.children.put(key, child);
                }
                draft = child;
            }
            return draft;
        }
    }

    /**
     * A rule node while the rules are collected.
     */
    private static final class Draft {
        private final BasicEntry entry;
        private RuleType ruleType = RuleType.None;
        private final Set<ItemFilter> exclusionFilters = new LinkedHashSet<>();
        private final Set<ItemFilter> inclusionFilters = new LinkedHashSet<>();
        private final Map<BasicEntry, Draft> children = new TreeMap<>(BasicEntryNaturalOrderComparator.INSTANCE);

        private Draft(BasicEntry entry) {
            this.entry = entry;
        }

        private ImmutableLocalRuleNode build(RuleRepository rules) {
            ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> builtChildren = null;
            if (!children.isEmpty()) {
                ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder = ImmutableSortedMap.orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
                for (Map.Entry<BasicEntry, Draft> child : children.entrySet()) {
                    builder.put(child.getKey(), child.getValue().build(rules));
                }
                builtChildren = builder.build();
            }
            // Empty filter sets stand as null: the rule nodes read null as "no filters".
            return new ImmutableLocalRuleNode(rules, entry, ruleType,
                    exclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(exclusionFilters),
                    inclusionFilters.isEmpty() ? null : ImmutableSet.copyOf(inclusionFilters),
                    builtChildren);
        }
    }
}
