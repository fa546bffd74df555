/*
 * Builds and shows a dialog for picking one string from a caller-supplied list, with an optional
 * text search and up to four body-and-sign filter rows. showSearchDialog asks the SearchCallback
 * for the items and the row count, fills each row's spinners and shows the dialog. The callback
 * receives the chosen item and every change of query or filter. Each row's body spinner leaves out
 * bodies chosen in earlier rows, and a change in a row rebuilds the later rows and recomputes the
 * filter string from all four rows. The query and filter fields are shared with
 * SearchQueryListener, which writes query on submit.
 */
package com.meltetro.astronobel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.FamousSearchView;

import app.chart.ChartUtils;
import app.core.AppEnv;
import app.core.UiUtils;
import app.dialog.DialogBuilder;
import app.dialog.NoOpDialogListener;

import astro.model.Horoscope;
import astro.model.House.HouseNumber;
import astro.model.Planet.PlanetType;
import astro.model.Sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChartSearchDialog {
	private static final String NONE = "";
	/**
	 * The order of this list sets the order of every body spinner, and toPlanetKey maps a display
	 * string back to its key by its index here; the first entry left after removals is each body
	 * spinner's default.
	 */
	private static List<String> bodyNames = new ArrayList<>(UiUtils.toNameSet(new Enum[]{PlanetType.SUN,
			PlanetType.MOON, HouseNumber.ASC, PlanetType.NORTH_LUNAR_NODE, PlanetType.MERCURY,
			PlanetType.VENUS, PlanetType.MARS, PlanetType.JUPITER, PlanetType.SATURN,
			PlanetType.URANUS, PlanetType.NEPTUNE, PlanetType.PLUTO, PlanetType.FORTUNE,
			PlanetType.MISFORTUNE, PlanetType.CHIRON, PlanetType.LILITH, PlanetType.CERES,
			PlanetType.PALLAS, PlanetType.JUNO, PlanetType.VESTA, HouseNumber.MC, HouseNumber.DESC,
			HouseNumber.IC, HouseNumber.II, HouseNumber.III, HouseNumber.V, HouseNumber.VI,
			HouseNumber.VIII, HouseNumber.IX, HouseNumber.XI, HouseNumber.XII}));
	private ChartActivity activity;
	private ArrayAdapter<String> spinnerAdapter;
	/**
	 * Kept so a second limit dialog can dismiss the one still showing before it replaces it.
	 */
	private AlertDialog limitDialog;
	private androidx.appcompat.app.AlertDialog searchDialog;
	/**
	 * Package-private so SearchQueryListener can set query and read filter; both are reset to
	 * empty each time the dialog is shown.
	 */
	String query;
	String filter;

	public ChartSearchDialog(ChartActivity activity) {
		this.activity = activity;
	}

	// Click handler for the search close button; intentionally does nothing
	public static void onSearchCloseClicked(View target) {}

	/**
	 * title labels the positive button, and clickListener handles it; the dialog's own title comes
	 * from the callback.
	 */
	public void showSearchDialog(SearchCallback callback, Horoscope horoscope,
			DialogInterface.OnCancelListener cancelListener, String title,
			DialogInterface.OnClickListener clickListener) {
		query = "";
		filter = "";
		spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
				callback.getItems());
		LinearLayout layout = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.chart_activity_search_chart, null);
		// The search area is hidden when the callback disables search, and the query listener is
		// then never attached, so query stays empty.
		layout.findViewById(R.id.charts_search_view_layout)
				.setVisibility(callback.isSearchEnabled() ? View.VISIBLE : View.GONE);
		FamousSearchView searchView = (FamousSearchView) layout
				.findViewById(R.id.charts_search_view);
		searchView.setQueryHint(callback.getQueryHint());
		ImageView btn = searchView.findViewById(R.id.search_close_btn);
		btn.setOnClickListener(ChartSearchDialog::onSearchCloseClicked);

		// Each row setup returns at once when getPlanetCount is too small, so a count of 0 shows
		// no rows and a count above 4 still shows only four.
		setupFirstRow(layout, horoscope, callback);
		setupSecondRow(layout, horoscope, callback);
		setupThirdRow(layout, horoscope, callback);
		setupFourthRow(layout, horoscope, callback);

		if (callback.isSearchEnabled()) {
			searchView.setAutoHideWhenCleared(false);
			searchView.setIconifiedByDefault(true);
			searchView.setFocusableInTouchMode(true);
			searchView.onActionViewExpanded();
			searchView.setOnQueryTextListener(new SearchQueryListener(this, callback));
		}

		ListView lv = layout.findViewById(R.id.charts_list_view);
		lv.setAdapter(spinnerAdapter);
		// The dialog is dismissed before the callback receives the tapped string, so the callback
		// can open other UI without this dialog on top.
		lv.setOnItemClickListener((parent, view, pos, id) -> {
			DialogBuilder.dismissSafely(searchDialog);
			callback.selectItem(spinnerAdapter.getItem(pos));
		});

		// Routing the Cancel button to cancelListener gives the same handling as a back press or
		// an outside tap, which reach it through setOnCancelListener.
		DialogInterface.OnClickListener noListener = (dialog, which) -> {
			cancelListener.onCancel(dialog);
		};
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(callback.getTitle());
		builder.setView(layout);
		builder.setPositiveButton(title, clickListener);
		builder.setNegativeButton(android.R.string.cancel, noListener);
		builder.setOnCancelListener(cancelListener);
		// An earlier dialog from this object is dismissed before the field is overwritten, so
		// reopening never leaves an older dialog showing with no reference to it.
		DialogBuilder.dismissSafely(searchDialog);
		searchDialog = builder.create();
		// With ADJUST_RESIZE, the window shrinks when the keyboard opens, so the list and buttons
		// stay reachable while typing.
		searchDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		DialogBuilder.showSafely(searchDialog);
		// Reports the initial empty query and filter; the row setups above do not touch filter.
		callback.onFilterApplied(query, filter);
	}

	/**
	 * Only onOK is overridden, and it sends the user to the purchase prompt.
	 */
	private void showLimitDialog() {
		DialogBuilder.dismissSafely(limitDialog);
		DialogBuilder builder = new DialogBuilder(activity);
		builder.setTitleRes(R.string.famous_search_limit_exceed);
		builder.setMessage(String.format(activity.getString(R.string.famous_search_limit_exceed_message), Integer.valueOf(2)));
		builder.setPositiveTextRes(R.string.buy_paid);
		builder.setNeutralTextRes(android.R.string.no);
		limitDialog = builder.buildDialog(new NoOpDialogListener() {
			@Override
			public void onOK(List<String> output) {
				activity.promptPurchase();
			}
		});
		DialogBuilder.showSafely(limitDialog);
	}

	/**
	 * A row contributes only when its sign spinner is past the blank entry at index 0. A spinner
	 * with no adapter yet reports -1, so rows never filled add nothing. Keys such as
	 * NORTH_LUNAR_NODE and ARIES would give NORTHLUNARNODEARIES followed by a space.
	 */
	private String formatPlanetSign(Spinner sign, Spinner planet) {
		if(sign.getSelectedItemPosition() > 0) {
			String text = toPlanetKey(planet.getSelectedItem().toString()).replace("_", "");
			return text + toSignKey(sign.getSelectedItem().toString()) + " ";
		}
		return NONE;
	}

	/**
	 * Row 1 offers every body, and its listener cascades changes to rows 2 to 4.
	 */
	private void setupFirstRow(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
		if(callback.getPlanetCount() <= 0) return;
		layout.findViewById(R.id.planet_spinner_layout_1).setVisibility(View.VISIBLE);
		Spinner spinner = layout.findViewById(R.id.planet_spinner_1);
		spinner.setOnItemSelectedListener(null);
		populatePlanetSpinner(spinner, Collections.emptyList());
		spinner.setOnItemSelectedListener(new FirstPlanetListener(layout, horoscope, callback));
		Spinner sign = layout.findViewById(R.id.sign_spinner_1);
		sign.setOnItemSelectedListener(null);
		populateSignSpinner(sign, spinner, horoscope);
		sign.setOnItemSelectedListener(new FirstSignListener(spinner));
	}

	private void setupSecondRow(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
		if(callback.getPlanetCount() <= 1) return;
		Spinner firstSign = layout.findViewById(R.id.sign_spinner_1);
		// Row 2 stays hidden while row 1's sign is blank.
		layout.findViewById(R.id.planet_spinner_layout_2).setVisibility(firstSign.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
		Spinner firstPlanet = layout.findViewById(R.id.planet_spinner_1);
		Spinner spinner = layout.findViewById(R.id.planet_spinner_2);
		spinner.setOnItemSelectedListener(null);
		// Row 1's current body is removed from the list, so the two rows cannot hold the same
		// body.
		populatePlanetSpinner(spinner, Arrays.asList(firstPlanet.getSelectedItem().toString()));
		spinner.setOnItemSelectedListener(new SecondPlanetListener(layout, horoscope, callback));
		Spinner sign = layout.findViewById(R.id.sign_spinner_2);
		sign.setOnItemSelectedListener(null);
		populateSignSpinner(sign, spinner, horoscope);
		sign.setOnItemSelectedListener(new SecondSignListener(spinner));
	}

	private void setupThirdRow(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
		if(callback.getPlanetCount() <= 2) return;
		// without premium the sign list is not narrowed to the chart
		if(!ChartUtils.isPremium()) horoscope = null;
		Spinner secondSign = layout.findViewById(R.id.sign_spinner_2);
		// Row 3 likewise stays hidden while row 2's sign is blank; its list drops the bodies of
		// rows 1 and 2.
		layout.findViewById(R.id.planet_spinner_layout_3).setVisibility(secondSign.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
		Spinner firstPlanet = layout.findViewById(R.id.planet_spinner_1);
		Spinner secondPlanet = layout.findViewById(R.id.planet_spinner_2);
		Spinner spinner = layout.findViewById(R.id.planet_spinner_3);
		spinner.setOnItemSelectedListener(null);
		populatePlanetSpinner(spinner, Arrays.asList(
				firstPlanet.getSelectedItem().toString(), secondPlanet.getSelectedItem().toString()));
		spinner.setOnItemSelectedListener(new ThirdPlanetListener(spinner, layout, horoscope, callback));
		Spinner sign = layout.findViewById(R.id.sign_spinner_3);
		sign.setOnItemSelectedListener(null);
		populateSignSpinner(sign, spinner, horoscope);
		sign.setOnItemSelectedListener(new ThirdSignListener(spinner));
	}

	private void setupFourthRow(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
		if(callback.getPlanetCount() <= 3) return;
		Spinner thirdSign = layout.findViewById(R.id.sign_spinner_3);
		layout.findViewById(R.id.planet_spinner_layout_4).setVisibility(thirdSign.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
		Spinner firstPlanet = layout.findViewById(R.id.planet_spinner_1);
		Spinner secondPlanet = layout.findViewById(R.id.planet_spinner_2);
		Spinner thirdPlanet = layout.findViewById(R.id.planet_spinner_3);
		Spinner spinner = layout.findViewById(R.id.planet_spinner_4);
		spinner.setOnItemSelectedListener(null);
		populatePlanetSpinner(spinner, Arrays.asList(
				firstPlanet.getSelectedItem().toString(), secondPlanet.getSelectedItem().toString(),
				thirdPlanet.getSelectedItem().toString()));
		// The body spinner of row 4 also gets FourthSignListener. The row's signs never depend on
		// the body, so a change only recomputes the filter.
		spinner.setOnItemSelectedListener(new FourthSignListener(layout, callback));
		Spinner sign = layout.findViewById(R.id.sign_spinner_4);
		sign.setOnItemSelectedListener(null);
		// Passing null here makes row 4 always list all signs, with or without premium.
		populateSignSpinner(sign, spinner, null);
		sign.setOnItemSelectedListener(new FourthSignListener(layout, callback));
	}

	/**
	 * removals are display strings read from other spinners, so they match entries only after the
	 * list is translated.
	 */
	private void populatePlanetSpinner(Spinner spinner, List<String> removals) {
		List<String> bodies = new ArrayList<>(bodyNames);
		bodies = AppEnv.getInstance().getStringResources(null, bodies);
		bodies.removeAll(removals);
		spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, bodies));
		spinner.setSelection(0);
	}

	/**
	 * With no horoscope, the spinner lists every sign. With one, it lists only the sign the chart
	 * places the selected body in. Either way a blank entry comes first.
	 */
	private void populateSignSpinner(Spinner spinner, Spinner fromPlanet, Horoscope horoscope) {
		List<String> signs;
		if(horoscope == null) {
			signs = new ArrayList<>(UiUtils.toNameSet(Sign.values()));
		} else {
			String planet = toPlanetKey(fromPlanet.getSelectedItem().toString());
			Sign sign;
			try {
				// Names such as ASC or MC are not PlanetType constants, so valueOf throws and the
				// catch looks the name up as a house.
				sign = horoscope.getPlanetByType(PlanetType.valueOf(planet)).getSign();
			} catch(Exception e) {
				sign = horoscope.getHouseByNumber(HouseNumber.valueOf(planet)).getSign();
			}
			signs = new ArrayList<>(UiUtils.toNameSet(new Enum[]{sign}));
		}
		signs = AppEnv.getInstance().getStringResources(null, signs);
		// The blank entry at index 0 means no sign filter for the row, which formatPlanetSign
		// relies on.
		signs.add(0, NONE);
		spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, signs));
		spinner.setSelection(0);
		// With a chart, the body's one sign at index 1 is preselected, so the row filters at once.
		if(horoscope != null)
			spinner.setSelection(1);
	}

	/**
	 * Maps a display string back to its key by matching positions in the translated list, so
	 * getStringResources must keep order and size; value must be one of the translated strings, or
	 * indexOf gives -1 and get throws.
	 */
	private String toSignKey(String value) {
		List<String> keys = new ArrayList<>(UiUtils.toNameSet(Sign.values()));
		return keys.get(AppEnv.getInstance().getStringResources(null, keys).indexOf(value));
	}

	private String toPlanetKey(String value) {
		List<String> keys = new ArrayList<>(bodyNames);
		return keys.get(AppEnv.getInstance().getStringResources(null, keys).indexOf(value));
	}


	/**
	 * The filter is the four row fragments joined in row order. With only row 1 set to Sun and
	 * Aries, it is that single fragment.
	 */
	private void applyFilter(LinearLayout layout, SearchCallback callback) {
		filter = formatPlanetSign((Spinner) layout.findViewById(R.id.sign_spinner_1),
				(Spinner) layout.findViewById(R.id.planet_spinner_1))
				+ formatPlanetSign((Spinner) layout.findViewById(R.id.sign_spinner_2),
				(Spinner) layout.findViewById(R.id.planet_spinner_2))
				+ formatPlanetSign((Spinner) layout.findViewById(R.id.sign_spinner_3),
				(Spinner) layout.findViewById(R.id.planet_spinner_3))
				+ formatPlanetSign((Spinner) layout.findViewById(R.id.sign_spinner_4),
				(Spinner) layout.findViewById(R.id.planet_spinner_4));
		callback.onFilterApplied(query, filter);
	}

	/** A new body in a row gives that row the signs of that body. */
	private void refreshSigns(AdapterView<?> changed, LinearLayout layout, int planetId, int signId, Horoscope horoscope) {
		Spinner planet = layout.findViewById(planetId);
		if (changed == planet) {
			populateSignSpinner((Spinner) layout.findViewById(signId), planet, horoscope);
		}
	}

	/**
	 * Returns the adapter built by the last showSearchDialog call, or null before the first one.
	 */
	public ArrayAdapter<String> getSpinnerAdapter() {
		return spinnerAdapter;
	}

	/**
	 * getPlanetCount decides how many filter rows appear. onFilterApplied runs when the dialog
	 * opens, on each filter change and on each submitted query.
	 */
	public interface SearchCallback {
		String getQueryHint();
		boolean isSearchEnabled();
		String getTitle();
		List<String> getItems();
		void selectItem(String item);
		void onFilterApplied(String query, String filters);
		int getPlanetCount();
	}

	public abstract class BaseItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {}
	}

	/**
	 * A new row-1 body rebuilds row 1's signs and all later rows, so their exclusion lists and
	 * visibility follow it, then recomputes the filter.
	 */
	class FirstPlanetListener extends BaseItemSelectedListener {
		private LinearLayout layout;
		private Horoscope horoscope;
		private SearchCallback callback;

		FirstPlanetListener(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
			super();
			this.layout = layout;
			this.horoscope = horoscope;
			this.callback = callback;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			refreshSigns(adapterView, layout, R.id.planet_spinner_1, R.id.sign_spinner_1, horoscope);
			setupSecondRow(layout, horoscope, callback);
			setupThirdRow(layout, horoscope, callback);
			setupFourthRow(layout, horoscope, callback);
			applyFilter(layout, callback);
		}
	}

	/**
	 * Forwards sign changes to the body spinner's current listener, so a sign change cascades
	 * exactly like a body change.
	 */
	class FirstSignListener extends BaseItemSelectedListener {
		private Spinner spinner;

		FirstSignListener(Spinner spinner) {
			super();
			this.spinner = spinner;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			spinner.getOnItemSelectedListener().onItemSelected(adapterView, view, i, l);
		}
	}

	/**
	 * A new row-2 body rebuilds rows 3 and 4 but leaves row 1 alone.
	 */
	class SecondPlanetListener extends BaseItemSelectedListener {
		private LinearLayout layout;
		private Horoscope horoscope;
		private SearchCallback callback;

		SecondPlanetListener(LinearLayout layout, Horoscope horoscope, SearchCallback callback) {
			super();
			this.layout = layout;
			this.horoscope = horoscope;
			this.callback = callback;
		}
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			refreshSigns(adapterView, layout, R.id.planet_spinner_2, R.id.sign_spinner_2, horoscope);
			setupThirdRow(layout, horoscope, callback);
			setupFourthRow(layout, horoscope, callback);
			applyFilter(layout, callback);
		}
	}

	class SecondSignListener extends BaseItemSelectedListener {
		private Spinner spinner;

		SecondSignListener(Spinner spinner) {
			super();
			this.spinner = spinner;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			spinner.getOnItemSelectedListener().onItemSelected(adapterView, view, i, l);
		}
	}

	/**
	 * The horoscope held here is null for non-premium users, as setupThirdRow passes it on; row 3
	 * then lists all signs.
	 */
	class ThirdPlanetListener extends BaseItemSelectedListener {
		private LinearLayout layout;
		private Horoscope horoscope;
		private SearchCallback callback;
		private Spinner spinner;

		ThirdPlanetListener(Spinner spinner, LinearLayout layout, Horoscope horoscope,
				SearchCallback callback) {
			super();
			this.spinner = spinner;
			this.layout = layout;
			this.horoscope = horoscope;
			this.callback = callback;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Choosing any third body other than the first entry requires premium. Otherwise the
			// spinner is reset to 0 and the limit dialog is shown instead of applying the filter.
			// A sign change arrives here too, so the body is read from the spinner.
			if(spinner.getSelectedItemPosition() == 0 || ChartUtils.isPremium()) {
				refreshSigns(adapterView, layout, R.id.planet_spinner_3, R.id.sign_spinner_3, horoscope);
				setupFourthRow(layout, horoscope, callback);
				applyFilter(layout, callback);
			} else {
				spinner.setSelection(0);
				showLimitDialog();
			}
		}
	}

	/**
	 * Routes row-3 sign changes through ThirdPlanetListener, so the premium check also applies to
	 * them.
	 */
	class ThirdSignListener extends BaseItemSelectedListener {
		private Spinner spinner;

		ThirdSignListener(Spinner spinner) {
			super();
			this.spinner = spinner;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			spinner.getOnItemSelectedListener().onItemSelected(adapterView, view, i, l);
		}
	}

	/**
	 * Only recomputes the filter; row 4 has no later row to rebuild.
	 */
	class FourthSignListener extends BaseItemSelectedListener {
		private LinearLayout layout;
		private SearchCallback callback;

		FourthSignListener(LinearLayout layout, SearchCallback callback) {
			super();
			this.layout = layout;
			this.callback = callback;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			applyFilter(layout, callback);
		}
	}
}
