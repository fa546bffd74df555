package app.core;

import android.os.Build;

/**
 * Platform features that depend on the Android version the app runs on.
 */
public class FeatureFlags {
    /** ContentResolver.takePersistableUriPermission, API 19. */
    public static boolean isPersistableUriSupported() {
        // Each check guards a call missing below that API level. On an older device the call would
        // fail with NoSuchMethodError.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** AlertDialog.Builder.setOnDismissListener, API 17. */
    public static boolean isDismissListenerEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** Activity.finishAndRemoveTask, API 21. */
    public static boolean supportsTaskRemoval() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** DatePickerDialog(Context, int) without a preset date, API 24. */
    public static boolean useDatePickerWithoutDate() {
        // Below N the dialog needs a year, month and day to be given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
