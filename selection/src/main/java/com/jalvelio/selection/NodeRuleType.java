package com.jalvelio.selection;

/**
 * The rule that decided a folder's state.
 */
public enum NodeRuleType {
    Inclusion,
    Exclusion
}
