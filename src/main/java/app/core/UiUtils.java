/*
 * Static Android UI helpers for building view, share and email intents, theme selection,
 * fullscreen flags, keyboard hiding, package and intent checks, and error reporting. The chosen
 * theme is stored under the "used.theme" preference as an AppTheme name. getThemeName reads it,
 * getThemeColorIds maps it to a pair of style ids, applyTheme applies them, and
 * setupThemePreference writes it and re-applies. Error reporting reads the backend log file
 * through Logger, appends a trimmed stack trace and hands the text to sendEmail.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import res.AppConstants;
import res.ThemeColors;

public class UiUtils {

    /**
     * LinkedHashSet keeps declaration order, so the theme list shows BLUE, BROWN, DARK in that
     * order.
     */
    public static Set<String> toNameSet(Enum[] values) {
        Set<String> result = new LinkedHashSet();
        for (Enum value : values) {
            result.add(value.name());
        }
        return result;
    }

    /**
     * The intent is built whether or not any app accepts the "resource/folder" type;
     * canHandleIntent can check that before starting it.
     */
    public static Intent createFolderIntent(Context ctx, FileUtils.FileHandle outputFolder) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "resource/folder";
        intent.setDataAndType(outputFolder.getUri(ctx), type);
        return intent;
    }

    /**
     * Landscape gets fullscreen with hidden bars, while portrait restores the system bars.
     */
    public static void applyOrientationFullscreen(Activity activity) {
        setFullscreen(activity, isLandscape(activity));
    }

    /**
     * A 0 id from getImageId is taken as "not found", so the round launcher icon is preferred and
     * "ic_launcher" is the fallback.
     */
    public static int getLauncherIconId() {
        int id = AppEnv.getInstance().getImageId("ic_launcher_round");
        if (id == 0) {
            id = AppEnv.getInstance().getImageId("ic_launcher");
        }
        return id;
    }

    /**
     * getResourceId only returns a resource reference, so the attribute must point to a color
     * resource; if it is unset or a literal color, the default black is used. The TypedArray is
     * recycled before the lookup because it is pooled.
     */
    public static int getThemeColor(Context ctx, int attrId) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] {
                attrId});
        int value = a.getResourceId(0, android.R.color.black);
        a.recycle();
        return ctx.getResources().getColor(value);
    }

    public static enum AppTheme {BLUE, BROWN, DARK}



    /**
     * A missing or unrecognised stored name falls back to the blue pair; index 0 is the primary
     * style and index 1 the secondary.
     */
    public static int[] getThemeColorIds() {
        String themeName = getThemeName(AppTheme.BLUE);
        if (AppTheme.BROWN.name().equals(themeName))
            return new int[] {ThemeColors.brownPrimary, ThemeColors.brownSecondary};
        if (AppTheme.DARK.name().equals(themeName))
            return new int[] {ThemeColors.darkPrimary, ThemeColors.darkSecondary};
        return new int[] {ThemeColors.bluePrimary, ThemeColors.blueSecondary};
    }

    public static int getScreenWidthDp(Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // For example 1080 px at density 2.625 is 411.4, truncated to 411 dp.
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    public static String getThemeName(AppTheme defaultValue) {
        return Prefs.getInstance().getString("used.theme", defaultValue.name());
    }

    /**
     * Any failure, including a view with no window token or service, is only logged.
     */
    public static void hideKeyboard(final View v) {
        try {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.info("GuiUtils", "Cannot hide keyboard");
        }
    }

    public static boolean isPackageInstalled(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // API 33 and later require the PackageInfoFlags overload; older releases take plain
            // int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                pm.getPackageInfo(pkg, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canHandleIntent(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        return intent.resolveActivity(pm) != null;
    }

    public static boolean isLandscape(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    public static Intent createViewFileIntent(Context ctx, FileUtils.FileHandle outputHandle) {
        Uri fileUri = outputHandle.getUri(ctx);
        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
        intent.setDataAndType(fileUri, outputHandle.getMimeType(ctx));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void openStoreListing(Context ctx, String packageName) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            manufacturer.equalsIgnoreCase("huawei");
        }
        // A market: link is tried first, and the web store page is opened only if no app handles
        // it; the fallback itself can still throw ActivityNotFoundException.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openUrl(Context ctx, String url) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void setupThemePreference(PreferenceFragment f, final Activity activity) {
        final ListPreference list = (ListPreference) f.findPreference("used.theme");
        Set<String> themeNames = toNameSet(AppTheme.values());
        CharSequence[] entryValues = themeNames.toArray(new CharSequence[0]);
        // Entry labels are string resources named after each enum constant, for example "BLUE",
        // while entry values stay the raw names.
        List<String> entries = new ArrayList();
        for (CharSequence v : entryValues) {
            String resName = v.toString();
            entries.add(AppEnv.getInstance().getStringResource(resName));
        }
        list.setEntries(entries.toArray(new String[0]));
        list.setEntryValues(entryValues);
        list.setValue(getThemeName(AppTheme.BLUE));

        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The value is written under the same key the ListPreference uses, then the theme
                // is applied and the activity finished.
                Prefs.getInstance().putString("used.theme", (String) value);
                applyTheme(activity, true);
                activity.finish();
                // Returning false stops the preference framework from saving the value itself,
                // since it was already stored through Prefs.
                return false;
            }
        });
    }

    /**
     * translucent selects index 0 for the activity, otherwise index 1; the application always gets
     * index 0. Activity.setTheme only affects views inflated afterwards, so this must run before
     * the content view is set.
     */
    public static void applyTheme(Activity activity, boolean translucent) {
        int[] themeColors = getThemeColorIds();
        int resId = themeColors[translucent ? 0 : 1];
        activity.setTheme(resId);
        activity.getApplication().setTheme(themeColors[0]);
    }

    public static void setFullscreen(Activity activity, boolean fullscreen) {
        setSystemUiFlags(activity, fullscreen, false);
    }

    /**
     * Fullscreen hides status and navigation bars; immersive adds the sticky flag so the bars
     * return only briefly after a swipe. Leaving fullscreen clears both, and immersive is then
     * ignored.
     */
    public static void setSystemUiFlags(Activity activity, boolean fullscreen, boolean immersive) {
        Window attrs = activity.getWindow();
        if (fullscreen) {
            int view_flags =
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (immersive) {
                view_flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            attrs.getDecorView().setSystemUiVisibility(view_flags);
            attrs.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            attrs.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            attrs.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Skipping setText for unchanged text avoids resetting the cursor and firing TextWatchers; a
     * null text always triggers setText.
     */
    public static void setTextIfChanged(EditText v, String text) {
        String oldValue = v.getText().toString();
        if (!oldValue.equals(text))
            v.setText(text);
    }

    public static void sendEmail(Activity ctx, String chooserTitle, String mailto, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // Only when both recipient and subject are present is this sent as email through a
        // chooser; otherwise it becomes plain text shared directly.
        boolean shortMail = mailto != null && subject != null;

        if (shortMail) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            intent.setType("message/rfc822");
        }
        else {
            intent.setType("text/plain");
            // This direct start is outside the try below, so an ActivityNotFoundException reaches
            // the caller.
            ctx.startActivity(intent);
            return;
        }

        try {
            // Started with request code 1 and failures logged instead of thrown.
            ctx.startActivityForResult(Intent.createChooser(intent, chooserTitle), 1);
        } catch (Exception e) {
            Logger.logException("GuiUtils", "Error sharing content.", e);
        }
    }

    /**
     * Reads the whole backend log file and appends the error with at most 10 stack frames. Any
     * Throwable on the way is logged rather than thrown, including the one raised when no log
     * backend is installed.
     */
    public static void sendErrorLog(Activity activity, String chooserTitle, Throwable error) {
        String email = activity.getString(AppConstants.errorLogEmail);
        String template = activity.getString(AppConstants.errorLogSubjectFormat);

        String subject = String.format(template, AppEnv.getInstance().getAppName());
        try {
            Logger.info("GuiUtils", "Sharing error log for version " + Prefs.getInstance().getAppVersion());
            InputStream in = new FileInputStream(Logger.getLogFileName());
            byte logBytes [] = FileUtils.readStreamBytes(in);
            String content = new String(logBytes);
            if (error != null) {
                StringWriter error_str = new StringWriter();
                PrintWriter pw = new PrintWriter(error_str);
                pw.println(error);
                StackTraceElement trace[] = error.getStackTrace();
                // A trace of 25 frames prints only the first 10; a null trace prints just the
                // error line.
                int len = trace != null ? Math.min(trace.length, 10) : 0;
                for (int i = 0; i < len; i++)
                    pw.println("at\t" + trace[i]);

                content += "\n" + error_str;
            }
            sendEmail(activity, chooserTitle, email, subject, content);
        } catch (Throwable e) {
            Logger.logException("GuiUtils", "Error sharing the error log file", e);
        }
    }

    public static void sendErrorReport(Activity activity, Throwable error) {
        // The chooser title comes from a format resource filled with the app name.
        String chooserTitle = String.format(activity.getString(AppConstants.errorReportChooserFormat), AppEnv.getInstance().getAppName());
        sendErrorLog(activity, chooserTitle, error);
    }

    /**
     * The same string serves as subject, title and chooser title. The flags open the target as a
     * new document and grant it read access to the shared URI.
     */
    public static Intent createShareFileIntent(Context ctx, FileUtils.FileHandle input) {
        Uri outputUri = input.getUri(ctx);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setDataAndType(outputUri, input.getMimeType(ctx));

        int chooserTitleId = AppConstants.shareChooserTitle;
        String subject = ctx.getString(chooserTitleId);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, subject);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, outputUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, ctx.getString(chooserTitleId));
    }

    public static void sendFeedbackEmail(Activity ctx, String email, String subject, String text) {
        sendEmail(ctx, ctx.getString(AppConstants.feedbackChooserTitle), email, subject, text);
    }

    public static void startActivityNewTask(Context ctx, Class activityClass, Bundle args) {
        Intent intent = new Intent(ctx, activityClass);
        if (args != null)
            intent.putExtras(args);
        // NEW_TASK is required for CLEAR_TASK and for starting from a non-activity context;
        // CLEAR_TASK leaves the started activity alone in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }


}
