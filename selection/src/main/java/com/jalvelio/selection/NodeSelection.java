/*
 * Immutable record of a folder's selection state, read through its getters and printed by
 * toString. RuleRepository builds these. A folder with its own exclusion gets No with no flags.
 * One with its own inclusion gets Yes, its rule and any filter or child-exclusion flags, but never
 * child inclusion. One without a rule gets Maybe when something below it is included, else No.
 */
package com.jalvelio.selection;

import com.google.common.base.Optional;

/**
 * The state of a folder: included or not, its own rule if any, and whether filters or rules below
 * it include or exclude something.
 */
public class NodeSelection {
    private final InclusionResult included;
    /**
     * Absent when the state comes from rules below the folder rather than one on it; toString then
     * prints "no rule".
     */
    private final Optional<NodeRuleType> ruleType;
    private final boolean filterInclusion;
    private final boolean filterExclusion;
    private final boolean childInclusion;
    private final boolean childExclusion;

    public NodeSelection(InclusionResult included, Optional<NodeRuleType> ruleType, boolean filterInclusion,
                         boolean filterExclusion, boolean childInclusion, boolean childExclusion) {
        this.included = included;
        this.ruleType = ruleType;
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
    }

    public InclusionResult isIncluded() {
        return included;
    }

    public Optional<NodeRuleType> getRuleType() {
        return ruleType;
    }

    public boolean hasFilterInclusion() {
        return filterInclusion;
    }

    public boolean hasFilterExclusion() {
        return filterExclusion;
    }

    public boolean hasChildInclusion() {
        return childInclusion;
    }

    public boolean hasChildExclusion() {
        return childExclusion;
    }

    @Override
    public String toString() {
        return included + " (" + (ruleType.isPresent() ? ruleType.get() : "no rule")
                + (filterInclusion ? ", filter inclusion" : "") + (filterExclusion ? ", filter exclusion" : "")
                + (childInclusion ? ", child inclusion" : "") + (childExclusion ? ", child exclusion" : "") + ")";
    }
}
