package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.google.common.base.Optional;

/**
 * Answers whether an entry is included; absent when these rules say nothing about it.
 */
interface InclusionCalculator {
    Optional<InclusionResult> isIncluded(SelectionItem item);

    Optional<InclusionResult> isIncluded(BasicNode path);
}
