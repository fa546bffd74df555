/*
 * Implements the AppEnv services on Android by delegating to one Context: resource ids, strings,
 * assets, directories, and package and device details. Every name-based lookup goes through
 * getResourceId(name, type). That method replaces each character outside a-z, A-Z and 0-9 with an
 * underscore and asks Resources.getIdentifier within this app's package; a result of 0 means no
 * such resource. Image lookups try the drawable type before mipmap. The string helpers differ only
 * in what they do when the id is 0.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AndroidResourcesManager extends AppEnv {

    public Context context;

    /**
     * Matches any single character that is not an ASCII letter or digit. getStringResources and
     * getResourceIdFor both use it, so keys are sanitized the same way in each; e.g.
     * "icon-big.png" becomes "icon_big_png".
     */
    public static Pattern invalidNameChars;
    static {
        invalidNameChars = Pattern.compile("[^a-zA-Z0-9]");
    }

    public AndroidResourcesManager (Context context) {
        this.context = context;
    }

    @Override
    public int getDrawableId(String res) {
        return getResourceId(res, "drawable");
    }

    @Override
    public int getImageId(String name) {
        // A drawable wins when both exist. Only a 0 result, meaning no drawable of that name,
        // falls through to the mipmap lookup, which may itself return 0.
        int resId = getDrawableId(name);
        return resId != 0 ? resId : getMipmapId(name);
    }

    @Override
    public InputStream openAsset(String name) throws IOException {
        try {
            return context.getAssets().open(name);
        } catch (Exception e) {
            // If the first open throws, the same asset is read again through the Resources'
            // AssetManager.
            return context.getResources().getAssets().open(name);
        }
    }

    @Override
    public int getMipmapId(String ico) {
        return getResourceId(ico, "mipmap");
    }

    @Override
    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A label given as a resource id is localized through getString; a labelRes of 0 means the
        // label was set as plain text, so nonLocalizedLabel is used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public String getStringById(int id) {
        return context.getString(id);
    }

    @Override
    public String getStringResource(String name) {
        int id = getResourceId(name, "string");
        if (id == 0) {
            // This only logs, and getString is still called with id 0; Android reports an unknown
            // id by throwing Resources.NotFoundException, which getStringResources relies on.
            Logger.debug("AndroidResourcesManager","No resource found. " + name);
        }
        return context.getString(id);
    }

    @Override
    public String getStringResourceOrDefault(String name, String defaultTxt) {
        int id = getResourceId(name, "string");
        // Unlike getStringResource, a missing name returns defaultTxt quietly, without logging or
        // throwing.
        if (id == 0) return defaultTxt;
        return context.getString(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getStringResources(String prefix, List<?> keys) {
        List<String> list = new ArrayList<>();
        for (Object object : keys) {
            // Each key is turned into text and sanitized before the lookup. With prefix "menu" and
            // key "New File" the resource name is "menu_New_File"; a null prefix uses the
            // sanitized key alone.
            String name = invalidNameChars.matcher(object.toString()).replaceAll("_");
            try {
                list.add(getStringResource((prefix == null ? "" : prefix + "_") + name));
            } catch (Exception e) {
                // When the lookup throws, e.g. because no string of that name exists, the
                // sanitized key rather than the original text is added. Each key that reaches the
                // lookup therefore yields one entry, in input order.
                list.add(name.toString());
            }
        }
        return list;
    }

    @Override
    public String getExternalFilesDirPath() {
        // Primary (app‐scoped) external files dir:
        File dir = context.getExternalFilesDir(null);

        // If that’s null, try DOWNLOADS, then MUSIC
        if (dir == null) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            }
        }
        // Both fallbacks ask for a subdirectory of the same app-scoped external storage;
        // getExternalFilesDir returns null when that storage is not available.
        return dir.getAbsolutePath();
    };

    @Override
    public String getCompanyName() {
        return "Example Studio";
    }

    @Override
    public String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure to read the package info, such as NameNotFoundException, yields null
            // instead of an exception.
            return null;
        }
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public int getResourceId(String imageKey) {
        // Same search as getImageId: drawable first, then mipmap.
        return getImageId(imageKey);
    }

    @Override
    public int getColorId(String colorKey) {
        return getResourceId(colorKey, "color");
    }

    @Override
    public String getStringByName(String key) {
        return getStringResource(key);
    }

    @Override
    public String getFormattedString(String key, String value) {
        // Returns the string named key, or value itself when no such string exists; no formatting
        // is applied here.
        return getStringResourceOrDefault(key, value);
    }

    @Override
    public List<String> getStringList(String key, List<?> params) {
        // key acts as the prefix that is joined with an underscore to each sanitized element of
        // params.
        return getStringResources(key, params);
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDataDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    public final int getResourceId(String name, String type) {
        return getResourceIdFor(name, type, context.getResources());
    }

    public final int getResourceIdFor(String name, String type, Resources r) {
        String packageName = context.getPackageName();
        // The name is sanitized here, so callers may pass raw text such as a file name and still
        // reach a valid resource identifier.
        return r.getIdentifier(invalidNameChars.matcher(name).replaceAll("_"), type, packageName);
    }


}
