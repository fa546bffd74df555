/*
 * Drives a flexible in-app update. checkForUpdate asks the store for update info and starts the
 * update flow when a newer version allows the flexible type. handleUpdateResult registers an
 * install-state listener that completes the install once the download finishes. Both methods share
 * one lazily created manager, which the host can replace before either is called.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import app.core.Logger;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * In-app updates from the store: a flexible update is offered when the store has a newer version,
 * and installed once the accepted update has downloaded.
 */
public class UpdateChecker {
    /** The store's update manager; the host may set another one (the library's fake). */
    public static AppUpdateManager manager;

    static AppUpdateManager getManager(Context context) {
        // Created on first use from whatever context is passed; a manager set before then is kept.
        if (manager == null) {
            manager = AppUpdateManagerFactory.create(context);
        }
        return manager;
    }

    public static void checkForUpdate(Activity activity, int requestCode) {
        AppUpdateManager appUpdateManager = getManager(activity);
        // The info task runs asynchronously and only success is handled, so nothing happens when
        // the store cannot answer.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), requestCode);
                } catch (IntentSender.SendIntentException e) {
                    // Logged, not rethrown: the check simply ends without an update.
                    Logger.logException("UpdateChecker", "Cannot start the update", e);
                }
            }
        });
    }

    public static void handleUpdateResult(Activity activity) {
        AppUpdateManager appUpdateManager = getManager(activity);
        appUpdateManager.registerListener(state -> {
            // Install states other than DOWNLOADED are ignored; completeUpdate then installs the
            // downloaded update.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
            }
        });
    }
}
