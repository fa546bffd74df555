/*
 * Drives PurchasesManager's in-app and subscription managers under Robolectric. Each test starts
 * the managers with product codes and asks for a refresh through a DefaultPurchaseListener. It
 * then idles the main looper so the posted callbacks and dialogs run. Purchases recorded in
 * BillingClient before start() are what the managers find. The tests check premium state, consumed
 * products, the once-a-day subscription revalidation and the dialog texts shown for billing result
 * codes.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.meltetro.astronobel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.chart.ChartUtils;
import app.core.SubscriptionKeys;
import testing.TestApp;

/** Purchases as AstroApplication starts them and ChartActivity's listeners use them. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private Application app;
    private Activity activity;
    /**
     * Filled by the listener's onPurchaseConsumed, in call order.
     */
    private final List<String> consumed = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestApp.start();
        // A created, started and resumed activity to host the listener's dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * In-app products come from the R.array.product_codes resource and subscriptions are only
     * "pro"; call it after recording purchases so that starting finds them.
     */
    void start() {
        PurchasesManager.getInAppManager().initialize(app, Arrays.asList(app.getResources().getStringArray(R.array.product_codes)));
        PurchasesManager.getSubsManager().initialize(app, Collections.singletonList("pro"));
    }

    /**
     * The listener reports a fixed product, records consumptions and ignores failures.
     */
    DefaultPurchaseListener listener(String productId) {
        return new DefaultPurchaseListener(activity) {
            @Override
            public String getProductId() {
                return productId;
            }

            @Override
            public void onPurchaseConsumed(String product, Date date) {
                consumed.add(product);
            }

            @Override
            public void onPurchaseFailed(String product) {
            }
        };
    }

    @Test
    public void unpaidStoreOffersProButGrantsNothing() {
        start();
        // After start() both managers report INITIALIZED, and the in-app product details include
        // new_person.
        assertEquals(PurchasesManager.PurchaseState.INITIALIZED, PurchasesManager.getInAppManager().state);
        assertTrue(PurchasesManager.getInAppManager().productDetailsMap.containsKey("new_person"));
        assertEquals(PurchasesManager.PurchaseState.INITIALIZED, PurchasesManager.getSubsManager().state);

        PurchasesManager.getSubsManager().refreshPurchases(listener("pro"));
        // Runs the work posted to the main thread, so the offers dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog offers = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = offers.getListView();
        assertEquals("US$2.99: a month of Pro", choices.getAdapter().getItem(0).toString());
        // Choosing the first offer with nothing purchased must neither grant premium nor consume
        // anything.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();

        assertFalse(ChartUtils.isPremium());
        assertTrue(consumed.isEmpty());
    }

    @Test
    public void recordedPurchasesAreSeenConsumedAndRevalidatedOncePerDay() {
        // Purchases recorded before start() are the ones the managers find, which makes the user
        // premium.
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        BillingClient.recordPurchase("new_person", BillingClient.ProductType.INAPP, false);
        start();
        assertTrue(ChartUtils.isPremium());

        PurchasesManager.getInAppManager().refreshPurchases(listener("new_person"));
        ShadowLooper.idleMainLooper();
        // The refresh consumes the in-app purchase exactly once.
        assertEquals(Collections.singletonList("new_person"), consumed);
        PurchasesManager.getInAppManager().queryPurchases(null);
        // After consumption a new query finds no in-app purchases.
        assertTrue(PurchasesManager.getInAppManager().purchasesMap.isEmpty());

        PurchasesManager.getSubsManager().revalidate(app);
        // Revalidation marks the day returned by SubscriptionKeys.today() as validated.
        assertTrue(PurchasesManager.getSubsManager().isValidated(SubscriptionKeys.today()));
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        PurchasesManager.getSubsManager().purchasesMap.clear();
        // A second revalidation on the same day must not query again, so the cleared map stays
        // empty even though a purchase was recorded.
        PurchasesManager.getSubsManager().revalidate(app);
        assertTrue(PurchasesManager.getSubsManager().purchasesMap.isEmpty());
    }

    @Test
    public void revalidationWaitsForTheProducts() {
        // Without start(), no products are loaded and revalidation must not mark the day.
        PurchasesManager.getSubsManager().revalidate(app);
        assertFalse(PurchasesManager.getSubsManager().isValidated(SubscriptionKeys.today()));
    }

    @Test
    public void billingErrorsShowTheirMessage() {
        // In Play Billing, 4 is the item-unavailable response code; an unknown code such as 42
        // falls back to the generic message.
        PurchaseDialogHelper.showResultDialog(activity, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This product is not available.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        PurchaseDialogHelper.showResultDialog(activity, 42);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The purchase could not be completed.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
