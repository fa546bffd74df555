/*
 * Checks when polls are due and what their answers start. setUp starts the test app and uses
 * reflection to set the private static PollsManager.jsonModelManager to null, so no model from an
 * earlier test carries over; it then opens a plain activity. The helper shown drains the main
 * looper and returns the newest dialog, and press clicks a button and drains the looper again.
 */
package com.meltetro.commons.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.PollHelper;
import app.core.Prefs;
import testing.TestApp;

/** Polls as ChartActivity.onResume and the settings' rate entry show them. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        java.lang.reflect.Field model = PollsManager.class.getDeclaredField("jsonModelManager");
        model.setAccessible(true);
        // Passing null as the target works because the field is static.
        model.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static AlertDialog shown() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDuePollShowsAndLaterWaitsItsLapse() {
        // On a fresh start the rate poll is due, so validateAndShowPolls returns true and shows
        // it.
        assertTrue(PollsManager.validateAndShowPolls(activity));
        AlertDialog rate = shown();
        assertTrue(rate.isShowing());

        press(rate, DialogInterface.BUTTON_POSITIVE);
        // A positive answer makes the poll wait, and moving its last ask back four days (4 ×
        // 86,400,000 ms) makes it due again.
        assertFalse(PollsManager.shouldShowPoll(activity, "rateme"));
        Prefs.getInstance().putLong("rateme.last.asked", System.currentTimeMillis() - 4 * 86400000L);
        assertTrue(PollsManager.shouldShowPoll(activity, "rateme"));

        PollsManager.showPollDialog(activity, "rateme");
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        Prefs.getInstance().putLong("rateme.last.asked", 0);
        // After a negative answer the poll is not due, even with its last ask set back to 0.
        assertFalse(PollsManager.shouldShowPoll(activity, "rateme"));
    }

    @Test
    public void answersOpenTheStoreTheGuideAndTheFeedbackMail() {
        PollHelper.showRatePoll(activity);
        ListView choices = shown().getListView();
        assertTrue(choices.isShown());
        // The first choice opens the app's store page and marks rateme as not to be shown again.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.meltetro.astronobel", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PollsManager.doNotShowAnymore(activity, "rateme"));

        PollsManager.showPollDialog(activity, "rateme");
        choices = shown().getListView();
        // The second choice leads to a confirmation dialog whose positive button starts an intent
        // for result, and that intent wraps the mail intent in EXTRA_INTENT.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Not yet: send ideas (Astro Nobel)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        PollsManager.showPollDialog(activity, "guide");
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // The guide poll's positive button opens a web page.
        assertEquals("https://en.wikipedia.org/wiki/Horoscope", shadowOf(activity).getNextStartedActivity().getDataString());
        // an answered poll is not asked again
        assertFalse(PollsManager.shouldShowPoll(activity, "guide"));
    }
}
