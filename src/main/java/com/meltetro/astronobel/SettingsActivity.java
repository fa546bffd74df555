/*
 * Hosts the app's preference screens. Headers are built from an XML resource and shown beside the
 * settings on extra-large screens. Only five named fragment classes may be loaded. Each nested
 * fragment inflates its own preference XML; where choices come from enums, it fills labels from
 * string resources and values from enum names, then marks what AstroResourcesManager settings
 * currently hold. Constructing the activity replaces the process-wide uncaught-exception handler
 * with one that reports the error, closes the activity and hands off to the application's default
 * handler.
 */
package com.meltetro.astronobel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import app.core.AppEnv;
import app.core.FileUtils;
import app.core.Logger;
import app.core.PollHelper;
import app.core.UiUtils;
import app.diagram.AstroResourcesManager;

import astro.model.AspectType;
import astro.model.Chart;
import astro.model.House;
import astro.model.Planet;

import app.prefs.DelegatingPreferenceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A {@link DelegatingPreferenceActivity} which presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends DelegatingPreferenceActivity {

    // region -------------------------------------------------- CORE INFO --------------------------------------------------
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        // The log entry and error report are made before finish and before the application's
        // default handler runs, so the report is already sent when control passes on.
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Logger.logException("SettingsActivity", "Uncaught exception in SettingsActivity.", e);
            UiUtils.sendErrorReport(SettingsActivity.this, e);
            finish();
            AstroApplication.defaultExceptionHandler.uncaughtException(t, e);
        }
    };

    public SettingsActivity() {
        // Thread.setDefaultUncaughtExceptionHandler is static. It affects every thread in the
        // process and stays in place after this activity is gone, until some other code sets a
        // different handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // Masks out the screen-size bits and compares them with XLARGE. Large and smaller layouts
        // give false and so get the single-list layout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public final void setUpHomeButton() {
        // Show the Up button in the action bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With no support action bar, the Up button is simply not shown.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only these five class names may be instantiated as fragments for this activity. Any
        // other name, including null, yields false because equals(null) is false.
        if (PreferenceFragment.class.getName().equals(fragmentName))
            return true;
        else if (ColorsPreferences.class.getName().equals(fragmentName))
            return true;
        else if (GeneralPreferences.class.getName().equals(fragmentName))
            return true;
        else if (PlanetsInclussionPreferences.class.getName().equals(fragmentName))
            return true;
        else return ChartsPreferences.class.getName().equals(fragmentName);
    }

    /**
     * Set up the action bar, adding an Up button to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("SettingsActivity", "Creating SettingsActivity.");
        // The theme is applied before super.onCreate so that the views the base class creates
        // already use it.
        UiUtils.applyTheme(this, true);
        super.onCreate(savedInstanceState);
        setUpHomeButton();
    }

    // endregion
    // region -------------------------------------------------- HEADERS --------------------------------------------------

    /**
     * Uses the multi-pane layout on extra-large screens.
     */
    @Override
    public boolean onIsMultiPane() {
        // Tablets in the LARGE size class still get a single pane, since isLargeScreen requires
        // XLARGE.
        return isLargeScreen(this);
    }

    /**
     * Loads the set of header resources.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }
    // endregion

    // region -------------------------------------------------- MENU --------------------------------------------------

    /**
     * Called when an item of top menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled like Back, returning to the previous screen instead of starting a
            // parent activity.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    // endregion

    // region -------------------------------------------------- PREFERENCES --------------------------------------------------

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferences extends PreferenceFragment {

        /**
         * Shows the current value of getWorkingDir as the summary of the
         * "working.directory" item; tapping it calls setWorkingDir(null) and then starts
         * ValidatePermissionsActivity in a new task.
         */
        public final void setupWorkingDirectory() {
            final AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
            String path = settings.getWorkingDir();
            settings.setWorkingDir(path);
            Preference preference = findPreference("working.directory");
            preference.setSummary(FileUtils.toDisplayPath(path));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settings.setWorkingDir(null);
                    UiUtils.startActivityNewTask(getActivity(), ValidatePermissionsActivity.class, null);
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before any findPreference call below, since findPreference
            // returns null for keys not yet added.
            addPreferencesFromResource(R.xml.pref_general);
            // Needed so this fragment receives onOptionsItemSelected for the Up button.
            setHasOptionsMenu(true);
            findPreference("rate.astronobel").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // As with the other click handlers here, returning false lets default
                    // preference handling continue after the poll is shown.
                    PollHelper.showRatePoll(getActivity());
                    return false;
                }
            });
            findPreference("logs.send").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UiUtils.sendErrorLog(getActivity(), getString(R.string.settings_send_logs_rationale), null);
                    return false;
                }
            });
            UiUtils.setupThemePreference(this, getActivity());
            // Runs last so that the working.directory preference already exists when its summary
            // and listener are set.
            setupWorkingDirectory();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Up from this fragment opens a new SettingsActivity instead of popping back,
                // unlike the activity's own Up handling.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PlanetsInclussionPreferences extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_planets_inclusions);
            setHasOptionsMenu(true);
            AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
            // Entry values are enum names, and labels are string resources looked up under those
            // same names.
            Set<String> names = UiUtils.toNameSet(Planet.PlanetType.values());
            // Labels are built from this same array, which keeps entries[i] paired with
            // entryValues[i] whatever order the set iterates in.
            CharSequence[] charSequences = names.toArray(new CharSequence[0]);
            List<String> labels = new ArrayList<>();
            for (CharSequence str : charSequences) {
                labels.add(AppEnv.getInstance().getStringResource(str.toString()));
            }
            // Both arrays are reused by every chart type's preference below.
            CharSequence[] entries = labels.toArray(new String[0]);
            // Each chart type here must have a MultiSelectListPreference in
            // pref_planets_inclusions under the key returned by getPlanetsKey, otherwise the
            // cast or the setter below fails.
            Chart.ChartType[] chartTypes = new Chart.ChartType[]{
                    Chart.ChartType.CURRENT_SKY,
                    Chart.ChartType.PLANET_IN_POSITION,
                    Chart.ChartType.NATAL,
                    Chart.ChartType.TRANSITS,
                    Chart.ChartType.LIFE_EVENTS,
                    Chart.ChartType.SOLAR_RETURN,
                    Chart.ChartType.MOON_RETURN,
                    Chart.ChartType.ECLIPSES_INFLUENCES,
                    Chart.ChartType.SECONDARY_PROGRESSIONS,
                    Chart.ChartType.NATAL_CORRECTION,
                    Chart.ChartType.SYNASTRY,
                    Chart.ChartType.COMPOSITE_CHART,
                    Chart.ChartType.ASTRO_CARTOGRAPHY,
            };
            for (Chart.ChartType chartType : chartTypes) {
                Set<String> planets = settings.getPlanetNames(chartType);
                MultiSelectListPreference listPreference = (MultiSelectListPreference) findPreference(settings.getPlanetsKey(chartType));
                listPreference.setEntries(entries);
                listPreference.setEntryValues(charSequences);
                // Marks as checked the planet names that settings hold for this chart type.
                listPreference.setValues(planets);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Same Up handling as GeneralPreferences: a new SettingsActivity is started.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ColorsPreferences extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_colors);
            // This screen has no enum-driven lists, so the XML alone defines it.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ChartsPreferences extends PreferenceFragment {
        public final void populateHouseSystem() {
            // The cast requires used.house.system to be a ListPreference in
            // pref_charts_configurations.
            ListPreference listPreference = (ListPreference) findPreference("used.house.system");
            CharSequence[] charSequences = UiUtils.toNameSet(House.HouseSystem.values()).toArray(new CharSequence[0]);
            List<String> labels = new ArrayList<>();
            for (CharSequence str : charSequences) {
                labels.add(AppEnv.getInstance().getStringResource(str.toString()));
            }
            CharSequence[] entries = labels.toArray(new String[0]);
            listPreference.setEntries(entries);
            listPreference.setEntryValues(charSequences);
            // Selects the stored house system by name. It must equal one of the enum names used as
            // entry values for a row to show as chosen.
            listPreference.setValue(AstroResourcesManager.getSettings().getHouseSystemName());
        }

        public final void populateAspects() {
            Set<String> names = UiUtils.toNameSet(AspectType.values());
            CharSequence[] charSequences = names.toArray(new CharSequence[0]);
            List<String> labels = new ArrayList<>();
            for (CharSequence str : charSequences) {
                labels.add(AppEnv.getInstance().getStringResource(str.toString()));
            }
            CharSequence[] entries = labels.toArray(new String[0]);
            Set<String> aspects = AstroResourcesManager.getSettings().getUsedAspects();
            // The cast requires used.aspects to be a MultiSelectListPreference; entries and values
            // come from the same array, as in populateHouseSystem.
            MultiSelectListPreference listPreference = (MultiSelectListPreference) findPreference("used.aspects");
            listPreference.setEntries(entries);
            listPreference.setEntryValues(charSequences);
            listPreference.setValues(aspects);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_charts_configurations);
            setHasOptionsMenu(true);
            AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
            SwitchPreference switchPreference = (SwitchPreference) findPreference("use.mean.node");
            // Each switch is set from settings so it shows the stored value rather than its XML
            // default.
            switchPreference.setChecked(settings.isMeanNodeUsed());
            switchPreference = (SwitchPreference) findPreference("include.planet.degrees");
            switchPreference.setChecked(settings.isPlanetDegreesIncluded());
            switchPreference = (SwitchPreference) findPreference("include.decan");
            switchPreference.setChecked(settings.isDecanIncluded());
            // Both helpers call findPreference, so they must run after addPreferencesFromResource.
            populateHouseSystem();
            populateAspects();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    // endregion
}
