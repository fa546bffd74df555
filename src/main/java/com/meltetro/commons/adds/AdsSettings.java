/*
 * Reads and writes ad-related settings through the Prefs singleton, with one getter and one setter
 * per value. Per-component values use keys built from both arguments, so "a" and "banner" give
 * "a.banner.last.implementation". The remaining values use fixed keys.
 */
package com.meltetro.commons.adds;

import app.core.Prefs;

public class AdsSettings {
    public String getLastImplementation(String stackTraceElement, String componentName) {
        return Prefs.getInstance().getString(stackTraceElement + "." + componentName + ".last.implementation", null);
    }

    /**
     * Defaults to 0 when no switch time has been stored.
     */
    public long getLastSwitchedTime(String stackTraceElement, String componentName) {
        return Prefs.getInstance().getLong(stackTraceElement + "." + componentName + ".last.switched", 0L);
    }

    public int getNextAddIncrement() {
        // Defaults to 4 until setNextAddIncrement stores a value.
        return Prefs.getInstance().getInt("instance.nextIncrement", 4);
    }

    public long getNextAddShowTime() {
        // With nothing stored, the default is the current time, so the next show time reads as
        // now.
        return Prefs.getInstance().getLong("instance.nextShowTime", System.currentTimeMillis());
    }

    public boolean isPaidOptionsEnabled() {
        return Prefs.getInstance().getBoolean("paid.options.enabled", false);
    }

    public void setLastImplementation(String stackTraceElement, String componentName, String value) {
        Prefs.getInstance().putString(stackTraceElement + "." + componentName + ".last.implementation", value);
    }

    public void setLastSwitchedTime(String stackTraceElement, String componentName, long timeInMilis) {
        Prefs.getInstance().putLong(stackTraceElement + "." + componentName + ".last.switched", timeInMilis);
    }

    public void setNextAddIncrement(int increment) {
        Prefs.getInstance().putInt("instance.nextIncrement", increment);
    }

    public void setNextAddShowTime(long timeInMillis) {
        Prefs.getInstance().putLong("instance.nextShowTime", timeInMillis);
    }

    public void setPaidOptionsEnabled(boolean enabled) {
        Prefs.getInstance().putBoolean("paid.options.enabled", enabled);
    }
}
