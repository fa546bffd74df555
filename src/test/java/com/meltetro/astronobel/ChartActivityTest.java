/*
 * Drives ChartActivity and the screens around it under Robolectric, with geocoding answered by
 * ShadowPlaces. pickCity, drawer and chooseType hold the gestures the tests share: searching for
 * and confirming a city, choosing a navigation item, and choosing a chart type. Each helper ends
 * by idling, so queued work settles before anything is asserted. The tests cover the first run,
 * the permissions gate and its cancel path, the settings pages, the drawer actions, the export
 * allowance and the daily chart limit.
 */
package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorvezo.model.BirthInfo;
import com.meltetro.commons.permissions.PermissionsActivity;

import java.io.File;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.GeocoderManager;
import app.device.AndroidLocationProvider;
import app.diagram.AstroResourcesManager;
import app.diagram.Ephemeris;
import astro.model.Chart;
import astro.model.Planet.PlanetType;
import testing.Screens;
import testing.ShadowPlaces;

/** The main screen: first run, the drawer and the chart types. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class ChartActivityTest {

    /**
     * Works on whichever dialog was shown last, so a city search must be the newest dialog when
     * this is called.
     */
    static void pickCity(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.location_name)).setQuery(name, true);
        // Thirty rounds move the looper on by 100 ms and sleep 30 ms of real time. That is about 3
        // s of looper time and under a second of wall time, for the place lookup to post its
        // results before the choice is confirmed.
        for (int wait = 0; wait < 30; wait++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        Screens.idle();
    }

    static void drawer(ChartActivity chart, int id) {
        // Calls the selection handler directly with the item from the navigation menu, without
        // opening the drawer.
        chart.onNavigationItemSelected(((NavigationView) chart.findViewById(R.id.nav_view)).getMenu().findItem(id));
        Screens.idle();
    }

    static void chooseType(ChartActivity chart, Chart.ChartType type) {
        Spinner types = chart.findViewById(R.id.chart_type_list);
        // The spinner's positions are taken to follow the order of availableChartTypes().
        int index = chart.availableChartTypes().indexOf(type);
        types.setSelection(index);
        // The listener is called directly so the selection is handled at once. The index is passed
        // as both the position and the id.
        types.getOnItemSelectedListener().onItemSelected(types, null, index, index);
        Screens.idle();
    }

    @Test
    public void firstRunSetsTheCityAndCreatesThePersonWithUnknownHour() {
        ChartActivity chart = Screens.chart();
        Address madrid = new Address(Locale.US);
        madrid.setLocality("Madrid");
        madrid.setCountryName("Spain");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        // Madrid is left as the only geocoding result, so every search in this test resolves to
        // it.
        ShadowPlaces.places.clear();
        ShadowPlaces.places.add(madrid);
        GeocoderManager.setProvider(new AndroidLocationProvider(chart, false, false));

        // With no person yet, the screen starts on the current sky.
        assertEquals("Current sky", chart.getTitle().toString());
        // Accepting the dialog that says the city is not set yet leads to the city search.
        Screens.dialogWith("not set yet").findViewById(android.R.id.button1).performClick();
        Screens.idle();
        pickCity("Madrid");
        assertEquals("Madrid, Spain", AstroResourcesManager.getLastCityInfo().getName());

        Screens.dialogWith("first person").findViewById(android.R.id.button1).performClick();
        Screens.idle();
        Dialog name = Screens.dialogWith("Birth of");
        ((EditText) name.findViewById(R.id.input_edit_text)).setText("Ana Lopez");
        name.findViewById(android.R.id.button1).performClick();
        Screens.idle();
        // Calendar.MAY is month 4 in Calendar's zero-based months.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(1990, Calendar.MAY, 17);
        // the unknown-hour button
        date.findViewById(android.R.id.button2).performClick();
        Screens.idle();
        // Two city searches follow in turn here, and both are answered with Madrid.
        pickCity("Madrid");
        pickCity("Madrid");

        assertEquals("Ana Lopez", chart.getTitle().toString());
        assertEquals(Chart.ChartType.NATAL, chart.getCurrentChartType());
        BirthInfo person = chart.shownChart.getBirthInfo();
        assertEquals("Madrid, Spain", person.getCity().getName());
        assertEquals(17, person.computeUIDate().get(Calendar.DAY_OF_MONTH));
        // The unknown-hour button leaves the person marked with an unknown time.
        assertTrue(BirthInfo.isUnknown12Time(person));
        // The whole first-run flow saves exactly one chart.
        assertEquals(1, AstroResourcesManager.countCharts());
    }

    @Test
    public void thePermissionsGateAsksForTheWorkingFolderThenOpensTheMainScreen() {
        testing.TestApp.start();
        // A fresh start of the launcher is expected to forward to the permissions gate.
        Activity launcher = Robolectric.buildActivity(ValidatePermissionsActivity.class).setup().get();
        Intent gateIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), gateIntent.getComponent().getClassName());
        ActivityController<PermissionsActivity> gate = Robolectric.buildActivity(PermissionsActivity.class, gateIntent).setup();
        RecyclerView required = gate.get().findViewById(R.id.required_permissions_list);
        // The list is measured and laid out by hand, because Robolectric creates no rows for an
        // unlaid RecyclerView, and child 0 is needed.
        required.measure(0, 0);
        required.layout(0, 0, 1000, 1000);
        required.getChildAt(0).findViewById(R.id.permission_switch).performClick();
        // The first required permission's switch asks for a folder through the document-tree
        // picker.
        Intent picker = shadowOf(gate.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Pausing, delivering the result and resuming mimics a return from the picker. The chosen
        // URI is a plain path to files/charts.
        gate.pause();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "charts");
        shadowOf(gate.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(folder.getAbsolutePath())));
        gate.resume();
        // The gate starts the launcher again, which now forwards to ChartActivity and has stored
        // the chosen folder as the working directory.
        Activity validated = Robolectric.buildActivity(ValidatePermissionsActivity.class,
                shadowOf(gate.get()).getNextStartedActivity()).setup().get();
        assertEquals(ChartActivity.class.getName(), shadowOf(validated).getNextStartedActivity().getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), AstroResourcesManager.getSettings().getWorkingDir());
    }

    @Test
    public void cancellingThePermissionsScreenOpensTheMainScreen() {
        testing.TestApp.start();
        ActivityController<ValidatePermissionsActivity> launcher = Robolectric.buildActivity(ValidatePermissionsActivity.class).setup();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
        // A new intent carrying CANCEL makes the launcher go straight to the main screen.
        launcher.newIntent(new Intent().putExtra("CANCEL", true));
        assertEquals(ChartActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
        // a later resume reads the cancel too
        assertTrue(launcher.get().getIntent().getBooleanExtra("CANCEL", false));
    }

    @Test
    public void settingsOpenFromTheMenuWithEachPage() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        // The settings item starts an intent that is reused for each page by setting
        // EXTRA_SHOW_FRAGMENT.
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(chart).getNextStartedActivity();
        for (Class<?> page : new Class<?>[]{SettingsActivity.GeneralPreferences.class, SettingsActivity.ChartsPreferences.class,
                SettingsActivity.PlanetsInclussionPreferences.class, SettingsActivity.ColorsPreferences.class}) {
            Intent intent = new Intent(settings).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            // isValidFragment must accept each of the four page classes.
            assertTrue(page.getName(), screen.isValidFragment(page.getName()));
        }
        Intent charts = new Intent(settings).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.ChartsPreferences.class.getName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, charts).setup().get();
        // On the charts page, the house system preference defaults to PLACIDUS.
        ListPreference houses = (ListPreference) ((PreferenceFragment) screen.getFragmentManager().getFragments().get(0)).findPreference("used.house.system");
        assertEquals("PLACIDUS", houses.getValue());
    }

    @Test
    public void drawerItems() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        drawer(chart, R.id.current_sky);
        assertEquals(Chart.ChartType.CURRENT_SKY, chart.shownChart.getType());
        assertEquals("Current sky", chart.getTitle().toString());

        drawer(chart, R.id.buy_pro);
        assertNotNull(Screens.dialogWith("Pro"));

        // Mars trine Jupiter; the next arrow goes to the next date of that aspect
        drawer(chart, R.id.load_return);
        Dialog position = ShadowDialog.getLatestDialog();
        ((Spinner) position.findViewById(R.id.planet_spinner)).setSelection(PlanetType.MARS.ordinal());
        ((Spinner) position.findViewById(R.id.sign_spinner)).setSelection(12 + PlanetType.JUPITER.ordinal());
        ((EditText) position.findViewById(R.id.degrees)).setText("120");
        position.findViewById(android.R.id.button1).performClick();
        Screens.idle();
        assertEquals(Chart.ChartType.PLANET_IN_POSITION, chart.shownChart.getType());
        long first = chart.shownChart.getBirthInfo().getGMTDate().getTimeInMillis();
        chart.findViewById(R.id.date_picker_next).performClick();
        Screens.idle();
        BirthInfo next = chart.shownChart.getBirthInfo();
        // 86,400,000 ms is one day, so the next match must lie more than a day after the first.
        assertTrue(next.getGMTDate().getTimeInMillis() > first + 86400000L);
        // Mars and Jupiter must be within 0.1° of the 120° trine at the new date.
        assertEquals(120, Ephemeris.angularDistance(Ephemeris.getPlanet(next, PlanetType.MARS).getPosition(),
                Ephemeris.getPlanet(next, PlanetType.JUPITER).getPosition()), 0.1);
        // the shown date is not kept as the person of later charts
        assertEquals(null, AstroResourcesManager.getLastBirthChart());

        // The retrogrades item opens moon phases with a three-entry type list, and position 2 is
        // eclipses.
        drawer(chart, R.id.information_retrogrades);
        assertEquals(Chart.ChartType.MOON_PHASES, chart.getCurrentChartType());
        Spinner phases = chart.findViewById(R.id.chart_type_list);
        assertEquals(3, phases.getCount());
        phases.setSelection(2);
        phases.getOnItemSelectedListener().onItemSelected(phases, null, 2, 2);
        Screens.idle();
        assertEquals(Chart.ChartType.ECLIPSES, chart.getCurrentChartType());
    }

    @Test
    public void aNewInstallExportsThreeChartsFromTheMenuThenIsAskedToBuy() {
        // the first start, before the person is saved
        Screens.chart();
        // The same person, Ana Lopez, is used for all four exports.
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        for (Chart.ChartType type : new Chart.ChartType[]{Chart.ChartType.NATAL, Chart.ChartType.NUMEROLOGY, Chart.ChartType.ANGELOLOGY}) {
            chooseType(chart, type);
            assertTrue(chart.exportMenuItem.isVisible());
            chart.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
            Screens.idle();
            // Each export must leave a file with the activity's export name in the working
            // directory.
            File pdf = new File(AstroResourcesManager.getSettings().getWorkingDir(), chart.getExportFileName());
            assertTrue(pdf.getName(), pdf.isFile());
            Dialog result = Screens.dialogWith(pdf.getName());
            assertNotNull(result);
            // Each result dialog is dismissed, so the next search for a dialog cannot match an old
            // one.
            result.dismiss();
        }
        // The fourth export, after three, brings up the buy dialog instead of writing a file.
        chooseType(chart, Chart.ChartType.TRANSITS);
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        Screens.idle();
        assertNotNull(Screens.dialogWith("Buy"));
    }

    @Test
    public void everyChartTypeShowsItsChartWithTheFreeDailyLimit() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        for (Chart.ChartType type : ChartActivity.allChartTypes) {
            chooseType(chart, type);
            // Choosing similar famous opens the famous search and keeps the natal chart on screen.
            Chart.ChartType shown = type == Chart.ChartType.SIMILAR_FAMOUS ? Chart.ChartType.NATAL : type;
            assertEquals(shown, chart.getCurrentChartType());
            if (type == Chart.ChartType.SYNASTRY || type == Chart.ChartType.COMPOSITE_CHART
                    || type == Chart.ChartType.LIFE_EVENTS) {
                // a partner or an event is asked for first
                assertNotNull(type.name(), Screens.dialogWith("Birth of"));
            } else if (type != Chart.ChartType.SIMILAR_FAMOUS) {
                assertEquals(type, chart.shownChart.getType());
            }
            // All shown dialogs are closed each round, so prompts from one type don't match checks
            // for the next.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
        }
        // Storing 30 under charts.quota for today makes the next chart hit the limit. The dialog
        // names 30 charts a day, and the current type is natal afterwards.
        AstroResourcesManager.getSettings().setCityOffset("charts.quota", Calendar.getInstance(), 30);
        chooseType(chart, Chart.ChartType.TRANSITS);
        assertNotNull(Screens.dialogWith("30 charts a day"));
        assertEquals(Chart.ChartType.NATAL, chart.getCurrentChartType());
    }
}
