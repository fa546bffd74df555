/*
 * Synchronizes birth charts with a remote chart service, for premium users only. startSync takes
 * the charts in the caller's map that were updated at or after the settings' last sync time,
 * fetches an id token, and fetchCharts sends them with that time. On success diffCharts matches
 * the server's charts by name into new and edited lists, calls the callback and then stores the
 * sync start. The non-premium, token-failure, error-response and network-failure paths give the
 * callback two empty lists. A null callback is allowed.
 */
package sync;

import app.chart.ChartUtils;
import app.core.FirebaseAuthenticator;
import app.core.Logger;
import app.diagram.AstroResourcesManager;
import astro.model.Numerology;

import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.service.client.astronobelservice.model.UserCharts;

import api.Services;

import webservice.ChartService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserChartsSynchronizer {
	private static final String TAG = "UserChartsSynchronizer";

	public static final ChartService service = Services.getChartService();

	public interface ChartSyncCallback {
		/**
		 * editedCharts holds, for each chart that differs from the local one, whichever version
		 * was updated later.
		 */
		public void onChartsReady(List<BirthInfo> newCharts, List<BirthInfo> editedCharts);
	}

	public static void applyCharts(final Map<String, BirthInfo> localChartsCopy, final List<BirthInfo> userCharts, final ChartSyncCallback callback, final long syncStartInMs) {
		diffCharts(localChartsCopy, userCharts, callback, syncStartInMs);
	}

	/**
	 * enqueue returns at once; the callback is called later from onResponse or onFailure.
	 */
	public static void fetchCharts(final List<BirthInfo> changedCharts, final long lastUpdateTime, final Map<String, BirthInfo> localChartsCopy, final ChartSyncCallback callback, final long timeBeforeFetchInMs, final String idToken) {
		Logger.info(TAG, "Synchronizing " + changedCharts.size() + " charts");

		service.syncCharts(String.format(Numerology.getAstroNobelServiceAuth(), idToken), changedCharts, lastUpdateTime).enqueue(new Callback<UserCharts>() {
			@Override
			public void onResponse(final Call<UserCharts> call, final Response<UserCharts> response) {
				if (response.isSuccessful()) {
					final UserCharts userCharts = response.body();
					// timeBeforeFetchInMs becomes the stored sync time and the start of the
					// elapsed time logged below.
					applyCharts(localChartsCopy, userCharts.getCharts(), callback, timeBeforeFetchInMs);
					Logger.info(TAG, "Finished Processing " + userCharts.getCharts().size() + " charts from server. Total time " + (System.currentTimeMillis() - timeBeforeFetchInMs) + "ms.");
				} else {
					Logger.error(TAG, "Error synchronizing charts. Response code " + response.code());
					// The sync time is left as it was.
					skipSync(callback);
				}
			}

			@Override
			public void onFailure(final Call<UserCharts> call, final Throwable throwable) {
				Logger.error(TAG, "Error synchronizing charts. " + throwable.getMessage());
				skipSync(callback);
			}
		});
	}

	public static void skipSync(final ChartSyncCallback callback) {
		notifyEmpty(callback);
	}

	public static void abortSync(final ChartSyncCallback callback) {
		notifyEmpty(callback);
	}

	public static void notifyEmpty(final ChartSyncCallback callback) {
		if (callback == null) {
			return;
		}

		callback.onChartsReady(Collections.<BirthInfo>emptyList(), Collections.<BirthInfo>emptyList());
	}

	public static void diffCharts(final Map<String, BirthInfo> localChartsCopy, final List<BirthInfo> remoteCharts, final ChartSyncCallback callback, final long syncStartInMs) {
		Logger.info(TAG, "Processing " + remoteCharts.size() + " charts from server.");

		final List<BirthInfo> newCharts = new ArrayList<>();
		final List<BirthInfo> editedCharts = new ArrayList<>();

		// Updates and additions
		for (BirthInfo birthInfoRemote : remoteCharts) {
			// Charts are matched by name, so the local map must be keyed by name.
			if (localChartsCopy.containsKey(birthInfoRemote.getName())) {
				final BirthInfo localBirthInfo = localChartsCopy.get(birthInfoRemote.getName());

				// Same chart info
				if (birthInfoRemote.areTheSame(localBirthInfo)) {
					continue;
				}

				// Keep whichever version was updated last
				if (birthInfoRemote.getLastUpdated() < localBirthInfo.getLastUpdated()) {
					birthInfoRemote = localBirthInfo;
				}

				editedCharts.add(birthInfoRemote);
			} else {
				newCharts.add(birthInfoRemote);
			}
		}

		if (null != callback) {
			callback.onChartsReady(newCharts, editedCharts);
		}

		// Only reached after a successful response. The error paths leave the timestamp alone, so
		// unsent changes are retried. The sync's start is stored, so a change made while the
		// request was in flight is sent next time.
		AstroResourcesManager.getSettings().setLastSyncTime(syncStartInMs);
	}

	public static void startSync(final Map<String, BirthInfo> localChartsCopy, final ChartSyncCallback callback) {
		// Non-premium users still get the callback, with empty lists.
		if (! ChartUtils.isPremium()) {
			Logger.info(TAG, "Not paid user, not synchronizing server.");
			notifyEmpty(callback);
			return;
		}

		// Captured before the token fetch and passed through to fetchCharts.
		final long now = System.currentTimeMillis();
		final long lastUpdate = AstroResourcesManager.getSettings().getLastSyncTime();

		final List<BirthInfo> changedCharts = new ArrayList<>();
		for (final BirthInfo bi : localChartsCopy.values()) {
			// A chart updated exactly at the stored sync time is sent again.
			if (bi.getLastUpdated() >= lastUpdate) {
				changedCharts.add(bi);
			}
		}

		// The first lambda runs with the token; the second runs when none can be fetched.
		FirebaseAuthenticator.fetchIdToken(
					(idToken) -> fetchCharts(changedCharts, lastUpdate, localChartsCopy, callback, now, idToken),
					() -> abortSync(callback)
				);
	}
}
