/*
 * Drives a full launch in the Robolectric host. Each activity is built from the intent its
 * predecessor started, so the test follows the app's own navigation from the launcher to the
 * permissions screen, back to the launcher and on to the chart screen. The test itself answers
 * only the folder picker. After letting the main looper run, it draws the chart screen's window
 * into a 1920x1080 bitmap and prints the title, the chart type, the first report rows and any open
 * dialog.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.update.UpdateChecker;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import com.meltetro.astronobel.ChartActivity;
import com.meltetro.astronobel.R;
import com.meltetro.astronobel.ValidatePermissionsActivity;
import com.meltetro.commons.permissions.PermissionsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import testing.ShadowPlaces;

/**
 * Starts the app as a user would, with Robolectric as the host: the application from the
 * manifest, the stand-in server, then the launcher activity. The host only grants what a user
 * grants (the working folder picked in the folder picker) and gives the geocoder a few places;
 * the app's own code goes from the permissions gate to the main screen. Run with
 * {@code mvn -B test -Dtest=AppStart}; it saves target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
        try {
            // The geocoder shadow knows only these two places, so any name or point lookup the app
            // makes can resolve only to Madrid or London.
            addPlace("Madrid", 40.4168, -3.7038);
            addPlace("London", 51.5072, -0.1276);
            Application app = RuntimeEnvironment.getApplication();
            // the store's in-app updates: the library's fake store, with no newer version
            UpdateChecker.manager = new FakeAppUpdateManager(app);

            // setup runs the launcher through its lifecycle to resume; the intent it starts next
            // opens the permissions screen.
            Activity launcher = Robolectric.buildActivity(ValidatePermissionsActivity.class).setup().get();
            ActivityController<PermissionsActivity> gate = Robolectric.buildActivity(PermissionsActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup();
            Activity permissions = gate.get();
            // the user taps the working folder row and picks a folder
            RecyclerView required = permissions.findViewById(R.id.required_permissions_list);
            // A RecyclerView that has never been measured and laid out has no child views, so it
            // is sized by hand before getChildAt(0) can reach the first row's switch.
            required.measure(0, 0);
            required.layout(0, 0, 1000, 1000);
            required.getChildAt(0).findViewById(R.id.permission_switch).performClick();
            // Clicking the switch starts the folder picker for a result, and its intent is needed
            // to deliver the answer back.
            Intent picker = shadowOf(permissions).getNextStartedActivityForResult().intent;
            // Pausing before delivering the result and resuming after it follows the lifecycle
            // that a real picker activity on top would cause.
            gate.pause();
            // The picked folder is created under the app's files folder and returned as a plain
            // path Uri with no scheme.
            File folder = new File(app.getFilesDir(), "AstroNobel");
            folder.mkdirs();
            shadowOf(permissions).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(folder.getAbsolutePath())));
            gate.resume();
            Activity validated = Robolectric.buildActivity(ValidatePermissionsActivity.class,
                    shadowOf(permissions).getNextStartedActivity()).setup().get();
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class,
                    shadowOf(validated).getNextStartedActivity()).setup().get();
            // About two seconds of 50 ms sleeps, idling the main looper after each one, lets
            // background work post its results back to the chart screen.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            // The decor view is measured and laid out at exactly 1920x1080 so that it fills a
            // bitmap of the same size when drawn.
            View root = chart.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1920, 1080);
            // PNG is lossless, so the quality value of 100 has no effect on the saved file.
            Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Title: " + chart.getSupportActionBar().getTitle()
                    + " / " + chart.getSupportActionBar().getSubtitle());
            System.out.println("Chart type: " + chart.getCurrentChartType());
            RecyclerView report = chart.findViewById(R.id.report_recycler_view);
            // At most the first five report rows are printed; a missing report view prints none,
            // and a row without a title view prints an empty line.
            for (int i = 0; report != null && i < Math.min(5, report.getChildCount()); i++) {
                TextView text = report.getChildAt(i).findViewById(R.id.recycler_view_title);
                System.out.println("Report: " + (text == null ? "" : text.getText()));
            }
            // Only the most recently shown dialog is checked, and only while it is still showing.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + (message == null ? "" : message.getText()));
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Adds a place with an English locale to the static list the geocoder shadow answers from;
     * nothing here clears that list, so places pile up across calls.
     */
    static void addPlace(String name, double latitude, double longitude) {
        Address place = new Address(Locale.ENGLISH);
        place.setLocality(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        ShadowPlaces.places.add(place);
    }
}
