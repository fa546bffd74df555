package app.diagram;

import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.view.BirthInfoLayout;

import app.repo.CacheRepo;
import app.repo.GeoRepo;
import app.repo.GmtRepo;
import app.repo.MainRepo;
import app.repo.OffsetRepo;
import app.repo.TimezoneRepo;
import app.repo.web.SingleRepo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.core.BackgroundExecutor;
import app.core.Logger;

public class CityInfoUtilities {
    public static String tag = "CityInfoUtilities";
    public static MainRepo mainRepo = MainRepo.getInstance();
    public static CacheRepo cacheRepo = CacheRepo.getInstance();
    public static TimezoneRepo timezoneRepo = TimezoneRepo.getInstance();
    public static GeoRepo geoRepo = GeoRepo.getInstance();
    public static OffsetRepo offsetRepo = OffsetRepo.getInstance();
    public static SingleRepo singleRepo = SingleRepo.getInstance();

    public static List<GmtRepo> preciseRepos = Arrays.asList(mainRepo, geoRepo, offsetRepo);
    public static List<GmtRepo> nonPreciseRepos = Collections.singletonList(singleRepo);
    public static List<GmtRepo> cacheRepos = Arrays.asList(mainRepo, cacheRepo);

    public static void queryGmt(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        queryGmtWithFallbacks(cityInfo, chartDate, listener);
    }

    /**
     * Tries three tiers in order: precise repos for the date, then the single non-precise repo,
     * then cached values with no date, then 0. Every fallback passes the first error message on as
     * a warning.
     */
    public static void queryGmtWithFallbacks(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        if (listener == null) return;

        try {
            Logger.info(tag, "Querying gmt using precise repos");
            listener.onOffsetChanged(queryGmtFromRepos(cityInfo, chartDate, preciseRepos, true), null);
        } catch (Exception correctTimedGmtError) {
            /*
             * If no precise GMT value was found for this city
             * at this date we need to fall back to other methods
             * and warn the user about the possible incorrectness
             */

            try {
                Logger.info(tag, "Querying gmt using non precise repos");
                listener.onOffsetChanged(queryGmtFromRepos(cityInfo, chartDate, nonPreciseRepos, false), correctTimedGmtError.getMessage());
            } catch (Exception defaultTimeGmtError) {

                try {
                    Logger.info(tag, "Querying gmt using cache for default date");
                    listener.onOffsetChanged(queryGmtFromRepos(cityInfo, null, cacheRepos, false), correctTimedGmtError.getMessage());
                } catch (Exception exception) {
                    listener.onOffsetChanged(0f, correctTimedGmtError.getMessage());
                }
            }
        }
    }

    public static void queryGmtAsync(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        BackgroundExecutor.getExecutor().submit(() -> queryGmt(cityInfo, chartDate, listener));
    }

    /**
     * Synchronized so that concurrent lookups do not interleave their stores. Repos are tried in
     * order and the first non-null answer wins.
     */
    public synchronized static float queryGmtFromRepos(CityInfo cityInfo, Calendar chartDate, List<GmtRepo> repos, boolean storeOnSuccess) {
        String message = null;

        Float result = null;

        for (GmtRepo repo : repos) {
            try {
                result = repo.findGmt(cityInfo, chartDate);
                if (result == null) continue;
                if (!storeOnSuccess) break;

                // Stored both with no date and under the chart date, so a later dateless cache
                // lookup can find it.
                mainRepo.store(cityInfo, null, result);
                mainRepo.store(cityInfo, chartDate, result);

                try {
                    cacheRepo.store(cityInfo, null, result);
                    cacheRepo.store(cityInfo, chartDate, result);
                } catch (Exception ignored) {
                }

                break;

            } catch (Exception ignored) {
                message = ignored.getMessage();
            }
        }

        // If every repo returned null without throwing, message is null.
        if (result == null)
            throw new RuntimeException(message);

        return result;
    }
}
