/*
 * Runs Win32TreeEntrySystem against a real temporary folder through Win32VolumeApi. One test
 * checks locate for the root, a file, a missing child and a missing folder. Another checks
 * traverse output and its failure on a missing folder, and a third checks how error codes turn
 * into exceptions. The TemporaryFolder rule gives each test a fresh folder.
 */
package com.jalvelio.disk.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Win32TreeEntrySystemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Win32TreeEntrySystem system = new Win32TreeEntrySystem(new Win32VolumeApi(), FIndexInfoLevels.FindExInfoBasic, false);

    @Test
    public void locatesRootChildAndMissingEntries() throws IOException {
        // Seven zero bytes, so the size check below expects exactly 7.
        Files.write(folder.newFile("data.txt").toPath(), new byte[7]);
        TreePath root = TreePath.of(folder.getRoot().getAbsolutePath());

        assertTrue(system.locate(root).get() instanceof ScanNode);
        ScanEntry child = system.locate(root.child("data.txt")).get();
        assertEquals(root.child("data.txt"), child.getPath());
        assertEquals(7, ((ScanItem) child).getSize());
        // A missing child of an existing folder gives an absent Optional. A missing folder path,
        // tested next, instead gives a present ScanError that wraps FileNotFoundException.
        assertFalse(system.locate(root.child("missing")).isPresent());
        Optional<ScanEntry> missingRoot = system.locate(TreePath.of(new File(folder.getRoot(), "gone").getPath()));
        assertTrue(((ScanError) missingRoot.get()).getException() instanceof FileNotFoundException);
    }

    @Test
    public void traverseListsChildrenWithoutDotEntries() throws IOException {
        folder.newFolder("sub");
        folder.newFile("f");
        TreePath root = TreePath.of(folder.getRoot().getAbsolutePath());
        Set<String> names = new TreeSet<>();
        // try-with-resources closes the search handle even if the loop throws.
        try (TreePathChildrenIterable children = system.traverse(root)) {
            for (ScanEntry entry : children) {
                // The "/" suffix marks nodes, and the TreeSet sorts the names, so the assertion
                // does not depend on enumeration order.
                names.add(entry.getName() + (entry instanceof ScanNode ? "/" : ""));
            }
        }
        // No "." or ".." appears, so the dot filter is working.
        assertEquals("[f, sub/]", names.toString());
        try {
            // The missing folder must throw FileNotFoundException when traverse is called, not
            // yield an empty iterable.
            system.traverse(root.child("missing"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void errorCodesBecomeMatchingIOExceptions() {
        // Code 5 must map to AccessDeniedException.
        assertTrue(new UnhandledVolumeApiException("x", 5).translateToIOException("p") instanceof AccessDeniedException);
        // Code 31 must give a plain IOException, not a subclass, with the code in its message.
        IOException other = new UnhandledVolumeApiException("x", 31).translateToIOException("p");
        assertEquals(IOException.class, other.getClass());
        assertTrue(other.getMessage().contains("31"));
    }
}
