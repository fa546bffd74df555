/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing is not served by Maven
 * Central); see BillingClient. Only the members the app calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
