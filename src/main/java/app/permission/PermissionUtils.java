/*
 * Answers whether permission ids are granted and starts their requests. Only the working-folder id
 * is handled: it counts as granted while the preferences hold a working directory, and it is
 * requested by opening the system folder-tree picker.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.AppEnv;
import app.core.Prefs;

/**
 * The app's permissions by id. Id 7 is the working folder: granted once the user has picked one
 * with the storage-access folder picker (request code 2000).
 */
public class PermissionUtils {
    public static final int WORKING_FOLDER = 7;
    public static final int WORKING_FOLDER_REQUEST = 2000;

    public static boolean isGranted(Context context, int id) {
        // Any other id reports false, so hasPendingPermissions always treats it as pending.
        return id == WORKING_FOLDER && Prefs.getInstance().getWorkingDirectory() != null;
    }

    public static boolean hasPendingPermissions(Context context, int[] ids) {
        for (int id : ids) {
            if (!isGranted(context, id)) {
                // Stops at the first ungranted id; an empty array yields false.
                return true;
            }
        }
        return false;
    }

    public static String getPermissionName(Context context, int id) {
        return AppEnv.getInstance().getStringResource("permission_name_" + id);
    }

    public static String getPermissionDescription(Context context, int id) {
        return AppEnv.getInstance().getStringResource("permission_description_" + id);
    }

    public static void requestPermissions(Activity activity, int[] ids, boolean optional) {
        for (int id : ids) {
            if (id == WORKING_FOLDER) {
                // The chosen folder comes back through the activity's result callback under
                // request code 2000; other ids start nothing.
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), WORKING_FOLDER_REQUEST);
            }
        }
    }
}
