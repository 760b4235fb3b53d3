package com.jalvelio.selection;

/**
 * What decided a file's state: a rule, or a name filter.
 */
public enum ItemRuleType {
    Inclusion,
    Exclusion,
    FilterInclusion,
    FilterExclusion
}
