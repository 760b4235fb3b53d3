/*
 * Maps tree paths onto a Windows volume: locate builds a single scan entry for one path, and
 * traverse lists a directory's children. Both turn a TreePath into a string with the shared
 * joiner, so replacing it through setPathJoiner changes every later lookup. A one-element path is
 * treated as a volume root and read with a kernel attribute call. Deeper paths are looked up
 * through a children iterable opened on the path itself, and each name it returns is resolved by
 * renaming the original path.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

public class Win32TreeEntrySystem implements TreeEntrySystem {
    private final Win32VolumeApi volumeApi;
    private final FIndexInfoLevels infoLevel;
    private final boolean useLargeFetch;
    /**
     * Not final because setPathJoiner can replace it; the constructor starts it joining with
     * File.separator.
     */
    private Joiner pathJoiner;

    public Win32TreeEntrySystem(Win32VolumeApi volumeApi, FIndexInfoLevels infoLevel, boolean useLargeFetch) {
        Preconditions.checkNotNull(volumeApi, "volumeApi");
        Preconditions.checkNotNull(infoLevel, "infoLevel");
        this.volumeApi = volumeApi;
        this.infoLevel = infoLevel;
        this.useLargeFetch = useLargeFetch;
        this.pathJoiner = Joiner.on(File.separator);
    }

    /**
     * Gets the joiner for full paths.
     *
     * @return the joiner
     */
    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    /**
     * Sets the joiner for full paths. The joiner converts full paths into a string value.
     *
     * @param pathJoiner the joiner; must not be <code>null</code>
     */
    public void setPathJoiner(Joiner pathJoiner) {
        Preconditions.checkNotNull(pathJoiner, "pathJoiner");
        this.pathJoiner = pathJoiner;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Optional<ScanEntry> locate(final TreePath item) {
        if (item.getElementCount() == 1) {
            // root element
            FileAttributeData fileAttributeData = new FileAttributeData();
            // A nonzero result is an error code. It is wrapped, translated into an IOException
            // naming the full path, and returned as a ScanError entry instead of being thrown.
            int error = Win32Kernel.GetFileAttributesEx(item.getName(), fileAttributeData);
            if (error != 0) {
                String message = String.format("Getting root entry attributes for %s ", item.getName());
                UnhandledVolumeApiException wrappedException = new UnhandledVolumeApiException(message, error);
                String path = item.getFullPath(pathJoiner);
                IOException exception = wrappedException.translateToIOException(path);
                return Optional.of(ScanError.forException(item, exception));
            }
            // Checked only when assertions are enabled; otherwise a root that is not a directory
            // still becomes a node.
            assert fileAttributeData.isDirectory() : "Root must be a directory";
            return Optional.<ScanEntry>of(new ScanNode(item, fileAttributeData.getLastWriteTime(), ExtraMap.<Object>empty()));
        }

        String path = item.getFullPath(pathJoiner);
        // The path has no wildcard, so the listing matches at most the entry itself.
        // Try-with-resources closes the iterable even on the early return inside the loop.
        try (Win32TreePathChildrenIterable entries = new Win32TreePathChildrenIterable(volumeApi, path, infoLevel, 0,
                new ResolveTreePathFunction() {
                    @Override
                    public TreePath resolve(String name) {
                        return item.rename(name);
                    }
                })) {
            for (ScanEntry entry : entries) {
                // return the first entry found
                return Optional.of(entry);
            }
        } catch (IOException e) {
            // open or listing error
            return Optional.of(ScanError.forException(item, e));
        }
        // Reached when the listing found no match for the path.
        return Optional.absent();
    }

    @Override
    public TreePathChildrenIterable traverse(TreePath node) throws IOException {
        String path = node.getFullPath(pathJoiner);
        // The wildcard makes the listing return the directory's contents, e.g. "C:\data" becomes
        // "C:\data\*".
        path = path + "\\*";
        // useLargeFetch picks fetch mode 2 over 0.
        return new Win32TreePathChildrenIterable(volumeApi, path, infoLevel, useLargeFetch ? 2 : 0, new ResolveChildTreePathFunction(node));
    }

}
