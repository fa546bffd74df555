/*
 * Holds the user's birth charts in a static map loaded lazily from storage, plus the settings
 * object and a lazily built search index. initCharts must fill charts before most operations, and
 * after that the map and the files change together: saveChart writes a .astronobel file and puts
 * the chart, removeChart deletes all three file kinds and drops it. Deletion only marks a chart
 * and saves it again. After a notifying save, and when loading asynchronously,
 * UserChartsSynchronizer.startSync receives the map and a callback that saves what it returns. The
 * last-used birth chart, city and planet return are kept as JSON in the settings.
 */
package app.diagram;

import astro.model.Chart.ChartType;
import astro.model.Planet.PlanetType;

import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import com.lorvezo.model.PlanetReturnInfo;

import search.index.ReloadingSearchIndex;
import search.index.SearchIndex;

import sync.UserChartsSynchronizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import remote.model.RemoteJsonModel;
import app.storage.FileStorage;
import app.core.AppEnv;
import app.core.BackgroundExecutor;
import app.core.FileUtils;
import app.core.Logger;

public class AstroResourcesManager {
    /**
     * Guards the one-time load of charts; searchLock does the same for searchService.
     */
    public final static Object chartsLock = new Object();
    public final static Object searchLock = new Object();

    private static final String TAG = "AstroResourcesManager";
    public static AstroSettings settings;
    /**
     * Chart name to chart, sorted by name; volatile, so the unlocked null check in initCharts sees
     * the map only after it has been fully filled.
     */
    public static volatile Map<String, BirthInfo> charts;
    public static SearchIndex searchService;

    /**
     * A null argument stores null, clearing the saved value; if serialization throws, the error is
     * logged and the saved value is left unchanged.
     */
    public static void setLastPlanetReturn(PlanetReturnInfo planetReturnInfo) {
        try {
            String json = (planetReturnInfo == null) ? null : RemoteJsonModel.toJson(planetReturnInfo);
            settings.setLastPlanetReturnJson(json);
        } catch (Exception e) {
            Logger.error(TAG, "Error setting last birth chart. " + e.getMessage());
        }
    }

    public interface BirthInfoListener {
        void onChartsLoaded(List<BirthInfo> charts);
    }

    public static void loadChartsAsync(BirthInfoListener listener) {
        // Returns immediately; loadChartsAndNotify does the loading and sync on the executor.
        BackgroundExecutor.getExecutor().submit(() -> loadChartsAndNotify(listener));
    }

    /**
     * Wait until all charts have been loaded
     * This operation is potentially blocking if invoked first
     */
    public static void initCharts() {
        // Without storage the method returns here and charts stays null for any caller that reads
        // it next.
        if (FileStorage.getInstance() == null) {
            Logger.error(TAG, "Could not load charts cache, storage is null");
            return;
        }

        // Fast path without the lock once the map exists; the second check inside the lock stops
        // two threads from both loading.
        if (charts != null) return;

        synchronized (chartsLock) {
            if (charts == null) {
                String timerId = Logger.startTimer(TAG, "Initializing charts cache");

                TreeMap<String, BirthInfo> result = new TreeMap<>();
                Collection<String> fileNames = FileStorage.getInstance().readAll(
                        ".*.astronobel", ".*.astromate", ".*.astronobel.json");

                for (String fileName : fileNames) {
                    try {
                        BirthInfo chart = loadChartFile(fileName);
                        // Keys are chart names, so two items with the same name leave only the one
                        // read last; a null parse result is skipped and an exception is logged.
                        if (chart != null)
                            result.put(chart.getName(), chart);
                    } catch (Exception e) {
                        Logger.error(TAG, "Could not load file as chart" + e.getMessage());
                    }
                }

                charts = result;
                Logger.logElapsed(timerId);
            }
        }
    }

    public static BirthInfo loadChartFile(String json) {
        // Every occurrence of the two markers is removed from the whole string before parsing, not
        // only from the end.
        json = json.replace("_free", "").replace(".twelvestars", "");
        return RemoteJsonModel.parseJson(json);
    }

    public static int countCharts() {
        // Counts stored files for the three patterns, so charts that are marked deleted but still
        // saved are included.
        return FileStorage.getInstance().countFiles(
                ".*.astronobel", ".*.astromate", ".*.astronobel.json");
    }

    public static void deleteChart(String chartName) {
        initCharts();

        BirthInfo birthInfo = charts.get(chartName);
        if(birthInfo != null) {
            // Soft delete: the chart stays in the map and on disk with its flag set, and
            // updateChart rewrites it and starts a sync.
            birthInfo.setDeleted(true);
            updateChart(birthInfo);
        }
    }

