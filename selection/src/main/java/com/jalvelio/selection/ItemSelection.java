package com.jalvelio.selection;

/**
 * The state of a file: included or not, what decided it, and whether the rule stands on the file
 * itself or on a folder above it.
 */
public class ItemSelection {
    private final InclusionResult included;
    private final ItemRuleType ruleType;
    private final boolean self;

    public ItemSelection(InclusionResult included, ItemRuleType ruleType, boolean self) {
        this.included = included;
        this.ruleType = ruleType;
        this.self = self;
    }

    public InclusionResult isIncluded() {
        return included;
    }

    public ItemRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public String toString() {
        return included + " (" + ruleType + (self ? "" : " from above") + ")";
    }
}
