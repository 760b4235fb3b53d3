/*
 * Filter over selection items, exposing a recursion flag and a match test.
 */
package com.jalvelio.selection;

public interface ItemFilter extends Filter<SelectionItem> {
    boolean isRecursive();
    boolean match(SelectionItem item);
}
