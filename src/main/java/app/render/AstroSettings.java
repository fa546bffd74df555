/*
 * Reads and writes chart and app settings through the Prefs singleton, using fixed string keys
 * with a default for each key when nothing is stored. Getters and setters are paired on shared
 * keys, so a value written by one setter is read back by its matching getter. Static tables built
 * once at class load hold the per-chart default planet lists, a color table keyed by enum names
 * and named keys, and the default aspect names. Colors resolve in a set order: a stored preference
 * override first, then the static table, then the "default" entry. The remote JSON model behind
 * getCharts is loaded lazily and is retried while it is still null.
 */
package app.render;

import android.graphics.Color;

import astro.model.AspectType;
import astro.model.Chart;
import astro.model.Element;
import astro.model.House;
import astro.model.Modality;
import astro.model.Planet;
import astro.model.Sign;

import app.chart.ChartUtils;
import app.diagram.AstroResourcesManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.AppEnv;
import app.core.Logger;
import app.core.Prefs;
import app.core.SubscriptionKeys;
import app.core.UiUtils;
import remote.model.RemoteJsonModel;

/**
 * Instances keep only the cache field. Every other setting lives in Prefs or in static tables, so
 * separate instances read and write the same values.
 */
public class AstroSettings implements AstroResourcesManager.AstroSettings {

    /**
     * Holds the loaded remote model and stays null until a load succeeds.
     */
    public RemoteJsonModel cache;

    /**
     * Fixed-size list from Arrays.asList, assigned once at the end of the static block and copied
     * into a new set whenever getUsedAspects needs a default.
     */
    public static final List<String> defaultAspectKeys;
    /**
     * One key space shared by names from several enums and by named keys such as "COLOR_LINES"; a
     * later put with an equal name replaces the earlier color.
     */
    public static Map<String, Integer> colorsByKey;
    /**
     * Filled only in the static block. Chart types with no entry fall back to the NATAL list in
     * getPlanetNames.
     */
    public static Map<Chart.ChartType, Planet.PlanetType[]> planetsByChart = new HashMap<>();



    /**
     * Each call builds a new instance, and so also opens a new remote model.
     */
    public static AstroResourcesManager.AstroSettings create(){
        return new AstroSettings();
    }

    /**
     * Each instance opens the remote JSON model itself. If that throws, the exception is logged
     * and cache stays null, so getCharts tries again.
     */
    public AstroSettings(){

        try {
            if (cache == null){
                cache = new RemoteJsonModel("astrology", "astro-model-8.json");
            }
        }catch(Exception ex){
            Logger.logException("AstroSetting", "ERROR", ex);
        }
    }

    private Prefs getPrefs(){
        return Prefs.getInstance();
    }

    @Override
    public String getHouseSystemName(){
        // Returns the stored house system enum name, defaulting to PLACIDUS.
        return getPrefs().getString("used.house.system", House.HouseSystem.PLACIDUS.name());
    }

    @Override
    public int getViewMode() {
        // Shares the "current.chart.type" key with setViewMode, so a value written there is
        // read back here.
        return getPrefs().getInt("current.chart.type",0);
    }


    /**
     * Iterates the enum rather than the input, so the result follows enum declaration order
     * whatever order the names came in, and names matching no constant are dropped; a saved
     * {"MOON", "FOO"} yields just MOON.
     */
    public final Set<Planet.PlanetType> toPlanets(Set<String> names){
        Set<Planet.PlanetType> allPlanets = new LinkedHashSet<>();
        for (Planet.PlanetType planet : Planet.PlanetType.values()){
            if (names.contains(planet.name())){
                allPlanets.add(planet);
            }
        }
        return allPlanets;
    }

    @Override
    public boolean isMeanNodeUsed(){
        // Defaults to false when nothing has been stored.
        return getPrefs().getBoolean("use.mean.node", false);
    }

    @Override
    public boolean isPlanetDegreesIncluded() {
        // Defaults to true when nothing has been stored.
        return getPrefs().getBoolean("include.planet.degrees", true);
    }


    @Override
    public void setCurrentChartIndex(int i) {
        // Writes "current.chart", which getCurrentChartIndex reads. getCartographyHouseIndex reads a
        // different key.
        getPrefs().putInt("current.chart", i);
    }

