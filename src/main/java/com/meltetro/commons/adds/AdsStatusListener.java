/*
 * Receives ad lifecycle events. Every method is an empty default, so a subclass overrides only the
 * events it needs. AdmobAds passes itself as the instance argument.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.view.View;

public class AdsStatusListener {
    public void onBannerClicked() {
    }

    public void onBannerCreationSuccess(View originalBannerView, String originalBannerKey, Ads instance) {
    }

    /**
     * AdmobAds calls this after it has hidden and removed the failed banner.
     */
    public void onBannerShowError(View originalBannerView, String originalBannerKey, Ads instance) {
    }

    public void onInterstitialCancelled() {
    }

    public void onInterstitialClicked() {
    }

    public void onInterstitialCreateError(Activity originalActivity, String originalInterstitialKey, Ads instance) {
    }

    public void onInterstitialCreationSuccess(Activity originalActivity, String originalInterstitialKey, Ads instance) {
    }

    public void onInterstitialShowError(Ads instance) {
    }

    public void onVideoCancelled() {
    }

    public void onVideoLoadError(Activity originalActivity, String originalVideoKey, Ads instance) {
    }

    /**
     * AdmobAds passes its video placement key as the second argument.
     */
    public void onVideoLoadSuccess(Activity originalActivity, String originalInterstitialKey, Ads instance) {
    }

    public void onVideoRewarded() {
    }

    public void onVideoShowError(String message, Ads instance) {
    }
}
