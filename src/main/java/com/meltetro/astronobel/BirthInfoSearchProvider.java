/*
 * Adapts a list of BirthInfo records to the chart search dialog. The constructor derives display
 * names from the records and drops the selected one. getItems offers those names, and selectItem
 * maps a picked name back to its record for the callback. Filter text goes to the activity's
 * shared spinner adapter instead of being applied here.
 */
package com.meltetro.astronobel;

import app.diagram.AstroResourcesManager;

import com.lorvezo.model.BirthInfo;

import java.util.List;

public class BirthInfoSearchProvider implements ChartSearchDialog.SearchCallback {

    // region -------------------------------------------------- PARAMS --------------------------------------------------

    public ChartActivity chartActivity;

    public ChartActivity.BirthInfoCallback callback;
    public List<BirthInfo> birthInfos;
    public BirthInfo selectedBirthInfo;
    public List<String> names;
    public String title;
    // endregion

    // region -------------------------------------------------- CORE INFO --------------------------------------------------
    public BirthInfoSearchProvider(ChartActivity chartActivity, String title, List<BirthInfo> birthInfos, BirthInfo selectedBirthInfo, ChartActivity.BirthInfoCallback callback) {
        this.chartActivity = chartActivity;
        this.title = title;
        this.birthInfos = birthInfos;
        this.selectedBirthInfo = selectedBirthInfo;
        this.callback = callback;
        // The selected record's name is left out of the choices. List.remove(Object) drops only
        // its first match, so a duplicate name stays listed.
        this.names = AstroResourcesManager.getChartNames(birthInfos);
        if (selectedBirthInfo != null) {
            this.names.remove(selectedBirthInfo.getName());
        }
    }

    @Override
    public int getPlanetCount() {
        return 0;
    }

    @Override
    public String getQueryHint() {
        return chartActivity.getString(R.string.new_birth_info_label);
    }

    @Override
    public String getTitle() {
        return String.format(chartActivity.getString(R.string.choose_birth_info_element), this.title);
    }

    @Override
    public boolean isSearchEnabled() {
        // The search box appears only for more than 20 names; with exactly 20 it stays hidden.
        return names.size() > 20;
    }
    // endregion

    // region -------------------------------------------------- ACTIONS --------------------------------------------------
    @Override
    public void selectItem(String item) {
        // This is the same list object the constructor received, so the removal below also changes
        // the caller's list.
        List<BirthInfo> birthInfos = this.birthInfos;
        if (this.selectedBirthInfo != null) {
            int index = AstroResourcesManager.getChartNames(birthInfos).indexOf(this.selectedBirthInfo.getName());
            if (index >= 0) {
                birthInfos.remove(index);
            }
        }
        // The lookup needs birthInfos to match names position by position, which the removal above
        // sets up. An item missing from names gives -1, and get then throws
        // IndexOutOfBoundsException.
        int index = names.lastIndexOf(item);
        callback.onBirthInfo(birthInfos.get(index));
    }

    @Override
    public List<String> getItems() {
        return names;
    }

    @Override
    public void onFilterApplied(String filter, String searchAlgorithm) {
        chartActivity.dialogHelper.getSpinnerAdapter().getFilter().filter(filter.toLowerCase());
    }
    // endregion
}
