package app.res;

import com.meltetro.astronobel.R;

/**
 * String resource ids of the release notes, downloads and the permissions screen.
 */
public class AppConstants {
    /**
     * These ids come from the generated R class and can differ between builds, so they should not
     * be stored across builds.
     */
    public static final int RELEASE_NOTES_TITLE = R.string.release_notes_title;
    public static final int downloadProgressMessage = R.string.download_progress_message;
    public static final int permissionsTitle = R.string.permissions_title;
    public static final int permissionsMessage = R.string.permissions_message;
}
