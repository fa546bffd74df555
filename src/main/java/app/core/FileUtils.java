package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FileUtils {

    /**
     * This buffer is shared by all callers of writeStreamToFile, so concurrent calls can
     * interleave data.
     */
    public static final byte[] buffer = new byte[1024 * 10];

    public static File getCachedAsset(String name) {
        return cacheAsset(name, name, 0, null);
    }

    public static void writeStreamToFile(File f, InputStream is) {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            int bytesRead, count = 0;
            // Stops on a read of 0 as well as end of stream.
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
        return new File(getCacheDirPath() + "/" + name);
    }

    public static InputStream openAssetStream(String name, int layers, List<Integer> skipBytes) throws IOException {
         InputStream is = AppEnv.getInstance().openAsset(name);
        if (skipBytes != null) {
            is = new SkippingInputStream(is, skipBytes);
        }
        // Each layer wraps one more GZIP decompression, applied after byte skipping, so skip
        // positions refer to the raw asset bytes.
        for (int i = 0; i < layers; i++) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    public static File cacheAsset(String name, String path, int layers, List<Integer> skipBytes) {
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
                    // If opening failed, is is null and the resulting exception is ignored here.
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return f;
    }

    public static void writeBytes(String filePath, byte[] content) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(content, 0, content.length);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    // Drops the bytes at the given positions of the source stream.
    public static class SkippingInputStream extends InputStream {

        public List<Integer> skipIndices;
        public InputStream source;
        /**
         * Starts at -1 so the first byte read has position 0.
         */
        public int position = -1;

        public SkippingInputStream(InputStream source, List<Integer> skipIndices) {
            this.source = source;
            // The list is copied because matched positions are removed as they are passed.
            this.skipIndices = new ArrayList<>(skipIndices);
        }

        @Override
        public int read() throws IOException {
            int nextPos = ++position;
            if (skipIndices != null && skipIndices.contains(nextPos)) {
                // Removes by value rather than index, thanks to the Integer cast.
                skipIndices.remove((Integer)position);
                if (skipIndices.size() == 0) {
                    skipIndices = null;
                }
                // The skipped byte is consumed and discarded; consecutive skip positions are
                // handled by the recursive call.
                source.read();
                return this.read();
            }
            return source.read();
        }
    }

    public static void copyStream(OutputStream os, InputStream is) throws IOException {
        try {
            byte[] bytes = new byte[2048];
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
            for (int n = input.read(bytes); n != -1; n = input.read(bytes)) {
                bos.write(bytes, 0, n);
                if (t != null) {
                    loaded += n;
                    // Called directly on the caller's thread, not via publishProgress, so the
                    // progress dialog is touched from this thread.
                    t.onProgressUpdate(loaded);
                }
            }
            return bos.toByteArray();
        } finally {
            input.close();
        }
    }
}
