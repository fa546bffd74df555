/*
 * Backs the Prefs contract with the app's default SharedPreferences, and adds the install time and
 * version name read from the app's own PackageInfo. Getters pass the caller's default straight
 * through, so a missing key returns that default. Each write opens its own editor and calls apply,
 * which updates the in-memory values at once and writes them to disk asynchronously.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Set;

import app.core.Logger;
import app.core.Prefs;

public class AndroidSettingsManager extends Prefs {
	public Context context;
	public SharedPreferences preferences;

	public AndroidSettingsManager(Context context) {
		this.context= context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Logger.debug("AndroidSettingsManager", "SettingsManager created");
	}

	@Override
	public boolean getBoolean(String key, boolean _default) {
        return preferences.getBoolean(key, _default);
	}

	@Override
	public long getTimestamp() {
		// firstInstallTime is in milliseconds since the epoch; 0 stands in when package info
		// cannot be read.
		PackageInfo packageInfo= getPackageInfo();
		if (packageInfo == null) {
			return 0;
		}
		return packageInfo.firstInstallTime;
	}

	@Override
	public float getFloat(String key, float fallback) {
		return preferences.getFloat(key, fallback);
	}

	@Override
	public int getInt(String key, int fallback) {
		return preferences.getInt(key, fallback);
	}

	@Override
	public long getLong(String key, long _default) {
		return preferences.getLong(key, _default);
	}

	@Override
	public String getString(String key, String _default) {
        return preferences.getString(key, _default);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> _default) {
		return preferences.getStringSet(key, _default);
	}

	@Override
	public String getAppVersion() {
		PackageInfo packageInfo= getPackageInfo();
		if (packageInfo == null) {
			// Null when the package cannot be resolved, mirroring the 0 returned by getTimestamp.
			return null;
		}
		return packageInfo.versionName;
	}

	@Override
	public void remove(String key) {
		// Because apply is asynchronous, a read right after this already sees the removal, but the
		// change may not yet be on disk.
		preferences.edit().remove(key).apply();
	}

	@Override
	public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(key, value);
        e.apply();
	}

	@Override
	public void putFloat(String key, float value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putFloat(key, value);
        e.apply();
	}

	@Override
	public void putInt(String key, int value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(key, value);
        e.apply();
	}

	@Override
	public void putLong(String key, long value) {
        SharedPreferences.Editor e= preferences.edit();
        e.putLong(key, value);
        e.apply();
	}

	@Override
	public void putString(String key, String value) {
        SharedPreferences.Editor e= preferences.edit();
        e.putString(key, value);
        e.apply();
	}
	
	public PackageInfo getPackageInfo() {
		try {
			// Flags 0 requests only basic package info; NameNotFoundException becomes null, which
			// the callers turn into 0 or null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
