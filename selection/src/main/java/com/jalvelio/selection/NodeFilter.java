package com.jalvelio.selection;

/**
 * Filter over folders.
 */
public interface NodeFilter extends Filter<SelectionNode> {
}
