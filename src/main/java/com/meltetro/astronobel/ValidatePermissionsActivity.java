/*
 * On each resume, new intent or permission result, decides whether to open the permission screen
 * or go straight to ChartActivity. The prompt is shown only when the working-folder permission is
 * missing, Prefs holds no working directory and the intent lacks a true CANCEL extra. Otherwise
 * storage is initialised on the settings' working directory, ChartActivity starts in a new task
 * and this activity closes. Constructing it installs a process-wide uncaught-exception handler
 * that reports the error before deferring to the application's default handler.
 */
package com.meltetro.astronobel;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.core.FeatureFlags;
import app.core.Logger;
import app.core.Prefs;
import app.core.UiUtils;
import app.diagram.AstroResourcesManager;
import app.storage.FileStorage;

import com.meltetro.commons.permissions.PermissionsActivity;

import app.permission.PermissionUtils;
import androidx.appcompat.app.AppCompatActivity;

/***
 * ValidatePermissionsActivity.java
 * Android implementation that handles permissions validation before
 * rendering ChartActivity.
 */
public class ValidatePermissionsActivity extends AppCompatActivity {
    // region -------------------------------------------------- PARAMS --------------------------------------------------
    public static int[] requestCodes = new int[]{PermissionUtils.WORKING_FOLDER};

    /**
     * Empty, so no permissions beyond the working folder are requested.
     */
    public static int[] extraPermissions = new int[0];
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) -> {
        Logger.logException("ValidatePermissionsActivity", "Uncaught exception in activity.", e);
        UiUtils.sendErrorReport(ValidatePermissionsActivity.this, e);
        finish();
        AstroApplication.defaultExceptionHandler.uncaughtException(t, e);
    };
    // endregion

    // region -------------------------------------------------- CORE INFO --------------------------------------------------
    public ValidatePermissionsActivity() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }
    // endregion

    // region -------------------------------------------------- PERMISSIONS --------------------------------------------------
    public final void handleIntent(Intent intent) {
        // A missing CANCEL extra counts as false, so by default the prompt can be shown.
        boolean cancelled = intent.getBooleanExtra("CANCEL", false);
        if (!PermissionUtils.isGranted(this, PermissionUtils.WORKING_FOLDER)
                && Prefs.getInstance().getWorkingDirectory() == null
                && !cancelled
        ) {
            // This branch does not finish the activity, so handleIntent runs again from onResume
            // when the user comes back from the permission screen.
            PermissionsActivity.start(this, requestCodes, extraPermissions);
        } else {
            AstroResourcesManager.getSettings().setWorkingDir(AstroResourcesManager.getSettings().getWorkingDir());
            // Storage is initialised before ChartActivity is started.
            FileStorage.initStorage(this, AstroResourcesManager.getSettings().getWorkingDir(), true);
            UiUtils.startActivityNewTask(ValidatePermissionsActivity.this, ChartActivity.class, null);
            if (FeatureFlags.supportsTaskRemoval()) {
                // Where supported, the task is also removed from recents; otherwise the activity
                // just finishes.
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }
    // endregion

    // region -------------------------------------------------- CORE INFO --------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
        // it is set before super.onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);
        // An empty title keeps this pass-through screen unlabeled.
        setTitle("");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept, so that onResume reads this intent and not the one the activity started with.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        handleIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the result, the same checks run again on the current intent, which decides
        // whether to prompt again or continue.
        handleIntent(getIntent());
    }

    // endregion
}
