/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** The load configuration of every ad kind: its listener, told of no fill when loaded. */
public class LoadConfig {
    final Ad ad;
    AdListener listener;

    LoadConfig(Ad ad) {
        this.ad = ad;
    }

    public LoadConfig withAdListener(AdListener listener) {
        this.listener = listener;
        return this;
    }

    public LoadConfig build() {
        return this;
    }

    void load() {
        // Always reports no fill one main-loop turn later, where the SDK would fetch an ad.
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(ad, AdError.NO_FILL));
    }
}
