/*
 * Lists report entries for the current chart. regenerateData builds the entries by chart type,
 * except for astro cartography charts, whose entries are rebuilt from lines delivered by two
 * loader registrations held while attached. Every path goes through publishData, which posts the
 * update to the activity's UI thread and drops it when the fragment has no context. Wide screens
 * get a two-column grid and others a single list.
 */
package com.meltetro.astronobel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.model.Chart;

import app.core.Logger;
import app.core.UiUtils;
import app.diagram.AstroCartography;
import app.diagram.AstroCartographyLoader;
import app.diagram.ReportElement;
import app.chart.InterpretationAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReportFragment extends Fragment {

    public RecyclerView recyclerView;
    public InterpretationAdapter adapter;
    public View rootView;

    public Chart chartInfo;

    /* ***************************
     ********* Listeners **********
     ******************************/

    public AstroCartographyLoader.CartographyListener cartographyListener = new ReportCartographyListener(this);
    /**
     * Registered as a callback, so it runs on the loader's callback notifications, such as after a
     * city is picked.
     */
    public AstroCartographyLoader.CartographyCallback latLonListener = new LatLonListener(this);

    public class ReportCartographyListener implements AstroCartographyLoader.CartographyListener {

        public ReportFragment fragment;

        public ReportCartographyListener(ReportFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLinesReady(Map<String, AstroCartography.PlanetLine> lines) {
            Logger.info("ReportFragment", "Listener Received cartographyReady");

            // Only astro cartography charts take these lines; other chart types keep their own
            // entries.
            if (getChartInfo(ReportFragment.this) != null && getChartInfo(ReportFragment.this).getType().equals(Chart.ChartType.ASTRO_CARTOGRAPHY)) {
                List<ReportElement> data = ReportElement.astrocartographyData(getChartInfo(ReportFragment.this), lines);
                updateData(fragment, data);
            } else {
                Logger.info("ReportFragment", "... skipped cartographyReady event");
            }
        }

    }

    public class LatLonListener implements AstroCartographyLoader.CartographyCallback {

        public ReportFragment fragment;

        public LatLonListener(ReportFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLinesReady(Map<String, AstroCartography.PlanetLine> lines) {
            Logger.info("ReportFragment", "Listener Received latLonChange");

            // Runs for any chart type once lines and a chart are both present.
            if (lines == null || getChartInfo(ReportFragment.this) == null) {
                // skip
                Logger.info("ReportFragment", "... skipped latLonChange event");
            } else {
                List<ReportElement> data = ReportElement.astrocartographyData(getChartInfo(ReportFragment.this), lines);
                updateData(fragment, data);
            }
        }
    }

    /* ***************************
     ********* LifeCycle **********
     ******************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both registrations are removed on detach, so the loader lets go of this fragment.
        AstroCartographyLoader.addListener(cartographyListener);
        AstroCartographyLoader.addCallback(latLonListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AstroCartographyLoader.listeners.remove(cartographyListener);
        AstroCartographyLoader.callbacks.remove(latLonListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_report, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
    }

    /* ***************************
     ********* Internal *********
     ******************************/

    public static Chart getChartInfo(ReportFragment fragment) { return fragment.chartInfo; }

    public static void updateData(ReportFragment fragment, List data) { fragment.publishData(data); }

    private void updateUi(List data) {
        Logger.debug("ReportFragment", "Updating Fragment data on UI thread");
        // The adapter is made selectable before it is given the new items.
        adapter.setSelectable(true);
        adapter.setItems(data);
        Logger.debug("ReportFragment", "Finished updating Fragment.");
    }

    public void onDataUpdated() { return; }

    public final void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.report_recycler_view);
        // At 1200 dp or wider the list becomes a two-column grid; for example 1280 dp gives a grid
        // and 800 dp a single list.
        if (UiUtils.getScreenWidthDp(getContext()) >= 1200) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(llm);
        }

        // A new adapter is created each time the view is created, and updateUi needs it to exist.
        adapter = new InterpretationAdapter(getContext());
        recyclerView.setAdapter(adapter);
    }

    public boolean isRootVisible() { return this.rootView.getVisibility() == View.VISIBLE; }

    public final List<ReportElement> produceData() {
        Logger.info("ReportFragment", "produceData");
        List<ReportElement> data;
        Chart.ChartType type = chartInfo.getType();
        // Phase-type charts get phase entries in the order phasesData returns them, with no
        // sorting.
        if (type == Chart.ChartType.PHASES || type == Chart.ChartType.MOON_PHASES || type == Chart.ChartType.ECLIPSES) {
            data = ReportElement.phasesData(chartInfo);
        } else if (type == Chart.ChartType.HOROSCOPE) {
            data = ReportElement.planetsData(chartInfo);
        } else if (type == Chart.ChartType.NUMEROLOGY) {
            data = ReportElement.numerologyData(chartInfo);
        } else if (type == Chart.ChartType.ANGELOLOGY) {
            data = ReportElement.angelologyData(chartInfo);
        } else {
            data = ReportElement.aspectsData(chartInfo);

            // Element entries are added only when no item is selected, and never for planet
            // transits or eclipse influences. The combined list is then sorted by ReportElement's
            // natural order.
            if (type != Chart.ChartType.TRANSITS_BY_PLANET && type != Chart.ChartType.ECLIPSES_INFLUENCES && chartInfo.getSelected() == null) {
                data.addAll(ReportElement.elementsData(chartInfo));
            }
            Collections.sort(data);
        }

        return data;
    }

    public void regenerateData() {
        Logger.info("ReportFragment", "regenerateData");
        if (chartInfo == null) {
            Logger.info("ReportFragment", "skipping regenerateData, no chart info");
            return;
        }

        // Astro cartography entries come only from the loader listeners, so nothing is built here.
        if (chartInfo.getType() != Chart.ChartType.ASTRO_CARTOGRAPHY) {
            List data = produceData();
            this.publishData(data);
        }
    }

    public final void runOnUiThread(Runnable runnable) {
        // A detached fragment has no context, so the update is dropped. An attached one is assumed
        // to be hosted by an Activity.
        if (getContext() == null)
            return;

        Logger.debug("ReportFragment", "Updating Fragment data");
        ((Activity) getContext()).runOnUiThread(runnable);
    }

    public void setChartInfo(Chart chartInfo) {
        this.chartInfo = chartInfo;
    }

    public void setRootVisible(boolean visible) { this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE); }

    public final void publishData(final List<ReportElement> list) {
        Logger.debug("ReportFragment", "Updating Fragment data");

        // The list is captured as it is, and updateUi applies it later on the UI thread.
        runOnUiThread(() -> updateUi(list));
    }
}
