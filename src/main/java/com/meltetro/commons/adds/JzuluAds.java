/*
 * Serves in-house ads without an ad network. A banner row inflated into a LinearLayout rotates
 * every 30 seconds through a remotely loaded list of apps, while interstitials and rewarded videos
 * open an app's page after a 3.5-second progress dialog. The app list is a static RemoteJsonModel
 * created lazily on first use; the round-robin position and both next-show times are static too,
 * so all instances share them. Every ad request goes through getNextAppValidated, which filters
 * the list against the running app's package, SIM country, current city and a package regex.
 * Create calls report success at once since nothing is fetched, and showInterstitial and
 * showVideoReward do nothing until a create call has set the activity.
 */
package com.meltetro.commons.adds;

import app.dialog.DialogBuilder;
import app.core.AppEnv;
import app.core.GeocoderManager;
import app.core.Logger;
import app.core.UiUtils;
import remote.model.RemoteJsonModel;

import imageloader.ImageFetcher;
import imageloader.BitmapHelper;

import res.AppConstants;
import res.ViewIds;
import res.LayoutIds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class JzuluAds implements Ads {

    private static final String TAG = "JzuluAds";

    /**
     * Created on the first getNextApp call; static, so every instance reads one list.
     */
    public static RemoteJsonModel jsonModelManager = null;
    /**
     * Epoch millis before which showInterstitial does nothing; 0 lets the first call through, and
     * each opened interstitial pushes it forward by the model's frequency.
     */
    private static long nextInterstitialShowTime = 0;

    private static long nextVideoShowTime = 0;
    /**
     * Index of the last app handed out; starting at -1 makes the first advance yield index 0.
     */
    private static int lastShown = -1;

    /**
     * Banner row inflated from LayoutIds.adBanner; null until showBanner and again after
     * destroyBanner.
     */
    private View mAdView = null;
    private View originalView;
    private Activity originalActivity;
    /**
     * Dialog currently shown by delayedShowElement; each call replaces it.
     */
    private ProgressDialog delayedDialog = null;
    private AdsStatusListener adsStatusListener;
    /**
     * One runnable per instance, so hideBanner can cancel exactly the posts that showBanner
     * scheduled.
     */
    private AppSwitcherRunnable appSwitcherRunnable = new AppSwitcherRunnable();

    /**
     * Shows an indeterminate progress dialog on the UI thread, then after 3500 ms dismisses it and
     * runs r, also on the UI thread, so r may touch views.
     */
    private void delayedShowElement(Runnable r) {
        originalActivity.runOnUiThread(() -> {
            delayedDialog = DialogBuilder.createProgressDialog(originalActivity, this.originalActivity.getString(AppConstants.progressMessage), false);
            delayedDialog.setIndeterminate(true);
            delayedDialog.setProgressPercentFormat(null);
            DialogBuilder.showSafely(delayedDialog);
        });
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> originalActivity.runOnUiThread(() -> {
            DialogBuilder.dismissSafely(delayedDialog);
            r.run();
        }), 3500);

    }

    /**
     * Inflates a new banner row, adds it to the LinearLayout and returns it; any other view type
     * throws. showBanner calls this only while mAdView is null, so repeated calls do not stack
     * rows.
     */
    private View getAdView(View view) {
        if (!(view instanceof LinearLayout)) {
            throw new NullPointerException("View is not a LinearLayout");
        } else {
            ViewGroup bannersParent = (LinearLayout) view;
            View child = LayoutInflater.from(view.getContext()).inflate(LayoutIds.adBanner, bannersParent, false);
            ((ViewGroup) view).addView(child);
            return child;
        }
    }

    /**
     * Prefers the activity from the last create call and falls back to the banner's context; with
     * neither it returns null, and getNextAppValidated then accepts an app without filtering.
     */
    private Context getContext() {
        Context context = null;
        if (originalActivity != null) {
            context = originalActivity;
        } else if (mAdView != null) {
            context = mAdView.getContext();
        }
        return context;
    }

    /**
     * Round robin over the remote app list, lazily loading the model on first use. An empty list
     * gives null. Example: with 3 apps, lastShown moves 2 to 0.
     */
    private JzuluAdsAppInfo getNextApp() {
        if(jsonModelManager==null) {
            initModel();
        }
        JzuluAdsModel modelManager = (JzuluAdsModel) jsonModelManager.getModel();
        if (modelManager.getApps().isEmpty()) return null;
        lastShown = (lastShown + 1) % modelManager.getApps().size();
        return modelManager.getApps().get(lastShown);
    }

    /**
     * Skips apps that point back at this app, whether free or paid, and apps whose country, city
     * or package regex do not match. Each rejection recurses to the next app; once every app was
     * rejected, or there is none, null is returned.
     */
    private JzuluAdsAppInfo getNextAppValidated(int rejected) {
        Context context = getContext();

        JzuluAdsAppInfo nextApp = getNextApp();
        // rejected counts the apps skipped in this search; once it reaches the list size every app
        // has been tried, so with 3 apps a third rejection ends in null. getNextApp runs before
        // this check, so the round-robin position still advances.
        if (nextApp == null || rejected >= ((JzuluAdsModel) jsonModelManager.getModel()).getApps().size()) {
            return null;
        } else if (context == null) {
            return nextApp;
        } else {
            // Stripping the suffixes makes both editions compare equal: com.x.game_paid and
            // com.x.game_free both become com.x.game.
            String appPackage = context.getPackageName().replace("_paid", "").replace("_free", "");
            String bannerPackage = nextApp.getUrl().replace("_paid", "").replace("_free", "");
            String interstitialPackage = nextApp.getInterstitialUrl().replace("_paid", "").replace("_free", "");
            String rewardVideoPackage = nextApp.getVideoUrl().replace("_paid", "").replace("_free", "");
            if (appPackage.equals(bannerPackage) || appPackage.equals(interstitialPackage) || appPackage.equals(rewardVideoPackage)) {
                return getNextAppValidated(rejected + 1);
            } else {
                try {
                    // SIM country filter: the ISO code must start with the app's country. Any
                    // exception while reading it leaves the app accepted.
                    TelephonyManager telephonyManager =
                            ((TelephonyManager) mAdView.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                    String simCountryIso = telephonyManager.getSimCountryIso();
                    if (nextApp.getCountry() != null && !simCountryIso.startsWith(nextApp.getCountry())) {
                        return getNextAppValidated(rejected + 1);
                    }
                } catch (Exception e) {

                }
                try {
                    GeocoderManager.Address address = GeocoderManager.getCurrentAddress();

                    // The city filter applies only when both the app's city and the current
                    // locality are known, and it ignores case.
                    if (nextApp.getCity() != null && address != null && address.getLocality() != null && !address.getLocality().equalsIgnoreCase(nextApp.getCity())) {
                        return getNextAppValidated(rejected + 1);
                    }
                } catch (Exception e) {

                }
                if (nextApp.getAppsRegex() != null) {
                    // String.matches needs the regex to match the whole stripped package, not just
                    // part of it.
                    if (!appPackage.matches(nextApp.getAppsRegex())) {
                        return getNextAppValidated(rejected + 1);
                    }
                }
            }

        }
        return nextApp;
    }

    /**
     * Builds the remote model with a 120-minute expiry and a 60-minute check interval; exceptions
     * are logged, not thrown.
     */
    private static synchronized void initModel(){
        try {
            jsonModelManager=new RemoteJsonModel("ads","dynamic-ads-9.json");
            jsonModelManager.setExpiryMinutes((int) TimeUnit.HOURS.toMinutes(2));
            jsonModelManager.setCheckIntervalMinutes((int) TimeUnit.HOURS.toMinutes(1));
        }catch(Exception e){
            Logger.logException(TAG,"ERROR",e);
        }
    }

    private void openUrl(String url) {
        // Values starting with http open as web pages; anything else goes to
        // UiUtils.openStoreListing.
        if (url.startsWith("http")) {
            UiUtils.openUrl(getContext(), url);
        } else {
            UiUtils.openStoreListing(getContext(), url);
        }
    }

    @Override
    public void createInterstitial(Activity activity, String interstitialKey) {
        this.originalActivity = activity;
        // Nothing has to load, so success is reported at once; the stored activity is what
        // showInterstitial later needs.
        adsStatusListener.onInterstitialCreationSuccess(activity, interstitialKey, this);
    }

    @Override
    public void createVideoReward(Activity activity, String id) {
        this.originalActivity = activity;
        adsStatusListener.onVideoLoadSuccess(activity, id, this);
    }

    @Override
    public void destroyBanner() {
        // hideBanner stops the rotation first; clearing the reference makes the next showBanner
        // inflate a new row, while the old row stays in its parent, hidden.
        hideBanner();
        mAdView = null;
    }

    @Override
    public void destroyInterstitial() {
    }

    @Override
    public void destroyVideoReward(Activity activity) {
    }

    @Override
    public String getName() {
        return "Jzulu";
    }

    @Override
    public void hideBanner() {
        if (mAdView != null) {
            // Both steps are needed: removeCallbacks cancels the queued post, and the cleared flag
            // stops a run already in progress from posting again.
            appSwitcherRunnable.setRunning(false);
            mAdView.removeCallbacks(appSwitcherRunnable);
            try {
                mAdView.setVisibility(View.GONE);
            } catch (Exception e) {
                Logger.error(TAG, "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    @Override
    public Ads init(Context context, String platformAppkey, Map<String, String> forKeyId, AdsStatusListener listener) {
        this.adsStatusListener = listener;
        return this;
    }

    @Override
    public void pauseVideoReward(Activity activity) {

    }

    @Override
    public void resumeVideoReward(Activity activity) {

    }


    @Override
    public void showBanner(View view, String bannerKey) {
        originalView = view;
        // The new row is inflated hidden and then shown below, so first and repeat calls take the
        // same path.
        if (this.mAdView == null) {
            this.mAdView = getAdView(originalView);
            this.mAdView.setVisibility(View.GONE);
        }
        if (this.mAdView != null) {
            try {
                if (this.mAdView.getVisibility() == View.GONE) {
                    this.mAdView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error changing adView banner visibility" + e.getMessage());
            }
            // Starts the rotation only if it is not already cycling, so repeated showBanner calls
            // do not queue several 30-second loops.
            if (!appSwitcherRunnable.isRunning()) {
                appSwitcherRunnable.setRunning(true);
                appSwitcherRunnable.run();
            }
            // Reported on every call, including ones that only re-show an existing row.
            adsStatusListener.onBannerCreationSuccess(originalView, bannerKey, this);
        }
    }

    @Override
    public void showInterstitial() {
        if (originalActivity == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The cap lives in a static field, so it holds across all instances.
        if (now < nextInterstitialShowTime) {
            return;
        }
        delayedShowElement(() -> {
            JzuluAdsAppInfo currentApp = getNextAppValidated(0);
            if (currentApp == null) return;
            openUrl(currentApp.getInterstitialUrl());
            JzuluAdsModel modelManager=(JzuluAdsModel) jsonModelManager.getModel();
            // The next allowed time is set only after a page opens; with the default "5" it
            // becomes now + 300000 ms. parseLong throws NumberFormatException on a non-numeric
            // value.
            nextInterstitialShowTime=System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Long.parseLong(modelManager.getInterstitialAdsFrequencyMinutes()));

        });


    }

    @Override
    public void showVideoReward(String id) {
        if (originalActivity == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= nextVideoShowTime) {
            delayedShowElement(() -> {
                JzuluAdsAppInfo currentApp = getNextAppValidated(0);
                if (currentApp == null) return;
                openUrl(currentApp.getVideoUrl());
                JzuluAdsModel modelManager = (JzuluAdsModel) jsonModelManager.getModel();
                // Same cap rule as interstitials, using the video frequency from the model.
                nextVideoShowTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Long.parseLong(modelManager.getVideoAdsFrequencyMinutes()));
            });
        }
        // The reward is reported on every call that has an activity, whether or not the cap
        // blocked the page, and before the delayed page opens.
        adsStatusListener.onVideoRewarded();

    }

    /**
     * Fills the banner row with the next valid app and, while running and visible, reposts itself
     * on mAdView so the content changes every 30 seconds.
     */
    public class AppSwitcherRunnable implements Runnable {

        boolean running;

        private AppSwitcherRunnable() {
        }

        @Override
        public void run() {
            // After destroyBanner the reference is null, so a run that was still queued ends here.
            if (mAdView == null) {
                return;
            }
            Locale currentLocale = Locale.getDefault();
            String currentLangCode = currentLocale.getLanguage().toLowerCase();
            JzuluAdsAppInfo currentApp = getNextAppValidated(0);
            // With no valid app the row keeps its previous content and nothing is reposted, so the
            // rotation stops.
            if (currentApp == null) return;
            ImageView imageView = mAdView.findViewById(ViewIds.adIcon);
            TextView headerView = mAdView.findViewById(ViewIds.adTitle);
            TextView labelView = mAdView.findViewById(ViewIds.adDescription);
            final JzuluAdsAppInfo info = currentApp;
            setImageFromPath(imageView, info.getIcon());
            headerView.setText(info.getTitle(currentLangCode));
            labelView.setText(info.getDescription(currentLangCode));
            // The click listener is replaced on each rotation so a click opens the app currently
            // on display.
            mAdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(info.getUrl());
                    adsStatusListener.onBannerClicked();
                }
            });
            // Reposting needs both a visible row and the running flag; 1000 * 30 gives 30000 ms
            // between apps.
            if (mAdView.getVisibility() == View.VISIBLE) {
                if (running) {
                    mAdView.postDelayed(this, 1000 * 30);
                }
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * A path naming a bundled resource is set directly; otherwise, with resource id 0, the
         * image loads asynchronously and is set on the UI thread.
         */
        private void setImageFromPath(ImageView setIn, String path) {
            int resourceId = AppEnv.getInstance().getResourceId(path);
            if (resourceId != 0) {
                setIn.setImageResource(resourceId);
            } else {
                BitmapHelper.loadAsync(path, new ImageFetcher.Callback() {
                    @Override
                    public void onFetched(String url, final Bitmap scaled, Bitmap original) {
                        Logger.debug(TAG, "Setting background image");
                        // Without an activity there is no UI thread to post to, so the fetched
                        // image is dropped.
                        if (originalActivity != null) {
                            originalActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setIn.setImageBitmap(scaled);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String url, Exception e) {
                        // On failure the success path runs with a null bitmap, which clears the
                        // image.
                        onFetched(url, null, null);
                    }
                });
            }
        }
    }


}
