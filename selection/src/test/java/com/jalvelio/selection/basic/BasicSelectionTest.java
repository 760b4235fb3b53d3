/*
 * Checks BasicSelection's answers for paths against rules made through its builder: node
 * inclusions and exclusions, per-folder name filters, a global node-name exclusion, the promotion
 * of filter inclusions, relative roots and the child-exclusion flag. Each test builds one
 * selection, then asserts the InclusionResult, ItemRuleType or RuleType that BasicSelection must
 * give for chosen paths.
 */
package com.jalvelio.selection.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RegularExpressionPattern;

import org.junit.Test;

public class BasicSelectionTest {
    /**
     * Paths are given drive first, e.g. path("C:", "data") for C:/data; path() with no elements is
     * the root of a relative selection.
     */
    private static TreePath path(String... elements) {
        return TreePath.of(elements);
    }

    /**
     * The first test expects the upper-case pattern .*\.BAK to exclude old.bak, so patterns built
     * with true here must match regardless of case; recursive decides whether the filter also
     * reaches files in subfolders.
     */
    private static ItemNameFilter filter(String regex, boolean recursive) {
        return new ItemNameFilter(new RegularExpressionPattern(regex, true), recursive);
    }

    @Test
    public void exclusionIsStickyBelowAndFiltersApplyAsDeclared() {
        // C:/data is included, its tmp excluded, tmp/keep included again, *.BAK excluded in
        // C:/data and below, *.log excluded only directly in C:/data, and nodes named cache
        // excluded wherever they stand.
        BasicSelection selection = BasicSelection.builder()
                .includeNode(path("C:", "data"))
                .excludeNode(path("C:", "data", "tmp"))
                .includeNode(path("C:", "data", "tmp", "keep"))
                .addExclusionFilter(path("C:", "data"), filter(".*\\.BAK", true))
                .addExclusionFilter(path("C:", "data"), filter(".*\\.log", false))
                .addGlobalExclusion(new NodeNameFilter(new RegularExpressionPattern("cache", true)))
                .build();

        assertEquals(InclusionResult.Yes, selection.isItemIncluded(path("C:", "data", "a.txt")));
        // An inclusion below an exclusion doesn't bring the folder back: the exclusion on tmp must
        // hold for keep and for the file f under it.
        assertEquals(InclusionResult.No, selection.isNodeIncluded(path("C:", "data", "tmp", "keep")));
        assertEquals(InclusionResult.No, selection.isItemIncluded(path("C:", "data", "tmp", "keep", "f")));
        // The recursive .BAK filter reaches two folders down, through x/y, and matches old.bak
        // despite the case.
        assertEquals(InclusionResult.No, selection.isItemIncluded(path("C:", "data", "x", "y", "old.bak")));
        // The non-recursive .log filter excludes n.log directly in C:/data but not in its
        // subfolder x, where the inclusion of C:/data decides.
        assertEquals(InclusionResult.No, selection.isItemIncluded(path("C:", "data", "n.log")));
        assertEquals(InclusionResult.Yes, selection.isItemIncluded(path("C:", "data", "x", "n.log")));
        assertEquals(InclusionResult.No, selection.isItemIncluded(path("C:", "data", "cache", "a.txt")));
        // A path under no rule at all, here the drive D:, must not be included.
        assertEquals(InclusionResult.No, selection.isNodeIncluded(path("D:")));
    }

