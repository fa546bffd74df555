/*
 * Rotates banner, interstitial and rewarded-video requests across a list of Ads implementations
 * built, for one place, from a remote JSON configuration, with a JzuluAds fallback always added
 * last. initAdds must run first to set the static context and AdsSettings; getInstance then builds
 * a fresh instance on every call. Each request goes to the current implementation for its type, or
 * to the next one in the list when none is current or the last switch is more than five minutes
 * old. Implementations answer through internalListener: an error passes the request on to the
 * following implementation, and a success makes the caller current and persists its name and
 * switch time per place and type. The show-time gates, the interstitial flag and the click
 * postponement are static, so every instance shares them.
 */
package com.meltetro.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import remote.model.RemoteJsonModel;

import app.core.Logger;

public class TimeManagedAds {

    public static final String ADS_DEFAULT_BANNER = "ADDS_DEFAULT_BANNER";
    public static final String ADS_DEFAULT_INTERSTITIAL = "ADDS_DEFAULT_INTERSTITIAL";
    public static final String ADS_DEFAULT_VIDEO_REWARD = "ADDS_DEFAULT_VIDEO_REWARD";

    private static final String TAG = "TimeManagedAds";
    private static Context context;
    private static AdsSettings adsSettings;
    /**
     * nextShowTime gates every show path except rewarded video; nextInterstitialShowTime starts at
     * 0, so the first interstitial is not held back by it.
     */
    private static long nextShowTime, nextInterstitialShowTime;
    /**
     * Loaded lazily and shared by all instances; if construction throws, it stays null and the
     * next constructor tries again.
     */
    private static RemoteJsonModel adsManager;
    //This is done in order to have 5 minutes wait between two different ads implementations
    private static final long IMPLEMENTATIONS_SWITCH_TIME = TimeUnit.MINUTES.toMillis(5);
    //If the interstitial is already created then it is not possible to show it more than once. After it is shown and when the other
    //Implementations are created this variable is used in order not to show more than once.
    private static boolean interstitialShown = false, enableAdsRewards = true;
    /**
     * Each is set by restoreImplementation and afterwards replaced only in internalListener's
     * success callbacks; null means no implementation of that type is current for this place yet.
     */
    private Ads currentBannerImplementation, currentInterstitialImplementation, currentVideoImplementation;
    private AdsStatusListener adsStatusListener;
    /**
     * Order follows the config list after filtering by place and enabled flag, with the fallback
     * last; nextImplementation walks it cyclically, and it is never empty.
     */
    private List<Ads> implementations = new ArrayList<>();
    /**
     * Used both to filter config entries and as the key for persisted settings; the place
     * arguments of the show and create methods are passed only to the implementations.
     */
    private String place;

    private TimeManagedAds(Context context, String remoteJsonKey, String place) {
        Logger.debug(TAG, "Constructor");
        this.place = place;

        if (adsManager == null) {
            try {
                adsManager = new RemoteJsonModel("ads", "applications-ads-config-3.json");
            } catch (Exception e) {
                //Ignored: without a model an empty configuration is used below
            }

        }

        // With no model the empty map yields no entries, so only the fallback implementation ends
        // up in the list.
        Map config = adsManager == null ? new HashMap() : (Map) adsManager.getModel();

        Logger.debug(TAG, "Ads Configuration: \"" + config + "\"");

        // The value under remoteJsonKey is read as a list of entry maps; a missing key gives null
        // and skips the loop entirely.
        List adsJson = (List) config.get(remoteJsonKey);

        if (adsJson != null) {
            for (Object ob : adsJson) {
                Map adsConfig = (Map) ob;

                // Entries whose "places" list does not contain this place are skipped, so one
                // config can serve several screens.
                if (adsConfig == null || !((List) adsConfig.get("places")).contains(this.place)) {
                    continue;
                }

                // "enabled" is a string: when absent the entry is kept; otherwise only a value
                // Boolean.parseBoolean reads as true (case-insensitive "true") keeps it, so
                // "false" or "yes" both disable it.
                String enabled = (String) adsConfig.get("enabled");
                String implementation = (String) adsConfig.get("implementation");
                String id = (String) adsConfig.get("appId");
                Map adsIds = (Map) adsConfig.get("adsIds");

                Ads newImplementation = null;

                // Names are matched exactly; an unknown name leaves newImplementation null and the
                // entry is skipped below.
                if (implementation.equals("unity")) {
                    newImplementation = new Unity3DAds();
                } else if (implementation.equals("admob")) {
                    newImplementation = new AdmobAds();
                } else if (implementation.equals("facebook")) {
                    newImplementation = new FacebookAds();
                } else if (implementation.equals("mopub")) {
                    newImplementation = new MoPubAds();
                }

                if (newImplementation == null || (enabled != null && !Boolean.parseBoolean(enabled))) {
                    Logger.info(TAG, "Cannot instantiate ads for " + implementation);
                    continue;
                }

                // Every implementation gets the same internalListener, so all of their callbacks
                // come back to this instance.
                implementations.add(newImplementation.init(context, id, adsIds, internalListener));
            }
        }

        //Always available as the last fallback implementation
        implementations.add(new JzuluAds().init(null, null, null, internalListener));
        // Restoring after the list is complete lets the saved names be matched; a saved name no
        // longer in the list gives null, and the first request then starts at index 0.
        currentBannerImplementation = restoreImplementation(place, ADS_DEFAULT_BANNER);
        currentInterstitialImplementation = restoreImplementation(place, ADS_DEFAULT_INTERSTITIAL);
        currentVideoImplementation = restoreImplementation(place, ADS_DEFAULT_VIDEO_REWARD);
    }

