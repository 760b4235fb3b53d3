package com.jalvelio.common;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An immutable path of names from a root element down; the first element is the root (a volume or
 * a root folder). Ordered element by element, a path before its descendants.
 */
public final class TreePath implements Comparable<TreePath> {
    private final ImmutableList<String> elements;

    private TreePath(List<String> elements) {
        this.elements = ImmutableList.copyOf(elements);
    }

    public static TreePath of(String... elements) {
        return new TreePath(ImmutableList.copyOf(elements));
    }

    public TreePath getRoot() {
        return subPath(0, Math.min(1, elements.size()));
    }

    /**
     * Absent for a root or an empty path.
     */
    public Optional<TreePath> getParent() {
        if (elements.size() <= 1) {
            return Optional.absent();
        }
        return Optional.of(subPath(0, elements.size() - 1));
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * The elements from index <code>from</code> up to, not including, <code>to</code>; from == to
     * gives an empty path.
     */
    public TreePath subPath(int from, int to) {
        return new TreePath(elements.subList(from, to));
    }

    /**
     * The last element, or "" for an empty path.
     */
    public String getName() {
        return elements.isEmpty() ? "" : elements.get(elements.size() - 1);
    }

    public String getFullPath(Joiner joiner) {
        return joiner.join(elements);
    }

    /**
     * The same path with its last element replaced by <code>name</code>.
     */
    public TreePath rename(String name) {
        Preconditions.checkState(!elements.isEmpty(), "an empty path has no name");
        return subPath(0, elements.size() - 1).child(name);
    }

    public TreePath child(String name) {
        return new TreePath(ImmutableList.<String>builder().addAll(elements).add(name).build());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TreePath && elements.equals(((TreePath) other).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public int compareTo(TreePath other) {
        int count = Math.min(elements.size(), other.elements.size());
        for (int i = 0; i < count; i++) {
            int result = elements.get(i).compareTo(other.elements.get(i));
            if (result != 0) {
                return result;
            }
        }
        return elements.size() - other.elements.size();
    }

    @Override
    public String toString() {
        return Joiner.on('/').join(elements);
    }
}
