package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.android.billingclient.api.BillingClient;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.KickoffActivity;
import com.google.android.material.navigation.NavigationView;
import com.meltetro.astronobel.ChartActivity;
import com.meltetro.astronobel.R;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.core.FirebaseAuthenticator;
import app.core.Logger;
import app.diagram.AstroResourcesManager;
import app.purchase.PurchasesManager;
import server.StandInServer;
import store.ChatStore;
import testing.Screens;
import testing.ShadowPlaces;

/** Sign-in and sync from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class SyncScreenTest {
    private StandInServer server;
    private ChartActivity chart;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
        // chartWithPerson runs TestApp.start, so each test starts from reset app state.
        chart = Screens.chartWithPerson("Ana Lopez");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The item is looked up in the drawer's menu on each call, so its title and icon reflect later
     * changes.
     */
    MenuItem item(int id) {
        return ((NavigationView) chart.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    void drawer(int id) {
        chart.onNavigationItemSelected(item(id));
        Screens.idle();
    }

    /**
     * signIn keeps the identity provider token here so that a test can search the log for it.
     */
    String idpToken;

    void signIn() {
        drawer(R.id.sign_in);
        // Choosing sign in starts the sign-in activity for a result; its intent is run in a real
        // activity, whose result code and intent are then delivered back to the chart screen.
        ShadowActivity.IntentForResult request = shadowOf(chart).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(KickoffActivity.class, request.intent).setup().get();
        idpToken = IdpResponse.fromResultIntent(shadowOf(signIn).getResultIntent()).getIdpToken();
        shadowOf(chart).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        Screens.idle();
    }

    @Test
    public void signInAndOutFromTheDrawer() throws Exception {
        assertEquals("Sign in", item(R.id.sign_in).getTitle().toString());
        signIn();
        assertTrue(FirebaseAuthenticator.isSignedIn());
        // The identity provider token must not appear anywhere in the log file.
        assertFalse(new String(Files.readAllBytes(Paths.get(Logger.getLogFileName()))).contains(idpToken));
        assertEquals("Sign out", item(R.id.sign_in).getTitle().toString());
        // The icons are compared by the resource id they were created from, because the two
        // drawable instances differ.
        assertEquals(shadowOf(chart.getDrawable(R.drawable.ic_sign_out)).getCreatedFromResId(),
                shadowOf(item(R.id.sign_in).getIcon()).getCreatedFromResId());

        // Choosing the same item while signed in signs out and turns the title back.
        drawer(R.id.sign_in);
        assertEquals("Sign in", item(R.id.sign_in).getTitle().toString());
    }

    @Test
    public void aFreeUserIsAskedToUpgradeToSync() {
        signIn();
        // With no pro purchase recorded, choosing sync must show a dialog containing needs Pro.
        drawer(R.id.sync);
        assertNotNull(Screens.dialogWith("needs Pro"));
    }

    @Test
    public void aPremiumUsersChatsReachASecondInstall() throws Exception {
        // Records an active pro subscription so that the signed-in user is allowed to sync.
        BillingClient.recordPurchase("pro", BillingClient.ProductType.SUBS, true);
        PurchasesManager.getSubsManager().initialize(RuntimeEnvironment.getApplication(), Collections.singletonList("pro"));
        signIn();
        Chat chat = new Chat();
        chat.setId("NATAL-Ana Lopez");
        chat.addMessages(new ChatMessage(Calendar.getInstance(), "What about Venus?", true, false));
        ChatStore.putChat(chat, true);

        drawer(R.id.sync);
        // button1 is the dialog's positive button, which confirms the sync.
        Screens.dialogWith("Synchronize").findViewById(android.R.id.button1).performClick();
        // Waits up to about 5 seconds for the chat store's sync time to leave zero.
        for (int i = 0; i < 100 && ChatStore.getInstance().getLastSync() == 0; i++) {
            Thread.sleep(50);
            Screens.idle();
        }

        // a second install of the same user: no chats, never synced
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "chats.json").delete();
        // With the chats file deleted, the store initialised again and its sync time zeroed, any
        // chat found afterwards came from the server.
        ChatStore.init(RuntimeEnvironment.getApplication());
        ChatStore.getInstance().setLastSync(0);
        drawer(R.id.sync);
        Screens.dialogWith("Synchronize").findViewById(android.R.id.button1).performClick();
        // Polls up to about 5 seconds until at least one chat is present.
        for (int i = 0; i < 100 && ChatStore.getChatCount() == 0; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertEquals("What about Venus?", ChatStore.getChatMap().get("NATAL-Ana Lopez").getMessages().get(0).message);
        // The person that chartWithPerson saved is still the only chart.
        assertEquals(1, AstroResourcesManager.countCharts());
    }
}