    public static void allowShowingInterstitial() {
        interstitialShown = false;
    }

    public static void disableShowingInterstitial() {
        interstitialShown = true;
    }

    public static AdsSettings getAdsSettings() {
        return adsSettings;
    }

    /**
     * Throws NullPointerException when initAdds has not been called yet.
     */
    public static TimeManagedAds getInstance(String remoteJsonKey, String place) {
        Logger.debug(TAG, "Getting TimeManageAds for " + remoteJsonKey + " " + place);

        if (context == null) {
            throw new NullPointerException("Ads has not being initialized. Use initAds first!");
        }

        return new TimeManagedAds(context, remoteJsonKey, place);
    }

    public static void initAdds(Context context) {
        TimeManagedAds.context = context;
        adsSettings = new AdsSettings();
        // The later of now and the persisted time is used, so a postponement survives a restart;
        // for example, a saved time ten minutes ahead keeps ads hidden for those ten minutes.
        nextShowTime = Math.max(System.currentTimeMillis(), adsSettings.getNextAddShowTime());
        imageloader.BitmapHelper.setContext(context);
    }

    private static boolean isTimeToShowAdds() {
        return System.currentTimeMillis() >= nextShowTime;
    }

    //Postpone time to show the adds on the next minute interval
    private static void postponeAds()
    {
        //Just return when adds reward are disabled
        if(!enableAdsRewards)
        {
            // With rewards disabled, clicks leave the show time and the increment unchanged.
            return;
        }

        // The delay grows one minute per click: a stored increment of 2 becomes 3, nextShowTime is
        // set to now plus 180000 ms, and 3 is saved, so the next click waits 4 minutes.
        int adsIncrementMinutes = adsSettings.getNextAddIncrement() + 1;
        nextShowTime = System.currentTimeMillis() + adsIncrementMinutes * 1000 * 60;
        adsSettings.setNextAddShowTime(nextShowTime);
        adsSettings.setNextAddIncrement(adsIncrementMinutes);
    }

    public static void setEnableAdsRewards(boolean enableAdsRewards) {
        TimeManagedAds.enableAdsRewards = enableAdsRewards;
    }

    /**
     * Strictly greater: a switch exactly five minutes old does not yet count as due.
     */
    private boolean isTimeToSwitch(long lastSwitchedTime) {
        return System.currentTimeMillis() > lastSwitchedTime + IMPLEMENTATIONS_SWITCH_TIME;
    }

    private Ads nextImplementation(Ads currentImplementation) {
        int nextIndex = 0;

        if (currentImplementation != null) {
            // indexOf gives -1 for an implementation not in the list, so it restarts at 0; with 3
            // implementations, index 2 wraps to 0.
            nextIndex = (implementations.indexOf(currentImplementation) + 1) % implementations.size();
        }

        return implementations.get(nextIndex);
    }

    private Ads restoreImplementation(String place, String type) {
        String lastImplementation = adsSettings.getLastImplementation(place, type);

        if (lastImplementation == null) {
            return null;
        }

        for (Ads implementation : implementations) {
            if (implementation.getName().equals(lastImplementation)) {
                return implementation;
            }
        }

        return null;
    }

    public void checkAndShowBanner(Activity activity, int bannerId, String place) {
        // findViewById returns null when the id is absent in the activity's layout, and that null
        // is passed on to the implementation.
        checkAndShowBanner(activity.findViewById(bannerId), place);
    }