    @Test
    public void filterInclusionIsPromotedUnderAnInclusionAndChildrenMakeMaybe() {
        // C:/data/docs gets its filter inside a node inclusion, while C:/srv gets one with no node
        // inclusion above it.
        BasicSelection selection = BasicSelection.builder()
                .includeNode(path("C:", "data"))
                .addInclusionFilter(path("C:", "data", "docs"), filter(".*\\.doc", true))
                .addInclusionFilter(path("C:", "srv"), filter(".*\\.conf", true))
                .build();

        // A filter match under a node inclusion reports plain Inclusion; the one under C:/srv
        // keeps FilterInclusion, and x is reached because that filter is recursive.
        assertEquals(ItemRuleType.Inclusion, selection.getItemState(path("C:", "data", "docs", "a.doc")).get().getRuleType());
        assertEquals(ItemRuleType.FilterInclusion, selection.getItemState(path("C:", "srv", "x", "a.conf")).get().getRuleType());
        // A file that no rule or filter touches has no item state at all, rather than an exclusion
        // state.
        assertFalse(selection.getItemState(path("C:", "srv", "a.txt")).isPresent());
        // Folders not included themselves but holding included entries below, C: for both roots
        // and C:/srv/x for filter matches, must be Maybe.
        assertEquals(InclusionResult.Maybe, selection.isNodeIncluded(path("C:")));
        assertEquals(InclusionResult.Maybe, selection.isNodeIncluded(path("C:", "srv", "x")));
        // Only the topmost ruled folders are roots: C:/data/docs lies inside C:/data and is not
        // listed.
        assertEquals("[folder C:/data, folder C:/srv]", String.valueOf(com.google.common.collect.Lists.newArrayList(selection.listInclusionRoots())));
    }

    @Test
    public void relativeRootKeepsTheRulesThatReachDown() {
        BasicSelection selection = BasicSelection.builder()
                .includeNode(path("C:", "data"))
                .excludeNode(path("C:", "data", "mnt", "tmp"))
                .addExclusionFilter(path("C:", "data"), filter(".*\\.bak", true))
                .build();

        // C:/data/mnt has no rule of its own; paths passed to the result are relative to it, so
        // path("tmp") stands for C:/data/mnt/tmp.
        BasicSelection relative = selection.getRelativeInclusionRoot(path("C:", "data", "mnt"));
        // a.txt takes the inclusion of C:/data from above the new root, and the recursive .bak
        // filter set on C:/data still reaches sub/a.bak.
        assertEquals(InclusionResult.Yes, relative.isItemIncluded(path("a.txt")));
        assertEquals(InclusionResult.No, relative.isItemIncluded(path("sub", "a.bak")));
        assertEquals(InclusionResult.No, relative.isNodeIncluded(path("tmp")));
        // The exclusion on tmp must survive as a rule of its own, not only as a No result.
        assertEquals(RuleType.Exclusion, relative.getNodeRuleSpecification(path("tmp")).getRuleType());

        // The folder's own filters reach its files; no filter is made up where there is none.
        BasicSelection data = selection.getRelativeInclusionRoot(path("C:", "data"));
        assertEquals(InclusionResult.No, data.isItemIncluded(path("a.bak")));
        BasicSelection plain = BasicSelection.builder().includeNode(path("C:", "data"))
                .addInclusionFilter(path("C:", "srv"), filter(".*\\.conf", false)).build();
        BasicSelection srv = plain.getRelativeInclusionRoot(path("C:", "srv"));
        // At the relative root the non-recursive .conf filter of C:/srv applies to a.conf directly
        // in it but not to sub/a.conf.
        assertEquals(InclusionResult.Yes, srv.isItemIncluded(path("a.conf")));
        assertEquals(InclusionResult.No, srv.isItemIncluded(path("sub", "a.conf")));
        // C:/data/x lies under an inclusion with no exclusion below it, so its root state must not
        // report a child exclusion.
        assertFalse(plain.getRelativeInclusionRoot(path("C:", "data", "x")).getNodeState(path()).get().hasChildExclusion());
    }

    @Test
    public void childExclusionBubblesUpOnlyWhenSwitchedOn() {
        // Both flag values run the same rules; only hasChildExclusion on C:/data may differ
        // between them.
        for (boolean bubbleUp : new boolean[] {true, false}) {
            BasicSelection selection = BasicSelection.builder()
                    .setChildExclusionBubbleUp(bubbleUp)
                    .includeNode(path("C:", "data"))
                    .excludeNode(path("C:", "data", "a", "tmp"))
                    .build();
            NodeSelection state = selection.getNodeState(path("C:", "data")).get();
            assertEquals(InclusionResult.Yes, state.isIncluded());
            // The exclusion sits two levels down at a/tmp, yet with bubble-up on, C:/data must
            // report it while staying Yes.
            assertEquals(bubbleUp, state.hasChildExclusion());
            assertTrue(selection.getNodeState(path("C:", "data", "a", "tmp")).get().isIncluded() == InclusionResult.No);
        }
    }
}
