/*
 * Tests the famous-people search and the person chooser as the main screen opens them. A
 * StandInServer serving src/main/assets is started before each test and stopped after it, and each
 * test begins on ChartActivity with Ana Lopez as the person. The helpers open drawer items, read
 * result names, drive spinners and list clicks, and wait for the title to change after a chart
 * downloads.
 */
package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.FamousSearchView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.diagram.AstroResourcesManager;
import astro.model.Chart;
import server.StandInServer;
import testing.Screens;
import testing.ShadowPlaces;

/** The famous people search and the person chooser, as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class FamousSearchTest {
    private StandInServer server;
    private ChartActivity chart;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
        chart = Screens.chartWithPerson("Ana Lopez");
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port for the next test's server.
        server.stop();
    }

    void drawer(int id) {
        chart.onNavigationItemSelected(((NavigationView) chart.findViewById(R.id.nav_view)).getMenu().findItem(id));
        Screens.idle();
    }

    /**
     * Names are read from the adapter, so no layout of the list is needed.
     */
    List<String> results(Dialog search) {
        ListView list = search.findViewById(R.id.charts_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    static void select(Dialog dialog, int spinnerId, int position) {
        Spinner spinner = dialog.findViewById(spinnerId);
        spinner.setSelection(position);
        // The listener is called directly so the filter applies at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    static void pick(Dialog search, String name) {
        ListView list = search.findViewById(R.id.charts_list_view);
        // Clicks every row whose name matches, passing a null view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    void waitForTitle(String title) throws InterruptedException {
        // Waits at most 100 rounds of 50 ms, about 5 s, idling each round so the download's
        // callbacks can run.
        for (int i = 0; i < 100 && !title.contentEquals(chart.getTitle()); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
    }

    @Test
    public void searchByNameAndByPlanetInSign() {
        drawer(R.id.search_famous);
        Dialog search = ShadowDialog.getLatestDialog();
        ((FamousSearchView) search.findViewById(R.id.charts_search_view)).setQuery("ein", true);
        // "ein" must match Einstein alone.
        assertEquals(List.of("Albert Einstein"), results(search));

        ((FamousSearchView) search.findViewById(R.id.charts_search_view)).setQuery("", true);
        // first row: the Sun (first body) in Pisces (the twelfth sign after the empty entry)
        select(search, R.id.sign_spinner_1, 12);
        assertEquals(List.of("Albert Einstein"), results(search));

        // a free user's third row takes only its first body
        select(search, R.id.sign_spinner_2, 1);
        // Choosing position 2 for the third row's body is a pro filter. A free user is shown the
        // pro dialog, and the spinner goes back to position 0.
        select(search, R.id.planet_spinner_3, 2);
        assertNotNull(Screens.dialogWith("Pro filter"));
        assertEquals(0, ((Spinner) search.findViewById(R.id.planet_spinner_3)).getSelectedItemPosition());
    }

    @Test
    public void aPickedChartDownloadsAndOpensWithTheDailyLimit() throws Exception {
        drawer(R.id.search_famous);
        Dialog search = ShadowDialog.getLatestDialog();
        ((FamousSearchView) search.findViewById(R.id.charts_search_view)).setQuery("frida", true);
        // Picking a result downloads that chart and opens it, which is why the title is awaited.
        pick(search, "Frida Kahlo");
        waitForTitle("Frida Kahlo");
        assertEquals("Frida Kahlo", chart.getTitle().toString());
        assertEquals(Chart.ChartType.NATAL, chart.getCurrentChartType());
        assertEquals("Coyoacan, Mexico", chart.shownChart.getBirthInfo().getCity().getName());

        new FamousSearchProvider(chart).selectItem("Nobody Known");
        // Waits up to about 5 s for the error text, idling so the failed lookup can report.
        for (int i = 0; i < 100 && ((TextView) chart.findViewById(R.id.error_message)).getText().length() == 0; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertEquals("Something went wrong: The information could not be found.",
                ((TextView) chart.findViewById(R.id.error_message)).getText().toString());

        // With 4 stored under famous.quota for today, the next famous pick shows the daily-limit
        // dialog.
        AstroResourcesManager.getSettings().setCityOffset("famous.quota", Calendar.getInstance(), 4);
        new FamousSearchProvider(chart).selectItem("Marie Curie");
        assertNotNull(Screens.dialogWith("famous charts a day"));
    }

    @Test
    public void similarFamousStartsFromTheNatalHoroscope() {
        Spinner types = chart.findViewById(R.id.chart_type_list);
        int similar = chart.availableChartTypes().indexOf(Chart.ChartType.SIMILAR_FAMOUS);
        types.setSelection(similar);
        types.getOnItemSelectedListener().onItemSelected(types, null, similar, similar);
        Screens.idle();
        Dialog search = Screens.dialogWith("Famous people");
        Spinner sign = search.findViewById(R.id.sign_spinner_1);
        // the person's Sun sign (17 May: Taurus), the only sign offered for the body
        assertEquals(2, sign.getCount());
        assertEquals("Taurus", sign.getSelectedItem());
    }

    @Test
    public void myChartsListsThePersonsAndCreatesANewOne() {
        drawer(R.id.my_charts);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(results(chooser).contains("Ana Lopez"));
        // The chooser's positive button starts a new person, beginning with the name dialog.
        chooser.findViewById(android.R.id.button1).performClick();
        Screens.idle();
        assertNotNull(Screens.dialogWith("Birth of"));
    }
}
