/*
 * Opens the poll dialog registered as "rateme" over the given activity.
 */
package app.core;

import android.app.Activity;

import com.meltetro.commons.polls.PollsManager;

public class PollHelper {


    public static void showRatePoll(Activity activity) {
        PollsManager.showPollDialog(activity, "rateme");
    }
}
