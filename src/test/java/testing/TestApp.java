/*
 * Resets static state that would otherwise carry over between Robolectric tests in one process,
 * then installs the app's services. The reset clears the model index, charts, products and
 * storage, and creates fresh purchase managers. It also empties the billing client's owned
 * purchases, signs out of Firebase, empties FileProvider's path cache and zeroes the ads'
 * next-show times, reaching private fields by reflection. The install then sets the environment,
 * preferences, logger, settings, storage and chart toolkit, in that order.
 */
package testing;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import app.core.AndroidResourcesManager;
import app.core.AppEnv;
import app.core.Logger;
import app.core.Prefs;
import app.device.AndroidSettingsManager;
import app.device.Log4jPlatformLogger;
import app.diagram.AstroResourcesManager;
import app.diagram.PurchasedProductsManager;
import app.diagram.Toolkit;
import app.render.AstroChartFactory;
import app.purchase.PurchasesManager;
import app.render.AstroSettings;
import app.storage.FileStorage;
import com.android.billingclient.api.BillingClient;
import remote.model.RemoteModel;

/**
 * Sets the app's services up as AstroApplication.onCreate and the permissions screen do, after
 * clearing what an earlier test left in the app's static fields (Robolectric keeps them).
 */
public class TestApp {
    public static Application start() {
        Application app = ApplicationProvider.getApplicationContext();
        RemoteModel.updatesIndex = null;
        AstroResourcesManager.charts = null;
        PurchasedProductsManager.products = null;
        FileStorage.instance = null;
        PurchasesManager.subsManager = new PurchasesManager(BillingClient.ProductType.SUBS);
        PurchasesManager.inAppManager = new PurchasesManager(BillingClient.ProductType.INAPP);
        // The backend is cleared here before Logger.install sets the new one further down.
        Logger.backend = null;
        // the store's purchases and the signed-in account
        try {
            // A missing field raises IllegalStateException, so the test fails at once instead of
            // running with purchases left by an earlier test.
            java.lang.reflect.Field owned = BillingClient.class.getDeclaredField("owned");
            owned.setAccessible(true);
            ((java.util.List<?>) owned.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        // the file provider's paths, kept from the files folder of an earlier test
        try {
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the ads' timing, kept in static fields
        for (String[] field : new String[][]{{"com.meltetro.commons.adds.TimeManagedAds", "nextInterstitialShowTime"},
                {"com.meltetro.commons.adds.JzuluAds", "nextInterstitialShowTime"}, {"com.meltetro.commons.adds.JzuluAds", "nextVideoShowTime"}}) {
            try {
                java.lang.reflect.Field time = Class.forName(field[0]).getDeclaredField(field[1]);
                time.setAccessible(true);
                time.setLong(null, 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        AppEnv.setInstance(new AndroidResourcesManager(app));
        Prefs.setInstance(new AndroidSettingsManager(app));
        Logger.install(new Log4jPlatformLogger());
        AstroResourcesManager.initSettings(AstroSettings.create());
        // Storage gets the working directory of the settings created just above, so initSettings
        // must run first.
        FileStorage.initStorage(app, AstroResourcesManager.getSettings().getWorkingDir(), true);
        Toolkit.setInstance(new AstroChartFactory(app));
        return app;
    }
}
