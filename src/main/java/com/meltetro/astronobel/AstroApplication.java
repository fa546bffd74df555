/*
 * At start-up, installs a crash handler that logs the error and then hands it on to the handler
 * that was there before. After that it sets up the shared services in order: resources,
 * preferences, logging, geocoding, purchases, ads, chart settings, the chat store, search, maps,
 * the chart factory and timed ads. A failure in search or map setup is logged and start-up goes on
 * without it. An exception from any other step leaves onCreate.
 */
package com.meltetro.astronobel;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import app.diagram.AstroResourcesManager;
import app.diagram.Toolkit;
import app.core.AndroidResourcesManager;
import app.core.AppEnv;
import app.core.GeocoderManager;
import app.core.Logger;
import app.core.Prefs;
import app.device.AndroidLocationProvider;
import app.device.AndroidSettingsManager;
import app.device.Log4jPlatformLogger;
import app.purchase.PurchasesManager;
import app.render.AstroChartFactory;
import app.render.AstroSettings;

import com.meltetro.astronobel.view.MapController;
import com.meltetro.commons.adds.TimeManagedAds;

import java.util.Arrays;
import java.util.Collections;

import ads.AdsManager;
import adprovider.AdsProvider;
import base.ChatContext;
import store.ChatStore;

public class AstroApplication extends Application {

    /**
     * Read when the class initializes, before onCreate installs the new handler, so it holds the
     * earlier handler and forwarding never loops back into this one.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, exception) -> handleUncaughtException(thread, exception);

    /**
     * Forwarding after logging lets the earlier handler's normal crash handling still run; with no
     * earlier handler, the error is only logged.
     */
    public static void handleUncaughtException(Thread thread, Throwable e) {
        Logger.logException("AstroApplication","Uncaught exception in application.", e);
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        Context context = getApplicationContext();

        // The platform services every part reads: resources and strings, settings, the log file
        // (after AppEnv, which gives its folder) and the geocoder, with location updates when the
        // user allowed them.
        AppEnv.setInstance(new AndroidResourcesManager(context));
        Prefs.setInstance(new AndroidSettingsManager(context));
        Logger.install(new Log4jPlatformLogger());
        // The permission is read once here, so the location provider only sees a permission
        // granted later on the next start.
        boolean located = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        GeocoderManager.setProvider(new AndroidLocationProvider(context, located, false));

        // Product codes come from a resource array, while the subscription manager is given the
        // single code "pro".
        PurchasesManager.getInAppManager().initialize(context, Arrays.asList(getResources().getStringArray(R.array.product_codes)));

        PurchasesManager.getSubsManager().initialize(context, Collections.singletonList("pro"));

        // initialize ads provider
        AdsManager.setProvider(new AdsProvider(context));

        // Settings must exist before the search service and chart factory below use Prefs.
        AstroResourcesManager.initSettings(AstroSettings.create());

        ChatStore.setContext(ChatContext.getInstance());

        ChatStore.init(context);

        // A failure here is logged and start-up carries on.
        try 
        {
            AstroResourcesManager.initSearchService();
        }
        catch (Exception exception)
        {
            Logger.logException("AstroApplication", "Error initializing search service", exception);
        }

        try
        {
            MapController.initMaps(context);
        }
        catch (Exception exception)
        {
            Logger.logException("AstroApplication", "Error initializing map controller", exception);

        }

        // Registered after the chart settings above exist.
        Toolkit.setInstance(new AstroChartFactory(context));

        // initialize ads
        TimeManagedAds.initAdds(context);
        // Rewarded ads are switched off after the ad setup call.
        TimeManagedAds.setEnableAdsRewards(false);
    }
}