    public void checkAndShowBanner(View bannerAnchor, String place) {
        if (!isTimeToShowAdds()) {
            return;
        }

        // When a switch is due, only the request moves on; currentBannerImplementation changes
        // once the new implementation reports success.
        if (currentBannerImplementation == null || isTimeToSwitch(adsSettings.getLastSwitchedTime(this.place, ADS_DEFAULT_BANNER))) {
            nextImplementation(currentBannerImplementation).showBanner(bannerAnchor, place);
            return;
        }

        currentBannerImplementation.showBanner(bannerAnchor, place);
    }

    public void checkAndShowInterstitial() {
        if (!isTimeToShowInterstitial()) {
            return;
        }

        // isTimeToShowInterstitial has already ensured the current implementation is non-null.
        // Afterwards interstitialShown blocks further shows until allowShowingInterstitial or an
        // error callback clears it, and a five-minute gap is also enforced.
        currentInterstitialImplementation.showInterstitial();
        interstitialShown = true;
        nextInterstitialShowTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
    }

    public void checkAndShowVideoReward(String place) {
        if (!isTimeToShowVideoReward()) {
            return;
        }

        // Rewarded video is gated only on having a current implementation, never on nextShowTime
        // or click postponement.
        currentVideoImplementation.showVideoReward(place);
    }

    public void createInterstitial(Activity activity, String place) {
        // Nothing can be shown before some implementation reports creation success, because that
        // callback is what sets currentInterstitialImplementation.
        if (currentInterstitialImplementation != null && !isTimeToSwitch(adsSettings.getLastSwitchedTime(this.place, ADS_DEFAULT_INTERSTITIAL))) {
            currentInterstitialImplementation.createInterstitial(activity, place);
            return;
        }

        nextImplementation(currentInterstitialImplementation).createInterstitial(activity, place);
    }

    public void createVideoReward(Activity activity, String place) {
        if (currentVideoImplementation != null && !isTimeToSwitch(adsSettings.getLastSwitchedTime(this.place, ADS_DEFAULT_VIDEO_REWARD))) {
            currentVideoImplementation.createVideoReward(activity, place);
            return;
        }

        nextImplementation(currentVideoImplementation).createVideoReward(activity, place);
    }

    public void hideBanner() {
        if (currentBannerImplementation != null) {
            currentBannerImplementation.hideBanner();
        }
    }

    /**
     * The shown flag and the five-minute gap are checked before the implementation and the global
     * show time, so any one of them failing blocks the show.
     */
    public boolean isTimeToShowInterstitial() {
        if (interstitialShown || System.currentTimeMillis() < nextInterstitialShowTime) {
            return false;
        }

        if (currentInterstitialImplementation == null) {
            return false;
        }

        return isTimeToShowAdds();
    }

    public boolean isTimeToShowVideoReward() {
        return currentVideoImplementation != null;
    }

    public void onDestroy(Activity activity) {
        if (currentVideoImplementation != null) {
            currentVideoImplementation.destroyVideoReward(activity);
        }

        if (currentBannerImplementation != null) {
            // The banner is hidden before it is destroyed, the same order used when the banner
            // implementation changes.
            currentBannerImplementation.hideBanner();
            currentBannerImplementation.destroyBanner();
        }

        if (currentInterstitialImplementation != null) {
            currentInterstitialImplementation.destroyInterstitial();
        }
    }

    public void onPause(Activity activity) {
        if (currentVideoImplementation == null) {
            return;
        }

        currentVideoImplementation.pauseVideoReward(activity);
    }

    public void onResume(Activity activity) {
        if (currentVideoImplementation == null) {
            return;
        }

        currentVideoImplementation.resumeVideoReward(activity);
    }

    public void setAdsStatusListener(AdsStatusListener listener) {
        this.adsStatusListener = listener;
    }

