/*
 * Builds the chart screen for tests. It first resets the app through TestApp.start, points the
 * working folder at a charts folder under the app's files and initialises storage there, and it
 * can also save a person born in Madrid as the last chart. idle keeps running the main looper
 * until the app's background executor and AsyncTask's pool have both been quiet for three rounds
 * in a row. dialogWith and textOf find a showing dialog by matching words against its title and
 * message.
 */
package testing;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.meltetro.astronobel.ChartActivity;

import astro.model.Chart;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.BackgroundExecutor;
import app.core.Prefs;
import app.purchase.PurchasesManager;
import app.diagram.AstroResourcesManager;
import app.storage.FileStorage;

/**
 * Opens the main screen as the launcher leaves it (working folder chosen, storage ready) and
 * waits for the app's background work.
 */
public class Screens {
    /**
     * Gives a chart screen with no person saved.
     */
    public static ChartActivity chart() {
        return chart(null);
    }

    /** The main screen after a person born in Madrid was saved and shown last. */
    public static ChartActivity chartWithPerson(String name) {
        return chart(name);
    }

    /**
     * The folder is created and set as the working directory before storage is initialised with
     * the settings' working directory.
     */
    private static ChartActivity chart(String person) {
        TestApp.start();
        File folder = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "charts");
        folder.mkdirs();
        Prefs.getInstance().setWorkingDirectory(folder.getAbsolutePath());
        FileStorage.initStorage(org.robolectric.RuntimeEnvironment.getApplication(), AstroResourcesManager.getSettings().getWorkingDir(), true);
        if (person != null) {
            CityInfo madrid = new CityInfo();
            madrid.setName("Madrid, Spain");
            madrid.setLatitude(40.4168);
            madrid.setLongitude(-3.7038);
            madrid.setGmt(2);
            // clear() zeroes every field first, so only the fields set next count and no seconds
            // or milliseconds of the current time remain.
            Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            birth.clear();
            birth.set(1990, Calendar.MAY, 17, 8, 30);
            BirthInfo birthInfo = new BirthInfo(person, birth, madrid, madrid);
            // The person is saved, made the last chart and city, and the natal chart type is
            // selected, so the screen opens on that person.
            AstroResourcesManager.updateChart(birthInfo);
            AstroResourcesManager.setLastBirthChart(birthInfo);
            AstroResourcesManager.setLastCityInfo(madrid);
            AstroResourcesManager.getSettings().setCurrentChartIndex(Chart.ChartType.NATAL.ordinal());
        }
        // the store, as the application sets it up
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The in-app manager is initialised with the product codes from resources before the
        // screen is built.
        PurchasesManager.getInAppManager().initialize(app, Arrays.asList(app.getResources().getStringArray(com.meltetro.astronobel.R.array.product_codes)));
        ChartActivity activity = Robolectric.buildActivity(ChartActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread until the app's background tasks are done and it has nothing left to do. */
    public static void idle() {
        // The counts are only a snapshot, so three quiet rounds in a row are required to cover a
        // task queued just after a check.
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.getExecutor();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // At most 400 rounds, about 10 seconds when always busy at 25 ms each; a busy round resets
        // the quiet count, and a quiet round sleeps only 5 ms.
        for (int i = 0; i < 400 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty()
                    || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 25 : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, skipping the final idle.
                return;
            }
        }
        // One last idle runs anything the final background task posted.
        ShadowLooper.idleMainLooper();
    }

    /** The dialog on top whose text contains the given words. */
    public static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the last shown dialog backwards, so the newest match wins; dismissed dialogs
        // are skipped, and null means none matched.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && textOf(dialog).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    public static String textOf(Dialog dialog) {
        // Starts with the shadow's title, where a missing title becomes the text null, then adds
        // the alert title view's and message view's text when they exist.
        StringBuilder text = new StringBuilder(String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
        TextView title = dialog.findViewById(com.meltetro.astronobel.R.id.alertTitle);
        if (title != null) {
            text.append(' ').append(title.getText());
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            text.append(' ').append(message.getText());
        }
        return text.toString();
    }
}