    @Override
    public int getCartographyHouseIndex(){
        // Reads the key that setCartographyHouseIndex writes.
        return getPrefs().getInt("current.cartograhpy.house", 0);
    }

    @Override
    public int getDefaultMapZoom(){
        // Stored as a string and parsed on every read, so the default "7" gives 7; a stored
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(getPrefs().getString("map.default.zoom", String.valueOf(7)));
    }

    @Override
    public void setCartographyHouseIndex(int index){
        getPrefs().putInt("current.cartograhpy.house", index);
    }

    @Override
    public Set<String> getUsedAspects(){
        // When nothing is stored, the default is a new LinkedHashSet built from the five default
        // aspect names.
        return getPrefs().getStringSet("used.aspects",new LinkedHashSet<String>(defaultAspectKeys));
    }

    @Override
    public boolean isCompareMode(){
        // Reads the same key that setCompareMode writes.
        return getPrefs().getBoolean("current.include.natal", false);
    }

    @Override
    public int getCurrentChartIndex(){
        // With no stored index, returns the ordinal of CURRENT_SKY.
        return getPrefs().getInt("current.chart", Chart.ChartType.CURRENT_SKY.ordinal());
    }

    @Override
    public void setViewMode(int viewMode){
        getPrefs().putInt("current.chart.type", viewMode);
    }


    @Override
    public long getLastCheckTime(){
        // Returns 0 when no time has been stored under "last.products.sync".
        return getPrefs().getLong("last.products.sync", 0);
    }

    @Override
    public long getLastSyncTime() {
        // Returns 0 when no time has been stored under "last.charts.sync".
        return getPrefs().getLong("last.charts.sync", 0);
    }

    @Override
    public void setLastCheckTime(long time){
        getPrefs().putLong("last.products.sync", time);
    }

    @Override
    public void setLastSyncTime(long time) {
          getPrefs().putLong("last.charts.sync", time);
    }

    @Override
    public void setCompareMode(boolean compareMode) {
        getPrefs().putBoolean("current.include.natal", compareMode);
    }

    @Override
    public String getLastCityJson(){
        // Returns null when no city has been stored; hasLastCity depends on that.
        return getPrefs().getString("last.city", null);
    }

    @Override
    public void setLastCityJson(String json){
        getPrefs().putString("last.city", json);
    }

    @Override
    public boolean hasLastCity(){
        // Checks only for null, so a stored empty string counts as a saved city.
        return getLastCityJson() != null;
    }

    @Override
    public void setOffsetForCity(String cityJson, Calendar value, Float gmtOffsets){

        // Builds the key from the city JSON, plus "." and the formatted date when a date is given,
        // and setGmt then adds the "gmt." prefix. The Float is unboxed into setGmt's float
        // parameter, so passing null throws NullPointerException.
        setGmt(cityJson  +(value == null?"": "."+ SubscriptionKeys.formatDate(value)), gmtOffsets);
    }

    @Override
    public Float getOffsetForCity(String cityJson, Calendar value){

        // Must be called with the same city JSON and a date that formats the same way as the
        // earlier setOffsetForCity call, or the key differs and the result is null.
        return getGmt(cityJson + (value == null?"": "." + SubscriptionKeys.formatDate(value)));
    }

    public final Float getGmt(String json){

        // Integer.MAX_VALUE marks an offset that was never stored
        float gmt = getPrefs().getFloat("gmt."+json, Integer.MAX_VALUE);
        // The int sentinel is widened to float here exactly as it was for the getFloat default, so
        // an unset key compares equal and returns null.
        return gmt  == Integer.MAX_VALUE?null:gmt;
    }

    public final void setGmt(String json, float gmt){

        // The "gmt." prefix keeps these offsets apart from the plain hash-and-date keys used by
        // setCityOffset.
        getPrefs().putFloat("gmt." + json, gmt);
    }


    @Override
    public void removeCity(String name) {

        // Removes exactly the key passed in; no prefix or date suffix is added.
        getPrefs().remove(name);
    }

    @Override
    public void setWorkingDir(String path) {
        getPrefs().setWorkingDirectory(path);
    }

    @Override
    public void setFirstPlanet(Planet.PlanetType planet) {
        // Writes the same key as setCurrentTransitPlanet, which getFirstPlanet reads.
        setCurrentTransitPlanet(planet);
    }

