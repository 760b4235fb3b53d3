/*
 * Runs TreeWalker over an in-memory TreeEntrySystem whose folders are entries in the tree map, and
 * turns every entry the walk yields into a path string. Each test fills the map through folder(),
 * walks from the folder r with a name filter and a sorted flag, and then compares the whole
 * sequence, so the expected lists fix both the order and the error reporting.
 */
package com.jalvelio.disk;

import static org.junit.Assert.assertEquals;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TreeWalkerTest {
    private static final TreePath ROOT = TreePath.of("r");

    /** Folders by path, each with its children in listing order; "!" children make traverse fail. */
    private final Map<TreePath, List<ScanEntry>> tree = new LinkedHashMap<>();

    private void folder(TreePath path, ScanEntry... children) {
        tree.put(path, Arrays.asList(children));
    }

    private static ScanNode node(TreePath path) {
        return new ScanNode(path, 0, ExtraMap.empty());
    }

    /**
     * In this fixture locate is always absent, and traverse lists a folder from the map; any path
     * missing from the map throws IOException, and that is how r/locked becomes an error entry.
     */
    private final TreeEntrySystem system = new TreeEntrySystem() {
        public Optional<ScanEntry> locate(TreePath item) {
            return Optional.absent();
        }

        public TreePathChildrenIterable traverse(TreePath node) throws IOException {
            final List<ScanEntry> children = tree.get(node);
            if (children == null) {
                throw new IOException("denied " + node);
            }
            return new TreePathChildrenIterable() {
                public Iterator<ScanEntry> iterator() {
                    return children.iterator();
                }

                public void close() {
                }
            };
        }
    };

    private List<String> walk(BooleanScanEntryVisitor filter, boolean sorted) {
        List<String> result = new ArrayList<>();
        for (ScanEntry entry : new TreeWalker(system, node(ROOT), filter, sorted)) {
            // The "!" prefix lets the assertions tell a failed listing of r/locked apart from the
            // folder entry r/locked itself.
            result.add((entry instanceof ScanError ? "!" : "") + entry.getPath());
        }
        return result;
    }

    /**
     * Rejects folders and files whose name is exactly the given one and always keeps errors, so
     * skip("none") keeps every entry in these trees.
     */
    private static BooleanScanEntryVisitor skip(final String name) {
        return new BooleanScanEntryVisitor() {
            public Boolean visit(ScanNode n) {
                return !n.getName().equals(name);
            }

            public Boolean visit(ScanItem item) {
                return !item.getName().equals(name);
            }

            public Boolean visit(ScanError error) {
                return true;
            }
        };
    }

    private void buildTree() {
        TreePath b = ROOT.child("b");
        TreePath a = ROOT.child("a");
        // The listings are not in name order (a file first, b before a, y before x), which makes
        // the sorted and unsorted walks differ; empty has an empty listing, and locked has no map
        // entry at all.
        folder(ROOT, new ScanItem(ROOT.child("0.txt"), 1, 0), node(b), node(a), node(ROOT.child("empty")), node(ROOT.child("locked")));
        folder(b, new ScanItem(b.child("y"), 1, 0), new ScanItem(b.child("x"), 1, 0));
        folder(a, node(a.child("deep")), new ScanItem(a.child("skip"), 1, 0));
        folder(a.child("deep"), new ScanItem(a.child("deep").child("f"), 1, 0));
        folder(ROOT.child("empty"));
    }

    @Test
    public void sortedWalkListsFoldersFirstThenDescendsInOrderWithErrorEntries() {
        buildTree();
        // Sorted walk: r's folders a, b, empty and locked by name come first, then its file. Next
        // come a's folder deep before the file skip, then deep's f, then b's x before y. Empty
        // adds nothing, and locked's failed listing comes last as !r/locked.
        assertEquals(Arrays.asList("r/a", "r/b", "r/empty", "r/locked", "r/0.txt",
                "r/a/deep", "r/a/skip", "r/a/deep/f", "r/b/x", "r/b/y", "!r/locked"), walk(skip("none"), true));
    }

    @Test
    public void unsortedWalkKeepsListingOrderAndFilterDropsSubtrees() {
        buildTree();
        // Unsorted walk with skip("a"): listing order is kept, a and everything under it are
        // missing, and b still yields y before x.
        assertEquals(Arrays.asList("r/0.txt", "r/b", "r/empty", "r/locked", "r/b/y", "r/b/x", "!r/locked"),
                walk(skip("a"), false));
    }

    @Test
    public void aLongRunOfRejectedEntriesIsSkippedWithoutRecursion() {
        // 199,999 rejected files come before one kept file; skipping each rejected entry through a
        // nested call would go that many frames deep, and the walk must still yield only r/keep.
        ScanEntry[] children = new ScanEntry[200000];
        for (int i = 0; i < children.length - 1; i++) {
            children[i] = new ScanItem(ROOT.child("skip"), 1, 0);
        }
        children[children.length - 1] = new ScanItem(ROOT.child("keep"), 1, 0);
        folder(ROOT, children);
        assertEquals(Arrays.asList("r/keep"), walk(skip("skip"), false));
    }
}