    public static List<BirthInfo> getActiveCharts() {
        // Builds a new list on each call, in name order, leaving out charts marked deleted.
        initCharts();

        List<BirthInfo> birthInfos = new ArrayList<>();
        for (BirthInfo birthInfo : charts.values()) {
            if(!birthInfo.isDeleted()){
                birthInfos.add(birthInfo);
            }
        }

        return birthInfos;
    }

    public static List<String> getChartNames(List<BirthInfo> charts) {
        List<String> result = new ArrayList<>(charts.size());
        for (BirthInfo chart : charts)
            result.add(chart.getName());

        return result;
    }

    public static Map<String, CityInfo> getCities() {
        initCharts();

        Collection<BirthInfo> charts = AstroResourcesManager.charts.values();
        Map<String, CityInfo> result = new TreeMap<>();
        for (BirthInfo chart : charts) {
            // Every chart must have a city object; a chart whose city name is null is skipped
            // along with its residence. Deleted charts are included, and a later entry replaces an
            // earlier one with the same name.
            if (chart.getCity().getName()==null) continue;

            result.put(chart.getCity().getName(), chart.getCity());
            if (chart.getResidence() != null && chart.getResidence().getName() != null)
                result.put(chart.getResidence().getName(), chart.getResidence());
        }

        return result;
    }

    public static BirthInfo getLastBirthChart() {
        String json = settings.getLastBirthJson();
        if (json == null) return null;

        return RemoteJsonModel.parseJson(json);
    }

    public static CityInfo getLastCityInfo() {
        String lastCityJson = settings.getLastCityJson();
        if (lastCityJson == null) return loadDefaultCity();

        CityInfo cityInfo = RemoteJsonModel.parseJson(lastCityJson);
        if (cityInfo == null) return loadDefaultCity();

        return cityInfo;
    }

    public static PlanetReturnInfo getLastPlanetReturn() {
        String json = settings.getLastPlanetReturnJson();
        if (json == null) return null;

        return RemoteJsonModel.parseJson(json);
    }

    public static SearchIndex getSearchService() {
        try {
            // Failures are logged, not thrown, so this may return null.
            initSearchService();
        } catch (Exception e) {
            Logger.logException(TAG, "Error initializing search service", e);
        }

        return searchService;
    }

    public static AstroSettings getSettings() {
        // Only this accessor checks; the other methods read the field directly, so initSettings
        // must run before them.
        if (settings == null)
            throw new IllegalStateException("Settings hasn't been initialized; call initSettings");

        return settings;
    }

    /**
     * Creates the search service once; potentially blocking
     */
    public static void initSearchService() throws IOException {
        if (searchService != null) return;

        synchronized (searchLock) {
            if (searchService == null)
                searchService = new ReloadingSearchIndex("famous-database-3.bin",  "famous");
        }
    }

    public static void initSettings(AstroSettings settings) {
        AstroResourcesManager.settings = settings;
    }

    public static void removeChart(String chartName) {
        // Does not call initCharts, so charts must already be loaded.
        FileStorage.getInstance().deleteFile(chartName, ".astronobel");
        FileStorage.getInstance().deleteFile(chartName, ".astromate");
        FileStorage.getInstance().deleteFile(chartName, ".astronobel.json");

        charts.remove(chartName);
    }

    public static void saveChart(BirthInfo chartInfo, boolean notify) {
        initCharts();

        try {
            // The timestamp is set on the caller's object before serializing, so it changes even
            // if the write fails later.
            chartInfo.setLastUpdated(System.currentTimeMillis());
            String chartJson = RemoteJsonModel.toJson(chartInfo);
            // Only the .astronobel form is written, whatever form the chart was loaded from.
            FileStorage.getInstance().writeFile(chartInfo.getName(), chartJson, ".astronobel");
            charts.put(chartInfo.getName(), chartInfo);

            // syncCharts saves with notify false, so saves made from a sync never start another
            // sync.
            if (notify) UserChartsSynchronizer.startSync(charts, chartsUpdateHandler);
        } catch (Exception e) {
            Logger.error(TAG, "Error adding object. " + e.getMessage());
        }
    }

    public static final UserChartsSynchronizer.ChartSyncCallback chartsUpdateHandler =
            (added, deleted) -> syncCharts(added, deleted);

    public static boolean hasPremium() {
        return settings.hasPremium();
    }

