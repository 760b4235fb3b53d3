/*
 * Turns one Windows directory search into a one-pass iterable of scan entries. The constructor
 * opens the search and keeps the first result. The iterator returns that result first, then pulls
 * each further one with FindNextFile. The iterator and close share the handle field: once it holds
 * INVALID_HANDLE_VALUE, iteration ends and close does nothing. Directories become ScanNode entries
 * with an empty extra map; any other entry becomes a ScanItem that carries its size.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Iterator;

/**
 * The entries of one FindFirstFileEx search, "." and ".." left out, ending where FindNextFile
 * fails. A search that finds nothing is empty; any other failure is thrown as an IOException when
 * the search opens. Iterated once.
 */
class Win32TreePathChildrenIterable implements TreePathChildrenIterable {
    /**
     * A failed open with this code is the only failure treated as an empty search; any other code
     * is thrown from the constructor.
     */
    private static final int ERROR_FILE_NOT_FOUND = 2;

    private final Win32VolumeApi volumeApi;
    private final ResolveTreePathFunction resolver;
    /**
     * FindFirstFileEx fills this in the constructor, so the opening result is kept and handed out
     * before any FindNextFile call.
     */
    private final Win32VolumeApi.FindData first = new Win32VolumeApi.FindData();
    /**
     * Either the open search handle or INVALID_HANDLE_VALUE, which means nothing found or already
     * closed.
     */
    private long handle;

    Win32TreePathChildrenIterable(Win32VolumeApi volumeApi, String path, FIndexInfoLevels infoLevel, int flags,
                                  ResolveTreePathFunction resolver) throws IOException {
        this.volumeApi = volumeApi;
        this.resolver = resolver;
        this.handle = volumeApi.FindFirstFileEx(path, infoLevel, first, flags);
        // On not-found the handle stays invalid, so computeNext skips its loop at once and close
        // never calls FindClose.
        if (handle == Win32VolumeApi.INVALID_HANDLE_VALUE) {
            int error = volumeApi.GetLastError();
            if (error != ERROR_FILE_NOT_FOUND) {
                throw new UnhandledVolumeApiException("Finding " + path, error).translateToIOException(path);
            }
        }
    }

    @Override
    public Iterator<ScanEntry> iterator() {
        return new AbstractIterator<ScanEntry>() {
            // False until the first pass has used the result kept from the constructor; after
            // that, each pass fetches the next result.
            private boolean started;

            @Override
            protected ScanEntry computeNext() {
                Win32VolumeApi.FindData data = first;
                while (handle != Win32VolumeApi.INVALID_HANDLE_VALUE) {
                    if (started) {
                        data = new Win32VolumeApi.FindData();
                        if (!volumeApi.FindNextFile(handle, data)) {
                            // A false return ends the search, and close resets the handle, so any
                            // later call falls straight through to endOfData.
                            close();
                            break;
                        }
                    }
                    // Set before the dot filter, so a "." held in the first result is skipped and
                    // the next pass reads from FindNextFile.
                    started = true;
                    String name = data.getFileName();
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    // The search yields bare names; the resolver turns each one into a full
                    // TreePath.
                    TreePath entryPath = resolver.resolve(name);
                    if (data.isDirectory()) {
                        return new ScanNode(entryPath, data.getLastWriteTime(), ExtraMap.<Object>empty());
                    }
                    return new ScanItem(entryPath, data.getSize(), data.getLastWriteTime());
                }
                return endOfData();
            }
        };
    }

    @Override
    public void close() {
        // The guard makes close safe to call twice, once when the search runs out and again from
        // the caller.
        if (handle != Win32VolumeApi.INVALID_HANDLE_VALUE) {
            volumeApi.FindClose(handle);
            handle = Win32VolumeApi.INVALID_HANDLE_VALUE;
        }
    }
}
