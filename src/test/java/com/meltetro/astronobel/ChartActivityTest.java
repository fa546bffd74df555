package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.location.Address;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;
import com.lorvezo.model.BirthInfo;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.GeocoderManager;
import app.device.AndroidLocationProvider;
import app.diagram.AstroResourcesManager;
import astro.model.Chart;
import testing.Screens;
import testing.ShadowPlaces;

/** The main screen: first run, the drawer and the chart types. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class ChartActivityTest {

    static void pickCity(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.location_name)).setQuery(name, true);
        for (int wait = 0; wait < 30; wait++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        dialog.findViewById(android.R.id.button1).performClick();
        Screens.idle();
    }

    static void drawer(ChartActivity chart, int id) {
        chart.onNavigationItemSelected(((NavigationView) chart.findViewById(R.id.nav_view)).getMenu().findItem(id));
        Screens.idle();
    }

    static void chooseType(ChartActivity chart, Chart.ChartType type) {
        Spinner types = chart.findViewById(R.id.chart_type_list);
        int index = chart.availableChartTypes().indexOf(type);
        types.setSelection(index);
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
        ShadowPlaces.places.clear();
        ShadowPlaces.places.add(madrid);
        GeocoderManager.setProvider(new AndroidLocationProvider(chart, false, false));

        assertEquals("Current sky", chart.getTitle().toString());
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
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(1990, Calendar.MAY, 17);
        // the unknown-hour button
        date.findViewById(android.R.id.button2).performClick();
        Screens.idle();
        pickCity("Madrid");
        pickCity("Madrid");

        assertEquals("Ana Lopez", chart.getTitle().toString());
        assertEquals(Chart.ChartType.NATAL, chart.getCurrentChartType());
        BirthInfo person = chart.shownChart.getBirthInfo();
        assertEquals("Madrid, Spain", person.getCity().getName());
        assertEquals(17, person.computeUIDate().get(Calendar.DAY_OF_MONTH));
        assertTrue(BirthInfo.isUnknown12Time(person));
        assertEquals(1, AstroResourcesManager.countCharts());
    }

    @Test
    public void drawerItems() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        drawer(chart, R.id.current_sky);
        assertEquals(Chart.ChartType.CURRENT_SKY, chart.shownChart.getType());
        assertEquals("Current sky", chart.getTitle().toString());

        drawer(chart, R.id.buy_pro);
        assertNotNull(Screens.dialogWith("Pro"));

        drawer(chart, R.id.load_return);
        Dialog position = ShadowDialog.getLatestDialog();
        assertNotNull(position.findViewById(R.id.planet_spinner));
        position.dismiss();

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
    public void everyChartTypeShowsItsChartWithTheFreeDailyLimit() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        for (Chart.ChartType type : ChartActivity.allChartTypes) {
            chooseType(chart, type);
            Chart.ChartType shown = type == Chart.ChartType.SIMILAR_FAMOUS ? Chart.ChartType.NATAL : type;
            assertEquals(shown, chart.getCurrentChartType());
            if (type == Chart.ChartType.SYNASTRY || type == Chart.ChartType.COMPOSITE_CHART
                    || type == Chart.ChartType.LIFE_EVENTS) {
                // a partner or an event is asked for first
                assertNotNull(type.name(), Screens.dialogWith("Birth of"));
            } else if (type != Chart.ChartType.SIMILAR_FAMOUS) {
                assertEquals(type, chart.shownChart.getType());
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
        }
        AstroResourcesManager.getSettings().setCityOffset("charts.quota", Calendar.getInstance(), 30);
        chooseType(chart, Chart.ChartType.TRANSITS);
        assertNotNull(Screens.dialogWith("30 charts a day"));
        assertEquals(Chart.ChartType.NATAL, chart.getCurrentChartType());
    }
}
