package com.jalvelio.examples;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.RegularExpressionPattern;
import com.jalvelio.selection.basic.BasicSelection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Builds a selection from rules given as arguments, then answers for each path read from standard
 * input; a path ending in "/" is a folder, any other a file. Rules:
 * +DIR, -DIR include or exclude a folder; +@FILE, -@FILE a file;
 * xDIR:REGEX, XDIR:REGEX exclude files by name below DIR (recursive) or directly in it;
 * iDIR:REGEX, IDIR:REGEX include files by name likewise;
 * g:REGEX, G:REGEX exclude files, folders by name everywhere;
 * --roots prints the inclusion roots instead.
 */
public class Select {
    public static void main(String[] args) throws IOException {
        BasicSelection.Builder builder = BasicSelection.builder();
        boolean roots = false;
        for (String rule : args) {
            char kind = rule.charAt(0);
            String rest = rule.substring(1);
            int colon = rest.lastIndexOf(':');
            RegularExpressionPattern pattern = colon < 0 ? null : new RegularExpressionPattern(rest.substring(colon + 1), true);
            String folder = colon < 0 ? null : rest.substring(0, colon);
            if (rule.equals("--roots")) {
                roots = true;
            } else if (kind == '+' || kind == '-') {
                boolean item = rest.startsWith("@");
                TreePath path = path(item ? rest.substring(1) : rest);
                if (kind == '+') {
                    builder = item ? builder.includeItem(path) : builder.includeNode(path);
                } else {
                    builder = item ? builder.excludeItem(path) : builder.excludeNode(path);
                }
            } else if (kind == 'x' || kind == 'X') {
                builder.addExclusionFilter(path(folder), new ItemNameFilter(pattern, kind == 'x'));
            } else if (kind == 'i' || kind == 'I') {
                builder.addInclusionFilter(path(folder), new ItemNameFilter(pattern, kind == 'i'));
            } else if (kind == 'g') {
                builder.addGlobalExclusion(new ItemNameFilter(pattern));
            } else if (kind == 'G') {
                builder.addGlobalExclusion(new NodeNameFilter(pattern));
            } else {
                throw new IllegalArgumentException("Unknown rule: " + rule);
            }
        }
        BasicSelection selection = builder.build();
        if (roots) {
            for (InclusionEntry root : selection.listInclusionRoots()) {
                System.out.println(root);
            }
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.endsWith("/")) {
                TreePath node = path(line.length() > 1 ? line.substring(0, line.length() - 1) : line);
                System.out.println(line + " " + selection.isNodeIncluded(node) + " " + selection.getNodeState(node).orNull());
            } else {
                TreePath item = path(line);
                System.out.println(line + " " + selection.isItemIncluded(item) + " " + selection.getItemState(item).orNull());
            }
        }
    }

    /**
     * "/data/tmp" as the elements "", "data", "tmp": the root element "" stands for "/".
     */
    private static TreePath path(String text) {
        return TreePath.of(text.equals("/") ? new String[] {""} : text.split("/"));
    }
}
