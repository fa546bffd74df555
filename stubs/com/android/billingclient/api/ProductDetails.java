/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing is not served by Maven
 * Central); see BillingClient. Only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    /** The store lists a product under its id. */
    public String getName() {
        return productId;
    }

    /**
     * In this stub the name and title are the product id. The real library returns the store
     * listing's texts.
     */
    public String getTitle() {
        return productId;
    }

    /** One monthly offer for a subscription, none for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId)) : null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public static class SubscriptionOfferDetails {
        final String productId;

        SubscriptionOfferDetails(String productId) {
            this.productId = productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }

        public String getOfferToken() {
            return "offer-" + productId;
        }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static class PricingPhase {
        public String getBillingPeriod() {
            return "P1M";
        }

        /**
         * The period and prices are fixed in this stub. The real library returns the values set in
         * the store for each product.
         */
        public String getFormattedPrice() {
            return "US$2.99";
        }
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return "US$0.99";
        }
    }
}
