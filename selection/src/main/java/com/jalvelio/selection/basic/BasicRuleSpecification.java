/*
 * Plain holder of the rule and filter sets that stand on one path; the getters return the stored
 * fields themselves.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.RuleSpecification;

import java.util.Set;

class BasicRuleSpecification implements RuleSpecification {
    private final RuleType ruleType;
    /**
     * Null when the path has no exclusion filters, as RuleSpecification allows; toString checks
     * for it, and so must any caller.
     */
    private final Set<ItemFilter> exclusionFilters;
    private final Set<ItemFilter> inclusionFilters;

    BasicRuleSpecification(RuleType ruleType, Set<ItemFilter> exclusionFilters, Set<ItemFilter> inclusionFilters) {
        this.ruleType = ruleType;
        this.exclusionFilters = exclusionFilters;
        this.inclusionFilters = inclusionFilters;
    }

    @Override
    public RuleType getRuleType() {
        return ruleType;
    }

    @Override
    public Set<ItemFilter> getExclusionFilters() {
        return exclusionFilters;
    }

    @Override
    public Set<ItemFilter> getInclusionFilters() {
        return inclusionFilters;
    }

    @Override
    public String toString() {
        // Prints only the counts of non-null filter sets, for example "Inclusion, 2 exclusion
        // filter(s)" when there are two exclusion filters and no inclusion filters.
        return ruleType + (exclusionFilters != null ? ", " + exclusionFilters.size() + " exclusion filter(s)" : "")
                + (inclusionFilters != null ? ", " + inclusionFilters.size() + " inclusion filter(s)" : "");
    }
}
