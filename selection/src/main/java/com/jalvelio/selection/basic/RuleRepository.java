package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.google.common.base.Optional;

/**
 * Hands out the shared selection states that rule nodes return, and holds whether exclusions
 * below a folder are reported on the folders above it.
 */
class RuleRepository {
    private final ItemSelection itemInclusionSelf = new ItemSelection(InclusionResult.Yes, ItemRuleType.Inclusion, true);
    private final ItemSelection itemExclusionSelf = new ItemSelection(InclusionResult.No, ItemRuleType.Exclusion, true);
    private final ItemSelection itemInclusionParent = new ItemSelection(InclusionResult.Yes, ItemRuleType.Inclusion, false);
    private final ItemSelection itemExclusionParent = new ItemSelection(InclusionResult.No, ItemRuleType.Exclusion, false);
    private final ItemSelection itemFilterInclusionParent = new ItemSelection(InclusionResult.Yes, ItemRuleType.FilterInclusion, false);
    private final ItemSelection itemFilterExclusionParent = new ItemSelection(InclusionResult.No, ItemRuleType.FilterExclusion, false);
    private final NodeSelection nodeExclusion = new NodeSelection(InclusionResult.No, Optional.of(NodeRuleType.Exclusion), false, false, false, false);
    /** Indexed by the flags as bits: filter inclusion 4, filter exclusion 2, child exclusion 1. */
    private final NodeSelection[] nodeInclusions = new NodeSelection[8];
    /** Indexed by the flags as bits: filter inclusion 8, filter exclusion 4, child inclusion 2, child exclusion 1. */
    private final NodeSelection[] nodeChildren = new NodeSelection[16];
    private final boolean childExclusionBubbleUp;

    RuleRepository(boolean childExclusionBubbleUp) {
        this.childExclusionBubbleUp = childExclusionBubbleUp;
        for (int i = 0; i < nodeInclusions.length; i++) {
            nodeInclusions[i] = new NodeSelection(InclusionResult.Yes, Optional.of(NodeRuleType.Inclusion),
                    (i & 4) != 0, (i & 2) != 0, false, (i & 1) != 0);
        }
        for (int i = 0; i < nodeChildren.length; i++) {
            // Something included below makes the folder Maybe; only exclusions below leave it No.
            nodeChildren[i] = new NodeSelection((i & 2) != 0 ? InclusionResult.Maybe : InclusionResult.No,
                    Optional.<NodeRuleType>absent(), (i & 8) != 0, (i & 4) != 0, (i & 2) != 0, (i & 1) != 0);
        }
    }

    boolean shouldChildExclusionBubbleUp() {
        return childExclusionBubbleUp;
    }

    ItemSelection getItemInclusionSelf() {
        return itemInclusionSelf;
    }

    ItemSelection getItemExclusionSelf() {
        return itemExclusionSelf;
    }

    ItemSelection getItemInclusionParent() {
        return itemInclusionParent;
    }

    ItemSelection getItemExclusionParent() {
        return itemExclusionParent;
    }

    ItemSelection getItemFilterInclusionParent() {
        return itemFilterInclusionParent;
    }

    ItemSelection getItemFilterExclusionParent() {
        return itemFilterExclusionParent;
    }

    NodeSelection getNodeExclusion() {
        return nodeExclusion;
    }

    NodeSelection getNodeInclusion(boolean filterExclusion, boolean childExclusion) {
        return getNodeInclusion(false, filterExclusion, childExclusion);
    }

    NodeSelection getNodeInclusion(boolean filterInclusion, boolean filterExclusion, boolean childExclusion) {
        return nodeInclusions[(filterInclusion ? 4 : 0) | (filterExclusion ? 2 : 0) | (childExclusion ? 1 : 0)];
    }

    /**
     * The state of a folder without a rule of its own; absent when nothing below it has a rule.
     */
    Optional<NodeSelection> getNodeChild(boolean filterInclusion, boolean filterExclusion, boolean childInclusion, boolean childExclusion) {
        int index = (filterInclusion ? 8 : 0) | (filterExclusion ? 4 : 0) | (childInclusion ? 2 : 0) | (childExclusion ? 1 : 0);
        return index == 0 ? Optional.<NodeSelection>absent() : Optional.of(nodeChildren[index]);
    }

    /**
     * The same kind of state with the filter flags given.
     */
    NodeSelection addNodeFilters(NodeSelection selection, boolean filterInclusion, boolean filterExclusion) {
        if (!selection.getRuleType().isPresent()) {
            return getNodeChild(filterInclusion, filterExclusion, selection.hasChildInclusion(), selection.hasChildExclusion()).get();
        }
        if (selection.getRuleType().get() == NodeRuleType.Inclusion) {
            return getNodeInclusion(filterInclusion, filterExclusion, selection.hasChildExclusion());
        }
        return selection;
    }
}
