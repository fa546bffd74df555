/*
 * Checks the ads that ChartActivity shows through its adsLoader: the house ad banner that takes
 * the place of network banners, the gap between interstitials, the video reward, house ads that
 * have no app to show, and the banner's removal for subscribers. Each test opens the main screen
 * for one person through Screens.chartWithPerson. The helper banner finds the adView child that
 * holds an ad_title, and openingDialogs counts shown dialogs whose text contains Opening, which is
 * how an interstitial's appearance is measured.
 */
package com.meltetro.commons.adds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.meltetro.astronobel.ChartActivity;
import com.meltetro.astronobel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.purchase.PurchasesManager;
import testing.Screens;
import testing.ShadowPlaces;

/** Ads on the main screen, as ChartActivity sets up its ActivityAdsLoader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class AdsTest {
    /**
     * Returns the first child of the adView container that holds an ad_title view, or null if
     * there is none; that child is the house ad card.
     */
    static View banner(ChartActivity chart) {
        ViewGroup container = chart.findViewById(R.id.adView);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).findViewById(R.id.ad_title) != null) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * ShadowDialog keeps every dialog shown so far, so this count never falls, and tests compare
     * it with a value taken before they act.
     */
    static int openingDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += Screens.textOf(dialog).contains("Opening") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aFreeUserSeesTheRotatingHouseAdAfterTheNetworksFindNoFill() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        View card = banner(chart);
        assertNotNull(card);
        // the ad networks' banners were removed after their "no fill"
        assertEquals(1, ((ViewGroup) chart.findViewById(R.id.adView)).getChildCount());
        String title = ((TextView) card.findViewById(R.id.ad_title)).getText().toString();
        // The title depends on which house app is current, so either name passes.
        assertTrue(title, title.equals("Star Map") || title.equals("Moon Clock"));
        assertFalse(((TextView) card.findViewById(R.id.ad_description)).getText().toString().isEmpty());
        assertNotNull(((ImageView) card.findViewById(R.id.ad_icon)).getDrawable());

        card.performClick();
        Intent store = shadowOf(chart).getNextStartedActivity();
        // Tapping the card starts a store details link for an advertised app.
        assertTrue(store.getData().toString().startsWith("market://details?id=org.example."));

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Thirty seconds of looper time let the rotation move on, so the same card must now show a
        // different title.
        assertNotEquals(title, ((TextView) card.findViewById(R.id.ad_title)).getText().toString());
    }

    @Test
    public void interstitialsKeepTheirGapAndVideosReward() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        int before = openingDialogs();
        // Each attempt is first allowed explicitly, so what differs between the two is only the 4
        // seconds between them, and the second one must add no new Opening dialog.
        TimeManagedAds.allowShowingInterstitial();
        chart.adsLoader.checkAndShowInterstitial();
        Screens.idle();
        assertEquals(before + 1, openingDialogs());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        TimeManagedAds.allowShowingInterstitial();
        chart.adsLoader.checkAndShowInterstitial();
        Screens.idle();
        assertEquals(before + 1, openingDialogs());

        AtomicBoolean rewarded = new AtomicBoolean();
        chart.adsLoader.setAdsStatusListener(new AdsStatusListener() {
            @Override
            public void onVideoRewarded() {
                rewarded.set(true);
            }
        });
        chart.adsLoader.checkAndShowVideoReward("ADDS_DEFAULT_VIDEO_REWARD");
        // The reward arrives before checkAndShowVideoReward returns, since the flag is read right
        // after the call.
        assertTrue(rewarded.get());
    }

    @Test
    public void houseAdsThatAllDoNotFitOrNoneAtAllOpenNothing() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        // The live model's app list is edited in place, so the finally block puts back the bundled
        // entries and clears each regex, keeping later tests on the default house ads.
        List<JzuluAdsAppInfo> apps = ((JzuluAdsModel) JzuluAds.jsonModelManager.getModel()).getApps();
        List<JzuluAdsAppInfo> bundled = new ArrayList<>(apps);
        try {
            for (JzuluAdsAppInfo app : apps) {
                // Pointing every app's regex at another package makes none of the house apps fit.
                app.setAppsRegex("org\\.example\\.other");
            }
            // Round 0 runs with apps that do not fit, and round 1 runs with the list emptied at
            // the end of round 0; neither may start an activity.
            for (int round = 0; round < 2; round++) {
                chart.adsLoader.checkAndShowVideoReward("ADDS_DEFAULT_VIDEO_REWARD");
                ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
                assertEquals(null, shadowOf(chart).getNextStartedActivity());
                apps.clear();
            }
        } finally {
            apps.clear();
            apps.addAll(bundled);
            for (JzuluAdsAppInfo app : apps) {
                app.setAppsRegex(null);
            }
        }
    }

    @Test
    public void aPremiumUserLosesTheBanner() {
        ChartActivity chart = Screens.chartWithPerson("Ana Lopez");
        assertEquals(View.VISIBLE, banner(chart).getVisibility());
        // Records an owned pro subscription. Initializing the subs manager for that product then
        // finds it, and after idling the banner is gone.
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        PurchasesManager.getSubsManager().initialize(RuntimeEnvironment.getApplication(), Collections.singletonList("pro"));
        Screens.idle();
        assertEquals(View.GONE, banner(chart).getVisibility());
    }
}
