/*
 * Checks how a place and its offset from GMT are found, both through CityPickerDialog and through
 * CityInfoUtilities.queryGmt called directly. Before each test a StandInServer is started on
 * StandInServer.PORT, serving src/main/assets, and it is stopped afterwards. Geocoder results come
 * from ShadowPlaces.places, which the dialog test fills by hand. Dates are built at noon UTC, so
 * each one names the same day whatever the JVM's default zone is.
 */
package com.meltetro.astronobel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.DialogInterface;
import android.location.Address;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.GeocoderManager;
import app.device.AndroidLocationProvider;
import app.diagram.CityInfoUtilities;
import server.StandInServer;
import testing.ShadowPlaces;
import testing.TestApp;

/** Picking a place and its offset from GMT, with the geocoder shadow and the stand-in timezone service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class CityPickerTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns noon UTC on the given day. The month argument is 1-based, so date(2024, 7, 1) sets
     * Calendar month 6, which is July.
     */
    static Calendar date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the current time's seconds and milliseconds, so equal arguments always give
        // equal calendars.
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar;
    }

    static CityInfo city(String name, double latitude, double longitude) {
        CityInfo city = new CityInfo();
        city.setName(name);
        city.setLatitude(latitude);
        city.setLongitude(longitude);
        return city;
    }

    /**
     * Returns the offset that queryGmt's callback set, or null if the callback has not run by the
     * time queryGmt returns. The callback's error, which is null on success, replaces whatever the
     * warning held.
     */
    static Float gmt(CityInfo city, Calendar date, AtomicReference<String> warning) {
        AtomicReference<Float> offset = new AtomicReference<>();
        CityInfoUtilities.queryGmt(city, date, (gmt, error) -> {
            offset.set(gmt);
            warning.set(error);
        });
        return offset.get();
    }

    @Test
    public void pickingAPlaceByNameGivesItsOffsetForTheChartDate() throws InterruptedException {
        Address delhi = new Address(Locale.US);
        delhi.setLocality("New Delhi");
        delhi.setCountryName("India");
        delhi.setLatitude(28.6139);
        delhi.setLongitude(77.209);
        // The shadowed geocoder answers with only this one address, so the search below has a
        // single match.
        ShadowPlaces.places.clear();
        ShadowPlaces.places.add(delhi);
        GeocoderManager.setProvider(new AndroidLocationProvider(app, false, false));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicReference<CityInfo> picked = new AtomicReference<>();
        // No initial city is passed, and the offset is asked for on the chart date, 1 July 2024.
        new CityPickerDialog().showCityPicker(activity, null, date(2024, 7, 1), "Ana", (city, error) -> picked.set(city));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.location_name)).setQuery("Delhi", true);
        EditText offset = dialog.findViewById(R.id.new_person_gmt);
        // The offset arrives asynchronously, so this polls up to 100 rounds, each advancing the
        // main looper 100 ms and sleeping 50 ms of real time, until the field reads 5.5 or about
        // five seconds have passed.
        for (int wait = 0; wait < 100 && !"5.5".equals(offset.getText().toString()); wait++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The picked city's name joins the locality and the country with a comma.
        assertEquals("New Delhi, India", picked.get().getName());
        assertEquals(28.6139, picked.get().getLatitude(), 1e-6);
        // A delta of 0 demands an exact match with the half-hour offset of 5.5.
        assertEquals(5.5f, picked.get().getGmt(), 0);
    }

    @Test
    public void offsetsFollowDaylightSavingAndFallBackOffline() {
        AtomicReference<String> warning = new AtomicReference<>();
        CityInfo madrid = city("Madrid, Spain", 40.4168, -3.7038);
        // Madrid is 2 hours ahead in July and 1 hour in January, so the offset follows daylight
        // saving on the given date.
        assertEquals(2f, gmt(madrid, date(2024, 7, 1), warning), 0);
        assertNull(warning.get());
        assertEquals(1f, gmt(madrid, date(2024, 1, 15), warning), 0);

        // With the server down, each later lookup can only come from what the earlier calls
        // stored.
        server.stop();
        // cached for those dates, and without a date for the city
        assertEquals(1f, gmt(madrid, date(2024, 1, 15), warning), 0);
        assertNull(warning.get());
        // A date never asked for returns the city's stored offset of 1 with a warning set, even
        // though July gave 2 while online.
        assertEquals(1f, gmt(madrid, date(2030, 7, 1), warning), 0);
        assertNotNull(warning.get());
        // nothing cached: the default, with the warning
        assertEquals(0f, gmt(city("Lima, Peru", -12.05, -77.04), date(2024, 1, 15), warning), 0);
        // A city with nothing stored gets 0 and the warning cannot_get_gmt.
        assertEquals("cannot_get_gmt", warning.get());
    }
}
