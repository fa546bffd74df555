/*
 * Static helpers for reading, caching, listing and writing files, where a location is either a
 * plain filesystem path or a "content:" tree URI reached through the Storage Access Framework.
 * Asset caching opens an asset and optionally drops bytes at given positions with
 * SkippingInputStream. It then unwraps a number of gzip layers and copies the result once into the
 * app cache directory. FileHandle wraps either a java.io.File or a DocumentFile and dispatches
 * each operation on which one it holds. listFiles, findFile, createFile, writeFile and deleteFile
 * build on FileHandle, choosing their branch by the "content:" prefix of the folder string.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class FileUtils {

    /**
     * A single static buffer is reused by every writeStreamToFile call instead of being allocated
     * per call.
     */
    public static final byte[] buffer = new byte[1024 * 10];

    public static File getCachedAsset(String name) {
        // Caches an asset under its own asset name, with no gzip layers and no skipped bytes.
        return cacheAsset(name, name, 0, null);
    }

    public static void writeStreamToFile(File f, InputStream is) {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            int bytesRead, count = 0;
            // The loop stops at the first read that returns 0 or -1.
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                count += bytesRead;
                // every ~10 MB the counter starts over
                if (count > 10000000) {
                    Runtime.getRuntime().freeMemory();
                    count = 0;
                }
            }
            fos.close();
            Logger.info("FileUtils","File cached");
        } catch (Exception ex) {
            Logger.info("FileUtils","Could not cache file. " + ex.getClass().getName());
            // A partial file is removed, so a later cacheAsset reads the asset again.
            f.delete();
        }
    }

    public static String getCacheDirPath() {
        return AppEnv.getInstance().getCacheDirPath();
    }

    public static File getCacheFileFor(String name) {
        // Cache files sit directly under the cache dir, so a name containing slashes points into
        // subfolders that must already exist before writing.
        return new File(getCacheDirPath() + "/" + name);
    }

    public static InputStream openAssetStream(String name, int layers, List<Integer> skipBytes) throws IOException {
         InputStream is = AppEnv.getInstance().openAsset(name);
        // Skipping applies to the raw asset bytes, before any decompression.
        if (skipBytes != null) {
            is = new SkippingInputStream(is, skipBytes);
        }
        // Each layer wraps the previous stream. With layers = 2, the first GZIPInputStream removes
        // the outer compression and the second removes the inner one.
        for (int i = 0; i < layers; i++) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    public static File cacheAsset(String name, String path, int layers, List<Integer> skipBytes) {
        // name chooses the cache file while path chooses the asset, so one asset can be cached
        // under different names for different layer or skip settings.
        File f = getCacheFileFor(name);
        InputStream is = null;
        // An existing cache file is reused as is; a failed write leaves none.
        if (!f.exists()) {
            Logger.info("FileUtils","Trying to cache " + path);
            try {
                is = openAssetStream(path, layers, skipBytes);
                writeStreamToFile(f, is);
            } catch (Exception ex) {
                Logger.logException("FileUtils","Cannot cache asset " + path, ex);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        // The returned File may not exist if opening or writing the asset failed, so callers need
        // to check exists().
        return f;
    }

    public static void writeBytes(String filePath, byte[] content) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // FileOutputStream opens without append, so any existing content at filePath is
            // replaced.
            fos.write(content, 0, content.length);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    // Drops the bytes at the given positions of the source stream.
    public static class SkippingInputStream extends InputStream {

        /**
         * This is a private copy of the caller's list. Positions are removed as they are skipped,
         * and the field becomes null once the list is empty, which ends all further checks.
         */
        public List<Integer> skipIndices;
        public InputStream source;
        /**
         * Index of the last source byte handed out or dropped; it starts at -1 so the first read
         * is position 0.
         */
        public int position = -1;

        public SkippingInputStream(InputStream source, List<Integer> skipIndices) {
            this.source = source;
            this.skipIndices = new ArrayList<>(skipIndices);
        }

        @Override
        public int read() throws IOException {
            // Example: with skip list [2] and source bytes A B C D, reads return A (position 0)
            // and B (1). At position 2, C is read and discarded, and the recursive call advances
            // to 3 and returns D.
            int nextPos = ++position;
            if (skipIndices != null && skipIndices.contains(nextPos)) {
                // The cast to Integer makes List.remove(Object) remove the value rather than the
                // element at that index.
                skipIndices.remove((Integer)position);
                if (skipIndices.size() == 0) {
                    skipIndices = null;
                }
                // Consecutive skipped positions each cost one extra recursive call.
                source.read();
                return this.read();
            }
            return source.read();
        }
    }

    public static void copyStream(OutputStream os, InputStream is) throws IOException {
        try {
            byte[] bytes = new byte[2048];
            // Copies until end of stream and closes os even on error; is is not closed here.
            for (int n = is.read(bytes); n != -1; n = is.read(bytes)) {
                os.write(bytes, 0, n);
            }
        } finally {
            os.close();
        }
    }

    public static byte[] readStreamBytes(InputStream is) throws IOException {
        return readStreamBytesWithProgress(is, null);
    }

    public static byte[] readStreamBytesWithProgress(InputStream input, DownloadTask t) throws IOException {
        int loaded = 0;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[2048];
            // With a task, the running byte total is passed to its onProgressUpdate after each
            // chunk.
            for (int n = input.read(bytes); n != -1; n = input.read(bytes)) {
                bos.write(bytes, 0, n);
                if (t != null) {
                    loaded += n;
                    t.onProgressUpdate(loaded);
                }
            }
            return bos.toByteArray();
        } finally {
            // The input stream is closed in every case, so it cannot be reused afterwards.
            input.close();
        }
    }

    public static boolean deleteFile(Context ctx, String outputFolderName, String fileName) throws IOException {
        boolean res = false;
        try {
            FileHandle fileHandle = findFile(ctx, outputFolderName, fileName);
            // Any failure, including findFile returning null because nothing matched, results in
            // false rather than an exception.
            res = fileHandle.delete();
        } catch (Exception ignored) {}
        return res;
    }

    public static String toDisplayPath(String uriStr) {
        // For content URIs, only the part from the last slash onward is kept and percent-decoded.
        // For example, "…/tree/primary%3AMusic" becomes "/primary:Music", then "/Music" after the
        // prefix removal below.
        if (uriStr.startsWith("content:")) {
            int lastIndex = uriStr.lastIndexOf("/");
            uriStr = URLDecoder.decode(uriStr.substring(lastIndex < 0 ? 0 : lastIndex));
        }
        // This also runs for plain paths, removing every occurrence of "primary:".
        uriStr = uriStr.replace("primary:", "");
        return uriStr;
    }

    @Nullable
    public static FileHandle findFile(Context ctx, String outputFolderName, String fileName) {
        // The whole name must match literally (after a folder part, for content URIs), so "Joe"
        // does not find "Billy Joe"; the first match in sorted order wins.
        List<FileHandle> handles = listFiles(ctx, outputFolderName, "(.*[/:])?" + Pattern.quote(fileName));
        return handles.size() == 0 ? null : handles.get(0);
    }

    public static boolean canWriteTo(Context ctx, String path) {
        try {
            // Building the handle from a content URI string may also request persistable
            // permission for it.
            FileHandle handle = new FileHandle(ctx, path);
            return handle.isWritable();
        }
        catch (Exception failure) {
            Logger.error("OutputPathUtils", "Cannot retrieve permission for path; not able to write");
        }
        return false;
    }

    /**
     * Accepts only directories.
     */
    public static FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };


    public static class FileHandle implements Comparable {
        /**
         * Holds either a java.io.File or a DocumentFile; each method below treats any target that
         * is not a File as a DocumentFile.
         */
        public Object target;

        public FileHandle(Context ctx, Object obj) {
            this(ctx, obj, true);
        }

        public FileHandle(Context ctx, Object obj, boolean newRequest) {
            // A string becomes a File, or a tree DocumentFile for "content:" URIs; any other
            // object, such as an existing File or DocumentFile, is stored as is.
            if (obj instanceof String) {
                String strUri = (String) obj;
                if (strUri.startsWith("content:")) {
                    Uri uri = Uri.parse(strUri);
                    // Persistable permission is requested only for new requests on platforms that
                    // support it. A failure to take it is ignored, and the handle is still built.
                    if (newRequest && FeatureFlags.isPersistableUriSupported()) {
                        try {
                            ctx.getContentResolver().takePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        catch (Exception e) {
                        }
                    }
                    DocumentFile docHandle = DocumentFile.fromTreeUri(ctx, uri);
                    obj = docHandle;
                }
                else
                    obj = new File(strUri);
            }
            this.target = obj;
        }

        public boolean isWritable() {
            if (target instanceof File)
                return ((File)target).canWrite();
            else
                return ((DocumentFile)target).canWrite();
        }

        public boolean delete() {
            if (target instanceof File)
                return ((File)target).delete();
            return ((DocumentFile)target).delete();
        }

        public String getName() {
            if (target instanceof File)
                return ((File)target).getName();
            return ((DocumentFile)target).getName();
        }

        @Override
        public int compareTo(Object o) {
            // Ordering is by the absolute path or URI string, which is what listFiles sorts by.
            return this.toString().compareTo(o.toString());
        }

        public FileHandle getParent(Context ctx) {
            if (target instanceof File) {
                File parent = ((File)target).getParentFile();
                // The parent is not a String, so the constructor stores it unchanged, with no
                // parsing or permission request.
                return new FileHandle(ctx, parent);
            }
            else {
                DocumentFile parent = ((DocumentFile)target).getParentFile();
                return new FileHandle(ctx, parent);
            }
        }

        public String getMimeType(Context ctx) {
            if (target instanceof File) {
                // A plain file's type is resolved through its FileProvider URI, and any failure
                // gives an empty string.
                Uri uri = getUri(ctx);
                try {
                    return ctx.getContentResolver().getType(uri);
                } catch (Exception e) {
                    return "";
                }
            }
            else {
                return ((DocumentFile) target).getType();
            }
        }

        public Uri getUri(Context ctx) {
            if (target instanceof File) {
                File file = (File) target;
                if (file.isDirectory())
                    return Uri.fromFile(file);
                return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", file);
            }
            return ((DocumentFile)target).getUri();
        }

        public byte[] readBytes(Context ctx) throws IOException {
            InputStream inputStream;
            if (target instanceof File) {
                File file = (File) target;
                inputStream = new FileInputStream(file);
            } else
                inputStream = ctx.getContentResolver()
                        .openInputStream(((DocumentFile) target).getUri());
            try {
                return FileUtils.readStreamBytes(inputStream);
            } finally {
                inputStream.close();
            }
        }

        public void writeBytes(Context ctx, byte[] bytes) throws IOException {
            OutputStream outputStream;
            if (target instanceof File) {
                File file = (File) target;
                outputStream = new FileOutputStream(file);
            } else
                outputStream = ctx.getContentResolver()
                        .openOutputStream(((DocumentFile) target).getUri(), "w");
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        }

        @Override
        public String toString() {
            if (target instanceof File) {
                File file = (File) target;
                return file.getAbsolutePath();
            } else
                return ((DocumentFile) target).getUri().toString();
        }
    }

    public static FileHandle createFile(Context ctx, String outputFolderName, String fileName, String mimeType) throws IOException {
        FileHandle res;
        // For plain paths no file is created on disk here; it appears only when bytes are written
        // through the handle.
        if (outputFolderName.startsWith("content:")) {
            Uri folderUri = Uri.parse(outputFolderName);
            // Unlike in the FileHandle constructor, a failure to take the permission here
            // propagates to the caller.
            if (FeatureFlags.isPersistableUriSupported())
                ctx.getContentResolver().takePersistableUriPermission(folderUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile outDocFolder = DocumentFile.fromTreeUri(ctx, folderUri);
            DocumentFile outDoc = outDocFolder.createFile(mimeType, fileName);
            // DocumentFile.createFile returns null when the provider cannot create the document,
            // which is turned into an IOException.
            if (outDoc == null) {
                throw new IOException("Cannot create file " + fileName);
            }
            res = new FileHandle(ctx, outDoc);
        } else {
            File outputFile = new File(outputFolderName + "/" + fileName);
            res = new FileHandle(ctx, outputFile);
        }
        return res;
    }


    public static FileHandle writeFile(Context ctx, String outputFolderName, String fileName, String mimeType, byte[] fileBytes) throws IOException {
        FileHandle res = createFile(ctx, outputFolderName, fileName, mimeType);
        // FileHandle.writeBytes writes, flushes and closes the stream, so the returned handle
        // refers to a complete file.
        res.writeBytes(ctx, fileBytes);
        return res;
    }

    public static List<FileHandle> listFiles(Context ctx, String inputPath, String ...mask) {
        List<FileHandle> res = new ArrayList<>();
        // Content folders are matched against the percent-decoded full document URI, not the bare
        // name.
        if (inputPath.startsWith("content:")) {
            Uri folderUri = Uri.parse(inputPath);
            DocumentFile  inFolderDoc = DocumentFile.fromTreeUri(ctx, folderUri);
            for (DocumentFile current : inFolderDoc.listFiles()) {
                String fileName = URLDecoder.decode(current.getUri().toString());
                if (mask != null)
                for (String m : mask) {
                    if (fileName.matches(m))
                        res.add(new FileHandle(ctx, current));
                }
            }
        }
        else {
            File inFolder = new File(inputPath);
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Plain folders match against the bare file name. In both branches a null mask
                    // array lists nothing.
                    if (mask != null)
                    for (String m : mask) {
                        if (name.matches(m))
                            return true;
                    }
                    return false;
                }
            };
            final File[] files = inFolder.listFiles(filter);
            // File.listFiles returns null when the folder does not exist or cannot be read, which
            // leaves the result empty.
            if (files != null)
                for (File current : files)
                    res.add(new FileHandle(ctx, current));
        }
        // Sorts with FileHandle.compareTo, i.e. by absolute path or URI string, so "first match"
        // in findFile is stable.
        Collections.sort(res);
        return res;
    }
}
