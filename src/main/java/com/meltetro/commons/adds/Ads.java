/*
 * Declares the operations an ad-network backend provides for banners, interstitials and rewarded
 * videos, each addressed by a placement key; AdmobAds is one implementation.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

public interface Ads {
    void createInterstitial(Activity activity, String placement);

    void createVideoReward(Activity activity, String placement);

    void destroyBanner();

    void destroyInterstitial();

    void destroyVideoReward(Activity activity);

    String getName();

    void hideBanner();

    /**
     * Returns an Ads so that setup can be chained; AdmobAds returns itself.
     */
    Ads init(Context context, String test, Map<String, String> adsIds, AdsStatusListener listener);

    void pauseVideoReward(Activity activity);

    void resumeVideoReward(Activity activity);

    void showBanner(View bannerView, String placement);

    void showInterstitial();

    void showVideoReward(String placement);
}
