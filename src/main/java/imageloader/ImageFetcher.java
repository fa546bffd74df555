package imageloader;

import android.graphics.Bitmap;

import app.core.BackgroundExecutor;

/**
 * Fetches an image off the main thread from BitmapHelper's sources and gives it with a copy scaled
 * to fit an icon.
 */
public class ImageFetcher {
    private static final int ICON_SIZE = 192;
    private static final ImageFetcher instance = new ImageFetcher();

    /**
     * A class with empty methods, so callers override only the ones they need.
     */
    public static class Callback {
        public void onFetched(String url, Bitmap original, Bitmap resized) {}

        public void onError(String url, Exception e) {}
    }

    public static ImageFetcher getInstance() {
        return instance;
    }

    /**
     * Both callbacks run on the background thread. An exception from loading, from scaling or from
     * onFetched itself reaches onError.
     */
    public void fetch(String url, Callback callback) {
        BackgroundExecutor.getExecutor().submit(() -> {
            try {
                Bitmap original = BitmapHelper.loadBitmap(url, ICON_SIZE, ICON_SIZE);
                callback.onFetched(url, original, BitmapHelper.scaleBitmap(original, ICON_SIZE, ICON_SIZE));
            } catch (Exception e) {
                callback.onError(url, e);
            }
        });
    }
}