    @Override
    public void setSecondPlanet(Planet.PlanetType planet) {
        // Writes the same key as setEclipsePlanet, which getSecondPlanet reads.
        setEclipsePlanet(planet);
    }

    @Override
    public boolean hasPremium() {
        return ChartUtils.isPremium();
    }

    @Override
    public void setCurrentTransitPlanet(Planet.PlanetType planet) {

        // Stores the ordinal, so reordering the PlanetType enum changes which planet a stored
        // value means.
        getPrefs().putInt("current.planetTransit", planet.ordinal());
    }

    @Override
    public void setEclipsePlanet(Planet.PlanetType planet) {

        getPrefs().putInt("current.planetEclipse", planet.ordinal());
    }


    @Override
    public Planet.PlanetType getFirstPlanet() {

        // The default 1 selects the second constant in declaration order. A stored ordinal outside
        // the enum's range makes the array index throw ArrayIndexOutOfBoundsException.
        int planet = getPrefs().getInt("current.planetTransit", 1);

        return Planet.PlanetType.values()[planet];
    }

    @Override
    public Planet.PlanetType getSecondPlanet() {

        // Same ordinal rule as getFirstPlanet, applied to the eclipse key.
        int planet = getPrefs().getInt("current.planetEclipse", 1);

        return Planet.PlanetType.values()[planet];
    }

    @Override
    public void setZoomLevel(float v) {

        // Stored as a whole-number percent string and truncated toward zero, so 1.257 is stored as
        // "125" and read back as 1.25.
        getPrefs().putString("interpretations.zoom", String.valueOf((int)(v * 100)));
    }

    @Override
    public float getZoomLevel() {

        // Divides the stored percent by 100, so the default "130" gives 1.3.
        return Float.parseFloat(getPrefs().getString("interpretations.zoom", String.valueOf(130)))/100f;
    }

    @Override
    public boolean isDecanIncluded() {
        // Defaults to true when nothing has been stored.
        return getPrefs().getBoolean("include.decan", true);
    }

    @Override
    public void setLastPlanetReturnJson(String jsonPlanetReturn) {
        getPrefs().putString("last.planet.return", jsonPlanetReturn);
    }

    @Override
    public void setLastBirthJson(String jsonBirthData) {
        getPrefs().putString("last.birth.chart", jsonBirthData);
    }

    @Override
    public String getLastPlanetReturnJson(){
        // Returns null when nothing has been stored.
        return getPrefs().getString("last.planet.return", null);
    }

    @Override
    public String getLastBirthJson(){
        // Returns null when nothing has been stored.
        return getPrefs().getString("last.birth.chart", null);
    }

    public String getDefaultWorkingDir(){
        return AppEnv.getInstance().getExternalFilesDirPath();
    }



    @Override
    public String getWorkingDir(){
        String wd = getPrefs().getWorkingDirectory(); //retrive the path from preference
        // The fallback path is not saved back, so each call logs again until setWorkingDir stores
        // a path.
        if (wd == null){
            wd = getDefaultWorkingDir();
            Logger.info("AstroSetting", "Working dir not defined, using default " + wd);
        }
        return wd;
    }


    @Override
    public Map getCharts() {
        Map charts = null;
        // Retries the load when the constructor failed. Only IOException is caught here, so any
        // other exception from the model constructor propagates to the caller.
        if (cache == null) {
            try {
                cache = new RemoteJsonModel("astrology", "astro-model-8.json");
            } catch (IOException ex) {
                Logger.logException("AstroSetting", "ERROR", ex);
                // Callers get null rather than an empty map when the model cannot be loaded.
                return null;
            }
        }
        // The cached model is cast to a raw Map; a model that is not a Map throws
        // ClassCastException.
        charts = (Map)cache.getModel();
        return charts;
    }

