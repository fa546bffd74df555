/*
 * Robolectric tests that install the resource manager, preferences and logger, then build a plain
 * activity and check logging and error mails, themes, the input and export dialogs, file storage,
 * zip reading, HTTP downloads, the cache writer, preference pages, release notes and location
 * updates. Tests read what the activity starts or shows through Robolectric shadows. Work posted
 * to the main thread runs only when a test idles the main looper, so clicks and callbacks are
 * followed by ShadowLooper.idleMainLooper before their effects are checked.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.meltetro.astronobel.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.device.AndroidLocationProvider;
import app.device.AndroidSettingsManager;
import app.device.Log4jPlatformLogger;
import app.dialog.ActionDialog;
import app.dialog.DialogBuilder;
import app.dialog.NoOpDialogListener;
import app.prefs.DelegatingPreferenceActivity;
import app.storage.FileStorage;

/** The core services as AstroApplication.onCreate sets them up. */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    private Application app;
    private Activity activity;

    /**
     * Services go in before the activity is built, so that code reaching AppEnv, Prefs or Logger
     * finds them installed.
     */
    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        AppEnv.setInstance(new AndroidResourcesManager(app));
        Prefs.setInstance(new AndroidSettingsManager(app));
        // Clears the backend left by an earlier test before installing a fresh logger.
        Logger.backend = null;
        Logger.install(new Log4jPlatformLogger());
        // The activity is fully set up so that intents it starts and dialogs it shows can be
        // inspected.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the next intent started for a result, which is a chooser wrapping the mail in
     * EXTRA_INTENT. It checks the first recipient and returns the mail body. Each call uses up one
     * started intent, so two calls match two sends in order.
     */
    private String sentText() {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void logsGoToTheLogFileAndAreMailed() throws Exception {
        Logger.info("Test", "chart computed");
        File log = new File(Logger.getLogFileName());
        assertTrue(log.getPath().startsWith(app.getFilesDir().getPath()));
        // The logged line must already be in the file under the app's files folder when info
        // returns.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("chart computed"));

        UiUtils.sendErrorLog(activity, "Send logs", null);
        assertTrue(sentText().contains("chart computed"));

        UiUtils.sendErrorReport(activity, new IllegalStateException("boom"));
        String report = sentText();
        assertTrue(report.contains("IllegalStateException: boom"));
        // The report holds the exception's class and message, then its stack frames, which
        // printStackTrace prefixes with a tab before "at".
        assertTrue(report.contains("at\t"));
    }

    @Test
    public void chosenThemeIsApplied() {
        // DARK is stored by enum name under the preference that applyTheme reads.
        Prefs.getInstance().putString("used.theme", UiUtils.AppTheme.DARK.name());
        // The activity is built but not created, so the theme is applied before onCreate, as an
        // activity does it.
        Activity chart = Robolectric.buildActivity(Activity.class).get();
        UiUtils.applyTheme(chart, false);

        TypedArray a = chart.getTheme().obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.windowActionBar});
        assertEquals(0xff263238, a.getColor(0, 0));
        // The applied theme must have no action bar. The default passed to getBoolean is true, so
        // a missing attribute would fail this check.
        assertFalse(a.getBoolean(1, true));
        a.recycle();
    }

    @Test
    public void inputDialogKeepsAnEmptyRequiredFieldOpen() {
        List<String> entered = new ArrayList<>();
        AlertDialog dialog = DialogBuilder.showInputDialog(activity, new NoOpDialogListener() {
            @Override
            public void onOK(List<String> values) {
                entered.addAll(values);
            }
        }, "New person", "Name", "OK");
        ShadowLooper.idleMainLooper();
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());

        // With the required field empty, OK must leave the dialog showing and must not call onOK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertTrue(entered.isEmpty());

        ((EditText) dialog.findViewById(R.id.input_edit_text)).setText("Ana");
        // Once the field has text, OK closes the dialog and hands over one value per field, here
        // just "Ana".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Ana"), entered);
    }

    @Test
    public void filesAreWrittenFoundListedAndDeleted() throws Exception {
        String folder = app.getFilesDir().getPath();
        FileUtils.writeFile(app, folder, "Billy Joe.astronobel", "application/astronobel", "billy".getBytes());
        FileUtils.writeFile(app, folder, "Joe.astronobel", "application/astronobel", "joe".getBytes());

        // A name with a space ("Billy Joe") is written too. The pattern ".*\.astronobel" counts
        // both files.
        assertEquals("joe", new String(FileUtils.findFile(app, folder, "Joe.astronobel").readBytes(app)));
        assertEquals(2, FileUtils.listFiles(app, folder, ".*\\.astronobel").size());
        assertTrue(FileUtils.deleteFile(app, folder, "Joe.astronobel"));
        assertNull(FileUtils.findFile(app, folder, "Joe.astronobel"));

        // FileStorage works over the same folder, which now holds only Billy Joe.astronobel.
        // Writing Ana raises the count to 2. Deleting Joe, which is already gone, leaves it at 2.
        FileStorage.initStorage(app, folder, true);
        FileStorage.getInstance().writeFile("Ana", "{\"name\":\"Ana\"}", ".astronobel");
        assertEquals(2, FileStorage.getInstance().countFiles(".*\\.astronobel"));
        assertTrue(FileStorage.getInstance().readAll(".*\\.astronobel").contains("{\"name\":\"Ana\"}"));
        FileStorage.getInstance().deleteFile("Joe", ".astronobel");
        assertEquals(2, FileStorage.getInstance().countFiles(".*\\.astronobel"));
    }

    @Test
    public void exportDialogOffersOnlyWhatSomeAppHandles() {
        // The PDF is never written; the dialog is built from the handle alone.
        File pdf = new File(app.getFilesDir(), "chart.pdf");
        FileUtils.FileHandle handle = new FileUtils.FileHandle(app, pdf.getPath());
        AtomicReference<Boolean> done = new AtomicReference<>();

        AlertDialog none = ActionDialog.create(activity, handle, done::set).buildDialog();
        none.show();
        // With no app resolving the view intent, the Open button is hidden.
        assertEquals(android.view.View.GONE, none.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Registers a viewer for exactly the intent that createViewFileIntent builds, so the next
        // dialog finds a handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(UiUtils.createViewFileIntent(app, handle), viewer);
        AlertDialog offer = ActionDialog.create(activity, handle, done::set).buildDialog();
        offer.show();
        assertEquals("Open", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Clicking Open starts the view intent and reports TRUE to the done callback.
        assertEquals(Boolean.TRUE, done.get());
    }

    @Test
    public void zipEntriesAndHttpDownloads() throws Exception {
        File zip = new File(app.getFilesDir(), "texts.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sun.en.txt"));
            out.write("The Sun".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("moon.en.txt"));
            out.write("The Moon".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, byte[]> all = ZipUtil.readAllEntries(zip);
        // Entries come back in the zip's order, so readAllEntries keeps insertion order.
        assertEquals("[sun.en.txt, moon.en.txt]", all.keySet().toString());
        Map<String, byte[]> some = ZipUtil.readEntries(zip, "moon.en.txt", "mars.en.txt");
        assertEquals("The Moon", new String(some.get("moon.en.txt"), StandardCharsets.UTF_8));
        // A requested name missing from the zip is left out of the result rather than mapped to
        // null.
        assertEquals(1, some.size());

        // Port 0 lets the system choose a free port. The handler serves 5000 bytes of 'x' for one
        // path only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = new byte[5000];
        java.util.Arrays.fill(body, (byte) 'x');
        server.createContext("/famous/ada.astromate", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(5000, HttpUtils.downloadString(new URL(base + "/famous/ada.astromate"), 3000).length());

            AtomicReference<byte[]> downloaded = new AtomicReference<>();
            DownloadTask task = new DownloadTask(activity, 2000, downloaded::set);
            task.execute(base + "/famous/ada.astromate");
            // The task shows a progress dialog as soon as it starts.
            assertNotNull(ShadowDialog.getLatestDialog());
            // get waits for the background download. Idling the main looper then delivers the
            // result to the callback.
            task.get();
            ShadowLooper.idleMainLooper();
            assertEquals(5000, downloaded.get().length);

            DownloadTask missing = new DownloadTask(activity, 2000, downloaded::set);
            // The server has no handler for this path, so the request fails and the callback
            // receives null, which replaces the earlier bytes.
            missing.execute(base + "/famous/nobody.astromate");
            missing.get();
            ShadowLooper.idleMainLooper();
            assertNull(downloaded.get());
        } finally {
            // Stops the server even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void aCacheWriteThatFailsMidReadLeavesNoFile() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
            gz.write(new byte[50000]);
        }
        // Half of the gzip stream of 50000 zero bytes is kept, so decompression fails partway
        // through the data.
        byte[] truncated = Arrays.copyOf(packed.toByteArray(), packed.size() / 2);
        File cached = FileUtils.getCacheFileFor("layer.bin");
        // The write returns without throwing, and the partly written cache file must then be gone.
        FileUtils.writeStreamToFile(cached, new GZIPInputStream(new ByteArrayInputStream(truncated)));
        assertFalse(cached.exists());
    }

    /**
     * A public static subclass that Robolectric can instantiate as an activity.
     */
    public static class PreferencePage extends DelegatingPreferenceActivity {
    }

    @Test
    public void preferencePagesPassCrashesOnAndLetGoWhenDestroyed() {
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = (thread, error) -> seen.add(error);
        // The handler is installed before the page is set up, so the page wraps it.
        Thread.setDefaultUncaughtExceptionHandler(before);
        ActivityController<PreferencePage> page = Robolectric.buildActivity(PreferencePage.class).setup();
        IllegalStateException crash = new IllegalStateException("boom");
        // The page's handler must pass the crash on to the earlier handler once and also finish
        // the page.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), seen);
        assertTrue(page.get().isFinishing());

        page.destroy();
        // Destroying the page restores the exact earlier handler, compared by identity.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == before);
    }

    @Test
    public void releaseNotesAreShownOnce() {
        // Fresh preferences mean the notes have not been shown yet.
        assertTrue(ReleaseNotesManager.shouldShowNotes());
        ReleaseNotesManager.show(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Export charts as PDF."));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog records the notes as seen, so they are not offered again.
        assertFalse(ReleaseNotesManager.shouldShowNotes());
    }

    @Test
    public void locationUpdatesTellTheGeocoderManagerCityAndRegion() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Address found = new Address(Locale.US);
        found.setLocality("Bogota");
        found.setCountryName("Colombia");
        found.setLatitude(4.6);
        found.setLongitude(-74.08);
        AndroidLocationProvider provider = new AndroidLocationProvider(app, true, false);
        // The shadow geocoder answers every reverse lookup with this one address.
        shadowOf(provider.geocoder).setFromLocation(Collections.singletonList(found));
        GeocoderManager.setProvider(provider);

        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(4.6);
        here.setLongitude(-74.08);
        // A network location update is delivered through the location manager's shadow. Idling the
        // looper runs the listener that fills in the city and region.
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();

        assertEquals("Bogota", GeocoderManager.city);
        assertEquals("Colombia", GeocoderManager.region);
        // The address is formatted as locality, then country, joined by ", ".
        assertEquals("Bogota, Colombia", GeocoderManager.formatAddress(GeocoderManager.reverseGeocode(4.6, -74.08)));
    }
}
