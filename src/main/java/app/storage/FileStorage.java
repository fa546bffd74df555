/*
 * Reads, writes, deletes and lists text files in one storage folder through a process-wide
 * instance. initStorage must run before getInstance, which otherwise throws. Each operation hands
 * the instance's context and folder to FileUtils. Write and delete failures, and per-file read
 * failures, are logged rather than thrown, so callers see empty or partial results instead of
 * errors.
 */
package app.storage;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.core.FileUtils;
import app.core.Logger;

public class FileStorage {
    public static String LOG_TAG = "Storage";
    public String folder;
    public Context context;

    public static FileStorage instance;


    public static FileStorage getInstance() {
        if (instance == null) {
            Logger.error(LOG_TAG, "Storage not initialized");
            throw new IllegalStateException("Storage hasn't been initialized; call initStorage");
        }

        return instance;
    }

    /**
     * An existing instance is kept unless force is true, in which case it is replaced with one for
     * the new context and folder.
     */
    public static void initStorage(Context context, String folder, boolean force) {
        if (instance == null || force) {
            Logger.info(LOG_TAG, "Initializing storage in " + folder);
            instance = new FileStorage(context, folder);
        }
    }

    public FileStorage(Context context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    public void writeFile(String fileKey, String text, String fileExtension) {
        try {
            // The stored name is key plus extension, and the MIME type is "application/" plus the
            // extension without its dot. Failures are logged, not thrown.
            FileUtils.writeFile(context, folder, fileKey + fileExtension, "application/" + fileExtension.replaceFirst("^\\.", ""), text.getBytes());
        } catch (Exception e) {
            Logger.logException(LOG_TAG, "Error accessing storage", e);
        }
    }

    public void deleteFile(String fileKey, String fileExtension) {
        try {
            FileUtils.deleteFile(context, folder, fileKey + fileExtension);
        } catch (Exception e) {
            // Failures are logged, not thrown, so a missing file is not reported to the caller.
            Logger.info(LOG_TAG, "Error accessing storage." + e);
        }
    }

    public int countFiles(String... prefix) {
        List<FileUtils.FileHandle> list = listEntries(prefix);

        // A null listing counts as zero files.
        if (list == null) {
            return 0;
        }

        return list.size();
    }

    public String findFirst(String pattern, String extension) {
        // The filter string passed on is ".*", then the pattern, then the extension. The result is
        // the first file content in sorted order, not a file name, and an empty match throws
        // NoSuchElementException.
        Set<String> files = readAll(".*" + pattern + extension);
        return files.iterator().next();
    }

    public Set<String> readAll(String... prefix) {

        List<FileUtils.FileHandle> list = listEntries(prefix);

        // A TreeSet returns contents in sorted order and merges files whose contents are
        // identical.
        Set<String> files = new TreeSet<>();

        if (list == null) {
            return files;
        }

        for (FileUtils.FileHandle fileHandle : list) {
            try {
                // A file that fails to read is skipped, so the set can hold fewer entries than
                // were listed.
                files.add(new String(fileHandle.readBytes(context)));
            } catch (Exception e) {
                Logger.logException(LOG_TAG, "Error accessing storage", e);
            }
        }

        return files;
    }

    public List<FileUtils.FileHandle> listEntries(String... prefix) {
        return FileUtils.listFiles(context, folder, prefix);
    }
}
