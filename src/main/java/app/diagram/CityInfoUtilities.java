/*
 * Looks up a city's GMT offset for a chart date through three tiers of repositories and reports it
 * to a listener. queryGmtWithFallbacks tries the precise repositories first and stores any hit in
 * the two caching repositories. If they all fail, it tries the single non-precise one with the
 * same date, then the caching ones without a date, and finally reports 0; each fallback passes the
 * first tier's error message as a warning. queryGmtAsync runs the same chain off the main thread.
 */
package app.diagram;

import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.view.BirthInfoLayout;

import app.gmt.CityPrefixGmtRepository;
import app.gmt.DirectNameGmtRepository;
import app.gmt.GmtRepository;
import app.gmt.TimezoneApiRepository;
import app.gmt.TimezoneDbRepository;
import app.repo.web.SingleRepo;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.core.BackgroundExecutor;
import app.core.Logger;

public class CityInfoUtilities {
    public static String tag = "CityInfoUtilities";
    public static DirectNameGmtRepository mainRepo = DirectNameGmtRepository.getInstance();
    public static CityPrefixGmtRepository cacheRepo = CityPrefixGmtRepository.getInstance();
    public static TimezoneDbRepository timezoneRepo = TimezoneDbRepository.getInstance();
    public static TimezoneApiRepository geoRepo = TimezoneApiRepository.getInstance();
    public static TimezoneDbRepository offsetRepo = TimezoneDbRepository.getInstance();
    public static SingleRepo singleRepo = SingleRepo.getInstance();

    /**
     * Order matters, because the first repository in a list to return a non-null value wins.
     */
    public static List<GmtRepository> preciseRepos = Arrays.asList(mainRepo, geoRepo, offsetRepo);
    public static List<GmtRepository> nonPreciseRepos = Collections.singletonList(singleRepo);
    public static List<GmtRepository> cacheRepos = Arrays.asList(mainRepo, cacheRepo);

    public static void queryGmt(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        queryGmtWithFallbacks(cityInfo, chartDate, listener);
    }

    public static void queryGmtWithFallbacks(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        // With no listener nothing is looked up, since results are only delivered through it.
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
                    // A null date asks the caching repositories for the offset stored without a
                    // date, which the precise tier writes alongside the dated one.
                    listener.onOffsetChanged(queryGmtFromRepos(cityInfo, null, cacheRepos, false), correctTimedGmtError.getMessage());
                } catch (Exception exception) {
                    // Last resort: 0 together with the warning, so the listener still gets an
                    // answer.
                    listener.onOffsetChanged(0f, correctTimedGmtError.getMessage());
                }
            }
        }
    }

    public static void queryGmtAsync(CityInfo cityInfo, Calendar chartDate, BirthInfoLayout.OffsetChangeListener listener) {
        // The lookup runs in the background; the listener updates views, so it is told on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        // A null listener stays null, so queryGmtWithFallbacks returns at once.
        BackgroundExecutor.getExecutor().submit(() -> queryGmt(cityInfo, chartDate, listener == null ? null
                : (gmt, error) -> main.post(() -> listener.onOffsetChanged(gmt, error))));
    }

    /**
     * Synchronized on the class, so only one lookup runs at a time across threads.
     */
    public synchronized static float queryGmtFromRepos(CityInfo cityInfo, Calendar chartDate, List<GmtRepository> repos, boolean storeOnSuccess) {
        String message = null;

        Float result = null;

        for (GmtRepository repo : repos) {
            try {
                result = repo.getGmt(cityInfo, chartDate);
                // A null answer is not an error; the next repository is tried.
                if (result == null) continue;
                if (!storeOnSuccess) break;

                // The result is stored both without a date and for chartDate, in the main and the
                // prefix repository; failures of the prefix writes are ignored.
                mainRepo.putGmt(cityInfo, null, result);
                mainRepo.putGmt(cityInfo, chartDate, result);

                try {
                    cacheRepo.putGmt(cityInfo, null, result);
                    cacheRepo.putGmt(cityInfo, chartDate, result);
                } catch (Exception ignored) {
                }

                break;

            } catch (Exception ignored) {
                // A throwing repository only records its message, and the loop continues.
                message = ignored.getMessage();
            }
        }

        // If no repository answered, the exception carries the last recorded message, or null if
        // none threw.
        if (result == null)
            throw new RuntimeException(message);

        return result;
    }
}