    @Override
    public String getPlanetsKey(Chart.ChartType chart){

        // Chart types with no case here, such as CURRENT_SKY_WATCH and HOUSES_CUSPIDS, fall out of
        // the switch to the natal key and share the natal selection. A null chart throws
        // NullPointerException at the switch.
        switch (chart){
            case NATAL: return "natal.chart.planets";
            case CURRENT_SKY: return "current.chart.planets";
            case SOLAR_RETURN: return "solar.chart.planets" ;
            case MOON_RETURN: return "lunar.chart.planets";
            case TRANSITS: return "transits.chart.planets";
            case SYNASTRY: return "synastry.chart.planets";
            case TRANSITS_BY_PLANET: return "myphases.chart.planets" ;
            case NATAL_CORRECTION: return "correction.chart.planets";
            case ECLIPSES_INFLUENCES: return "eclipse.chart.planets" ;
            case SECONDARY_PROGRESSIONS: return "progression.chart.planets" ;
            case LIFE_EVENTS: return "life.events.chart.planets" ;
            case HOROSCOPE: return "horoscope.chart.planets";
            case COMPOSITE_CHART: return "composite.chart.planets";
            case ASTRO_CARTOGRAPHY: return "astrocartography.chart.planets" ;
            case PLANET_IN_POSITION: return "planet.return.planets";
        }
        return "natal.chart.planets";
    }


    @Override
    public Set<String> getPlanetNames(Chart.ChartType chart){

        String key = getPlanetsKey(chart);

        // A stored selection always takes priority over the static defaults.
        Set<String> planets = getPrefs().getStringSet(key, null);
        if (planets != null){
            // Passing the stored names through toPlanets drops stale names and puts the rest in
            // enum order. An empty stored set gives an empty result, not the defaults.
            return UiUtils.toNameSet(toPlanets(planets).toArray(new Planet.PlanetType[0]));
        }


        // For example, TRANSITS_BY_PLANET has no entry in the static map, so with nothing stored
        // it gets the NATAL list.
        Planet.PlanetType [] expected = planetsByChart.get(chart);
        if (expected != null){
            return UiUtils.toNameSet(expected);
        }
        return UiUtils.toNameSet(planetsByChart.get(Chart.ChartType.NATAL));
    }



