/*
 * Unlike Windows, only a trailing \* acts as a wildcard and any other path is taken as one literal
 * name; infoLevel and additionalFlags are ignored; and handles and the last error belong to this
 * instance, not to the process.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Windows' FindFirstFileEx / FindNextFile / FindClose over this machine's file
 * system. A path ending in "\*" lists that folder, "." and ".." first, as Windows does; any other
 * path finds that one entry. Failures give INVALID_HANDLE_VALUE and the error code in
 * GetLastError.
 */
public class Win32VolumeApi {
    public static final long INVALID_HANDLE_VALUE = -1;

    private final Map<Long, Iterator<FindData>> searches = new HashMap<>();
    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);
    private long nextHandle = 1;

    /**
     * One find record.
     */
    public static class FindData extends FileAttributeData {
        String fileName;

        public String getFileName() {
            return fileName;
        }
    }

    public synchronized long FindFirstFileEx(String path, FIndexInfoLevels infoLevel, FindData data, int additionalFlags) {
        List<FindData> found = new ArrayList<>();
        int error;
        if (path.endsWith("\\*")) {
            error = list(Paths.get(path.substring(0, path.length() - 2)), found);
        } else {
            error = add(Paths.get(path), Paths.get(path).getFileName().toString(), found);
        }
        if (error == 0 && found.isEmpty()) {
            error = Win32Kernel.ERROR_FILE_NOT_FOUND;
        }
        if (error != 0) {
            lastError.set(error);
            return INVALID_HANDLE_VALUE;
        }
        Iterator<FindData> rest = found.iterator();
        copy(rest.next(), data);
        long handle = nextHandle++;
        searches.put(handle, rest);
        return handle;
    }

    /**
     * False at the end, with ERROR_NO_MORE_FILES in GetLastError.
     */
    public synchronized boolean FindNextFile(long handle, FindData data) {
        Iterator<FindData> rest = searches.get(handle);
        if (rest == null || !rest.hasNext()) {
            lastError.set(Win32Kernel.ERROR_NO_MORE_FILES);
            return false;
        }
        copy(rest.next(), data);
        return true;
    }

    public synchronized boolean FindClose(long handle) {
        return searches.remove(handle) != null;
    }

    public int GetLastError() {
        return lastError.get();
    }

    private static int list(Path folder, List<FindData> found) {
        if (!Files.isDirectory(folder)) {
            return Win32Kernel.ERROR_PATH_NOT_FOUND;
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(folder)) {
            add(folder, ".", found);
            add(Win32Kernel.parent(folder), "..", found);
            for (Path child : children) {
                add(child, child.getFileName().toString(), found);
            }
            return 0;
        } catch (NoSuchFileException e) {
            return Win32Kernel.ERROR_PATH_NOT_FOUND;
        } catch (IOException e) {
            return Win32Kernel.errorCode(e);
        }
    }

    private static int add(Path path, String name, List<FindData> found) {
        FindData data = new FindData();
        int error = Win32Kernel.GetFileAttributesEx(path.toString(), data);
        if (error == 0) {
            data.fileName = name;
            found.add(data);
        }
        return error;
    }

    private static void copy(FindData from, FindData to) {
        to.fileName = from.fileName;
        to.directory = from.directory;
        to.lastWriteTime = from.lastWriteTime;
        to.size = from.size;
    }
}
