package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.firebase.ui.auth.KickoffActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.FirebaseAuthenticator;
import app.diagram.AstroResourcesManager;
import app.purchase.PurchasesManager;
import app.storage.FileStorage;
import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.service.client.astronobelservice.model.UserProduct;
import com.meltetro.commons.chat.model.Chat;
import store.ChatStore;
import com.meltetro.astronobel.ChartDrawingTest;
import server.StandInServer;
import testing.TestApp;

/** Persons synced through the stand-in sync service by a signed-in premium user. */
@RunWith(RobolectricTestRunner.class)
public class ChartSyncTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 seconds, idling the main looper each round so
     * that callbacks posted there run; on timeout it returns quietly and leaves the caller's
     * asserts to fail.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void productsSyncForAFreeSignedInUser() throws Exception {
        // Running the sign-in activity signs a user in; no purchase has been recorded, so this
        // user is free.
        Robolectric.buildActivity(KickoffActivity.class).setup();
        // Grants one unit of new_person and syncs in the background; the check time rising above
        // zero marks the round as done.
        app.diagram.PurchasedProductsManager.grantProduct("new_person", 1);
        app.diagram.PurchasedProductsManager.syncInBackground();
        waitFor(() -> AstroResourcesManager.getSettings().getLastCheckTime() > 0);

        // a second install: no stored products, never synced
        app.core.Prefs.getInstance().remove("purchased.products");
        // Clearing the in-memory products as well as the stored preference leaves the server as
        // the only source for the sync that follows.
        app.diagram.PurchasedProductsManager.products = null;
        AstroResourcesManager.getSettings().setLastCheckTime(0);
        app.diagram.PurchasedProductsManager.syncInBackground();
        waitFor(() -> AstroResourcesManager.getSettings().getLastCheckTime() > 0);
        // The product and its quantity of 1 can only have come back from the server.
        assertTrue(app.diagram.PurchasedProductsManager.isPurchased("new_person"));
        assertEquals(1, app.diagram.PurchasedProductsManager.products.get("new_person").getQuantity());
    }

    @Test
    public void personsTravelToASecondInstallOfTheSameUser() throws Exception {
        // Records an active pro subscription with the billing client and initialises the
        // subscription manager with it, which makes the signed-in user premium.
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        PurchasesManager.getSubsManager().initialize(org.robolectric.RuntimeEnvironment.getApplication(), Collections.singletonList("pro"));
        Robolectric.buildActivity(KickoffActivity.class).setup();
        assertTrue(FirebaseAuthenticator.isSignedIn());

        // Saving the chart starts a sync, and the sync time rising above zero shows that it
        // finished.
        AstroResourcesManager.saveChart(ChartDrawingTest.person("Ana", 1984), true);
        waitFor(() -> AstroResourcesManager.getSettings().getLastSyncTime() > 0);
        assertTrue(AstroResourcesManager.getSettings().getLastSyncTime() > 0);

        // The fresh install must get exactly one person, Ana, with the city name she was saved
        // with.
        java.util.Map<String, BirthInfo> second = secondInstall();
        assertEquals(1, second.size());
        assertEquals("Madrid, Spain", second.get("Ana").getCity().getName());

        // an edit, then a deletion, on this install reach a fresh one
        BirthInfo edited = AstroResourcesManager.charts.get("Ana");
        edited.getResidence().setName("Paris, France");
        edited.setLastUpdated(System.currentTimeMillis());
        AstroResourcesManager.getSettings().setLastSyncTime(0);
        AstroResourcesManager.updateChart(edited);
        waitFor(() -> AstroResourcesManager.getSettings().getLastSyncTime() > 0);
        assertEquals("Paris, France", secondInstall().get("Ana").getResidence().getName());
        // The 5 ms sleep puts the deletion at a later millisecond than the edit.
        Thread.sleep(5);
        AstroResourcesManager.getSettings().setLastSyncTime(0);
        AstroResourcesManager.deleteChart("Ana");
        waitFor(() -> AstroResourcesManager.getSettings().getLastSyncTime() > 0);
        // The deletion reaches the fresh install as a person flagged deleted, while the active
        // list on this install is empty.
        assertTrue(secondInstall().get("Ana").isDeleted());
        assertTrue(AstroResourcesManager.getActiveCharts().isEmpty());

        // another account on this install: its charts reach its own store only
        FirebaseAuthenticator.signOut(org.robolectric.RuntimeEnvironment.getApplication());
        // Idling runs anything the sign-out posted to the main looper before the other account
        // signs in through the email extra.
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(KickoffActivity.class, new android.content.Intent().putExtra("email", "other@localhost")).setup();
        AstroResourcesManager.getSettings().setLastSyncTime(0);
        AstroResourcesManager.saveChart(ChartDrawingTest.person("Luis", 1990), true);
        waitFor(() -> AstroResourcesManager.getSettings().getLastSyncTime() > 0);
        // Signed in as the other account, a fresh install sees Luis; after switching back to the
        // default account, a fresh install must not.
        assertTrue(secondInstall().containsKey("Luis"));
        FirebaseAuthenticator.signOut(org.robolectric.RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(KickoffActivity.class).setup();
        assertFalse(secondInstall().containsKey("Luis"));
    }

    @Test
    public void aChangeMadeWhileASyncIsInFlightIsSentNextTime() throws Exception {
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        PurchasesManager.getSubsManager().initialize(org.robolectric.RuntimeEnvironment.getApplication(), Collections.singletonList("pro"));
        Robolectric.buildActivity(KickoffActivity.class).setup();
        BirthInfo ana = ChartDrawingTest.person("Ana", 1984);
        // A person, a product and a stored chat give each of the three synchronizers something to
        // send.
        UserProduct product = new UserProduct("new_person", 1, System.currentTimeMillis());
        Chat chat = new Chat();
        chat.setId("NATAL-Ana");
        ChatStore.putChat(chat, true);

        // the token comes on the main thread, so each request leaves only after the changes
        UserChartsSynchronizer.startSync(Collections.singletonMap("Ana", ana), null);
        PurchasedProductsSynchronizer.startSync(Collections.singletonMap("new_person", product), null);
        ChatRepository.startSync(null);
        // The changes are stamped 5 ms after the three syncs start but before the main looper has
        // run, so they fall while the requests are pending.
        Thread.sleep(5);
        long changed = System.currentTimeMillis();
        ana.setLastUpdated(changed);
        product.setLastUpdated(changed);
        chat.setLastUpdated(changed);
        waitFor(() -> AstroResourcesManager.getSettings().getLastSyncTime() > 0
                && AstroResourcesManager.getSettings().getLastCheckTime() > 0 && ChatStore.getInstance().getLastSync() > 0);
        // None of the stored times may pass the change, so that a later sync still finds the
        // change newer than its last sync.
        assertTrue(changed >= AstroResourcesManager.getSettings().getLastSyncTime());
        assertTrue(changed >= AstroResourcesManager.getSettings().getLastCheckTime());
        assertTrue(changed >= ChatStore.getInstance().getLastSync());
    }

    /** The charts that a new install of the same user (no files, never synced) gets from the sync service. */
    static java.util.Map<String, BirthInfo> secondInstall() throws InterruptedException {
        // Deletes every file in the storage folder, as on an install with nothing on disk;
        // File.delete does not remove a folder that still has contents.
        for (File file : new File(FileStorage.getInstance().folder).listFiles()) {
            file.delete();
        }
        // With the charts and the sync time cleared, loadChartsAsync has only the server to read
        // from.
        AstroResourcesManager.charts = null;
        AstroResourcesManager.getSettings().setLastSyncTime(0);
        AtomicReference<List<BirthInfo>> loaded = new AtomicReference<>();
        // The callback's list serves only as a done signal; the method returns the static charts
        // map that the load fills.
        AstroResourcesManager.loadChartsAsync(loaded::set);
        waitFor(() -> loaded.get() != null);
        return AstroResourcesManager.charts;
    }
}
