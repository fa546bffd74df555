/*
 * Shows a map city picker and a line of text naming the two planet lines nearest the picked city.
 * Lines arrive from AstroCartographyLoader through a listener that is registered only while the
 * fragment is attached. They are kept in cartographyInfo and handed to the picker at once, or
 * later in onCreateView. Picking a city makes it the city of the chart's other birth info,
 * rewrites the text and notifies the loader's callbacks. updateChart sets up the picker again only
 * when the chart's birth info, compared by name, has changed.
 */
package com.meltetro.astronobel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import astro.model.Chart;

import app.core.AppEnv;
import app.core.Logger;
import app.diagram.AstroCartography;
import app.diagram.AstroCartographyLoader;
import app.diagram.ReportElement;

import com.google.android.gms.maps.GoogleMap;
import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.view.BirthInfoLayout;
import com.meltetro.astronobel.view.CityPickerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AstroCartographyFragment extends Fragment {

    public static String TAG = "AstroCartographyFragment";

    public CityPickerView cityPicker;
    public TextView lineInformation;
    public View rootView;

    public Chart chartInfo;
    public Map<String, AstroCartography.PlanetLine> cartographyInfo;

    /**
     * Registered on attach and removed on detach, so the loader lets go of this fragment.
     */
    public AstroCartographyLoader.CartographyListener cartographyListener = new AstroCartographyListener(this);

    /**
     * Forwards the picker's choice to onCityPicked; the offset argument is not used there.
     */
    public BirthInfoLayout.CityChangeListener cityPickedListener = (city, gmt) -> onCityPicked(city, gmt);

    /* ***************************
     ********* Listeners **********
     ******************************/

    public class AstroCartographyListener implements AstroCartographyLoader.CartographyListener {
        public AstroCartographyFragment fragment;

        public AstroCartographyListener(AstroCartographyFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLinesReady(Map<String, AstroCartography.PlanetLine> lines) {
            Logger.info(TAG, "Listener Received cartographyReady");

            // Kept even before a view exists, so onCreateView can pass the lines on.
            fragment.cartographyInfo = lines;
            // Lines that come before onCreateView are handed to the picker when it is made.
            if (fragment.cityPicker != null)
                fragment.cityPicker.setCartographyInfo(lines);
        }
    }

    /* ***************************
     ********* LifeCycle **********
     ******************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AstroCartographyLoader.addListener(cartographyListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removal matches by reference, which is why the same listener instance is held in a
        // field.
        AstroCartographyLoader.listeners.remove(cartographyListener);
    }

    /* ***************************
     ********* Internal *********
     ******************************/

    public static String getLogTag()
    {
        return TAG;
    }

    public static Map storeCartographyInfo(AstroCartographyFragment fragment, Map lines)
    {
        return (fragment.cartographyInfo = lines);
    }

    public static CityPickerView getCityPicker(AstroCartographyFragment fragment)
    {
        return fragment.cityPicker;
    }

    private void onCityPicked(CityInfo cityInfo, String timeZone) {
        Logger.info(TAG, "onCityPicked");

        // Needs a chart set through updateChart first. The city is changed before notifyCallbacks
        // so the callbacks work from the new city.
        chartInfo.getOtherBirthInfo().setCity(cityInfo);
        updateLineInformation(cityInfo);

        AstroCartographyLoader.notifyCallbacks();
    }

    public void takeSnapshot(GoogleMap.SnapshotReadyCallback callback)
    {
        cityPicker.takeSnapshot(callback);
    }

    public Chart getChartInfo() {
        return chartInfo;
    }

    public final String localize(String str) {
        return AppEnv.getInstance().getStringResource(str);
    }

    public void updateChart(Chart chart) {

        if (chart == null) {
            chartInfo = null;
            return;
        }

        // Birth infos are equal by name only, so a chart for the same name with a changed date
        // keeps the current map.
        boolean reinitMap = (chartInfo == null);
        if ((chartInfo != null)) {
            reinitMap = !chartInfo.getBirthInfo().equals(chart.getBirthInfo());
        }

        chartInfo = chart;
        if (reinitMap) {
            // The zoom is set before the picker starts, so it applies to the new map.
            cityPicker.setDefaultZoom(5);
            cityPicker.initCityPicker(chart.getOtherBirthInfo().getCity(), cityPickedListener);
        } else {
            Logger.info(TAG, "skipping reinitializing map");
        }
    }

    public void setCartographyVisible(boolean visible)
    {
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void updateLineInformation(CityInfo city)
    {
        // Before any lines arrive, the text keeps its old value.
        if (cartographyInfo == null)
        {
            Logger.info(TAG, "skip updating line information");
            return;
        }

        Logger.info(TAG, "Updating line information");

        // 1. Build list of nearest lines
        AstroCartography.LinePoint linePoint = new AstroCartography.LinePoint();
        linePoint.latitude = city.getLatitude();
        linePoint.longitude = city.getLongitude();
        // Copies the lines into a list and asks for the two nearest to the city's point.
        List<AstroCartography.PlanetLine> nearestLines = AstroCartography.nearestLines(new ArrayList<AstroCartography.PlanetLine>(cartographyInfo.values()), linePoint, 2);

        // 2. Build string with information
        StringBuilder sb = new StringBuilder();

        for (AstroCartography.PlanetLine line : nearestLines)
        {
            String planetName = localize(line.planet.name());
            String houseName = localize(ReportElement.signOfHouse(line.house).name());

            // Each entry adds the localized planet and sign names followed by ". ", so the text
            // ends with a space.
            sb.append(planetName).append(" ").append(houseName).append(". ");
        }

        lineInformation.setText(sb.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.astrocartography_layout, container, false);
        cityPicker = rootView.findViewById(R.id.cityPickerView);
        // Lines that arrived before the view existed are passed on here.
        if (cartographyInfo != null)
            cityPicker.setCartographyInfo(cartographyInfo);
        lineInformation = rootView.findViewById(R.id.astrocartography_lineInformation);
        return rootView;
    }

}
