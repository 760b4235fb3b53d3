package com.jalvelio.selection;

/**
 * Whether an entry is backed up; Maybe for a folder where only some of what lies below is.
 */
public enum InclusionResult {
    Yes,
    No,
    Maybe
}
