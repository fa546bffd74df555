/*
 * Implements the Ads contract as an implementation that never produces an ad: its request methods
 * answer at once through the listener stored by init, and everything else is a no-op. init has to
 * run before any request method, because those calls dereference the stored listener.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Stores the listener and ad ids; it has no ads of its own, so each request is reported as an
 * error and the rotation moves on to the next implementation.
 */
public class MoPubAds implements Ads {

    private static final String TAG = "MoPubAds";
    private AdsStatusListener adsStatusListener;
    private Map<String, String> adsIds;

    @Override
    public String getName() {
        // TimeManagedAds matches this string against the persisted last implementation name, so
        // changing it stops a saved choice from being restored.
        return "MoPub";
    }

    @Override
    public Ads init(Context context, String appId, Map<String, String> adsIds, AdsStatusListener adsStatusListener) {
        // Without this assignment, showBanner, createInterstitial and createVideoReward would
        // throw NullPointerException.
        this.adsStatusListener = adsStatusListener;
        this.adsIds = adsIds;

        return this;
    }

    @Override
    public void showBanner(View view, String placement) {
        // The error is reported synchronously, so with TimeManagedAds' internal listener the next
        // implementation's showBanner runs inside this call.
        adsStatusListener.onBannerShowError(view, placement, this);
    }

    @Override
    public void hideBanner() {

    }

    @Override
    public void destroyBanner() {
    }

    @Override
    public void createInterstitial(Activity activity, String placement) {
        adsStatusListener.onInterstitialCreateError(activity, placement, this);
    }

    @Override
    public void showInterstitial() {
    }

    @Override
    public void destroyInterstitial() {
    }

    @Override
    public void createVideoReward(Activity activity, String placement) {
        adsStatusListener.onVideoLoadError(activity, placement, this);
    }

    @Override
    public void showVideoReward(String placement) {
    }

    @Override
    public void resumeVideoReward(Activity activity) {
    }

    @Override
    public void pauseVideoReward(Activity activity) {
    }

    @Override
    public void destroyVideoReward(Activity activity) {
    }
}
