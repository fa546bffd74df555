package com.meltetro.astronobel;

import android.app.Dialog;

import astro.model.Chart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testing.Screens;
import testing.ShadowPlaces;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class ChartActivityTest {
    @Test
    public void firstRun() {
        ChartActivity chart = Screens.chart();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("DIALOG " + d.isShowing() + " " + Screens.textOf(d));
        }
        System.out.println("TITLE " + chart.getTitle());
        android.location.Address madrid = new android.location.Address(java.util.Locale.US);
        madrid.setLocality("Madrid");
        madrid.setCountryName("Spain");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        ShadowPlaces.places.clear();
        ShadowPlaces.places.add(madrid);
        app.core.GeocoderManager.setProvider(new app.device.AndroidLocationProvider(chart, false, false));
        Screens.dialogWith("not set yet").findViewById(android.R.id.button1).performClick();
        Screens.idle();
        pickCity("Madrid");
        dump();
        Screens.dialogWith("first person").findViewById(android.R.id.button1).performClick();
        Screens.idle();
        Dialog name = Screens.dialogWith("Birth of");
        ((android.widget.EditText) name.findViewById(R.id.input_edit_text)).setText("Ana Lopez");
        name.findViewById(android.R.id.button1).performClick();
        Screens.idle();
        dump();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(1990, 4, 17);
        date.findViewById(android.R.id.button2).performClick();
        Screens.idle();
        dump();
        pickCity("Madrid");
        dump();
        pickCity("Madrid");
        dump();
        System.out.println("TITLE " + chart.getTitle() + " / " + chart.getCurrentChartType() + " " + app.diagram.AstroResourcesManager.countCharts());
    }

    @Test
    public void chartTypes() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        System.out.println("START " + chart.getTitle() + " " + chart.getCurrentChartType());
        android.widget.Spinner types = chart.findViewById(R.id.chart_type_list);
        for (int i = 0; i < ChartActivity.allChartTypes.size(); i++) {
            Chart.ChartType type = ChartActivity.allChartTypes.get(i);
            int index = chart.availableChartTypes().indexOf(type);
            ((android.widget.Spinner) chart.findViewById(R.id.chart_type_list)).setSelection(index);
            Screens.idle();
            Dialog top = ShadowDialog.getLatestDialog();
            System.out.println("TYPE " + type + " -> " + chart.getCurrentChartType() + " title=" + chart.getTitle()
                + " shown=" + (chart.shownChart == null ? null : chart.shownChart.getType())
                + " dialog=" + (top != null && top.isShowing() ? Screens.textOf(top) : ""));
            if (top != null && top.isShowing()) top.dismiss();
        }
    }

    static void dump() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) System.out.println("DIALOG " + d.getClass().getSimpleName() + " " + Screens.textOf(d));
        }
    }

    static void pickCity(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.widget.SearchView) dialog.findViewById(R.id.location_name)).setQuery(name, true);
        for (int wait = 0; wait < 50; wait++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        dialog.findViewById(android.R.id.button1).performClick();
        Screens.idle();
    }
}
