/*
 * Walks a directory-like tree below a root path and yields its entries lazily, listing one
 * directory at a time through the entry system. Each listing's entries are returned in turn; those
 * that pass the filter and are visitable have their paths queued, and once the listing runs out
 * they are pushed onto a stack so that the first queued directory is listed next. Each walk is
 * depth-first by directory, with siblings always emitted together before any of their children.
 * Listing failures become error entries instead of exceptions, and the root itself is never
 * returned.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Stack;

public class TreeWalker implements Iterable<ScanEntry> {
    private final TreeEntrySystem treeEntrySystem;
    private final BooleanScanEntryVisitor filter;
    private final ScanNode rootNode;
    private final boolean sorted;

    public TreeWalker(TreeEntrySystem treeEntrySystem, ScanNode rootNode, BooleanScanEntryVisitor filter, boolean sorted) {
        Preconditions.checkNotNull(treeEntrySystem, "treeEntrySystem may not be null");
        Preconditions.checkNotNull(rootNode, "rootNode may not be null");
        Preconditions.checkNotNull(filter, "filter may not be null");
        this.treeEntrySystem = treeEntrySystem;
        this.filter = filter;
        this.rootNode = rootNode;
        this.sorted = sorted;
    }

    @Override
    public Iterator<ScanEntry> iterator() {
        // Each call starts an independent walk with its own stack and buffers, and only the root
        // node's path is used.
        return new TreeWalkerIterator(this.rootNode.getPath(), this.treeEntrySystem, this.filter, this.sorted);
    }

    private static class TreeWalkerIterator implements Iterator<ScanEntry> {
        private final TreeEntrySystem treeEntrySystem;
        /**
         * Paths still to be listed; the top is listed next.
         */
        private final Stack<TreePath> stackedListings = new Stack<>();
        /**
         * Visitable paths from the listing now being returned, held until that listing is
         * exhausted.
         */
        private final LinkedList<TreePath> currentListings = new LinkedList<>();
        /**
         * Reused buffer behind currentIterator; it is cleared only after that iterator has run
         * out.
         */
        private final ArrayList<ScanEntry> workingList = new ArrayList<>();
        private Iterator<ScanEntry> currentIterator;
        private Optional<ScanEntry> currentEntry = Optional.absent();
        /**
         * When false, currentEntry already holds the next entry, so repeated hasNext calls neither
         * advance nor queue a path twice.
         */
        private boolean prepNext = true;
        private boolean sorted;
        private final BooleanScanEntryVisitor filter;

        private final Comparator<ScanEntry> scanEntryComparator = new Comparator<ScanEntry>() {
            @Override
            public int compare(ScanEntry leftEntry, ScanEntry rightEntry) {
                // Entries with a lower order value come first, and ties are broken by name.
                int leftValue = leftEntry.accept(OrderScanEntryVisitor.INSTANCE);
                int rightValue = rightEntry.accept(OrderScanEntryVisitor.INSTANCE);
                if (leftValue == rightValue) {
                    return leftEntry.getName().compareTo(rightEntry.getName());
                } else {
                    return leftValue - rightValue;
                }
            }
        };

        private TreeWalkerIterator(TreePath rootPath, TreeEntrySystem treeEntrySystem, BooleanScanEntryVisitor filter, boolean sorted) {
            this.treeEntrySystem = treeEntrySystem;
            this.filter = filter;
            this.sorted = sorted;
            // Seeding the stack with the root makes the first prepNext list its children.
            this.stackedListings.push(rootPath);
            this.currentIterator = Iterators.emptyIterator();
        }

        /**
         * Example: the root holds a/, b and c/; a and c are queued, then pushed as c then a, so
         * a's listing and its subdirectories come before c's.
         */
        private void prepNext() {
            while (this.prepNext) {
                // If the previously returned entry can be descended into, queue its path
                // so its children are listed after the current listing
                if (this.currentEntry.isPresent() && this.currentEntry.get().accept(VisitableScanEntryVisitor.INSTANCE)) {
                    this.currentListings.add(this.currentEntry.get().getPath());
                }
                if (!this.currentIterator.hasNext()) {
                    // Current iterator is empty, so, stash the queued paths (if present) and drop down to the stack
                    if (!this.currentListings.isEmpty()) {
                        // Reversing keeps the first queued path on top of the stack.
                        this.stackedListings.addAll(Lists.reverse(this.currentListings));
                    }

                    // Empty listings are skipped by popping again; if the stack empties first,
                    // currentEntry becomes absent and the walk ends.
                    while (!this.stackedListings.empty() && !this.currentIterator.hasNext()) {
                        workingList.clear();
                        scanEntriesForNode(this.stackedListings.pop(), workingList);
                        this.currentIterator = workingList.iterator();
                    }
                    this.currentListings.clear();
                }

                // Pre call next on iterator and filter as necessary
                this.currentEntry = this.currentIterator.hasNext() ? Optional.of(this.currentIterator.next()) : Optional.absent();
                if (this.currentEntry.isPresent() && !this.currentEntry.get().accept(this.filter)) {
                    // Clearing the entry before looping also means a filtered-out entry is never
                    // queued for descent, so its children are never visited.
                    this.currentEntry = Optional.absent();
                    // prepNext is still true here, so the loop advances to the following entry.
                    continue;
                }

                // Reached either with an accepted entry or with none left, which hasNext reports
                // as the end.
                this.prepNext = false;
            }
        }

        @Override
        public boolean hasNext() {
            prepNext();
            return this.currentEntry.isPresent();
        }

        @Override
        public ScanEntry next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Marks the returned entry as consumed, so the next hasNext queues it for descent if
            // it is visitable and then advances.
            this.prepNext = true;
            return this.currentEntry.get();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported for this model");
        }

        private void scanEntriesForNode(TreePath node, ArrayList<ScanEntry> list) {
            Preconditions.checkNotNull(node);
            Preconditions.checkNotNull(list);
            // Callers must pass a cleared list, since results are appended.
            Preconditions.checkArgument(list.isEmpty());
            try {
                try (TreePathChildrenIterable entries = this.treeEntrySystem.traverse(node)) {
                    for (ScanEntry entry : entries) {
                        list.add(entry);
                    }
                }
            } catch (IOException e) {
                // Entries added before the failure stay in the list, followed by one error entry
                // for the node; that error entry still goes through the filter.
                list.add(ScanError.forException(node, e));
            }
            if (this.sorted) {
                // Sorting also places any error entry among the others.
                Collections.sort(list, scanEntryComparator);
            }
        }
    }
}
