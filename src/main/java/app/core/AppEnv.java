/*
 * Gives platform-neutral code access to app metadata, assets, localized strings, resource ids and
 * storage paths through abstract methods a platform layer must implement. A single process-wide
 * implementation is installed with setInstance and read with getInstance; until it is installed,
 * getInstance returns null and callers such as ReleaseNotesManager.load fail when they use it. The
 * class keeps no state besides that static reference.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AppEnv {
    public static AppEnv instance;

    public static AppEnv getInstance() {
        return instance;
    }

    public static void setInstance(AppEnv appEnv) {
        instance = appEnv;
    }

    public abstract String getVersionName();
    public abstract String getPackageName();
    public abstract String getLanguageCode();
    public abstract InputStream openAsset(String fileName) throws IOException;
    public abstract int getResourceId(String imageKey);
    public abstract int getColorId(String colorKey);
    public abstract int getDrawableId(String key);
    public abstract String getStringById(int id);
    public abstract String getStringByName(String key);
    public abstract String getFormattedString(String key, String value);
    public abstract List<String> getStringList(String key, List<?> params);
    public abstract String getDeviceId();
    public abstract int getImageId(String name);
    public abstract int getMipmapId(String name);
    public abstract String getAppName();
    public abstract String getStringResource(String name);
    public abstract String getStringResourceOrDefault(String name, String defaultTxt);
    public abstract List<String> getStringResources(String prefix, List<?> keys);
    public abstract String getExternalFilesDirPath();
    public abstract String getCompanyName();
    public abstract String getCacheDirPath();
    /**
     * The app's private data folder; RemoteZipModel extracts into it.
     */
    public abstract String getDataDir();

}
