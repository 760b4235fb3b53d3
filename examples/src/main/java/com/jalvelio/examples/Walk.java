/*
 * Prints a line per entry under the folder named by the first argument, using the Win32 tree entry
 * system to locate it and a sorted TreeWalker to walk it. The optional second argument is a
 * regular expression tested against whole entry names. If the path is missing nothing is walked;
 * if it is a file or an error, only that one entry is printed.
 */
package com.jalvelio.examples;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.disk.win32.FIndexInfoLevels;
import com.jalvelio.disk.win32.Win32TreeEntrySystem;
import com.jalvelio.disk.win32.Win32VolumeApi;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Walks a folder, sorted, one line per entry; entries whose name matches the optional regex are
 * left out with everything under them.
 */
public class Walk {
    public static void main(String[] args) {
        final Pattern exclude = args.length > 1 ? Pattern.compile(args[1]) : null;
        Win32TreeEntrySystem system = new Win32TreeEntrySystem(new Win32VolumeApi(), FIndexInfoLevels.FindExInfoBasic, true);
        // The whole absolute path becomes a single TreePath element, so for example C:\data is a
        // path of one element and acts as the root.
        Optional<ScanEntry> root = system.locate(TreePath.of(new File(args[0]).getAbsolutePath()));
        if (!root.isPresent()) {
            System.out.println("not found: " + args[0]);
            return;
        }
        ScanEntryVisitor<String> printer = new ScanEntryVisitor<String>() {
            public String visit(ScanNode node) {
                return "folder " + node.getPath() + " " + new Date(node.getLastWriteTime());
            }

            public String visit(ScanItem item) {
                return "file   " + item.getPath() + " " + item.getSize();
            }

            public String visit(ScanError error) {
                return "error  " + error.getPath() + " " + error.getException().getMessage();
            }
        };
        // TreeWalker needs a ScanNode, so a file or error found at the path is printed on its own
        // instead.
        if (!(root.get() instanceof ScanNode)) {
            System.out.println(root.get().accept(printer));
            return;
        }
        BooleanScanEntryVisitor filter = new BooleanScanEntryVisitor() {
            private Boolean keep(ScanEntry entry) {
                // matches() needs the whole name to match: with the regex tmp, an entry named tmp
                // is dropped but tmp2 is kept.
                return exclude == null || !exclude.matcher(entry.getName()).matches();
            }

            public Boolean visit(ScanNode node) {
                return keep(node);
            }

            public Boolean visit(ScanItem item) {
                return keep(item);
            }

            // Errors are always kept, so unreadable paths are still reported.
            public Boolean visit(ScanError error) {
                return true;
            }
        };
        for (ScanEntry entry : new TreeWalker(system, (ScanNode) root.get(), filter, true)) {
            System.out.println(entry.accept(printer));
        }
    }
}
