/*
 * Tests the folder's name, taken from getName of its path, against a pattern that must match the
 * whole name.
 */
package com.jalvelio.selection;

/**
 * Matches folders by name.
 */
public class NodeNameFilter implements NodeFilter {
    private final RegularExpressionPattern pattern;

    public NodeNameFilter(RegularExpressionPattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean match(SelectionNode node) {
        return pattern.matches(node.getPath().getName());
    }
}
