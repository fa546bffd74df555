/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served
 * by Maven Central). It answers as a store where nothing was bought: the product details asked for,
 * no purchases owned, and a purchase flow that ends without a purchase (USER_CANCELED). Only a
 * test's own call to recordPurchase puts a purchase in it. Results are given at once, on the
 * calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {
    public static class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    /** Purchases held by this device's store: none unless a test records one. */
    static final List<Purchase> owned = new ArrayList<>();

    /** For tests only: the user owns this product (an acknowledged purchase unless told otherwise). */
    public static void recordPurchase(String productId, String productType, boolean acknowledged) {
        synchronized (owned) {
            owned.add(new Purchase(productId, productType, "token-" + productId + "-" + owned.size(), System.currentTimeMillis(), acknowledged));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or without enablePendingPurchases. Play Billing's build throws
         * IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new LocalBillingClient(listener);
        }
    }

    static class LocalBillingClient extends BillingClient {
        private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
        private final PurchasesUpdatedListener listener;

        LocalBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            stateListener.onBillingSetupFinished(OK);
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
            // Any product id gets details here. Play returns only products set up for the app.
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
            detailsListener.onProductDetailsResponse(OK, details);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
            List<Purchase> purchases = new ArrayList<>();
            synchronized (owned) {
                for (Purchase purchase : owned) {
                    if (purchase.productType.equals(params.productType)) {
                        purchases.add(purchase);
                    }
                }
            }
            purchasesListener.onQueryPurchasesResponse(OK, purchases);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            synchronized (owned) {
                for (Purchase purchase : owned) {
                    if (purchase.purchaseToken.equals(params.purchaseToken)) {
                        purchase.acknowledged = true;
                    }
                }
            }
            ackListener.onAcknowledgePurchaseResponse(OK);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            synchronized (owned) {
                owned.removeIf(purchase -> purchase.purchaseToken.equals(params.purchaseToken));
            }
            consumeListener.onConsumeResponse(OK, params.purchaseToken);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // nobody pays here: the flow ends as if the user backed out
            if (listener != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no store"), null);
            }
            return OK;
        }
    }
}
