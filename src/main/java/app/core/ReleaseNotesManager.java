/*
 * Shows release notes read from a bundled JSON asset and records per-version dismissals in Prefs.
 * load parses the asset into the static releaseNotes map and replaces the DontAskStore.
 * shouldShowNotes and show call load first, so callers need no separate setup. Confirming the
 * dialog marks the latest version as dismissed, after which shouldShowNotes returns false until
 * the asset's first version changes. All state is static and shared across callers.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;

import com.meltetro.commons.polls.Translatable;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dialog.DialogBuilder;
import app.dialog.NoOpDialogListener;
import app.res.AppConstants;
import remote.model.RemoteJsonModel;

public class ReleaseNotesManager {

    /**
     * The "releases" key maps each version to its translatable note lines, in the order the parsed
     * map yields them.
     */
    public static Map<String,Map<String,List<Translatable>>> releaseNotes;
    public static DontAskStore dontAskStore;
    public static Dialog releaseDialog;

    public static boolean shouldShowNotes() {
        //check if it should show latest release
        load();
        final String latestVersion = getLatestVersion();
        return !dontAskStore.isDontAsk(latestVersion);
    }

    public static void dismissLatest() {
        setLatestDontAsk();
    }

    public static String getLatestVersion() {
        // Takes the first key the "releases" map yields as the latest version, so the parsed map's
        // order decides which version is checked and dismissed.
        return releaseNotes.get("releases").keySet().iterator().next();
    }

    public static void show(Activity activity) {
        load();
        // Closes any dialog from an earlier call before the static reference is replaced, so
        // repeated calls do not stack dialogs.
        DialogBuilder.dismissSafely(releaseDialog);

        DialogBuilder builder = new DialogBuilder(activity);
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String title = activity.getString(AppConstants.RELEASE_NOTES_TITLE);
        SpannableString message = buildNotesText(language);
        String ok = activity.getString(android.R.string.ok);

        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message.toString());
        }
        builder.setPositiveText(ok);

        releaseDialog = builder.buildDialog(new NoOpDialogListener() {

            @Override
            public void onOK(List<String> options) {
                // Only the latest version is marked, yet buildNotesText stops at the first marked
                // version, so older notes are hidden as well.
                ReleaseNotesManager.dismissLatest();
            }

        });
        DialogBuilder.showSafely(releaseDialog);
    }

    public static SpannableString buildNotesText(String language) {
        StringBuffer content = new StringBuffer();
        int displayed = 0;

        for (Map.Entry<String,List<Translatable>> release:releaseNotes.get("releases").entrySet()) {
            String version = release.getKey();
            // Example: with versions A, B, C, D in map order and none marked, A, B and C are
            // shown; if B is marked, only A appears.
            if (dontAskStore.isDontAsk(version)) {
                break;
            }

            if (++displayed > 3) {//only concat 3 versions
                break;
            }

            content.append(version).append("\n");
            for (Translatable notes:release.getValue()) {
                // Each note is added in the device language, lower-cased from the default locale.
                content.append(notes.getText(language)).append("\n");
            }
        }

        return new SpannableString(content);
    }

    public static void setLatestDontAsk() {
        String latestVersion = getLatestVersion();
        dontAskStore.setDontAsk(latestVersion, true);
    }

    /**
     * Synchronized so parallel calls do not interleave; a read or parse failure is only logged and
     * leaves the previous releaseNotes in place.
     */
    public synchronized static void load() {
        dontAskStore = new DontAskStore();

        try {
            InputStream input = AppEnv.getInstance().openAsset("release-notes.json");
            String json = new String(FileUtils.readStreamBytes(input));
            releaseNotes = RemoteJsonModel.parseJson(json);
        } catch (Exception e) {
            Logger.logException("ReleasesManager", "ERROR", e);
        }
    }

    public static class DontAskStore {
        public boolean isDontAsk(String version) {
            // Each version gets its own boolean preference under the key "<version>.dont.ask",
            // which is false when absent.
            final String key = version + ".dont.ask";
            return Prefs.getInstance().getBoolean(key,false);
        }

        public void setDontAsk(String version, boolean val) {
            Prefs.getInstance().putBoolean(version +".dont.ask",val);
        }

    }

}
