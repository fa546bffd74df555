/*
 * Implements Ads on top of the Google Mobile Ads SDK, turning placement keys into ad unit ids
 * through the map given to init, which must run before any other call. Loads are asynchronous: the
 * load callbacks store the interstitial or rewarded ad in a field and report success or failure to
 * the AdsStatusListener, passing this object as the Ads instance. createInterstitial and
 * createVideoReward record the activity that later show calls and video reloads use. Banners are
 * taken from, or added to, the view passed to showBanner. A dismissed rewarded video triggers a
 * fresh load for the last video placement.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

import app.core.Logger;

public class AdmobAds implements Ads {
    private static final String TAG = "AdmobAds";
    /**
     * Set by init. Every callback calls it without a null check, so init must come first.
     */
    private AdsStatusListener adsStatusListener;

    /**
     * Activity from the most recent createInterstitial or createVideoReward call. Both show
     * methods and internalLoadVideoAd use it.
     */
    private Activity originalActivity;
    private View originalBannerView;
    private String originalBannerKey;
    private String originalInterstitialKey;
    private String originalVideoKey;
    /**
     * Maps placement keys to ad unit ids, looked up at each load.
     */
    private Map<String, String> adsIds;
    private AdView mAdView;
    private com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;
    private com.google.android.gms.ads.rewarded.RewardedAd mRewardedVideoAd;

    private AdListener bannerAdListener = new AdListener() {
        @Override
        public void onAdClicked() {
            Logger.debug(TAG, "BannerAdListener.onAdClicked");
            adsStatusListener.onBannerClicked();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError i) {
            Logger.info(TAG, "BannerAdListener.onAdFailedToLoad " + i);
            // A failed banner is hidden and removed from its container before the listener is
            // told, and the listener receives the same container and key that showBanner recorded.
            hideBanner();
            destroyBanner();
            adsStatusListener.onBannerShowError(originalBannerView, originalBannerKey, AdmobAds.this);
        }

        @Override
        public void onAdLoaded() {
            Logger.debug(TAG, "BannerAdListener.onAdLoaded");
            adsStatusListener.onBannerCreationSuccess(originalBannerView, originalBannerKey, AdmobAds.this);
        }
    };

    private InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError i) {
            Logger.info(TAG, "InterstitialAdListener.onAdFailedToLoad " + i.toString());
            adsStatusListener.onInterstitialCreateError(originalActivity, originalInterstitialKey, AdmobAds.this);
        }

        @Override
        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
            Logger.debug(TAG, "InterstitialAdListener.onAdLoaded");
            mInterstitialAd = ad;
            // The loaded interstitial's click is routed through interstitialAdListener, which
            // forwards it to adsStatusListener.onInterstitialClicked.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    interstitialAdListener.onAdClicked();
                }
            });
            adsStatusListener.onInterstitialCreationSuccess(originalActivity, originalInterstitialKey, AdmobAds.this);
        }
    };

    private AdListener interstitialAdListener = new AdListener() {
        @Override
        public void onAdClicked() {
            Logger.debug(TAG, "InterstitialAdListener.onAdClicked");
            adsStatusListener.onInterstitialClicked();
        }
    };

    private RewardedAdLoadCallback videoAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError i) {
            Logger.info(TAG, "Error loading video. " + i.toString());
            adsStatusListener.onVideoLoadError(originalActivity, originalVideoKey, AdmobAds.this);
        }

        @Override
        public void onAdLoaded(RewardedAd rVideoAd) {
            Logger.debug(TAG, "VideoAdListener.onAdLoaded");
            mRewardedVideoAd = rVideoAd;
            // Attaching the dismissal callback here means each loaded rewarded ad starts the next
            // load once it is closed.
            mRewardedVideoAd.setFullScreenContentCallback(videoRewardFullScreenCallback);
            adsStatusListener.onVideoLoadSuccess(originalActivity, originalVideoKey, AdmobAds.this);
        }
    };

    private FullScreenContentCallback videoRewardFullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.debug(TAG, "onRewardedVideoAdClosed");
            // Reloads with the current originalVideoKey, which showVideoReward may have replaced
            // with the placement last shown.
            internalLoadVideoAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {

        }
    };


    private OnUserEarnedRewardListener videwRewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            Logger.debug(TAG, "VideoAdListener.onRewardedVideoCompleted");
            adsStatusListener.onVideoRewarded();
        }
    };


    /**
     * Resolves the banner AdView for a container. Null gives null, an AdView is returned as is,
     * and a LinearLayout yields its first AdView child made visible; none of these cases starts a
     * new load. A LinearLayout without an AdView child gets a new banner-sized AdView, loaded with
     * the unit id for originalBannerKey and appended. Any other view type throws
     * NullPointerException.
     */
    private AdView initAdView(View view) {
        if (view == null)
            return null;

        if (view instanceof AdView)
            return (AdView) view;

        if (!(view instanceof LinearLayout)) {
            throw new NullPointerException("View is not an AdView, nor a LinearLayout with AdView child");
        }

        LinearLayout layout = (LinearLayout) view;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View childAt = layout.getChildAt(i);
            if (childAt instanceof AdView) {
                AdView result = (AdView) childAt;
                result.setVisibility(View.VISIBLE);
                return result;
            }
        }

        AdView adView = new AdView(view.getContext());
        // originalBannerKey is already set, because showBanner assigns it before calling this
        // method.
        adView.setAdUnitId(adsIds.get(originalBannerKey));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(bannerAdListener);
        adView.setVisibility(View.VISIBLE);

        // Within this method, only a newly created AdView gets bannerAdListener and a load
        // request.
        adView.loadAd(new AdRequest.Builder().build());
        layout.addView(adView);

        return adView;
    }


    private void internalLoadVideoAd() {
        String videoId = adsIds.get(originalVideoKey);
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(originalActivity, videoId, adRequest, videoAdLoadCallback);
    }


    @Override
    public Ads init(Context context, String project, Map<String, String> adsIds, AdsStatusListener adsStatusListener) {
        this.adsStatusListener = adsStatusListener;
        this.adsIds = adsIds;

        try {
            // Reads the app's meta-data Bundle and puts project under the Mobile Ads application
            // id key. A manifest without meta-data leaves metaData null, which throws
            // NullPointerException here.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String metaDataId = "com.google.android.gms.ads.APPLICATION_ID";
            String settingsId = ai.metaData.getString(metaDataId);

            ai.metaData.putString(metaDataId, project);
        } catch (PackageManager.NameNotFoundException e1) {
            // The package looks up its own name, but the checked exception must still be handled,
            // so it is rethrown unchecked.
            throw new RuntimeException(e1);
        }

        // Initialization completion is only logged; load calls made before it finishes are not
        // held back here.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Logger.debug(TAG, "MobileAds.onInitialization");
            }
        });

        return this;
    }


    @Override
    public void destroyBanner() {
        if (mAdView == null)
            return;

        mAdView.destroy();
        ViewGroup parentView = null;
        // Only a LinearLayout container has its AdView child detached. A container that is itself
        // an AdView is destroyed but stays in the layout.
        if (originalBannerView instanceof LinearLayout) {
            parentView = (LinearLayout) originalBannerView;
        } else
            return;

        // Removes just the first AdView child and stops, matching the single banner that
        // initAdView adds.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View childAt = parentView.getChildAt(i);
            if (childAt instanceof AdView) {
                parentView.removeViewAt(i);
                break;
            }
        }
    }


    /**
     * Nothing to release here; showInterstitial already drops the loaded interstitial.
     */
    @Override
    public void destroyInterstitial() {
    }

    @Override
    public void destroyVideoReward(Activity activity) {
    }


    @Override
    public String getName() {
        return "Admob";
    }


    @Override
    public void hideBanner() {
        if (mAdView == null)
            return;

        // Visibility failures are logged rather than thrown, so callers such as the banner failure
        // callback go on to destroyBanner.
        try {
            mAdView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(TAG, "Error changing adView banner visibility" + e.getMessage());
        }
    }

    @Override
    public void pauseVideoReward(Activity activity) {
    }

    @Override
    public void resumeVideoReward(Activity activity) {
    }


    @Override
    public void showBanner(View view, String placement) {
        // Recorded before initAdView, which reads the key to pick the unit id; bannerAdListener
        // later reports the same values.
        this.originalBannerView = view;
        this.originalBannerKey = placement;

        mAdView = initAdView(view);
    }


    @Override
    public void showInterstitial() {
        if (mInterstitialAd == null)
            return;

        // Shows on the activity from the last createInterstitial or createVideoReward call. A
        // shown interstitial is used up.
        mInterstitialAd.show(originalActivity);
        mInterstitialAd = null;
    }


    @Override
    public void showVideoReward(String placement) {
        // The placement is stored even when no ad is loaded yet, so the next reload after a
        // dismissal uses it. With no loaded ad, nothing is shown or requested.
        this.originalVideoKey = placement;

        if (mRewardedVideoAd == null)
            return;

        mRewardedVideoAd.show(originalActivity, videwRewardListener);
    }


    @Override
    public void createInterstitial(Activity activity, String placement) {
        this.originalActivity = activity;
        this.originalInterstitialKey = placement;

        // The outcome arrives in interstitialAdLoadCallback, which stores the ad for
        // showInterstitial.
        InterstitialAd.load(activity, adsIds.get(originalInterstitialKey), new AdRequest.Builder().build(), interstitialAdLoadCallback);
    }


    @Override
    public void createVideoReward(Activity activity, String placement) {
        this.originalActivity = activity;
        this.originalVideoKey = placement;

        internalLoadVideoAd();
    }
}
