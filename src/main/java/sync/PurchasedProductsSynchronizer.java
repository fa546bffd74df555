/*
 * Synchronizes the user's purchased products with a remote product service. startSync takes the
 * products in the caller's map that were updated at or after the settings' last check time,
 * fetches an id token, and fetchProducts sends them with that time. On success diffProducts sorts
 * the server's products, matched by name, into new and edited lists, calls the callback and then
 * stores the sync start as the new check time. A token failure, an error response or a network
 * failure gives the callback two empty lists instead. Unlike the chart and chat syncs, this runs
 * with no premium check.
 */
package sync;

import app.core.FirebaseAuthenticator;
import app.core.Logger;
import app.diagram.AstroResourcesManager;
import astro.model.Numerology;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserProduct;
import com.meltetro.astronobel.service.client.astronobelservice.model.UserProducts;

import api.Services;

import webservice.ProductService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchasedProductsSynchronizer {
	private static final String TAG = "PurchasedProductsSynchronizer";

	public static final ProductService service = Services.getProductService();

	public interface ProductSyncCallback {
		/**
		 * editedProducts holds the more recently updated version of each product that differs from
		 * the local copy; both lists are empty after a failure.
		 */
		public void onProductsReady(List<UserProduct> newProducts, List<UserProduct> editedProducts);
	}

	public static void notifyEmpty(final ProductSyncCallback callback) {
		if (null == callback) return;
		callback.onProductsReady(Collections.<UserProduct>emptyList(), Collections.<UserProduct>emptyList());
	}

	public static void diffProducts(final Map<String, UserProduct> localProducts, final List<UserProduct> userProducts, final ProductSyncCallback callback, final long syncStartInMs) {
		Logger.info(TAG, "Processing " + userProducts.size() + " products from server.");

		final List<UserProduct> newProducts = new ArrayList<>();
		final List<UserProduct> editedProducts = new ArrayList<>();

		// Updates and additions
		for (UserProduct up : userProducts) {
			// Products are matched by name, so the local map must be keyed by name.
			if (localProducts.containsKey(up.getName())) {
				final UserProduct localUp = localProducts.get(up.getName());

				// Same product info
				if (up.equals(localUp)) {
					continue;
				}

				// Keep whichever version was updated last
				if (up.getLastUpdated() < localUp.getLastUpdated()) {
					up = localUp;
				}

				editedProducts.add(up);
			} else {
				newProducts.add(up);
			}
		}

		if (null != callback) {
			callback.onProductsReady(newProducts, editedProducts);
		}

		// Stamped only after a successful response and after the callback returns, with the sync's
		// start, so a change made while the request was in flight is sent next time. Failures leave
		// it unchanged, so the same local changes are sent again next time.
		AstroResourcesManager.getSettings().setLastCheckTime(syncStartInMs);
	}

	public static void skipSync(ProductSyncCallback callback) {
		notifyEmpty(callback);
	}

	public static void fetchProducts(final Map<String, UserProduct> localProducts, final List<UserProduct> changedProducts, final long lastUpdateTime, final ProductSyncCallback callback, final long timeBeforeFetchInMs, final String idToken) {
		// The count logged is every local product, not only the changed ones being sent.
		Logger.info(TAG, "Synchronizing " + localProducts.size() + " products");

		service.syncProducts(String.format(Numerology.getAstroNobelServiceAuth(), idToken), changedProducts, lastUpdateTime).enqueue(new Callback<UserProducts>() {
			@Override
			public void onResponse(final Call<UserProducts> call, final Response<UserProducts> response) {
				if (response.isSuccessful()) {
					final UserProducts userProducts = response.body();
					// timeBeforeFetchInMs, taken before the token fetch, becomes the stored check
					// time and the start of the logged elapsed time.
					applyProducts(localProducts, userProducts.getProducts(), callback, timeBeforeFetchInMs);
					Logger.info(TAG, "Finished Processing " + userProducts.getProducts().size() + " products from server. Total time " + (System.currentTimeMillis() - timeBeforeFetchInMs) + "ms.");
				} else {
					Logger.error(TAG, "Error synchronizing Products. Response code " + response.code());
					// The check time is left as it was.
					skipSync(callback);
				}
			}

			@Override
			public void onFailure(final Call<UserProducts> call, final Throwable throwable) {
				Logger.error(TAG, "Error synchronizing Products. " + throwable.getMessage());
				skipSync(callback);
			}
		});
	}

	public static void applyProducts(final Map<String, UserProduct> localProducts, final List<UserProduct> userProducts, final ProductSyncCallback callback, final long syncStartInMs) {
		diffProducts(localProducts, userProducts, callback, syncStartInMs);
	}

	public static void abortSync(ProductSyncCallback callback) {
		notifyEmpty(callback);
	}

	public static void startSync(final Map<String, UserProduct> localProductsCopy, final ProductSyncCallback callback) {
		// Captured before the token fetch and passed through to fetchProducts.
		final long now = System.currentTimeMillis();
		final long lastUpdate = AstroResourcesManager.getSettings().getLastCheckTime();

		final List<UserProduct> changedProducts = new ArrayList<>();
		for (final UserProduct up : localProductsCopy.values()) {
			// Products updated exactly at the last check time are sent again.
			if (up.getLastUpdated() >= lastUpdate) {
				changedProducts.add(up);
			}
		}

		// The first lambda runs with the token; the second runs when none can be fetched.
		FirebaseAuthenticator.fetchIdToken(
					(idToken) -> fetchProducts(localProductsCopy, changedProducts, lastUpdate, callback, now, idToken),
					() -> abortSync(callback)
				);
	}
}
