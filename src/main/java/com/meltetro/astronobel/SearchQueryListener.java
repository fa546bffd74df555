/*
 * Records a submitted search query on the dialog and reports it with the current filter, ignoring
 * text changes while typing.
 */
package com.meltetro.astronobel;

import androidx.appcompat.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
	private final ChartSearchDialog dialog;
	private final ChartSearchDialog.SearchCallback callback;

	SearchQueryListener(ChartSearchDialog dialog, ChartSearchDialog.SearchCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is stored first, so later filter changes report it too.
		dialog.query = query;
		callback.onFilterApplied(dialog.query, dialog.filter);
		return false;
	}
}
