package com.jalvelio.selection;

import com.jalvelio.selection.basic.RuleType;

import java.util.Set;

/**
 * The rule and filters that stand on one path; the filter sets are null when there are none.
 */
public interface RuleSpecification {
    RuleType getRuleType();

    Set<ItemFilter> getExclusionFilters();

    Set<ItemFilter> getInclusionFilters();
}
