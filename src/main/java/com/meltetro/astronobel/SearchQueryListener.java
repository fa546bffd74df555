package com.meltetro.astronobel;

import androidx.appcompat.widget.SearchView;

/**
 * This listener holds the dialog so it can write the query into it and report it together with the
 * dialog's current spinner filter.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {
	private final ChartSearchDialog callback1;
	private final ChartSearchDialog.SearchCallback callback2;

	SearchQueryListener(ChartSearchDialog callback1, ChartSearchDialog.SearchCallback callback2) {
		this.callback1 = callback1;
		this.callback2 = callback2;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		callback1.query = query;
		callback2.onFilterApplied(callback1.query, callback1.filter);
		return false;
	}
}
