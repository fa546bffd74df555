/*
 * Hosts a ChartView and draws a chart for a given period on request. The view is looked up and its
 * drawers are set up in onViewCreated. Until then the chart, visibility and drawing methods would
 * find null views.
 */
package com.meltetro.astronobel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import astro.model.Chart;

import com.meltetro.astronobel.view.ChartView;

public class ChartFragment extends Fragment {

    public ChartView chartView;
    public View rootView;

    public Chart getChartInfo() {
        return chartView.getChartInfo();
    }

    public ChartView getChartView() {
        return chartView;
    }

    public boolean isRootVisible() { return this.rootView.getVisibility() == View.VISIBLE; }

    public void setRootVisible(boolean visible) {
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showChart(Chart chart, final int period) {
        // Stores the chart and period first, then redraws with them.
        chartView.setChartInfo(chart, period);
        chartView.redraw();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container plays no part in the root's layout parameters.
        rootView = inflater.inflate(R.layout.fragment_chart, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chartView = view.findViewById(R.id.chart_view);
        // The drawers are set up with the hosting activity.
        chartView.initDrawers(getActivity());
    }
}
