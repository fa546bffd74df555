/*
 * Configures ad loading for one activity through chained setters and, when executed as an
 * AsyncTask, queues ad work onto that activity's UI thread. doInBackground posts interstitial
 * creation if an interstitial id is set and always posts video creation. It then shows a banner
 * and/or an interstitial according to the bit flags in initialComponents. Show and hide calls post
 * prepared Runnables through runOnUiThread, while lifecycle and listener calls go straight to the
 * TimeManagedAds object obtained in the constructor. The setters must be called before execute,
 * because doInBackground reads the fields they fill.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.os.AsyncTask;

public class ActivityAdsLoader extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    private String bannerId, interstitialId, videoId;
    private TimeManagedAds activityAds;
    private int bannerViewId;
    /**
     * Bit mask of SHOW_BANNER and SHOW_INTERSTITIAL. For example, 3 requests both, 2 requests only
     * the interstitial, and the default 0 requests neither.
     */
    private int initialComponents;

    public static final int SHOW_BANNER = 1;
    public static final int SHOW_INTERSTITIAL = 2;

    private Runnable createVideoOnUIThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // This check is needed because doInBackground posts this Runnable even when setVideoId
            // was never called.
            if(videoId != null)
                activityAds.createVideoReward(activity, videoId);
        }
    };

    private Runnable createInterstitialOnUIThreadRunnable = new Runnable() {
        @Override
        public void run() {
            activityAds.createInterstitial(activity, interstitialId);
            TimeManagedAds.allowShowingInterstitial();
        }
    };

    private Runnable showBannerOnUIThreadRunnable = new Runnable() {
        @Override
        public void run() {
            activityAds.checkAndShowBanner(activity, bannerViewId, bannerId);
        }
    };

    private Runnable hideBannerOnUIThreadRunnable = () -> activityAds.hideBanner();

    private Runnable showInterstitialOnUIThreadRunnable = () -> {
        // A request that arrives before TimeManagedAds reports that it is time is dropped, not
        // deferred.
        if (!activityAds.isTimeToShowInterstitial()) {
            return;
        }

        activityAds.checkAndShowInterstitial();
    };

    public ActivityAdsLoader(Activity activity) {
        this.activity = activity;
        // The TimeManagedAds lookup is keyed by the package name and the activity's local class
        // name in lower case, so MainActivity in the app package gives "mainactivity".
        activityAds = TimeManagedAds.getInstance(activity.getApplicationInfo().packageName, activity.getLocalClassName().toLowerCase());
    }

    public ActivityAdsLoader setBannerInfo(int bannerViewId, String bannerId) {
        this.bannerViewId = bannerViewId;
        this.bannerId = bannerId;

        return this;
    }

    public void checkAndShowBanner() {
        activity.runOnUiThread(showBannerOnUIThreadRunnable);
    }


    public void checkAndShowInterstitial() {
        activity.runOnUiThread(showInterstitialOnUIThreadRunnable);
    }


    /**
     * Unlike the banner and interstitial calls, this runs on the caller's thread. The videoId
     * argument is only passed through and does not replace the field used for creation.
     */
    public void checkAndShowVideoReward(String videoId) {
        if (!activityAds.isTimeToShowVideoReward())
            return;

        activityAds.checkAndShowVideoReward(videoId);
    }


    public void onDestroy(Activity activity) {
        activityAds.onDestroy(activity);
    }

    public void hideBanner() {
        activity.runOnUiThread(hideBannerOnUIThreadRunnable);
    }

    public void onPause(Activity activity) {
        activityAds.onPause(activity);
    }

    public void onResume(Activity activity) {
        activityAds.onResume(activity);
    }

    public void setAdsStatusListener(AdsStatusListener adsStatusListener) {
        activityAds.setAdsStatusListener(adsStatusListener);
    }

    public ActivityAdsLoader setInitialComponents(int initialComponents) {
        this.initialComponents = initialComponents;
        return this;
    }

    public ActivityAdsLoader setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
        return this;
    }

    public ActivityAdsLoader setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }


    @Override
    public Void doInBackground(Void... voids) {
        if(interstitialId != null)
            activity.runOnUiThread(createInterstitialOnUIThreadRunnable);

        // Creation requests are queued before the show requests below, so the UI thread handles
        // them first.
        activity.runOnUiThread(createVideoOnUIThreadRunnable);

        if((initialComponents & SHOW_BANNER) == SHOW_BANNER)
            checkAndShowBanner();

        if((initialComponents & SHOW_INTERSTITIAL) == SHOW_INTERSTITIAL)
            checkAndShowInterstitial();

        return null;
    }
}
