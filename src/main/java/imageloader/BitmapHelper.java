/*
 * Loads bitmaps by trying image sources in order: pictures embedded in media files, files cached
 * in app-private storage, then network URLs. The first source that returns a stream wins. A stream
 * that did not come from the cache is first copied to a private file named after the URL and then
 * read again from that file. Decoding reads the image bounds, rewinds the buffered stream and
 * decodes with a sample size chosen for the requested size. Files can be read or written only
 * after setContext supplies the shared static context, and loadAsync hands the work to
 * ImageFetcher instead.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.FileUtils;
import app.core.Logger;

/**
 * Loads bitmaps from embedded pictures, cached files or remote sources
 */
public class BitmapHelper {
    public static Context getContext() {
        return appContext;
    }

    public static void setContext(Context c) {
        appContext = c;
    }

    public interface ImageSource {
        public BufferedInputStream openStream(String url) throws IOException;
    }

    public static class UrlImageSource implements ImageSource {
        @Override
        public BufferedInputStream openStream(String url) throws IOException {
            URL u = new URL(url);
            URLConnection urlConnection = (HttpURLConnection) u.openConnection();
            // A plain path fails in new URL and a non-HTTP scheme fails the cast; loadBitmap
            // catches both and tries the next source.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(3000);
            return new BufferedInputStream(urlConnection.getInputStream());
        }
    }

    public static class EmbeddedArtSource implements ImageSource {
        @Override
        public BufferedInputStream openStream(String url) throws IOException {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Throws if the path is not a readable media file. getEmbeddedPicture() returns null
            // when no picture exists, and the stream constructor below then throws. loadBitmap
            // catches both. The retriever is released either way.
            try {
                retriever.setDataSource(url);
                byte[] embeddedPicture = retriever.getEmbeddedPicture();
                InputStream stream = new ByteArrayInputStream(embeddedPicture);
                return new BufferedInputStream(stream);
            } finally {
                retriever.release();
            }
        }
    }

    public static class FileImageSource implements ImageSource {
        public static String fileNameFor(String url) {
            // Every slash becomes an underscore so the URL forms one file name; for example,
            // "a/b/c.png" becomes "a_b_c.png".
            return url.replace("/", "_");
        }

        @Override
        public BufferedInputStream openStream(String url) throws IOException {
            String fileName = FileImageSource.fileNameFor(url);
            // Without a context this returns null, which loadBitmap treats as no image. A missing
            // cached file throws instead, and loadBitmap catches that too.
            if (BitmapHelper.getContext() != null) {
                FileInputStream fis = BitmapHelper.getContext().openFileInput(fileName);
                return new BufferedInputStream(fis);
            }
            return null;
        }
    }

    public static Context appContext;
    public static final int MAX_IMAGE_SIZE_IN_BYTES = 1024 * 1024;
    public static ImageSource fileSource = new FileImageSource();
    /**
     * The order of this list sets the priority in loadBitmap. fileSource is also used directly to
     * re-read images right after they are cached.
     */
    public static List<ImageSource> sources = new ArrayList<>(
            Arrays.asList(new EmbeddedArtSource(), fileSource, new UrlImageSource())
    );

    public static void loadAsync(String url, ImageFetcher.Callback callback) {
        // A null URL is answered at once with null bitmaps and never reaches the fetcher.
        if (url == null) {
            callback.onFetched(url, null, null);
            return;
        }

        ImageFetcher fetcher = ImageFetcher.getInstance();

        ImageFetcher.Callback forwarding =
                new ForwardingCallback(callback);

        fetcher.fetch(url, forwarding);
    }

    public static Bitmap loadBitmap(String url, int width, int height) throws IOException {
        ImageSource source = null;
        BufferedInputStream inputStream = null;
        // An exception from a source is logged and the next source is tried; a null stream also
        // falls through to the next one.
        for (ImageSource candidate : sources) {
            try {
                inputStream = candidate.openStream(url);
                if (inputStream != null) {
                    source = candidate;
                    break;
                }
            } catch (Exception e) {
                Logger.debug("BitmapHelper", "Could not extract image using " + candidate.getClass().getSimpleName());
            }
        }
        Context context = appContext;
        // cache images that did not come from the local files
        if (context != null && inputStream != null && !(source instanceof FileImageSource)) {
            // Copies the stream into the private file for this URL, then swaps in a stream
            // reopened from that file; with no context the original stream is decoded as is.
            try (BufferedInputStream downloaded = inputStream; FileOutputStream ofs = context.openFileOutput(FileImageSource.fileNameFor(url), Context.MODE_PRIVATE)) {
                inputStream.mark(MAX_IMAGE_SIZE_IN_BYTES);
                FileUtils.copyStream(ofs, inputStream);
                inputStream.close();
                inputStream = fileSource.openStream(url);
            }
        }
        if (inputStream == null) {
            throw new IOException("No source has the image " + url);
        }
        try {
            // Reading the bounds consumes part of the stream, so the mark lets reset rewind to the
            // start. reset throws if more than MAX_IMAGE_SIZE_IN_BYTES bytes were read in between.
            inputStream.mark(MAX_IMAGE_SIZE_IN_BYTES);
            int calculatedSize = calculateSampleSize(width, height, inputStream);
            Logger.debug("BitmapHelper", "Scaling bitmap ", url, " by factor ", calculatedSize, " to support ", width, "x", height, "requested dimension");
            inputStream.reset();
            return decodeSampled(calculatedSize, inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static int calculateSampleSize(int requestedWidth, int requestedHeight, InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;

        // Both requested sizes must be nonzero. For a 1000x800 image and a 300x300 request, the
        // ratios are 3 and 2, and the smaller one, 2, keeps both sides at or above the request. An
        // image smaller than the request gives 0, which BitmapFactory treats as no subsampling.
        int widthRatio = bmpWidth / requestedWidth;
        int heightRatio = bmpHeight / requestedHeight;

        return Math.min(widthRatio, heightRatio);
    }

    public static Bitmap decodeSampled(int calculatedSize, InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculatedSize;

        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    public static Bitmap scaleBitmap(Bitmap original, int expectedWidth, int expectedHeight) {
        // Takes the smaller ratio so the result fits inside both bounds and keeps its aspect
        // ratio: 400x200 into 100x100 uses 0.25 and gives 100x50.
        double byWidth = Math.min((double) expectedWidth / original.getWidth(), (double) expectedHeight / original.getHeight());
        return Bitmap.createScaledBitmap(original, (int) (original.getWidth() * byWidth), (int) (original.getHeight() * byWidth), false);
    }

    /**
     * Delegates to the wrapped callback, reporting errors as a fetch without bitmaps
     */
    public static class ForwardingCallback extends ImageFetcher.Callback {
        public ForwardingCallback(ImageFetcher.Callback callback) {
            delegate = callback;
        }

        /**
         * Errors reach the delegate as onFetched, with the error message in the url argument and
         * both bitmaps null.
         */
        @Override
        public void onError(String message, Exception e) {
            // propagate null
            onFetched(message, null, null);
        }

        @Override
        public void onFetched(String url, Bitmap original, Bitmap resized) {
            delegate.onFetched(url, original, resized);
        }

        public ImageFetcher.Callback delegate;
    }
}