    static {

        // Runs once at class load, after the field initializer has created the HashMap.
        // CURRENT_SKY and CURRENT_SKY_WATCH get equal contents but separate arrays.
        planetsByChart.put(Chart.ChartType.CURRENT_SKY, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});
        planetsByChart.put(Chart.ChartType.CURRENT_SKY_WATCH, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});


        planetsByChart.put(Chart.ChartType.PLANET_IN_POSITION, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE,Planet.PlanetType.SOUTH_LUNAR_NODE, Planet.PlanetType.CHIRON, Planet.PlanetType.LILITH, Planet.PlanetType.CERES, Planet.PlanetType.PALLAS, Planet.PlanetType.JUNO, Planet.PlanetType.VESTA });

        // This entry must stay in the map, because getPlanetNames falls back to it for every chart
        // type with no entry of its own.
        planetsByChart.put(Chart.ChartType.NATAL, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.CHIRON, Planet.PlanetType.FORTUNE});

        planetsByChart.put(Chart.ChartType.TRANSITS, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});
        planetsByChart.put(Chart.ChartType.LIFE_EVENTS, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});


        planetsByChart.put(Chart.ChartType.SOLAR_RETURN, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});
        planetsByChart.put(Chart.ChartType.MOON_RETURN, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});

        planetsByChart.put(Chart.ChartType.ECLIPSES_INFLUENCES, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.CHIRON});
        planetsByChart.put(Chart.ChartType.SECONDARY_PROGRESSIONS, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.FORTUNE});
        planetsByChart.put(Chart.ChartType.NATAL_CORRECTION, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO});
        planetsByChart.put(Chart.ChartType.SYNASTRY, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});
        planetsByChart.put(Chart.ChartType.COMPOSITE_CHART, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.FORTUNE});
        // Lists MOON before SUN; this array order is the order passed to toNameSet.
        planetsByChart.put(Chart.ChartType.HOROSCOPE, new Planet.PlanetType[]{Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.SUN, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO});
        planetsByChart.put(Chart.ChartType.ASTRO_CARTOGRAPHY, new Planet.PlanetType[]{Planet.PlanetType.SUN, Planet.PlanetType.MOON, Planet.PlanetType.MERCURY, Planet.PlanetType.VENUS, Planet.PlanetType.MARS, Planet.PlanetType.JUPITER, Planet.PlanetType.SATURN, Planet.PlanetType.URANUS, Planet.PlanetType.NEPTUNE, Planet.PlanetType.PLUTO, Planet.PlanetType.NORTH_LUNAR_NODE, Planet.PlanetType.CHIRON, Planet.PlanetType.FORTUNE});


        // Assigned here rather than at its declaration, so it stays null until the class is
        // initialized.
        colorsByKey = new HashMap<>();


        // Parsed with Android's Color.parseColor; the eight-digit strings carry an alpha byte
        // ahead of the red, green and blue bytes.
        int shortBlueColor = Color.parseColor("#7777ff");

        int shortShiftedBlueColor = Color.parseColor("#0000aa");
        int shortCardinalColor = Color.parseColor("#fcf2ed");
        int shortFixedColor = Color.parseColor("#f9f5f4");
        int shortMutableColor = Color.parseColor("#edf2fc");
        int shortBlueTransparentColor = Color.parseColor("#447777ff");
        int shortGreenTransparentColor = Color.parseColor("#44446444");
        int shortBrownColor = Color.parseColor("#804044");
        int shortBlackColor = Color.parseColor("#000000");

        int shortAirColor = Color.parseColor("#e8feff");
        int shortWaterColor = Color.parseColor("#c8deff");
        int shortFireColor = Color.parseColor("#ffdbcc");
        int shortEarthColor = Color.parseColor("#f2e8df");

        int shortRedColor = Color.parseColor("#ff7777");
        int shortGreenColor = Color.parseColor("#446444");

        int shortGreySadeColor = Color.parseColor("#EEEEEE");


        int shortWhiteColor = Color.parseColor("#fbf9fa");
        int shortLightBrownColor = Color.parseColor("#7a6f6b");

        int shortTransparentRedColor = Color.parseColor("#44ff7777");
        int shortTransparentBlackColor = Color.parseColor("#99ffdbcc");


        // getColor falls back to this entry for any unknown key. Without it, the lookup would
        // yield null and unboxing it would throw NullPointerException.
        colorsByKey.put("default", shortBlackColor);
        colorsByKey.put("COLOR_RED", shortRedColor);
        colorsByKey.put("COLOR_GREEN", shortGreenColor);
        colorsByKey.put("COLOR_BLUE", shortBlueColor);


        // Modality keys use the enum constant names.
        colorsByKey.put(Modality.CARDINAL.name(), shortCardinalColor);
        colorsByKey.put(Modality.FIXED.name(), shortFixedColor);
        colorsByKey.put(Modality.MUTABLE.name(), shortMutableColor);

        colorsByKey.put(Element.AIR.name(), shortAirColor);
        colorsByKey.put(Element.EARTH.name(), shortEarthColor);
        colorsByKey.put(Element.WATER.name(), shortWaterColor);
        colorsByKey.put(Element.FIRE.name(), shortFireColor);

        // Polarity reuses the element colors: NEGATIVE gets the water color and POSITIVE gets the
        // fire color.
        colorsByKey.put(Sign.Polarity.NEGATIVE.name(), shortWaterColor);
        colorsByKey.put(Sign.Polarity.POSITIVE.name(), shortFireColor);

        colorsByKey.put("SADE_SATI", shortTransparentBlackColor);

        colorsByKey.put("COLOR_WHEEL", shortWhiteColor);
        colorsByKey.put("COLOR_LINES", shortLightBrownColor);
        colorsByKey.put("COLOR_SHADOWS", Color.GRAY);
        // With its "b" suffix, getBackgroundColor("COLOR_DISABLED") reads this entry, while
        // getForegroundColor("COLOR_DISABLED") reads the LTGRAY entry below.
        colorsByKey.put("COLOR_DISABLEDb", shortGreySadeColor);
        colorsByKey.put("COLOR_DISABLED", Color.LTGRAY);
        colorsByKey.put("COLOR_TEXTS", shortBlackColor);

        // Planet colors are keyed by bare enum names, in the same key space as signs and aspects.
        colorsByKey.put(Planet.PlanetType.SUN.name(), shortRedColor);
        colorsByKey.put(Planet.PlanetType.MOON.name(), shortShiftedBlueColor);
        colorsByKey.put(Planet.PlanetType.MERCURY.name(), shortGreenColor);
        colorsByKey.put(Planet.PlanetType.VENUS.name(), shortGreenColor);
        colorsByKey.put(Planet.PlanetType.MARS.name(),shortRedColor);

        colorsByKey.put(Planet.PlanetType.JUPITER.name(),shortRedColor);

        colorsByKey.put(Planet.PlanetType.SATURN.name(),shortShiftedBlueColor);
        colorsByKey.put(Planet.PlanetType.URANUS.name(),shortBrownColor);
        colorsByKey.put(Planet.PlanetType.NEPTUNE.name(),shortShiftedBlueColor);
        colorsByKey.put(Planet.PlanetType.PLUTO.name(),shortBlackColor);
        colorsByKey.put(Planet.PlanetType.NORTH_LUNAR_NODE.name(),shortRedColor);
        colorsByKey.put(Planet.PlanetType.SOUTH_LUNAR_NODE.name(),shortBlueColor);
        colorsByKey.put(Planet.PlanetType.FORTUNE.name(),shortBlackColor);
        // Uses the platform RED constant rather than a parsed color.
        colorsByKey.put(Planet.PlanetType.MISFORTUNE.name(),Color.RED);
        colorsByKey.put(Planet.PlanetType.CHIRON.name(),shortGreenColor);

        colorsByKey.put(Planet.PlanetType.LILITH.name(),shortBlackColor);

        colorsByKey.put(Planet.PlanetType.CERES.name(),shortGreenColor);
        colorsByKey.put(Planet.PlanetType.PALLAS.name(),shortGreenColor);
        colorsByKey.put(Planet.PlanetType.JUNO.name(),shortGreenColor);
        colorsByKey.put(Planet.PlanetType.VESTA.name(),shortGreenColor);


        // Background colors follow the sign's element. Keys with the "b" suffix are read through
        // getBackgroundColor.
        colorsByKey.put(Sign.ARIES.name() + "b", shortFireColor);
        colorsByKey.put(Sign.TAURUS.name()+ "b",shortEarthColor);
        colorsByKey.put(Sign.GEMINI.name() + "b",shortAirColor);
        colorsByKey.put(Sign.CANCER.name()+ "b",shortWaterColor);
        colorsByKey.put(Sign.LEO.name() + "b",shortFireColor);
        colorsByKey.put(Sign.VIRGO.name() + "b",shortEarthColor);
        colorsByKey.put(Sign.LIBRA.name() + "b",shortAirColor);
        colorsByKey.put(Sign.SCORPIO.name() + "b",shortWaterColor);
        colorsByKey.put(Sign.SAGITTARIUS.name() + "b",shortFireColor);
        colorsByKey.put(Sign.CAPRICORN.name() + "b",shortEarthColor);
        colorsByKey.put(Sign.AQUARIUS.name() + "b",shortAirColor);
        colorsByKey.put(Sign.PISCES.name() + "b",shortWaterColor);


        // Foreground colors per sign, read through getForegroundColor or getColor with the bare sign
        // name.
        colorsByKey.put(Sign.ARIES.name(), shortRedColor);
        colorsByKey.put(Sign.TAURUS.name(),shortGreenColor);
        colorsByKey.put(Sign.GEMINI.name(),shortBrownColor);
        colorsByKey.put(Sign.CANCER.name(),shortShiftedBlueColor);
        colorsByKey.put(Sign.LEO.name(),shortRedColor);
        colorsByKey.put(Sign.VIRGO.name(),shortGreenColor);
        colorsByKey.put(Sign.LIBRA.name(),shortBrownColor);
        colorsByKey.put(Sign.SCORPIO.name(),shortShiftedBlueColor);
        colorsByKey.put(Sign.SAGITTARIUS.name(),shortRedColor);
        colorsByKey.put(Sign.CAPRICORN.name(),shortGreenColor);
        colorsByKey.put(Sign.AQUARIUS.name(),shortBrownColor);
        colorsByKey.put(Sign.PISCES.name(), shortShiftedBlueColor);


        // The five default aspects get opaque colors.
        colorsByKey.put(AspectType.CONJUNCTION.name(),shortRedColor);
        colorsByKey.put(AspectType.OPPOSITION.name(), shortRedColor);
        colorsByKey.put(AspectType.SEXTILE.name(), shortBlueColor);
        colorsByKey.put(AspectType.SQUARE.name(), shortRedColor);
        colorsByKey.put(AspectType.TRINE.name(), shortGreenColor);

        // Minor aspects take the eight-digit colors, which include an alpha byte.
        colorsByKey.put(AspectType.NOVILE.name(), shortTransparentRedColor);
        colorsByKey.put(AspectType.SEMI_SQUARE.name(), shortTransparentRedColor);
        colorsByKey.put(AspectType.SEMI_SEXTILE.name(), shortGreenTransparentColor);
        colorsByKey.put(AspectType.QUINCUNX.name(), shortTransparentRedColor);
        colorsByKey.put(AspectType.QUINTILE.name(), shortBlueTransparentColor);
        colorsByKey.put(AspectType.SEPTILE.name(), shortBlueTransparentColor);

        // These five names form the used-aspects set when no selection is stored.
        List<String> aspects =  Arrays.asList(new String[]{
                AspectType.CONJUNCTION.name(),
                AspectType.SEXTILE.name(),
                AspectType.SQUARE.name(),
                AspectType.TRINE.name(),
                AspectType.OPPOSITION.name(),
        });
        // A static final field may only be assigned once, and this static block is where that
        // happens.
        defaultAspectKeys = aspects;
    }

    public int getColor(String key){
        // A stored "<key>.color" int overrides the table, and -1 means no override. Example:
        // getColor("SUN") with no stored "SUN.color" returns the table's SUN color, while an
        // unknown key such as "FOO" returns the "default" color.
        Integer color = getPrefs().getInt(key + ".color", -1);
        if (color == -1){
            color = colorsByKey.get(key);
            if (color == null){
                color = colorsByKey.get("default");
            }
        }
        // Unboxes the Integer; this cannot be null while the "default" entry exists.
        return color;
    }

    @Override
    public int getCityOffsetMinutes(String hash, Calendar date) {
        // The key is the hash, a dot and the formatted date, with no "gmt." prefix, so it never
        // collides with setOffsetForCity entries. Returns 0 when nothing has been stored.
        return getPrefs().getInt(hash + "." + SubscriptionKeys.formatDate(date), 0);
    }

    @Override
    public void setCityOffset(String hash, Calendar date, int offset) {
        // Writes the key that getCityOffsetMinutes reads for the same hash and formatted date.
        getPrefs().putInt(hash + "." + SubscriptionKeys.formatDate(date), offset);
    }

    @Override
    public void setAspectOrb(Chart.ChartType type, int value){
        // Key is the chart type name plus ".orbe", for example "TRANSITS.orbe".
        getPrefs().putInt(type.name() + ".orbe", value);
    }

    @Override
    public int getAspectOrb(Chart.ChartType type){
        // -1 means no orb has been stored yet for this chart type.
        int v = getPrefs().getInt(type.name() + ".orbe", -1);
        if (v == -1){
            switch (type){
                case TRANSITS:
                case LIFE_EVENTS:
                case HOROSCOPE:
                case SECONDARY_PROGRESSIONS:
                case NATAL_CORRECTION:
                case HOUSES_CUSPIDS: {
                    // For example, TRANSITS with nothing stored gets 2, which is then saved below.
                    v = 2;
                    break;
                }
                case MOON_RETURN:
                case SOLAR_RETURN:
                case SYNASTRY: {
                    // For example, SYNASTRY with nothing stored gets 4.
                    v = 4;
                    break;
                }
                // Every other chart type defaults to getMaxOrb, which is 10.
                default: v = getMaxOrb();
            }


            // Saves the chosen default, so later reads come straight from Prefs and a later change
            // to these defaults does not reach types that already have a stored orb.
            setAspectOrb(type, v);
        }
        return v;
    }



    @Override
    public int getMaxOrb() {
        // Also serves as the default orb for chart types that the switch in getAspectOrb does not
        // list.
        return 10;
    }

    @Override
    public int getBackgroundColor(String key) {
        // Example: getBackgroundColor("ARIES") looks up "ARIESb", first as a stored "ARIESb.color"
        // override and then as the table's fire color.
        return getColor(key + "b");
    }

    @Override
    public int getForegroundColor(String name) {
        // Uses the bare name, so a sign name gets its foreground entry rather than its "b"
        // background entry.
        return getColor(name);
    }

}
