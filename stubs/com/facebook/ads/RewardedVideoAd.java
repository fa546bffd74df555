/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    public RewardedVideoAd(Context context, String placementId) {}

    public LoadConfig buildLoadAdConfig() {
        return new LoadConfig(this);
    }

    public void loadAd(LoadConfig config) {
        config.load();
    }

    public boolean isAdLoaded() {
        // Always false in this stub, since every load ends in no fill.
        return false;
    }

    public void show() {}

    public void destroy() {}
}
