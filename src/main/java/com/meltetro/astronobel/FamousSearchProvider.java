/*
 * Backs the chart search dialog with a query against the search service. No items are listed up
 * front. Each filter change sends the lowercased query and algorithm, and the service's callback
 * replaces the spinner adapter's contents with the matching names. A picked name loads directly
 * for premium users or when the famous.quota value from settings is below 4; otherwise a dialog
 * offers a purchase.
 */
package com.meltetro.astronobel;

import android.app.AlertDialog;

import app.chart.ChartUtils;
import app.core.Logger;
import app.dialog.DialogBuilder;
import app.dialog.NoOpDialogListener;
import app.diagram.AstroResourcesManager;
import search.SearchKeys;
import search.index.SearchCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamousSearchProvider implements ChartSearchDialog.SearchCallback {

    // region -------------------------------------------------- PARAMS --------------------------------------------------
    public ChartActivity chartActivity;
    public AlertDialog dialog;
    // endregion

    // region -------------------------------------------------- CORE INFO --------------------------------------------------
    public FamousSearchProvider(ChartActivity activity) {
        this.chartActivity = activity;
    }

    @Override
    public int getPlanetCount() {
        return 4;
    }

    @Override
    public String getQueryHint() {
        return chartActivity.getString(R.string.search_famous_hint);
    }

    @Override
    public String getTitle() {
        return chartActivity.getString(R.string.search_famous_title);
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }
    // endregion

    // region -------------------------------------------------- ACTIONS --------------------------------------------------

    @Override
    public List<String> getItems() {
        // Returns a fresh empty list, so nothing is offered until onFilterApplied's results reach
        // the spinner adapter.
        return new ArrayList<>();
    }

    private void onSearchResults(Map parameters, long time, List<Map<String, Object>> results) {
        final List<String> dataSet = new ArrayList<String>();
        for (Map<String, Object> item : results) {
            dataSet.add((String) item.get(SearchKeys.NAME));
        }
        // Clearing first makes each result set replace the previous one instead of appending. An
        // empty result list leaves the spinner empty.
        chartActivity.dialogHelper.getSpinnerAdapter().clear();
        chartActivity.dialogHelper.getSpinnerAdapter().addAll(dataSet);
    }

    @Override
    public void onFilterApplied(String filter, String searchAlgorithm) {
        final SearchCallback callback = (parameters, time, results) -> FamousSearchProvider.this.onSearchResults(parameters, time, results);
        // Get the values from search to be used in search algorithm.
        String query = filter.toLowerCase();
        String algorithm = searchAlgorithm.toLowerCase();
        // Starts the timer in log manager to later log the time diff.
        final String token = Logger.startTimer("ChartFamousSearchManager", "Filtering data for " + query);
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SearchKeys.NAME, query);
        parameters.put(SearchKeys.ALGORITHM, algorithm);
        // Asks only for the NAME field, capped at 20 results, and the lambda above routes them
        // into onSearchResults. The elapsed time logged next covers only the work done before
        // search returns.
        AstroResourcesManager.getSearchService().search(parameters, Arrays.asList(SearchKeys.NAME), 20, callback);
        // Logs the time elapsed since the timer token was created.
        Logger.logElapsed(token);
    }

    @Override
    public void selectItem(String item) {
        Calendar cal = Calendar.getInstance();
        int offset = AstroResourcesManager.getSettings().getCityOffsetMinutes("famous.quota", cal);
        // Premium users are never checked. For others, values 0 to 3 load the chart, and 4 or more
        // show the limit dialog.
        if (ChartUtils.isPremium() || offset < 4) {
            chartActivity.loadFamous(item);
        } else {
            showLimitDialog();
        }
    }

    public final void showLimitDialog() {
        // Dismisses any dialog left from an earlier call before the field is overwritten, so
        // repeated refusals do not stack dialogs.
        DialogBuilder.dismissSafely(dialog);
        DialogBuilder builder = new DialogBuilder(chartActivity);
        builder.setTitleRes(R.string.famous_limit_exceed);
        // The 4 shown in the message matches the threshold in selectItem; the two must be changed
        // together.
        builder.setMessage(String.format(chartActivity.getString(R.string.famous_limit_exceed_message), Integer.valueOf(4)));
        builder.setPositiveTextRes(R.string.buy_paid);
        builder.setNeutralTextRes(android.R.string.no);
        dialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> args) {
                // Only the positive button leads to the purchase prompt.
                chartActivity.promptPurchase();
            }
        });
        DialogBuilder.showSafely(dialog);
    }
    // endregion
}