    public static void syncCharts(List added, List deleted) {
        // The casts are unchecked, so every element must be a BirthInfo.
        for (BirthInfo addedChart : (List<BirthInfo>) added)
            saveChart(addedChart, false);

        for (BirthInfo deletedChart : (List<BirthInfo>) deleted) {
            // The files are deleted first, and the deleted chart is then written back as a single
            // .astronobel file and stays in the map; getActiveCharts hides it only if its deleted
            // flag is set.
            removeChart(deletedChart.getName());
            saveChart(deletedChart, false);
        }
    }

    public static void syncAndNotify(BirthInfoListener listener, List added, List deleted) {
        // The sync result is applied before the active list is read, so the listener sees the
        // merged charts.
        chartsUpdateHandler.onChartsReady(added, deleted);
        listener.onChartsLoaded(getActiveCharts());
    }

    public static void loadChartsAndNotify(BirthInfoListener listener) {
        initCharts();
        // The sync receives the map itself, and its result reaches the listener through
        // syncAndNotify.
        UserChartsSynchronizer.startSync(charts, (added, deleted) -> syncAndNotify(listener, added, deleted));
    }

    public static CityInfo loadDefaultCity(){
        try {
            // CityInfo is inflated from serialized json
            InputStream cityJsonStream = AppEnv.getInstance().openAsset("default-city.json");
            // The bytes are decoded with the platform default charset.
            String cityJson = new String(FileUtils.readStreamBytes(cityJsonStream));
            return RemoteJsonModel.parseJson(cityJson);

        } catch (Exception e) {
            Logger.error(TAG, "Cannot load default city from assets");
            // An empty CityInfo is returned instead of null when reading the asset throws.
            return new CityInfo();
        }
    }

    public static void updateChart(BirthInfo birthInfo) {
        initCharts();

        // Removal must come first, because removing afterwards would delete the .astronobel file
        // that saveChart has just written.
        removeChart(birthInfo.getName());
        saveChart(birthInfo, true);
    }

    public static void setLastBirthChart(BirthInfo birthInfo) {
        try {
            String json = (birthInfo == null) ? null : RemoteJsonModel.toJson(birthInfo);
            settings.setLastBirthJson(json);
        } catch (Exception e) {
            Logger.error(TAG, "Error setting last birth chart. " + e.getMessage());
        }
    }

    public static void setLastCityInfo(CityInfo cityInfo) {
        try {
            String json = (cityInfo == null) ? null : RemoteJsonModel.toJson(cityInfo);
            settings.setLastCityJson(json);
        } catch (Exception e) {
            Logger.error(TAG, "Error setting last city info. " + e.getMessage());
        }
    }

    /**
     * Preferences store supplied through initSettings; this class itself uses only the last-chart,
     * last-city, last-planet-return and premium entries.
     */
    public interface AstroSettings {
        void setLastCheckTime(long time);

        String getHouseSystemName();

        void setLastPlanetReturnJson(String object);

        void setLastSyncTime(long time);

        void setCurrentChartIndex(int index);

        int getBackgroundColor(String key);

        int getMaxOrb();

        String getPlanetsKey(ChartType type);

        void setLastBirthJson(String object);

        void setViewMode(int viewMode);

        int getCityOffsetMinutes(String cityName, Calendar date);

        void setAspectOrb(ChartType type, int orb);

        long getLastCheckTime();

        String getLastCityJson();

        int getCartographyHouseIndex();

        void setCompareMode(boolean compareMode);

        String getLastBirthJson();

        void setSecondPlanet(PlanetType secondPlanet);

        void setFirstPlanet(PlanetType firstPlanet);

        int getForegroundColor(String name);

        int getDefaultMapZoom();

        Set<String> getPlanetNames(ChartType type);

        PlanetType getFirstPlanet();

        Float getOffsetForCity(String location, Calendar date);

        PlanetType getSecondPlanet();

        boolean isDecanIncluded();

        int getAspectOrb(ChartType type);

        void setCartographyHouseIndex(int index);

        void setCityOffset(String cityName, Calendar date, int minutes);

        long getLastSyncTime();

        boolean isPlanetDegreesIncluded();

        String getLastPlanetReturnJson();

        boolean hasPremium();

        void setZoomLevel(float zoomLevel);

        boolean isCompareMode();

        void setLastCityJson(String json);

        Set<String> getUsedAspects();

        int getCurrentChartIndex();

        int getViewMode();

        void setOffsetForCity(String location, Calendar date, Float result);

        void removeCity(String chartName);

        Map getCharts();

        float getZoomLevel();

        boolean isMeanNodeUsed();

        boolean hasLastCity();

        void setCurrentTransitPlanet(PlanetType planet);

        void setEclipsePlanet(PlanetType planet);

        String getWorkingDir();

        /** Saves the storage and export folder; null goes back to the default one. */
        void setWorkingDir(String path);
    }
}
