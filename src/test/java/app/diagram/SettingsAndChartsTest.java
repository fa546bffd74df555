/*
 * Checks three things: that settings written through the API or straight into SharedPreferences
 * survive a new Prefs instance, that people are saved, soft-deleted and reloaded, and that the
 * last city falls back to a default. The helpers city() and person() build test data that other
 * tests in the package also use.
 */
package app.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Prefs;
import app.device.AndroidSettingsManager;
import app.render.AstroSettings;
import astro.model.Chart.ChartType;
import astro.model.Planet.PlanetType;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import remote.model.RemoteJsonModel;
import testing.TestApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndChartsTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /**
     * The gmt argument is the city's offset from GMT in hours.
     */
    static CityInfo city(String name, double latitude, double longitude, float gmt) {
        CityInfo city = new CityInfo();
        city.setName(name);
        city.setLatitude(latitude);
        city.setLongitude(longitude);
        city.setGmt(gmt);
        return city;
    }

    static BirthInfo person(String name) {
        Calendar date = Calendar.getInstance();
        // setCalendarFields takes a 0-based month here, so 4 is May.
        BirthInfo.setCalendarFields(date, 1984, 4, 12, 14, 30, 0);
        // The birth city is +2 hours; the second city, the residence, is -5.
        return new BirthInfo(name, date, city("Madrid, Spain", 40.4168, -3.7038, 2), city("Bogota, Colombia", 4.711, -74.0721, -5));
    }

    @Test
    public void settingsAreStoredAndSurviveARestart() {
        AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
        // Defaults before anything is stored: Placidus houses, a natal orb of 10, a transit orb of
        // 2 and the true node.
        assertEquals("PLACIDUS", settings.getHouseSystemName());
        assertEquals(10, settings.getAspectOrb(ChartType.NATAL));
        assertEquals(2, settings.getAspectOrb(ChartType.TRANSITS));
        assertFalse(settings.isMeanNodeUsed());
        // the settings screen writes its preferences itself
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("used.house.system", "EQUALS")
                .putBoolean("use.mean.node", true).putStringSet("used.aspects", new HashSet<>(Arrays.asList("TRINE")))
                .putStringSet(settings.getPlanetsKey(ChartType.NATAL), new HashSet<>(Arrays.asList("SUN", "MOON", "NOT_A_PLANET"))).commit();
        // These setters store through the settings object, unlike the raw preference writes above.
        settings.setAspectOrb(ChartType.NATAL, 6);
        settings.setCompareMode(true);
        settings.setWorkingDir("/sdcard/Astro");
        settings.setFirstPlanet(PlanetType.SATURN);
        Calendar today = Calendar.getInstance();
        // The offset of 7 is stored against today's date under this key.
        settings.setCityOffset("interpretations.quota", today, 7);

        // A new Prefs instance over the same preferences stands in for an app restart;
        // AstroSettings.create() reads everything back from it.
        Prefs.setInstance(new AndroidSettingsManager(app));
        AstroResourcesManager.AstroSettings restarted = AstroSettings.create();
        assertEquals("EQUALS", restarted.getHouseSystemName());
        assertTrue(restarted.isMeanNodeUsed());
        assertEquals(Collections.singleton("TRINE"), restarted.getUsedAspects());
        // The unknown name NOT_A_PLANET is dropped, and only the valid planets remain.
        assertEquals(new HashSet<>(Arrays.asList("SUN", "MOON")), restarted.getPlanetNames(ChartType.NATAL));
        assertEquals(6, restarted.getAspectOrb(ChartType.NATAL));
        assertTrue(restarted.isCompareMode());
        assertEquals("/sdcard/Astro", restarted.getWorkingDir());
        assertEquals(PlanetType.SATURN, restarted.getFirstPlanet());
        assertEquals(7, restarted.getCityOffsetMinutes("interpretations.quota", today));
        today.add(Calendar.DAY_OF_MONTH, 1);
        // The stored offset belongs to one day only, so the next day reads 0.
        assertEquals(0, restarted.getCityOffsetMinutes("interpretations.quota", today));

        restarted.setWorkingDir(null);
        // Clearing the working folder falls back to the app's external files directory.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), restarted.getWorkingDir());
    }

    @Test
    public void personsAreSavedListedSoftDeletedAndReloaded() throws Exception {
        AstroResourcesManager.saveChart(person("Ana"), true);
        AstroResourcesManager.saveChart(person("Luis"), true);
        // Deleting only marks the entry; the counts below still include it.
        AstroResourcesManager.deleteChart("Luis");

        // Clearing the cache forces the charts to be read back from storage.
        AstroResourcesManager.charts = null;
        List<BirthInfo> active = AstroResourcesManager.getActiveCharts();
        // Deleted people are left out of the active list.
        assertEquals(1, active.size());
        BirthInfo ana = active.get(0);
        assertEquals("Ana", ana.getName());
        assertEquals("Bogota, Colombia", ana.getResidence().getName());
        assertEquals(-74.0721, ana.getResidence().getLongitude(), 1e-9);
        assertEquals(2f, ana.getCity().getGmt(), 0);
        // The birth moment must round-trip to the exact millisecond.
        assertEquals(person("Ana").getGMTDate().getTimeInMillis(), ana.getGMTDate().getTimeInMillis());
        assertTrue(AstroResourcesManager.charts.get("Luis").isDeleted());
        // countCharts includes the soft-deleted entry, so it returns 2.
        assertEquals(2, AstroResourcesManager.countCharts());

        // A person serialised to JSON and loaded back must compare as the same.
        BirthInfo fromFile = AstroResourcesManager.loadChartFile(RemoteJsonModel.toJson(person("Eva")));
        assertTrue(fromFile.areTheSame(person("Eva")));
    }

    @Test
    public void lastCityFallsBackToTheBundledDefault() {
        // With no stored last city, the bundled default is returned.
        assertEquals("Greenwich, United Kingdom", AstroResourcesManager.getLastCityInfo().getName());
        AstroResourcesManager.setLastCityInfo(city("Lima, Peru", -12.05, -77.04, -5));
        assertEquals("Lima, Peru", AstroResourcesManager.getLastCityInfo().getName());
        // A fresh app has no last birth chart.
        assertNull(AstroResourcesManager.getLastBirthChart());
    }
}
