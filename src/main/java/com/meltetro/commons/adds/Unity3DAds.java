/*
 * Implements Ads under the name "Unity" with no ad behaviour: init ignores its arguments and
 * returns this, and none of its methods ever reaches a listener.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Every ad operation here does nothing.
 */
public class Unity3DAds implements Ads {

    @Override
    public void createInterstitial(Activity activity, String interstitialPlacement) {
    }

    @Override
    public void showInterstitial() {
    }

    @Override
    public void destroyInterstitial() {
    }

    @Override
    public String getName() {
        // TimeManagedAds compares this name with the persisted one when restoring the current
        // implementation.
        return "Unity";
    }

    @Override
    public Ads init(Context context, String appId, Map<String, String> adsIds, AdsStatusListener adsStatusListener) {
        // The listener is discarded, so no success or error callback follows any request sent
        // here.
        return this;
    }

    @Override
    public void showBanner(View anchorView, String bannerPlacement) {
    }

    @Override
    public void destroyBanner() {
    }

    @Override
    public void hideBanner() {
    }

    @Override
    public void createVideoReward(Activity activity, String adsVideoRewardPlacementId) {
    }

    @Override
    public void showVideoReward(String placement) {
    }

    @Override
    public void destroyVideoReward(Activity activity) {
    }

    @Override
    public void pauseVideoReward(Activity activity) {

    }

    @Override
    public void resumeVideoReward(Activity activity) {

    }
}
