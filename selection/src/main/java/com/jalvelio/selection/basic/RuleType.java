package com.jalvelio.selection.basic;

/**
 * The rule that stands on a path.
 */
public enum RuleType {
    None,
    Inclusion,
    Exclusion
}