    /**
     * As a field initializer it is assigned before the constructor body runs, so it is already
     * non-null when the implementations are initialised with it.
     */
    private AdsStatusListener internalListener = new AdsStatusListener() {

        // True only when an existing current implementation is being replaced by a different one.
        private boolean needsToDisposeOldData(Ads currentImplementation, Ads newImplementation) {
            if (currentImplementation == null) {
                return false;
            }

            return !currentImplementation.equals(newImplementation);
        }

        @Override
        public void onBannerClicked() {
            Logger.debug(TAG, "onBannerClicked");
            // A banner click pushes back the shared show time, which delays banners and
            // interstitials alike.
            postponeAds();

            if (adsStatusListener != null) {
                adsStatusListener.onBannerClicked();
            }
        }

        @Override
        public void onBannerCreationSuccess(View anchorView, String place, Ads ads) {
            if (needsToDisposeOldData(currentBannerImplementation, ads)) {
                currentBannerImplementation.hideBanner();
                currentBannerImplementation.destroyBanner();
            }

            // Name and time are persisted only on a change, so the switch time marks when this
            // implementation first succeeded; after five minutes the next request tries the
            // following one.
            if (!ads.equals(currentBannerImplementation)) {
                currentBannerImplementation = ads;
                adsSettings.setLastImplementation(TimeManagedAds.this.place, ADS_DEFAULT_BANNER, ads.getName());
                adsSettings.setLastSwitchedTime(TimeManagedAds.this.place, ADS_DEFAULT_BANNER, System.currentTimeMillis());
            }
        }

        @Override
        public void onBannerShowError(View anchorView, String place, Ads implementation) {
            Logger.debug(TAG, "onBannerShowError");
            // The request passes to the implementation after the failing one, wrapping to the
            // first, and each new failure continues the chain.
            nextImplementation(implementation).showBanner(anchorView, place);
        }

        @Override
        public void onInterstitialCancelled() {
            Logger.debug(TAG, "onInterstitialCancelled");
        }

        @Override
        public void onInterstitialClicked() {
            Logger.debug(TAG, "onInterstitialClicked");
            postponeAds();

            if (adsStatusListener != null) {
                adsStatusListener.onInterstitialClicked();
            }
        }

        @Override
        public void onInterstitialCreateError(Activity activity, String place, Ads implementation) {
            Logger.debug(TAG, "onInterstitialCreateError");
            // Cleared so that an interstitial created by a later implementation can still be
            // shown.
            interstitialShown = false;
            nextImplementation(implementation).createInterstitial(activity, place);
        }

        @Override
        public void onInterstitialCreationSuccess(Activity activity, String place, Ads ads) {
            if (needsToDisposeOldData(currentInterstitialImplementation, ads)) {
                currentInterstitialImplementation.destroyInterstitial();
            }

            if (!ads.equals(currentInterstitialImplementation)) {
                currentInterstitialImplementation = ads;
                adsSettings.setLastImplementation(TimeManagedAds.this.place, ADS_DEFAULT_INTERSTITIAL, ads.getName());
                adsSettings.setLastSwitchedTime(TimeManagedAds.this.place, ADS_DEFAULT_INTERSTITIAL, System.currentTimeMillis());
            }

            if (adsStatusListener != null) {
                adsStatusListener.onInterstitialCreationSuccess(activity, place, ads);
            }
        }

        @Override
        public void onInterstitialShowError(Ads implementation) {
            Logger.debug(TAG, "onInterstitialShowError");
            // The show is retried on the next implementation, which shows its own interstitial
            // only if it already holds one.
            interstitialShown = false;
            nextImplementation(implementation).showInterstitial();
        }

        @Override
        public void onVideoCancelled() {
            Logger.debug(TAG, "onVideoCancelled");

            if (adsStatusListener != null) {
                adsStatusListener.onVideoCancelled();
            }
        }

        @Override
        public void onVideoLoadError(Activity activity, String place, Ads implementation) {
            Logger.debug(TAG, "onVideoLoadError");
            nextImplementation(implementation).createVideoReward(activity, place);
        }

        @Override
        public void onVideoLoadSuccess(Activity activity, String place, Ads ads) {
            if (needsToDisposeOldData(currentVideoImplementation, ads)) {
                currentVideoImplementation.destroyVideoReward(activity);
            }

            if (!ads.equals(currentVideoImplementation)) {
                currentVideoImplementation = ads;
                adsSettings.setLastImplementation(TimeManagedAds.this.place, ADS_DEFAULT_VIDEO_REWARD, ads.getName());
                adsSettings.setLastSwitchedTime(TimeManagedAds.this.place, ADS_DEFAULT_VIDEO_REWARD, System.currentTimeMillis());
            }

            if (adsStatusListener != null) {
                adsStatusListener.onVideoLoadSuccess(activity, place, ads);
            }
        }

        @Override
        public void onVideoRewarded() {
            Logger.debug(TAG, "onVideoRewarded");
            //A rewarded video enables the paid options in the stored settings
            adsSettings.setPaidOptionsEnabled(true);

            if (adsStatusListener != null) {
                adsStatusListener.onVideoRewarded();
            }
        }

        @Override
        public void onVideoShowError(String place, Ads implementation) {
            Logger.debug(TAG, "onVideoShowError");
            nextImplementation(implementation).showVideoReward(place);
        }
    };
}
