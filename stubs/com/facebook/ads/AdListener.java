/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
