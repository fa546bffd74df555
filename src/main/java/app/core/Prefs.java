/*
 * Abstract typed key-value store that a platform layer implements. One process-wide instance is
 * installed through setInstance and read through getInstance, and it stays null until set. The
 * working-directory accessors are built only on getString and putString under a single fixed key,
 * so they work with any implementation.
 */
package app.core;

import java.util.Set;

public abstract class Prefs {

    public static Prefs instance;

    public abstract boolean getBoolean(String key, boolean defaultValue);
    public abstract int getInt(String key, int defaultValue);
    public abstract float getFloat(String key, float defaultValue);
    public abstract long getLong(String key, long defaultValue);
    public abstract String getString(String key, String defaultValue);
    public abstract Set<String> getStringSet(String key, Set<String> defaultValue);
    public abstract long getTimestamp();

    public abstract String getAppVersion();

    public abstract void putBoolean(String key, boolean value);
    public abstract void putInt(String key, int value);
    public abstract void putFloat(String key, float value);
    public abstract void putLong(String key, long value);
    public abstract void putString(String key, String value);
    public abstract void remove(String key);

    public String getWorkingDirectory() {
        // Yields null when no working directory has been stored.
        return getString("working.directory", null);
    }

    public void setWorkingDirectory(String workingDirectory) {
        putString("working.directory", workingDirectory);
    }

    public static Prefs getInstance() {
        return instance;
    }

    public static void setInstance(Prefs prefs) {
        instance = prefs;
    }

}
