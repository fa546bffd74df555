/*
 * Keeps one computed set of astrocartography lines for the last requested date and offset in
 * static state and hands it to listeners. request answers at once when the date and offset match;
 * otherwise it records them, clears lines and runs load on the background executor. load computes
 * the lines, publishes them only if no newer request came in, and tells listeners on the main
 * thread.
 */
package app.diagram;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.BackgroundExecutor;

public class AstroCartographyLoader {
    public static List<CartographyListener> listeners = new CopyOnWriteArrayList<>();
    public static List<CartographyCallback> callbacks = new ArrayList<>();

    public static Map<String, AstroCartography.PlanetLine> lines;
    public static double gmtOffset;
    public static Calendar calendar;

    public static void addListener(CartographyListener listener) {
        // Removing first keeps each listener once and moves a repeat to the end.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public static void addCallback(CartographyCallback callback) {
        callbacks.remove(callback);
        callbacks.add(callback);
    }

    public static void load(CartographyListener listener, boolean broadcast) {
        // Runs on the executor thread; lines is replaced before any listener is told, on the main
        // thread since listeners update views. A newer request that changed the date or offset
        // meanwhile publishes its own lines, so these are dropped.
        Calendar date = calendar;
        double offset = gmtOffset;
        Map<String, AstroCartography.PlanetLine> computed = AstroCartography.calculate(date, offset);
        // Reference comparison on the Calendar works because request stores the caller's object
        // itself.
        if (date != calendar || offset != gmtOffset) return;
        lines = computed;
        new Handler(Looper.getMainLooper()).post(() -> notifyListeners(listener, broadcast));
    }

    public static void reload(CartographyListener listener, boolean broadcast) {
        load(listener, broadcast);
    }

    /**
     * Registered listeners go first when broadcast is set, then target, so a target that is also
     * registered is told twice.
     */
    public static void notifyListeners(CartographyListener target, boolean broadcast) {
        if (broadcast)
            for (CartographyListener listener : listeners)
                listener.onLinesReady(lines);

        if (target != null)
            target.onLinesReady(lines);
    }

    /**
     * Passes whatever lines holds now, which is null while a request is still computing.
     */
    public static void notifyCallbacks() {
        for (CartographyCallback cartographyCallback : callbacks)
            cartographyCallback.onLinesReady(lines);
    }

    public static void request(Calendar date, double offset, boolean broadcast, CartographyListener listener) {

        // A match answers synchronously on the caller's thread with the cached lines.
        if (AstroCartographyLoader.calendar != null &&
                AstroCartographyLoader.calendar.equals(date) &&
                AstroCartographyLoader.gmtOffset == offset &&
                lines != null) {
            notifyListeners(listener, broadcast);
            return;
        }

        calendar = date;
        gmtOffset = offset;

        // previous lines should be discarded
        lines = null;

        BackgroundExecutor.getExecutor().submit(() -> reload(listener, broadcast));
    }

    public interface CartographyListener {
        void onLinesReady(Map<String, AstroCartography.PlanetLine> lines);
    }

    public interface CartographyCallback {
        void onLinesReady(Map<String, AstroCartography.PlanetLine> lines);
    }
}
