/*
 * Adapts the Audience Network SDK to the Ads interface. init stores the key-to-placement-id map
 * and the status listener, then initializes the SDK; it must come before any create or show call,
 * because every placement id is looked up in that map. Banners, interstitials and rewarded videos
 * are each built from an activity or parent view plus a key and loaded with one of three shared
 * listener fields. Interstitials and videos are shown only once the SDK reports them loaded. The
 * listeners relay load, error, click and reward events to the AdsStatusListener, passing back the
 * last activity, view and key recorded by the matching create or show call, so a second request of
 * the same kind before its callback overwrites those values.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.Map;

import app.core.Logger;

public class FacebookAds  implements Ads{
    private static final String TAG = "FacebookAds";
    /**
     * Banner returned by initAdView; null until showBanner runs, and null again if showBanner was
     * given a null view.
     */
    private AdView mAdView = null;
    private InterstitialAd mInterstitialAd = null;

    /**
     * Only one rewarded video is held at a time; createVideoReward destroys the previous one
     * before replacing it.
     */
    private RewardedVideoAd mRewardedVideoAd = null;

    /**
     * The original* fields remember the arguments of the latest create or show call so the
     * asynchronous listeners below can report them back; each new call overwrites them.
     */
    private String originalInterstitialKey;
    private String originalBannerKey;
    private String originalVideoKey;
    private View originalBannerView;
    private Activity originalActivity;
    private AdsStatusListener adsStatusListener;
    /**
     * Maps caller keys to Audience Network placement ids; set in init and read by every ad
     * constructor, so a key missing from it yields a null placement id.
     */
    private Map<String,String> adsIds;

    /**
     * Picks the banner to use: the view itself if it is an AdView, otherwise the first AdView
     * child of a LinearLayout, which is made visible again. Neither of those two cases starts a
     * load here; only a freshly created banner is loaded.
     */
    private AdView initAdView(View view) {
        if(view==null) return null;
        if (view instanceof AdView) {
            return (AdView) view;
        }else if(view instanceof LinearLayout) {
            LinearLayout bannersParent = (LinearLayout) view;
            for (int i = 0; i < bannersParent.getChildCount(); i++) {
                    View bannerChild = bannersParent.getChildAt(i);
                    if (bannerChild instanceof AdView) {
                        AdView banner = (AdView) bannerChild;
                        bannerChild.setVisibility(View.VISIBLE);
                        return banner;
                    }
                }
                // No AdView child was found, so a 50dp-high banner is created for the placement
                // mapped from originalBannerKey, which showBanner sets before calling here.
                AdView newBanner = new AdView(view.getContext(), adsIds.get(originalBannerKey), AdSize.BANNER_HEIGHT_50);
                ((ViewGroup) view).addView(newBanner);
                newBanner.setVisibility(View.VISIBLE);
                // The load result arrives in bannerAdListener, which reports success or error to
                // the status listener.
                newBanner.loadAd(newBanner.buildLoadAdConfig().withAdListener(bannerAdListener).build());
            return newBanner;
        }else{
            // Any other view type, such as a FrameLayout, is rejected with this exception rather
            // than returning null.
            throw new NullPointerException("View is not an AdView, nor a LinearLayout with AdView child");
        }
    }


    @Override
    public void createInterstitial(Activity activity, String interstitialKey) {
        // Recorded for interstitialAdListener, which passes them back with each load result.
        this.originalActivity=activity;
        this.originalInterstitialKey=interstitialKey;
        mInterstitialAd = new InterstitialAd(activity, adsIds.get(interstitialKey));
        // The load is asynchronous; showInterstitial shows the ad only after isAdLoaded turns
        // true.
        mInterstitialAd.loadAd(mInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }

    @Override
    public void createVideoReward(Activity activity, String id) {
        this.originalActivity=activity;
        this.originalVideoKey=id;
        // Destroying the old ad before replacing the reference keeps only one rewarded video
        // alive.
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy();
        mRewardedVideoAd = new RewardedVideoAd(activity, adsIds.get(id));
        mRewardedVideoAd.loadAd(
                mRewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(videoRewardAddListener)
                        .build());
    }

    @Override
    public void destroyBanner() {
        // Nothing was created yet, or showBanner received a null parent.
        if(mAdView==null){
            return;
        }
        mAdView.destroy();
        // Only banners placed under a LinearLayout parent are detached; a parent that was itself
        // the AdView is destroyed but stays in the hierarchy.
        if(originalBannerView instanceof LinearLayout) {
            ViewGroup bannersParent = (LinearLayout) originalBannerView;
            for (int i = 0; i < bannersParent.getChildCount(); i++) {
                View bannerChild = bannersParent.getChildAt(i);
                if (bannerChild instanceof AdView) {
                    // Removes the first AdView child and stops, matching initAdView, which also
                    // picks the first one.
                    bannersParent.removeViewAt(i);
                    return;
                }
            }
        }

    }

    @Override
    public void destroyInterstitial() {
    }

    @Override
    public void destroyVideoReward(Activity activity) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy();
        }
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public void hideBanner() {
        // Hides the banner but keeps it; a later showBanner on a LinearLayout finds the same
        // AdView child and makes it visible again.
        if (mAdView != null) {
            try{
                mAdView.setVisibility(View.GONE);
            }catch(Exception e){
                Logger.error(TAG,"Error changing adView banner visibility"+ e.getMessage());
            }
        }
    }


    @Override
    public Ads init(Context context, String platformAppkey, Map<String, String> forKeyId, AdsStatusListener listener) {
        this.adsStatusListener=listener;
        this.adsIds=forKeyId;
        // Runs on every init call; placements are requested only after it.
        AudienceNetworkAds.initialize(context);
        return this;
    }

    @Override
    public void pauseVideoReward(Activity activity) {

    }

    @Override
    public void resumeVideoReward(Activity activity) {

    }


    @Override
    public void showBanner(View parent,String bannerKey) {
        // Stored before initAdView so its fallback path can read originalBannerKey and the banner
        // listener can report the parent.
        this.originalBannerView = parent;
        this.originalBannerKey = bannerKey;
        mAdView=initAdView(parent);
    }

    @Override
    public void showInterstitial() {
        if (mInterstitialAd != null) {
            // Showing is skipped silently when no interstitial exists or its load has not
            // finished; readiness is reported through onInterstitialCreationSuccess.
            if(mInterstitialAd.isAdLoaded()) {
                    mInterstitialAd.show();
            }
        }
    }

    @Override
    public void showVideoReward(String id) {
        // Updating the key here makes later reward callbacks report this id rather than the one
        // given to createVideoReward.
        this.originalVideoKey=id;
        if (mRewardedVideoAd != null) {
            if (mRewardedVideoAd.isAdLoaded()) {
                mRewardedVideoAd.show();

            }
        }
    }
    private AdListener bannerAdListener = new AdListener() {

        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.info(TAG, "Banner onError " + adError.getErrorMessage());
            // Hides and then destroys the failed banner, detaching it from a LinearLayout parent,
            // before the status listener hears of the error with the same parent and key.
            hideBanner();
            destroyBanner();
            adsStatusListener.onBannerShowError(originalBannerView,originalBannerKey,FacebookAds.this);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug(TAG, "Banner onAdLoaded");
            adsStatusListener.onBannerCreationSuccess(originalBannerView,originalBannerKey,FacebookAds.this);
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.debug(TAG, "Banner onAdClicked");
            // A click hides the banner before the status listener is told.
            hideBanner();
            adsStatusListener.onBannerClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {

            Logger.debug(TAG, "Banner onLoggingImpression");
        }
    };

    private     InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.debug(TAG, "onInterstitialDisplayed");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.debug(TAG, "onInterstitialDismissed");
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.info(TAG, "Interstitial onError " + adError.getErrorMessage());
            // Error reports carry the activity and key stored by createInterstitial.
            adsStatusListener.onInterstitialCreateError(originalActivity,originalInterstitialKey,FacebookAds.this);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug(TAG, "Interstitial onAdLoaded");
            adsStatusListener.onInterstitialCreationSuccess(originalActivity, originalInterstitialKey,FacebookAds.this);

        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.debug(TAG, "Interstitial onAdClicked ");
            adsStatusListener.onInterstitialClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {

            Logger.debug(TAG, "Interstitial onLoggingImpression");
        }
    };

    private RewardedVideoAdListener videoRewardAddListener=new RewardedVideoAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.info(TAG, "VideoReward onError " + adError.getErrorMessage());
            adsStatusListener.onVideoLoadError(originalActivity,originalVideoKey,FacebookAds.this);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug(TAG, "VideoReward onAdLoaded");
            adsStatusListener.onVideoLoadSuccess(originalActivity,originalVideoKey,FacebookAds.this);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Clicks on the rewarded video are only logged, not relayed.
            Logger.debug(TAG, "VideoReward onAdClicked");
            //ignore

        }

        @Override
        public void onLoggingImpression(Ad ad) {

            Logger.debug(TAG, "VideoReward onLoggingImpression");
        }

        @Override
        public void onRewardedVideoClosed() {
            Logger.debug(TAG, "onRewardedVideoAdClosed");
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.debug(TAG, "onRewardedVideoAdClosed");
            // Only completion grants the reward; onRewardedVideoClosed reports nothing.
            adsStatusListener.onVideoRewarded();

        }
    };

}
