/*
 * Runs the main chart screen: it turns the chosen chart type plus one or two BirthInfo records
 * into a Chart and shows it through the chart, report, chat and cartography fragments. Most load
 * paths start in loadSelectedChart and pass through withBirthInfo, which reuses the last stored
 * birth chart or asks for one. They may then wait on city, GMT or dialog callbacks, and they end
 * in updateChart, which binds both BirthInfoLayout views, builds the Chart and hands it to
 * applyChartFilter. The current chart type, view mode, compare mode, orbs and chosen planets live
 * in AstroResourcesManager settings rather than in fields, so the code reads them back through
 * getters each time. Callbacks that may arrive off the main thread go through runOnUiThread before
 * touching views. Free users are held to quotas and shown ads, and exports and extra persons go
 * through purchase listeners.
 */
package com.meltetro.astronobel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.chart.ChartUtils;
import base.ChatContext;
import app.core.AppEnv;
import app.core.DownloadTask;
import app.core.FileUtils;
import app.core.FirebaseAuthenticator;
import app.core.Logger;
import app.core.Prefs;
import app.core.ReleaseNotesManager;
import app.core.UiUtils;
import app.dialog.ActionDialog;
import app.dialog.DialogBuilder;
import app.dialog.DialogListener;
import app.dialog.NoOpDialogListener;
import app.diagram.AstroCartography;
import app.diagram.AstroCartographyLoader;
import app.diagram.AstroResourcesManager;
import app.diagram.CityInfoUtilities;
import app.diagram.Ephemeris;
import app.diagram.PdfExporter;
import app.diagram.PurchasedProductsManager;
import app.diagram.ReportElement;
import app.purchase.DefaultPurchaseListener;
import app.purchase.PurchasesChangedListener;
import app.purchase.PurchasesManager;
import app.render.PlatformPaint;
import app.chat.AstroChatContext;
import app.storage.FileStorage;
import app.update.UpdateChecker;
import charts.ChartData;
import app.widget.LoadingIndicator;

import astro.model.Chart;
import astro.model.Horoscope;
import astro.model.House;
import astro.model.Numerology;
import astro.model.Planet;
import astro.model.PlanetSeparation;
import astro.model.Sign;

import com.google.android.material.navigation.NavigationView;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import com.lorvezo.model.PlanetReturnInfo;
import com.meltetro.astronobel.view.BirthInfoLayout;
import com.meltetro.astronobel.view.ChartView;
import com.meltetro.astronobel.view.DatePicker;
import com.meltetro.commons.adds.ActivityAdsLoader;
import com.meltetro.commons.adds.Ads;
import com.meltetro.commons.adds.AdsStatusListener;
import com.meltetro.commons.adds.TimeManagedAds;
import com.meltetro.commons.chat.ChatFragment;
import com.meltetro.commons.polls.PollsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ChartActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Order of the entries in the main chart type spinner. availableChartTypes copies this list
     * and may drop two entries, so spinner positions index that copy, not this list. updateChart
     * hides the type spinner for types found neither here nor in phaseChartTypes.
     */
    public static final List<Chart.ChartType> allChartTypes = Arrays.asList(
            Chart.ChartType.NATAL,
            Chart.ChartType.TRANSITS,
            Chart.ChartType.LIFE_EVENTS,
            Chart.ChartType.SOLAR_RETURN,
            Chart.ChartType.MOON_RETURN,
            Chart.ChartType.SECONDARY_PROGRESSIONS,
            Chart.ChartType.SYNASTRY,
            Chart.ChartType.COMPOSITE_CHART,
            Chart.ChartType.ECLIPSES_INFLUENCES,
            Chart.ChartType.TRANSITS_BY_PLANET,
            Chart.ChartType.HOUSES_CUSPIDS,
            Chart.ChartType.ASTRO_CARTOGRAPHY,
            Chart.ChartType.NATAL_CORRECTION,
            Chart.ChartType.HOROSCOPE,
            Chart.ChartType.NUMEROLOGY,
            Chart.ChartType.ANGELOLOGY,
            Chart.ChartType.SIMILAR_FAMOUS);

    /**
     * Types for which showFragments hides the chart wheel fragment, leaving only the report, chat
     * or cartography views to show them.
     */
    public static List<Chart.ChartType> restrictedChartTypes = Arrays.asList(
            Chart.ChartType.MOON_PHASES,
            Chart.ChartType.PHASES,
            Chart.ChartType.ECLIPSES,
            Chart.ChartType.ANGELOLOGY,
            Chart.ChartType.HOROSCOPE,
            Chart.ChartType.NUMEROLOGY);

    /**
     * The three report types that get their own spinner through setupPhaseSpinner instead of the
     * main list. onBirthInfoChanged also skips storing their date as the last birth chart.
     */
    public static final List<Chart.ChartType> phaseChartTypes = Arrays.asList(
            Chart.ChartType.MOON_PHASES, Chart.ChartType.PHASES, Chart.ChartType.ECLIPSES);

    /**
     * Enum constant names, not display texts, used by the planet spinner for TRANSITS_BY_PLANET.
     * The adapter and the selection listener turn each entry back into a PlanetType with valueOf,
     * so every entry must stay a valid constant name.
     */
    public static final List<String> planetNames = Arrays.asList(
            Planet.PlanetType.SUN.name(),
            Planet.PlanetType.MOON.name(),
            Planet.PlanetType.MERCURY.name(),
            Planet.PlanetType.VENUS.name(),
            Planet.PlanetType.MARS.name(),
            Planet.PlanetType.JUPITER.name(),
            Planet.PlanetType.SATURN.name(),
            Planet.PlanetType.URANUS.name(),
            Planet.PlanetType.NEPTUNE.name(),
            Planet.PlanetType.PLUTO.name(),
            Planet.PlanetType.NORTH_LUNAR_NODE.name(),
            Planet.PlanetType.CHIRON.name(),
            Planet.PlanetType.LILITH.name(),
            Planet.PlanetType.CERES.name(),
            Planet.PlanetType.PALLAS.name(),
            Planet.PlanetType.JUNO.name(),
            Planet.PlanetType.VESTA.name());

    /**
     * Options of the same planet spinner in ASTRO_CARTOGRAPHY. Entry 0 lists the four angular
     * houses, entry 1 all twelve, and entries 2 to 13 single houses. Only the position matters
     * there: the adapter draws its own labels, and the chosen position is stored as the
     * cartography house index.
     */
    public static final List<String> aspectNames = Arrays.asList(
            House.HouseNumber.I.name() + ", " + House.HouseNumber.IV.name() +
                    ", " + House.HouseNumber.VII.name() + ", " + House.HouseNumber.X.name(),
            House.HouseNumber.I.name() + ", " + House.HouseNumber.II.name() +
                    ", " + House.HouseNumber.III.name() + ", " + House.HouseNumber.IV.name() +
                    ", " + House.HouseNumber.V.name() + ", " + House.HouseNumber.VI.name() +
                    ", " + House.HouseNumber.VII.name() + ", " + House.HouseNumber.VIII.name() +
                    ", " + House.HouseNumber.IX.name() + ", " + House.HouseNumber.X.name() +
                    ", " + House.HouseNumber.XI.name() + ", " + House.HouseNumber.XII.name(),
            House.HouseNumber.I.name(),
            House.HouseNumber.II.name(),
            House.HouseNumber.III.name(),
            House.HouseNumber.IV.name(),
            House.HouseNumber.V.name(),
            House.HouseNumber.VI.name(),
            House.HouseNumber.VII.name(),
            House.HouseNumber.VIII.name(),
            House.HouseNumber.IX.name(),
            House.HouseNumber.X.name(),
            House.HouseNumber.XI.name(),
            House.HouseNumber.XII.name());

    public AppCompatSpinner planetSpinner;
    public View errorView;
    public TextView errorMessage;
    /**
     * Shared slot for the delete, limit, sync, upgrade and first-person dialogs. Each builder
     * dismisses the dialog held here before storing its own, so at most one dialog held here is
     * open at a time.
     */
    public AlertDialog currentDialog;
    public androidx.appcompat.app.AlertDialog planetPositionDialog;
    public AlertDialog createPersonDialog;
    /**
     * Created once in onCreate and reused. Export paths reset its progress and show it, and
     * onExportFinished dismisses it.
     */
    public ProgressDialog exportProgress;
    /**
     * Shown by startSync at 0, moved to 50 once charts are loaded, and dismissed after the chat
     * sync ends.
     */
    public ProgressDialog syncProgress;
    public AlertDialog exportDialog;
    /**
     * Purchase listener for single products. Its listener field decides whether a purchase buys
     * one more person slot or pays for an export.
     */
    public ProductConsumer productConsumer;
    public SubscriptionConsumer subscriptionConsumer;
    public LoadingIndicator progressIndicator;
    /**
     * Counts consecutive taps on the sign-in drawer entry; any other drawer entry resets it to 0.
     */
    public int signInClickCount;
    public ActivityAdsLoader adsLoader;
    /** The chart last shown, whichever fragments show it. */
    public Chart shownChart;
    /**
     * Set by the ads status listener once a rewarded video has loaded. Until then showVideoAd only
     * records a pending request.
     */
    public boolean videoAdLoaded;
    /**
     * Set when a video was asked for before one had loaded. The load callback shows the video and
     * clears this flag.
     */
    public boolean pendingVideoReward;
    public BannerVisibilityListener bannerListener;
    public BirthInfoLayout birthInfoLayout;
    public BirthInfoLayout compareInfoLayout;
    public ChartFragment chartFragment;
    public AstroCartographyFragment cartographyFragment;
    public ReportFragment reportFragment;
    public ChatFragment chatFragment;
    public ImageButton chartTypeButton;
    public ImageButton natalTypeButton;
    public ImageButton energiesButton;
    public ImageButton textButton;
    public ImageView chartActionButton;
    public ImageView chatButton;
    public SeekBar orbSeekBar;
    public MenuItem exportMenuItem;
    public AppCompatSpinner chartTypeSpinner;
    // Alternates between a rewarded video and an interstitial
    public boolean showVideoNext = true;
    /**
     * Hosts the searchable list dialogs used for famous people and for picking a stored person.
     */
    public ChartSearchDialog dialogHelper = new ChartSearchDialog(this);

    /**
     * The constructor installs this as the default handler for every thread, so uncaught errors on
     * any thread reach onUncaughtException.
     */
    public Thread.UncaughtExceptionHandler uncaughtHandler = (thread, error) -> onUncaughtException(thread, error);

    /**
     * Clears exportDialog once the user answers it, so the next finished export builds a new
     * dialog for its own file.
     */
    public ActionDialog.ResultCallback exportDialogListener = new ActionDialog.ResultCallback() {
        @Override
        public void onResult(boolean confirmed) {
            exportDialog = null;
        }
    };

    // ── Orb change listener ───────────────────────────────────────────────────

    public SeekBar.OnSeekBarChangeListener orbChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
            // The orb is stored per chart type, and only when the bar value differs from the saved
            // one. That is why loadSelectedChart can set the bar to the saved value without
            // rebuilding the chart a second time. A real change re-filters the chart already shown
            // instead of reloading it.
            if (progress != settings.getAspectOrb(getCurrentChartType())) {
                settings.setAspectOrb(getCurrentChartType(), progress);
                applyChartFilter(shownChart);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // ── Auth state listener ───────────────────────────────────────────────────

    public FirebaseAuthenticator.AuthListener authStateListener = signedIn -> onAuthChanged(signedIn);

    // ── Chart type selector ───────────────────────────────────────────────────

    public AdapterView.OnItemSelectedListener chartTypeSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                // Spinner position of the last accepted type, taken when the activity creates this
                // listener and used as the fallback when the free quota is exceeded. It is -1 if
                // the current type is not in the list.
                public int selectedIndex = availableChartTypes().indexOf(getCurrentChartType());

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index availableChartTypes as it is computed now, which matches the
                    // adapter built by setupChartTypeSpinner.
                    List<Chart.ChartType> charts = availableChartTypes();
                    Chart.ChartType chartType = charts.get(position);
                    // Reselecting the type already shown does nothing, and neither does a
                    // selection that only restates the stored type.
                    if (chartType == getCurrentChartType()) {
                        return;
                    }
                    boolean tryingCharts = false;
                    // Each switch by a free user to a non-natal type is counted under the
                    // 'charts.quota' setting with the current Calendar. With 30 switches stored,
                    // the next one gives count 31, which is over 30, so the limit dialog opens and
                    // the counter is not raised. Up to 30, the new count is saved.
                    if (!ChartUtils.isPremium() && !chartType.equals(Chart.ChartType.NATAL)) {
                        AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
                        Calendar calendar = Calendar.getInstance();
                        int count = settings.getCityOffsetMinutes("charts.quota", calendar) + 1;
                        if (count > 30) {
                            showChartLimitDialog();
                            tryingCharts = true;
                        } else {
                            settings.setCityOffset("charts.quota", calendar, count);
                        }
                    }

                    // Over the free quota the previous chart type is kept
                    if (tryingCharts && selectedIndex != -1) {
                        chartType = charts.get(selectedIndex);
                    } else {
                        // Only an accepted choice moves the remembered position, so repeated
                        // refusals keep falling back to the same type.
                        this.selectedIndex = position;
                    }
                    // A switch from this spinner starts in view mode 0 with the natal comparison
                    // turned off.
                    setViewMode(0);
                    setCompareMode(false);
                    if (chartType == Chart.ChartType.NATAL) {
                        setChartType(chartType);
                        loadSelectedChart(false);
                    } else if (chartType == Chart.ChartType.SIMILAR_FAMOUS) {
                        // Similar famous has no chart of its own. The natal chart is stored and
                        // shown, and the famous search then opens with that chart's horoscope.
                        setChartType(Chart.ChartType.NATAL);
                        loadSelectedChart(false);
                        showSearchDialog(chartFragment.getChartInfo().getHoroscope());
                    } else {
                        setChartType(chartType);
                        // Other types regenerate their second data set; transits, for example, are
                        // recomputed for now instead of reusing the compare layout.
                        loadSelectedChart(true);
                    }
                    BirthInfo birthInfo = AstroResourcesManager.getLastBirthChart();
                    // Ads follow only when a person is stored, the type is not natal and the quota
                    // was not hit.
                    if (chartType != Chart.ChartType.NATAL && birthInfo != null && !tryingCharts) {
                        showAdsIfNeeded();
                    }
                    if (!ChartUtils.isPremium()) {
                        adsLoader.checkAndShowBanner();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    // ── Chart image update listener ───────────────────────────────────────────

    public ChartView.ImageUpdatedListener chartImageUpdateListener =
            new ChartView.ImageUpdatedListener() {
                @Override
                public void onImageUpdated() {
                    // After the wheel image is redrawn, the filter is applied again with the
                    // fragment's own chart, so report and chat follow the rendered chart.
                    applyChartFilter(chartFragment.getChartInfo());
                }
            };

    // ── Natal info callback ───────────────────────────────────────────────────

    public BirthInfoCallback natalInfoCallback = birthInfoIn -> showNatal(birthInfoIn);

    // ── Birth info change listener ───────────────────────────────────────────

    public BirthInfoLayout.BirthInfoChangeListener birthInfoChangeListener =
            new BirthInfoLayout.BirthInfoChangeListener() {
                private void applyChanges(BirthInfo birthInfo, BirthInfo secondaryInfo) {
                    updateChart(birthInfo, secondaryInfo);
                }

                // Runs when the GMT lookup finishes, possibly on another thread. It writes the
                // offset into the edited city, shows any lookup error and posts the rebuild
                // through runOnUiThread. Current sky types also store the city as the last one
                // used.
                private void applyOffset(BirthInfo birthInfo, BirthInfo fPrimary, BirthInfo fSecondary,
                                         Chart.ChartType chartType, float gmt, String error) {
                    birthInfo.getCity().setGmt(gmt);
                    showError(error);

                    runOnUiThread(() -> applyChanges(fPrimary, fSecondary));

                    if (chartType.equals(Chart.ChartType.CURRENT_SKY) ||
                            chartType.equals(Chart.ChartType.CURRENT_SKY_WATCH)) {
                        AstroResourcesManager.setLastCityInfo(birthInfo.getCity());
                    }
                }

                @Override
                public void onBirthInfoChanged(BirthInfo birthInfo, String timeZone) {
                    // Starts from what both layouts show and replaces the side that was edited,
                    // which depends on the chart type. Person types save the edit as the last
                    // birth chart, date types change only the second set, and return and
                    // progression types recompute the second set from the new date.
                    BirthInfo primaryInfo = birthInfoLayout.getBirthInfo();
                    BirthInfo secondaryInfo = compareInfoLayout.getBirthInfo();
                    Chart.ChartType chartType = getCurrentChartType();
                    Logger.info("ChartActivity", "Birth info changed in chart " + chartType);
                    if (chartType == Chart.ChartType.NATAL ||
                            chartType == Chart.ChartType.HOUSES_CUSPIDS ||
                            chartType == Chart.ChartType.ASTRO_CARTOGRAPHY) {
                        // Natal, houses and cartography save the edited person to storage before
                        // using it as the primary set.
                        AstroResourcesManager.updateChart(birthInfo);
                        AstroResourcesManager.setLastBirthChart(birthInfo);
                        primaryInfo = birthInfo;
                    } else if (chartType == Chart.ChartType.CURRENT_SKY ||
                            chartType == Chart.ChartType.CURRENT_SKY_WATCH) {
                        // Current sky is not stored as a person; only calculateIsReal12Time is
                        // rerun with false for the edited set.
                        BirthInfo.calculateIsReal12Time(birthInfo, false);
                        primaryInfo = birthInfo;
                    } else if (chartType == Chart.ChartType.MOON_PHASES ||
                            chartType == Chart.ChartType.PHASES ||
                            chartType == Chart.ChartType.ECLIPSES) {
                        primaryInfo = birthInfo;
                    } else if (chartType == Chart.ChartType.TRANSITS ||
                            chartType == Chart.ChartType.LIFE_EVENTS ||
                            chartType == Chart.ChartType.HOROSCOPE ||
                            chartType == Chart.ChartType.TRANSITS_BY_PLANET) {
                        // For these types the edit belongs to the second, dated set, and the natal
                        // primary stays untouched.
                        secondaryInfo = birthInfo;
                    } else if (chartType == Chart.ChartType.PLANET_IN_POSITION) {
                        // Planet in position keeps its search state in the last planet return. The
                        // new GMT date goes there and onto the primary set.
                        PlanetReturnInfo info = AstroResourcesManager.getLastPlanetReturn();
                        Calendar dateGmt = birthInfo.getGMTDate();
                        info.setDate(dateGmt);
                        AstroResourcesManager.setLastPlanetReturn(info);
                        primaryInfo.setGMTDate(dateGmt);
                        BirthInfo.calculateIsReal12Time(primaryInfo, false);
                    } else if (chartType == Chart.ChartType.SOLAR_RETURN) {
                        // The return number is the whole days between the two dates divided by
                        // 365.25 and rounded. For example, 14,610 days gives 40.0, so the name
                        // reads solar return 40, plus the vs-natal text in compare mode.
                        secondaryInfo.setGMTDate(birthInfo.getGMTDate());
                        long years = Math.round(
                                TimeUnit.MILLISECONDS.toDays(
                                        compareInfoLayout.getBirthInfo().getGMTDate().getTimeInMillis() -
                                                primaryInfo.getGMTDate().getTimeInMillis()
                                ) / 365.25);
                        secondaryInfo.setName(getString(R.string.Chart_SOLAR_RETURN) + " " + years +
                                (isCompareMode() ? " " + getString(R.string.vs_NATAL) : ""));
                    } else if (chartType == Chart.ChartType.ECLIPSES_INFLUENCES) {
                        // The name comes from the stored eclipse planet through currentPlanetType,
                        // joined to '_ECLIPSE_title' and translated.
                        secondaryInfo.setGMTDate(birthInfo.getGMTDate());
                        secondaryInfo.setName(translate(currentPlanetType() + "_ECLIPSE_title"));
                    } else if (chartType == Chart.ChartType.MOON_RETURN) {
                        secondaryInfo.setGMTDate(birthInfo.getGMTDate());
                        secondaryInfo.setName(getString(R.string.Chart_MOON_RETURN) +
                                (isCompareMode() ? " " + getString(R.string.vs_NATAL) : ""));
                    } else if (chartType == Chart.ChartType.SECONDARY_PROGRESSIONS ||
                            chartType == Chart.ChartType.NATAL_CORRECTION) {
                        // Natal correction lets only the day of the second set change. Hour,
                        // minute and second are copied from the natal date, and the natal set is
                        // saved and stored as the last birth chart.
                        if (chartType == Chart.ChartType.NATAL_CORRECTION) {
                            Calendar originalDate = primaryInfo.getGMTDate();
                            Calendar correctedDate = secondaryInfo.getGMTDate();
                            correctedDate.set(Calendar.HOUR_OF_DAY, originalDate.get(Calendar.HOUR_OF_DAY));
                            correctedDate.set(Calendar.MINUTE, originalDate.get(Calendar.MINUTE));
                            correctedDate.set(Calendar.SECOND, originalDate.get(Calendar.SECOND));
                            secondaryInfo.setGMTDate(correctedDate);
                            AstroResourcesManager.updateChart(primaryInfo);
                            AstroResourcesManager.setLastBirthChart(primaryInfo);
                        }
                        // Despite its name, this holds whole days between the two dates, from
                        // toDays. That day count is what Ephemeris.progress receives and what the
                        // year label shows.
                        long years = TimeUnit.MILLISECONDS.toDays(
                                secondaryInfo.getGMTDate().getTimeInMillis() -
                                        primaryInfo.getGMTDate().getTimeInMillis());
                        // The progressed set is rebuilt from the stored last birth chart, which
                        // must exist here because requireNonNull throws otherwise. It keeps the
                        // edited city.
                        BirthInfo lastBirth = AstroResourcesManager.getLastBirthChart();
                        Objects.requireNonNull(lastBirth);
                        secondaryInfo = Ephemeris.progress(lastBirth, (int) years);
                        secondaryInfo.setCity(birthInfo.getCity());
                        secondaryInfo.setName(String.format(getString(R.string.year), Long.valueOf(years)));
                        BirthInfo.calculateIsReal12Time(secondaryInfo, false);
                    }

                    // Types other than current sky store the primary as the last birth chart,
                    // except phases and planet in position. Current sky only resets the title to
                    // the chart type name.
                    if (chartType != Chart.ChartType.CURRENT_SKY &&
                            chartType != Chart.ChartType.CURRENT_SKY_WATCH) {
                        // Phases, eclipses and planet in position show a date, not a person.
                        if (!phaseChartTypes.contains(chartType) && chartType != Chart.ChartType.PLANET_IN_POSITION)
                            AstroResourcesManager.setLastBirthChart(primaryInfo);
                    } else {
                        applyChartName(null);
                    }

                    // timeZone is passed through showError, which ignores null.
                    showError(timeZone);

                    // Effectively final copies for the lambda below, because primaryInfo and
                    // secondaryInfo are reassigned above.
                    BirthInfo fPrimary = primaryInfo;
                    BirthInfo fSecondary = secondaryInfo;
                    // The chart is rebuilt only once the GMT lookup for the edited city and date
                    // answers, inside applyOffset.
                    CityInfoUtilities.queryGmtAsync(birthInfo.getCity(), birthInfo.getGMTDate(),
                            (gmt, error) -> applyOffset(birthInfo, fPrimary, fSecondary, chartType, gmt, error));
                }
            };

    public ChartActivity() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    /**
     * City results may arrive off the main thread, so drawing the current sky is posted with
     * runOnUiThread.
     */
    private void onCurrentSkyCity(boolean regenerate, Calendar calendar, CityInfo city, String error) {
        runOnUiThread(() -> showCurrentSky(city, regenerate, calendar, error));
    }

    /**
     * Shared by secondary progressions and natal correction through loadChart. Unless
     * regenerating, the set already in the compare layout is reused. Otherwise the natal is
     * progressed to now by whole years: 14,700 days / 365.25 = 40.2, which is cast to 40. The
     * label uses the day difference, and the compare layout range becomes 0 to 150.
     */
    private void loadProgressionChart(Chart.ChartType chartType, boolean regenerate, BirthInfo natal) {
        setChartType(chartType);
        AstroResourcesManager.setLastBirthChart(natal);
        BirthInfoLayout layout = compareInfoLayout;
        BirthInfo progressed;
        if (!regenerate && layout.getBirthInfo() != null) {
            progressed = layout.getBirthInfo();
        } else {
            Calendar now = Ephemeris.now();
            progressed = Ephemeris.progress(natal,
                    (int) (TimeUnit.MILLISECONDS.toDays(now.getTimeInMillis() - natal.getGMTDate().getTimeInMillis())
                            / 365.25));
        }
        BirthInfo.calculateIsReal12Time(progressed, false);
        long days = TimeUnit.MILLISECONDS.toDays(progressed.getGMTDate().getTimeInMillis()
                - natal.getGMTDate().getTimeInMillis());
        progressed.setName(String.format(getString(R.string.year), Long.valueOf(days)));
        updateChart(natal, progressed);
        layout.setRange(0, 150);
    }

    /**
     * Angelology uses only the person, so updateChart gets no second set.
     */
    private void showAngelology(BirthInfo birthInfo) {
        AstroResourcesManager.setLastBirthChart(birthInfo);
        updateChart(birthInfo, null);
    }

    private void hideProgress() {
        progressIndicator.setShown(false);
    }

    /**
     * The cartography map itself is not used here; its arrival only hides the progress indicator
     * on the main thread.
     */
    private void onCartographyLoaded(Map map) {
        Logger.info("ChartActivity", "Received cartographyReady; hiding progress bar");
        runOnUiThread(() -> hideProgress());
    }

    /**
     * Uses the compare layout's set unless regenerating or empty, in which case it uses a copy of
     * the birth info. updateChart must run first, because the loader request reads the date and
     * ascendant from the chart the cartography fragment now holds. The progress indicator stays on
     * until onCartographyLoaded.
     */
    private void loadAstroCartography(boolean regenerate, BirthInfo birthInfo) {
        setChartType(Chart.ChartType.ASTRO_CARTOGRAPHY);
        BirthInfo compareInfo = compareInfoLayout.getBirthInfo();
        updateChart(birthInfo, regenerate || compareInfo == null ? new BirthInfo(birthInfo) : compareInfo);
        progressIndicator.setShown(true);
        AstroCartographyLoader.request(cartographyFragment.getChartInfo().getBirthInfo().getGMTDate(),
                cartographyFragment.getChartInfo().getHoroscope().getAscendant().getPosition(), true,
                map -> onCartographyLoaded(map));
    }

    /**
     * The partner becomes the second set. The first is the stored last birth chart, which
     * chooseCompositePartner set just before.
     */
    private void showCompositeChart(BirthInfo birthInfo) {
        setChartType(Chart.ChartType.COMPOSITE_CHART);
        updateChart(AstroResourcesManager.getLastBirthChart(), birthInfo);
    }

    /**
     * Stores the natal first so the callback can read it back. The displayed partner is reused
     * unless regenerating; otherwise the person chooser opens with the natal excluded from the
     * list.
     */
    private void chooseCompositePartner(boolean regenerate, BirthInfoCallback callback, BirthInfo natal) {
        AstroResourcesManager.setLastBirthChart(natal);
        if (!regenerate && compareInfoLayout.getBirthInfo() != null) {
            callback.onBirthInfo(compareInfoLayout.getBirthInfo());
        } else {
            chooseBirthChart(getString(R.string.label_person) + " ("
                    + getString(R.string.Chart_COMPOSITE_CHART) + ")", natal, callback);
        }
    }

    /**
     * Without a reusable second set, this looks up an eclipse from now for the natal and places it
     * at the natal residence. The separation's distance is used as epoch milliseconds for the
     * date, and its planet becomes the eclipse planet setting. Drawing waits for showGmtDialog to
     * supply the offset.
     */
    private void loadEclipsesInfluencesFor(boolean regenerate, BirthInfo natal) {
        setChartType(Chart.ChartType.ECLIPSES_INFLUENCES);
        AstroResourcesManager.setLastBirthChart(natal);
        BirthInfoLayout layout = compareInfoLayout;
        BirthInfo eclipseInfo;
        if (!regenerate && layout.getBirthInfo() != null) {
            eclipseInfo = layout.getBirthInfo();
        } else {
            PlanetSeparation separation = Ephemeris.findEclipse(natal, Ephemeris.now(), true);
            eclipseInfo = new BirthInfo(natal);
            eclipseInfo.setCity(natal.getResidence());
            eclipseInfo.setGMTDate(new Date((long) separation.distance));
            setLunarType(separation.planet.getType());
        }
        eclipseInfo.setName(translate(currentPlanetType().name() + "_ECLIPSE_title"));
        showGmtDialog(eclipseInfo, new GmtCallback() {
            @Override
            public void onGmt(BirthInfo birthInfo, float gmt) {
                birthInfo.getCity().setGmt(gmt);
                updateChart(natal, birthInfo);
            }
        }, regenerate);
    }

    /**
     * Runs on the main thread after handleFamousDownload. A null payload shows the translated
     * could-not-get-info error. Otherwise the natal chart is loaded, which picks up the downloaded
     * person stored as the last birth chart.
     */
    private void onFamousDownloaded(byte[] data) {
        progressIndicator.setShown(false);
        if (data == null) {
            showError("error_could_not_get_info");
        } else {
            loadNatalChart(false);
        }
    }

    /**
     * Runs in the download callback. A successful download raises the 'famous.quota' counter by
     * one, parses the bytes as a chart file and stores it as the last birth chart with NATAL as
     * the current type, all before the UI step is posted.
     */
    private void handleFamousDownload(String name, byte[] data) {
        if (data != null) {
            Logger.info("ChartActivity", "Downloaded info for " + name);
            AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
            Calendar calendar = Calendar.getInstance();
            settings.setCityOffset("famous.quota", calendar, settings.getCityOffsetMinutes("famous.quota", calendar) + 1);
            AstroResourcesManager.setLastBirthChart(AstroResourcesManager.loadChartFile(new String(data)));
            AstroResourcesManager.getSettings().setCurrentChartIndex(Chart.ChartType.NATAL.ordinal());
        }
        runOnUiThread(() -> onFamousDownloaded(data));
    }

    private void showHousesCuspids(BirthInfo birthInfo) {
        setChartType(Chart.ChartType.HOUSES_CUSPIDS);
        AstroResourcesManager.setLastBirthChart(birthInfo);
        updateChart(birthInfo, null);
    }

    /**
     * The event is drawn against the stored natal, which loadLifeEventsFor set just before.
     */
    private void showLifeEvent(BirthInfo event) {
        updateChart(AstroResourcesManager.getLastBirthChart(), event);
    }

    /**
     * Reuses the displayed event unless regenerating; otherwise the user picks or creates an event
     * under this natal.
     */
    private void loadLifeEventsFor(boolean regenerate, BirthInfo natal) {
        setChartType(Chart.ChartType.LIFE_EVENTS);
        AstroResourcesManager.setLastBirthChart(natal);
        BirthInfoCallback callback = event -> showLifeEvent(event);
        if (!regenerate && compareInfoLayout.getBirthInfo() != null) {
            callback.onBirthInfo(compareInfoLayout.getBirthInfo());
        } else {
            chooseLifeEvent(natal, callback);
        }
    }

    /**
     * Without a reusable set, the next moon return after now is computed for the natal. The name
     * gets the vs-natal text in compare mode, and drawing waits for the GMT value from
     * showGmtDialog.
     */
    private void loadMoonReturnFor(boolean regenerate, BirthInfo natal) {
        setChartType(Chart.ChartType.MOON_RETURN);
        AstroResourcesManager.setLastBirthChart(natal);
        BirthInfoLayout layout = compareInfoLayout;
        BirthInfo moonReturn;
        if (!regenerate && layout.getBirthInfo() != null) {
            moonReturn = layout.getBirthInfo();
        } else {
            moonReturn = Ephemeris.moonReturn(natal, Ephemeris.now().getTime());
        }
        moonReturn.setName(getString(R.string.Chart_MOON_RETURN)
                + (isCompareMode() ? " " + getString(R.string.vs_NATAL) : ""));
        showGmtDialog(moonReturn, new GmtCallback() {
            @Override
            public void onGmt(BirthInfo birthInfo, float gmt) {
                birthInfo.getCity().setGmt(gmt);
                updateChart(natal, birthInfo);
            }
        }, regenerate);
    }

    private void showNumerology(BirthInfo birthInfo) {
        AstroResourcesManager.setLastBirthChart(birthInfo);
        updateChart(birthInfo, null);
    }

    /**
     * Planet in position is not a person, so the last birth chart is cleared after drawing. Later
     * person charts will then ask for one.
     */
    private void showPlanetInPosition(BirthInfo birthInfo) {
        setChartType(Chart.ChartType.PLANET_IN_POSITION);
        updateChart(birthInfo, null);
        AstroResourcesManager.setLastBirthChart(null);
    }

    /**
     * Opens the planet position dialog for the confirmed city; the dialog's OK button then leads
     * to showPlanetInPosition through callback.
     */
    private void onPlanetInPositionCity(CityInfo city, BirthInfoCallback callback) {
        Logger.info("ChartActivity", "City changed for planet in position " + city);
        choosePlanetPosition(city, callback);
    }

    private void postPlanetInPositionCity(BirthInfoCallback callback, CityInfo city, String error) {
        runOnUiThread(() -> onPlanetInPositionCity(city, callback));
    }

    /**
     * Reuses the displayed transit set unless regenerating. Otherwise it builds a set named as the
     * transits of this planet at the given city and time, with the natal as the first set. Any
     * city error is shown afterwards.
     */
    private void onPlanetTransitsCity(Planet.PlanetType planet, CityInfo city, boolean regenerate, Calendar calendar,
                                      BirthInfo natal, String error) {
        Logger.info("ChartActivity", "City changed in " + planet.name() + " transits " + city);
        BirthInfo transitInfo;
        if (!regenerate && compareInfoLayout.getBirthInfo() != null) {
            transitInfo = compareInfoLayout.getBirthInfo();
        } else {
            String name = String.format(translate("of_info"), translate("Chart_TRANSITS"), translate(planet.name()));
            transitInfo = new BirthInfo(name, calendar, city, null);
        }
        updateChart(natal, transitInfo);
        showError(error);
    }

    /**
     * Returns the text placed after the chart title in export file names, or null. Without a
     * second set there is none. Ordinals 9 to 11 give the second set's name and 22 its city name.
     * Ordinals 1, 4 to 8 and 12 give its UI date in ReportElement.dateFormat, and any other
     * ordinal gives null. The planet and eclipse suffixes below apply only to types that reach the
     * date branch.
     */
    public static String chartSubtitle(Chart.ChartType chartType, BirthInfo primaryInfo, BirthInfo secondaryInfo) {
        if (secondaryInfo != null) {
            // Chart types are matched by their ordinal positions
            switch (chartType.ordinal()) {
                case 1:
                case 4:
                    break;
                case 22:
                    return secondaryInfo.getCity().getName();
                case 9:
                case 10:
                case 11:
                    return secondaryInfo.getName();
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                    break;
                default:
                    return null;
            }
            Calendar calendar = secondaryInfo.computeUIDate();
            String subtitle = ReportElement.dateFormat.format(calendar.getTime());
            if (chartType == Chart.ChartType.TRANSITS_BY_PLANET) {
                subtitle = subtitle + " - " + translate(AstroResourcesManager.getSettings().getFirstPlanet().name());
            }
            return chartType == Chart.ChartType.ECLIPSES_INFLUENCES
                    ? subtitle + " - " + translate(currentPlanetType().name() + "_ECLIPSE_title") : subtitle;
        }
        return null;
    }

    /**
     * Posts the city result to the main thread before the transits are drawn.
     */
    private void postPlanetTransitsCity(Planet.PlanetType planet, boolean regenerate, Calendar calendar,
                                        BirthInfo natal, CityInfo city, String error) {
        runOnUiThread(() -> onPlanetTransitsCity(planet, city, regenerate, calendar, natal, error));
    }

    /**
     * Transits for one planet are timed at now and placed at the natal residence. Regenerating
     * runs the city check in loadBirthInfoCity first; otherwise the residence goes straight to the
     * listener with no error.
     */
    private void loadPlanetTransitsFor(Planet.PlanetType planet, boolean regenerate, BirthInfo natal) {
        setChartType(Chart.ChartType.TRANSITS_BY_PLANET);
        AstroResourcesManager.setLastBirthChart(natal);
        CityInfo residence = natal.getResidence();
        Calendar calendar = Ephemeris.now();
        BirthInfoLayout.CityChangeListener listener =
                (city, error) -> postPlanetTransitsCity(planet, regenerate, calendar, natal, city, error);
        if (regenerate) {
            loadBirthInfoCity(residence, calendar, listener);
        } else {
            listener.onCityChanged(residence, null);
        }
    }

    /**
     * Without a reusable set, the next solar return after now is computed. Once the GMT offset is
     * known, the compare layout switches to a number picker over years; a natal year of 1990, for
     * example, allows 1990 to 2090.
     */
    private void loadSolarReturnFor(boolean regenerate, BirthInfo natal) {
        setChartType(Chart.ChartType.SOLAR_RETURN);
        AstroResourcesManager.setLastBirthChart(natal);
        BirthInfoLayout layout = compareInfoLayout;
        BirthInfo solarReturn;
        if (!regenerate && layout.getBirthInfo() != null) {
            solarReturn = layout.getBirthInfo();
        } else {
            solarReturn = Ephemeris.solarReturn(natal, Ephemeris.now());
        }
        // Rounded years between the return and the birth, for example 14,610 days / 365.25 = 40.0,
        // giving 40.
        long years = Math.round(TimeUnit.MILLISECONDS.toDays(solarReturn.getGMTDate().getTimeInMillis()
                - natal.getGMTDate().getTimeInMillis()) / 365.25);
        solarReturn.setName(getString(R.string.Chart_SOLAR_RETURN) + " " + years
                + (isCompareMode() ? " " + getString(R.string.vs_NATAL) : ""));
        showGmtDialog(solarReturn, new GmtCallback() {
            @Override
            public void onGmt(BirthInfo birthInfo, float gmt) {
                birthInfo.getCity().setGmt(gmt);
                updateChart(natal, birthInfo);
                Calendar natalDate = natal.getGMTDate();
                layout.setRange(natalDate.get(Calendar.YEAR), natalDate.get(Calendar.YEAR) + 100);
                layout.setUseNumberPicker(true);
            }
        }, regenerate);
    }

    /**
     * The stored natal stays first and the partner second; switchSynastry swaps the two.
     */
    private void showSynastry(BirthInfo partner) {
        setChartType(Chart.ChartType.SYNASTRY);
        updateChart(AstroResourcesManager.getLastBirthChart(), partner);
    }

    /**
     * Same flow as the composite chart: store the natal, then reuse the shown partner or pick a
     * different person.
     */
    private void chooseSynastryPartner(boolean regenerate, BirthInfoCallback callback, BirthInfo natal) {
        AstroResourcesManager.setLastBirthChart(natal);
        if (!regenerate && compareInfoLayout.getBirthInfo() != null) {
            callback.onBirthInfo(compareInfoLayout.getBirthInfo());
        } else {
            chooseBirthChart(getString(R.string.label_person) + " ("
                    + getString(R.string.Chart_SYNASTRY) + ")", natal, callback);
        }
    }

    /**
     * Planet used in eclipse titles and subtitles, read from the second planet setting.
     */
    public static Planet.PlanetType currentPlanetType() {
        return AstroResourcesManager.getSettings().getSecondPlanet();
    }

    /**
     * Reuses the displayed transit set unless regenerating; otherwise it builds a new one named
     * horoscope or transits at the city and time. The GMT callback writes the offset into that
     * set's city before drawing it against the natal.
     */
    private void onTransitsCity(boolean regenerate, boolean horoscope, Calendar calendar, CityInfo city,
                                BirthInfo natal, String error) {
        Logger.info("ChartActivity", "City changed in transits chart " + regenerate);
        showGmtDialog(!regenerate && compareInfoLayout.getBirthInfo() != null ? compareInfoLayout.getBirthInfo()
                : new BirthInfo(getString(horoscope ? R.string.Chart_HOROSCOPE : R.string.Chart_TRANSITS),
                calendar, city, null), new GmtCallback() {
            @Override
            public void onGmt(BirthInfo birthInfo, float gmt) {
                birthInfo.getCity().setGmt(gmt);
                updateChart(natal, birthInfo);
                showError(error);
            }
        }, regenerate);
    }

    private void postTransitsCity(boolean regenerate, boolean horoscope, Calendar calendar, BirthInfo natal,
                                  CityInfo city, String error) {
        runOnUiThread(() -> onTransitsCity(regenerate, horoscope, calendar, city, natal, error));
    }

    /**
     * Horoscope takes the transits path with a different stored type, the text view mode 2 and
     * another name. The time is read once, before any dialog opens, so the chart uses the moment
     * loading started.
     */
    private void loadTransitsFor(boolean horoscope, boolean regenerate, BirthInfo natal) {
        setChartType(horoscope ? Chart.ChartType.HOROSCOPE : Chart.ChartType.TRANSITS);
        if (horoscope) {
            setViewMode(2);
        }
        AstroResourcesManager.setLastBirthChart(natal);
        CityInfo residence = natal.getResidence();
        Calendar calendar = Ephemeris.now();
        BirthInfoLayout.CityChangeListener listener =
                (city, error) -> postTransitsCity(regenerate, horoscope, calendar, natal, city, error);
        if (regenerate) {
            loadBirthInfoCity(residence, calendar, listener);
        } else {
            listener.onCityChanged(residence, null);
        }
    }

    /**
     * Logs and reports the error and closes the activity, then passes the error on to
     * AstroApplication.defaultExceptionHandler.
     */
    private void onUncaughtException(Thread thread, Throwable error) {
        Logger.logException("ChartActivity", "Uncaught exception in ChartActivity.", error);
        UiUtils.sendErrorReport(this, error);
        finish();
        AstroApplication.defaultExceptionHandler.uncaughtException(thread, error);
    }

    /**
     * Runs on the main thread. Signing out only updates the menu. Signing in starts a background
     * purchase sync; premium users are then asked to sync charts and others are asked to upgrade.
     */
    private void handleAuthState(boolean signedIn) {
        updateSignInMenu(signedIn);
        if (signedIn) {
            PurchasedProductsManager.syncInBackground();
            if (ChartUtils.isPremium()) {
                confirmSync();
            } else {
                promptUpgrade();
            }
        }
    }

    /**
     * Looks up a string resource by key name through AppEnv. Callers pass enum names and keys
     * built at runtime, such as a planet name followed by '_ECLIPSE_title'.
     */
    public static String translate(String key) {
        return AppEnv.getInstance().getStringResource(key);
    }

    /**
     * Draws the person as a natal chart, stores it as the last birth chart and moves the type
     * spinner to its first entry, which is NATAL in the list updateChart just installed. The
     * listener is detached during the move so that it is not taken as a user choice.
     */
    private void showNatal(BirthInfo birthInfo) {
        setChartType(Chart.ChartType.NATAL);
        AstroResourcesManager.setLastBirthChart(birthInfo);
        updateChart(birthInfo, null);
        AdapterView.OnItemSelectedListener listener = chartTypeSpinner.getOnItemSelectedListener();
        chartTypeSpinner.setOnItemSelectedListener(null);
        chartTypeSpinner.setSelection(0);
        chartTypeSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * Auth events may come from another thread, so handling is posted to the main thread.
     */
    private void onAuthChanged(boolean signedIn) {
        runOnUiThread(() -> handleAuthState(signedIn));
    }

    /**
     * View modes used here: 0 is the wheel, with compare mode picking the natal-overlay variant, 1
     * energies, 2 text and 3 chat.
     */
    private void onTypeNatalClicked(View view) {
        switchViewMode(0, false);
    }

    private void onTypeNatalDetailClicked(View view) {
        switchViewMode(0, true);
    }

    /**
     * Energies and text keep the current compare mode instead of resetting it.
     */
    private void onEnergiesClicked(View view) {
        switchViewMode(1, isCompareMode());
    }

    private void onTextClicked(View view) {
        switchViewMode(2, isCompareMode());
    }

    /**
     * The action follows the icon that updateChart picked for the type: swap partners, save the
     * current sky as a person, toggle map and text for cartography, or delete.
     */
    private void onActionClicked(View view) {
        if (getCurrentChartType() == Chart.ChartType.SYNASTRY) {
            switchSynastry();
        } else if (getCurrentChartType() == Chart.ChartType.CURRENT_SKY) {
            saveCurrentSkyAsPerson();
        } else if (getCurrentChartType() == Chart.ChartType.ASTRO_CARTOGRAPHY) {
            switchToOtherMode();
        } else {
            confirmDelete();
        }
    }

    /**
     * Toggles between chat (3) and text (2). Entering chat only stores the mode, so the reload
     * here is what shows it.
     */
    private void onChatClicked(View view) {
        if (getViewMode() == 3) {
            switchViewMode(2, isCompareMode());
        } else {
            setViewMode(3);
        }
        loadSelectedChart(false);
    }

    /**
     * Main-thread end of an export. An error is shown and no dialog opens. Otherwise the
     * ActionDialog for the written file is built while none is held and is kept until its result
     * clears it.
     */
    private void onExportFinished(String error, FileUtils.FileHandle file) {
        DialogBuilder.dismissSafely(exportProgress);
        if (error != null) {
            showError(error);
            return;
        }
        if (exportDialog == null) {
            exportDialog = ActionDialog.create(this, file, exportDialogListener).buildDialog();
        }
        DialogBuilder.showSafely(exportDialog);
    }

    /**
     * Cartography export hands both the snapshot and the planet lines to the PDF writer.
     */
    private void exportCartographyBitmap(Map map, Bitmap bitmap) {
        exportToPdf(bitmap, map);
    }

    /**
     * Closing the famous search without a choice returns to the natal chart when a horoscope was
     * passed in, as on the similar-famous path. Otherwise it goes to a regenerated current sky.
     */
    private void onSearchCancelled(Horoscope horoscope, DialogInterface dialog) {
        Logger.info("ChartActivity", "Dialog cancelled");
        DialogBuilder.dismissSafely(dialog);
        if (horoscope != null) {
            loadNatalChart(false);
        } else {
            loadCurrentSkyDefault(true);
        }
    }

    /**
     * Once the loader answers, a snapshot of the map is taken, and the export continues in its
     * callback.
     */
    private void onCartographyReadyForExport(Map map) {
        Logger.info("ChartActivity", "Received cartographyReady, generating export");
        cartographyFragment.takeSnapshot(bitmap -> exportCartographyBitmap(map, bitmap));
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Saves the chosen person only when the list does not already contain it by equals, so picking
     * a stored person does not save it again. The callback runs in both cases.
     */
    public static void saveChosenChart(List list, BirthInfoCallback callback, BirthInfo birthInfo) {
        if (!list.contains(birthInfo)) {
            AstroResourcesManager.updateChart(birthInfo);
        }
        callback.onBirthInfo(birthInfo);
    }

    /**
     * Shows the error banner and schedules hideError 7,000 ms later.
     */
    private void showErrorMessage(String message) {
        errorMessage.setText(message);
        errorView.setVisibility(View.VISIBLE);
        errorView.postDelayed(() -> hideError(), 7000L);
    }

    /**
     * Stores the picked city, then shifts the chosen time back by the city's offset in minutes. An
     * offset of 2.0 moves 14:00 to 12:00, and 5.5 subtracts 330 minutes. With a residence wanted,
     * the residence picker opens next, starting from the stored residence if it has a name, else
     * from the birth city. Without one, the residence is cleared and the callback runs.
     */
    private void onBirthCityChosen(BirthInfo birthInfo, boolean withResidence, BirthInfoCallback callback,
                                   CityInfo city, String error) {
        Logger.info("ChartActivity", "Birth city chosen " + city);
        birthInfo.setCity(city);
        Calendar gmtDate = birthInfo.getGMTDate();
        gmtDate.add(Calendar.MINUTE, -(int) (birthInfo.getCity().getGmt() * 60.0F));
        birthInfo.setGMTDate(gmtDate);
        if (withResidence) {
            chooseResidence(birthInfo, birthInfo.getResidence().getName() != null ? birthInfo.getResidence() : city,
                    callback);
        } else {
            birthInfo.setResidence(null);
            callback.onBirthInfo(birthInfo);
        }
        showError(error);
    }

    /**
     * Midpoint mark between loading the charts and syncing the chats.
     */
    private void markSyncProgress() {
        syncProgress.setProgress(50);
    }

    /**
     * Second step of creating a person, after the name. It stores the picked time and reruns
     * calculateIsReal12Time with the picker's unknown-time flag. It then opens the city picker on
     * the person's city if that has a name, else on the last used city.
     */
    private void onBirthDateSelected(BirthInfo birthInfo, boolean withResidence, BirthInfoCallback callback,
                                     String title, DatePicker picker, long oldMillis, long millis,
                                     boolean unknownTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        birthInfo.setGMTDate(calendar);
        BirthInfo.calculateIsReal12Time(birthInfo, unknownTime);
        Logger.info("ChartActivity", "Birth date selected " + calendar.getTime());
        chooseBirthCity(birthInfo, birthInfo.getCity() != null && birthInfo.getCity().getName() != null
                ? birthInfo.getCity() : AstroResourcesManager.getLastCityInfo(), calendar, withResidence, callback, title);
    }

    /**
     * Last step of a sync, on the main thread: closes the progress dialog and hands the loaded
     * charts to the optional callback.
     */
    private void onSyncFinished(AstroResourcesManager.BirthInfoListener callback, List list) {
        DialogBuilder.dismissSafely(syncProgress);
        if (callback != null) {
            callback.onChartsLoaded(list);
        }
    }

    /**
     * The create-new button of the person chooser closes the list, then goes through the limit
     * check to the name dialog.
     */
    private void onCreateNewClicked(DialogListener listener, boolean checkLimit, String title,
                                    DialogInterface dialog, int which) {
        DialogBuilder.dismissSafely(dialog);
        createPersonOrLimit(listener, checkLimit, title);
    }

    private void postSyncFinished(AstroResourcesManager.BirthInfoListener callback, List list, List chats) {
        runOnUiThread(() -> onSyncFinished(callback, list));
    }

    /**
     * Cancelling the person chooser falls back to the natal chart if a current person was given,
     * else to a regenerated current sky.
     */
    private void onChooseCancelled(BirthInfo current, DialogInterface dialog) {
        Logger.info("ChartActivity", "Dialog cancelled");
        DialogBuilder.dismissSafely(dialog);
        if (current != null) {
            loadNatalChart(false);
        } else {
            loadCurrentSkyDefault(true);
        }
    }

    /**
     * Runs after the charts are loaded. It marks half progress on the main thread and then syncs
     * chats; the chat list is not used afterwards.
     */
    private void onChartsSynced(AstroResourcesManager.BirthInfoListener callback, List list) {
        runOnUiThread(() -> markSyncProgress());
        ChatContext.getInstance().sync(chats -> postSyncFinished(callback, list, chats));
    }

    /**
     * Adds the event to the natal only when it is not listed yet, then saves the natal and stores
     * it as the last birth chart. The callback gets the event either way.
     */
    public static void saveLifeEvent(BirthInfo natal, BirthInfoCallback callback, BirthInfo event) {
        if (!natal.getLifeEvents().contains(event)) {
            natal.addLifeEvent(event);
            AstroResourcesManager.updateChart(natal);
            AstroResourcesManager.setLastBirthChart(natal);
        }
        callback.onBirthInfo(event);
    }

    /**
     * Turns the dialog fields into a search. A target position below the sign count means the
     * planet reaches a degree in that sign; a higher position means it forms an angle with another
     * planet. The found date, planet, position and target are saved as the last planet return for
     * the next dialog, and the person-less BirthInfo gets the date and a descriptive name.
     */
    private void onPlanetPositionChosen(Spinner targetSpinner, Spinner planetChooser, List signs, EditText degrees,
                                        EditText minutes, BirthInfo birthInfo, BirthInfoCallback callback,
                                        DialogInterface dialog, int which) {
        int targetPosition = targetSpinner.getSelectedItemPosition();
        // The moving planet is taken by spinner position as an index into PlanetType.values().
        Planet.PlanetType planet = Planet.PlanetType.values()[planetChooser.getSelectedItemPosition()];
        double position;
        String name;
        Date date;
        String destination;
        if (targetPosition < Sign.values().length) {
            String sign = (String) signs.get(targetPosition);
            destination = Sign.values()[targetPosition].name();
            // Absolute longitude is 30 degrees per sign, plus the degrees (capped at 29) and the
            // minutes (capped at 59) divided by 60. Sign index 2 with 15 degrees and 30 minutes
            // gives 60 + 15 + 0.5 = 75.5, and the name shows 75.5 % 30 = 15.5 within the sign.
            position = targetPosition * 30 + parseBoundedInt(29, degrees) + parseBoundedInt(59, minutes) / 60.0;
            name = translate(planet.name()) + " "
                    + String.format(getString(R.string.current_transit_aspect_sign),
                    translate(sign), Ephemeris.formatDegree(position % 30.0));
            date = Ephemeris.findPlanetInPosition(Planet.PlanetType.valueOf(planet.name()), position,
                    Calendar.getInstance().getTime(), true);
        } else {
            // Entries after the signs are planets to form an aspect with
            Planet.PlanetType target = Planet.PlanetType.values()[targetPosition - signs.size()];
            // A planet cannot form an angle with itself, so the error is shown and current sky
            // loads instead.
            if (planet.equals(target)) {
                showError("invalid_selection");
                loadCurrentSkyDefault(true);
                return;
            }
            destination = target.name();
            // Here the value is the angle between the two planets, up to 359 degrees plus minutes;
            // 90 and 0, for example, give 90.0.
            int degreesValue = parseBoundedInt(359, degrees);
            position = parseBoundedInt(59, minutes) / 60.0 + degreesValue;
            name = translate(planet.name()) + " " + String.format(translate("current_transit_aspect_sign"),
                    translate(destination), Ephemeris.formatDegree(position));
            Date aspectDate = Ephemeris.findAspectDate(planet, target, Calendar.getInstance(), position, true);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(aspectDate);
            // The found aspect time is moved back by Ephemeris.getGmtOffset hours, converted to
            // minutes; the sign branch uses its date as found.
            calendar.add(Calendar.MINUTE, -(int) (Ephemeris.getGmtOffset(calendar) * 60.0F));
            date = calendar.getTime();
        }
        // These values prefill choosePlanetPosition the next time it opens.
        PlanetReturnInfo returnInfo = new PlanetReturnInfo();
        returnInfo.setPlanet(planet.name());
        returnInfo.setPosition(String.valueOf(position));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        returnInfo.setDate(calendar);
        returnInfo.setDestination(destination);
        birthInfo.setName(name);
        birthInfo.setGMTDate(date);
        AstroResourcesManager.setLastPlanetReturn(returnInfo);
        callback.onBirthInfo(birthInfo);
    }

    /**
     * Cancelling the position dialog shows a regenerated current sky instead.
     */
    private void onPlanetPositionCancelled(DialogInterface dialog, int which) {
        loadCurrentSkyDefault(true);
    }

    /**
     * Last step of the new-person flow: stores the residence, shows any lookup error and hands the
     * finished person on.
     */
    private void onResidenceChosen(BirthInfo birthInfo, BirthInfoCallback callback, CityInfo city, String error) {
        Logger.info("ChartActivity", "Residence chosen " + city);
        birthInfo.setResidence(city);
        showError(error);
        callback.onBirthInfo(birthInfo);
    }

    /**
     * Persists the sky as a person, then shows it as that person's natal chart.
     */
    private void saveCurrentSky(BirthInfo birthInfo) {
        AstroResourcesManager.updateChart(birthInfo);
        natalInfoCallback.onBirthInfo(birthInfo);
    }

    /**
     * Reuses the displayed sky unless regenerating; otherwise it builds a new one titled as
     * current sky at the city and time. The title is reset to the chart type and the last birth
     * chart is cleared, because the sky is not a person.
     */
    private void showCurrentSky(CityInfo city, boolean regenerate, Calendar calendar, String error) {
        Logger.info("ChartActivity", "City changed for current sky " + city);
        BirthInfo birthInfo;
        if (!regenerate && birthInfoLayout.getBirthInfo() != null) {
            birthInfo = birthInfoLayout.getBirthInfo();
        } else {
            birthInfo = new BirthInfo(ChartUtils.getChartTitle(Chart.ChartType.CURRENT_SKY), calendar, city, null);
        }
        BirthInfo.calculateIsReal12Time(birthInfo, false);
        updateChart(birthInfo, null);
        applyChartName(null);
        AstroResourcesManager.setLastBirthChart(null);
        showError(error);
    }

    public final void loadEclipsesInfluences(boolean regenerate) {
        Logger.info("ChartActivity", "Loading eclipses infuences. Regenerate " + regenerate);
        withBirthInfo(birthInfo -> loadEclipsesInfluencesFor(regenerate, birthInfo));
    }

    /**
     * Downloads a famous person's chart file. The name is URL-encoded with Uri.encode and placed
     * under 'famous/' of the remote base URL with the '.astromate' suffix. The progress indicator
     * stays on until onFamousDownloaded.
     */
    public void loadFamous(String name) {
        progressIndicator.setShown(true);
        DownloadTask.DownloadCallback callback = data -> handleFamousDownload(name, data);
        new DownloadTask(this, 2000, callback)
                .execute(new String[]{getString(R.string.remote_model_base_url) + "famous/" + Uri.encode(name) + ".astromate"});
    }

    public final void loadHoroscope() {
        loadTransits(true, true);
    }

    /**
     * Shows export progress and grants the product named by the export file name with a count of
     * 1, then exports. Cartography first requests the map lines, with false where loading passes
     * true, and exports from their callback with a snapshot. Other types export at once, without
     * bitmap or lines.
     */
    public final void exportCurrentChart() {
        try {
            exportProgress.setProgress(0);
        } catch (Exception e) {
            // resetting the progress is best effort
        }
        DialogBuilder.showSafely(exportProgress);
        PurchasedProductsManager.grantProduct(getExportFileName(), 1);
        if (getCurrentChartType() == Chart.ChartType.ASTRO_CARTOGRAPHY) {
            AstroCartographyLoader.request(cartographyFragment.getChartInfo().getBirthInfo().getGMTDate(),
                    cartographyFragment.getChartInfo().getHoroscope().getAscendant().getPosition(), false,
                    map -> onCartographyReadyForExport(map));
        } else {
            exportToPdf(null, null);
        }
    }

    public void loadHousesCuspids(boolean regenerate) {
        Logger.info("ChartActivity", "Loading houses cuspids chart " + regenerate);
        withBirthInfo(birthInfo -> showHousesCuspids(birthInfo));
    }

    /**
     * Shows the paid-version rationale. OK refreshes subscription purchases through
     * subscriptionConsumer, whose product id is 'pro'.
     */
    public void promptPurchase() {
        DialogBuilder.showMessageDialog(this, new NoOpDialogListener() {
            @Override
            public void onNO(List<String> links) {
            }

            @Override
            public void onOK(List<String> links) {
                PurchasesManager.getSubsManager().refreshPurchases(subscriptionConsumer);
            }
        }, null,
                Html.fromHtml(translate("buy_paid_rationale")),
                getString(android.R.string.ok),
                getString(android.R.string.cancel));
    }

    /**
     * Central dispatcher that routes the stored chart type to its loader. Types without a case,
     * such as CURRENT_SKY, fall to the default current sky. Loaders may finish later through
     * dialogs and callbacks, but the orb bar is synced here right away and hidden for types
     * without aspect orbs or in chat mode.
     */
    public final void loadSelectedChart(boolean regenerate) {
        int visible = View.VISIBLE;
        switch (getCurrentChartType()) {
            case NATAL:
                loadNatalChart(regenerate);
                break;
            case HOUSES_CUSPIDS:
                loadHousesCuspids(regenerate);
                break;
            case PLANET_IN_POSITION:
                loadPlanetInPosition(regenerate);
                break;
            case TRANSITS_BY_PLANET:
                loadPlanetTransits(regenerate, getTransitPlanet());
                break;
            case NATAL_CORRECTION:
                loadNatalCorrection(regenerate);
                break;
            case SECONDARY_PROGRESSIONS:
                loadSecondaryProgressions(regenerate);
                break;
            case SOLAR_RETURN:
                loadSolarReturn(regenerate);
                break;
            case MOON_RETURN:
                loadMoonReturn(regenerate);
                break;
            case SYNASTRY:
                loadSynastry(regenerate);
                break;
            case COMPOSITE_CHART:
                loadCompositeChart(regenerate);
                break;
            case TRANSITS:
                loadTransits(regenerate, false);
                break;
            case ECLIPSES_INFLUENCES:
                loadEclipsesInfluences(regenerate);
                break;
            case LIFE_EVENTS:
                loadLifeEvents(regenerate);
                break;
            case MOON_PHASES:
                loadPhases(Chart.ChartType.MOON_PHASES);
                break;
            case PHASES:
                loadPhases(Chart.ChartType.PHASES);
                break;
            case ECLIPSES:
                loadPhases(Chart.ChartType.ECLIPSES);
                break;
            case HOROSCOPE:
                loadHoroscope();
                break;
            case NUMEROLOGY:
                loadNumerology();
                break;
            case ANGELOLOGY:
                loadAngelology();
                break;
            case CURRENT_SKY_WATCH:
                loadCurrentSkyWatch(regenerate);
                break;
            case ASTRO_CARTOGRAPHY:
                loadCartography(regenerate);
                break;
            default:
                loadCurrentSkyDefault(regenerate);
                break;
        }
        AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
        // Setting the saved value does not reload the chart, because the orb listener skips equal
        // values.
        orbSeekBar.setProgress(settings.getAspectOrb(getCurrentChartType()));
        ((View) orbSeekBar.getParent())
                .setVisibility(getCurrentChartType() == Chart.ChartType.NUMEROLOGY
                        || getCurrentChartType() == Chart.ChartType.ANGELOLOGY
                        || getCurrentChartType() == Chart.ChartType.PHASES
                        || getCurrentChartType() == Chart.ChartType.MOON_PHASES
                        || getCurrentChartType() == Chart.ChartType.ECLIPSES
                        || getCurrentChartType() == Chart.ChartType.HOROSCOPE
                        || getCurrentChartType() == Chart.ChartType.NATAL_CORRECTION
                        || getCurrentChartType() == Chart.ChartType.HOUSES_CUSPIDS
                        || getCurrentChartType() == Chart.ChartType.ASTRO_CARTOGRAPHY
                        || getViewMode() == 3 ? View.GONE : visible);
    }

    /**
     * Does nothing when both modes already match. Otherwise it stores both, reloads without
     * regenerating and restyles the buttons.
     */
    public final void switchViewMode(int viewMode, boolean compareMode) {
        if (getViewMode() == viewMode && isCompareMode() == compareMode) {
            return;
        }
        setCompareMode(compareMode);
        setViewMode(viewMode);
        loadSelectedChart(false);
        updateChartButtons();
    }

    public void loadLifeEvents(boolean regenerate) {
        Logger.info("ChartActivity", "Loading life events " + regenerate);
        withBirthInfo(birthInfo -> loadLifeEventsFor(regenerate, birthInfo));
    }

    public final void applyChartName(String name) {
        // The toolbar shows the person, or the chart type when there is none.
        setTitle(name != null ? name : ChartUtils.getChartTitle(getCurrentChartType()));
    }

    public final void loadMoonReturn(boolean regenerate) {
        Logger.info("ChartActivity", "Loading moon return " + regenerate);
        withBirthInfo(birthInfo -> loadMoonReturnFor(regenerate, birthInfo));
    }

    /**
     * Opens the person chooser over the active charts, with the limit check and the residence step
     * enabled. A picked or newly created person is saved if it is new before the callback runs.
     */
    public final void chooseBirthChart(String title, BirthInfo current, BirthInfoCallback callback) {
        Logger.info("ChartActivity", "chooseBirthChart");
        List list = AstroResourcesManager.getActiveCharts();
        chooseBirthInfo(list, current, chosen -> saveChosenChart(list, callback, chosen), true, true, title,
                getString(R.string.choose_city_title_type_birth));
    }

    /**
     * Clearing the last birth chart makes withBirthInfo open the chooser; otherwise the stored
     * person is drawn again.
     */
    public void loadNatalChart(boolean regenerate) {
        Logger.info("ChartActivity", "Loading natal chart " + regenerate);
        if (regenerate || birthInfoLayout.getBirthInfo() == null) {
            AstroResourcesManager.setLastBirthChart(null);
        }
        withBirthInfo(natalInfoCallback);
    }

    /**
     * The picker's answer goes to onBirthCityChosen together with the person being built.
     */
    public final void chooseBirthCity(BirthInfo birthInfo, CityInfo city, Calendar calendar, boolean withResidence,
                                      BirthInfoCallback callback, String title) {
        BirthInfoLayout.openCityPicker(this, city, calendar, title,
                (chosen, error) -> onBirthCityChosen(birthInfo, withResidence, callback, chosen, error));
    }

    public void loadNatalCorrection(boolean regenerate) {
        loadChart(regenerate, Chart.ChartType.NATAL_CORRECTION);
    }

    /**
     * Third step after naming a person (the name comes first, then this): the date-and-time picker
     * starts at the person's current GMT date.
     */
    public final void chooseBirthDate(BirthInfo birthInfo, BirthInfoCallback callback, boolean withResidence,
                                      String title) {
        DatePicker.OnValueChangedListener listener = (picker, oldMillis, millis, unknownTime) ->
                onBirthDateSelected(birthInfo, withResidence, callback, title, picker, oldMillis, millis, unknownTime);
        DatePicker.showDateAndTimePicker(this, birthInfo.getGMTDate(), false, true, listener);
    }

    /**
     * Numerology is text only, so the type and view mode 2 are stored before a person is fetched.
     */
    public final void loadNumerology() {
        Logger.info("ChartActivity", "Loading numerology report");
        setChartType(Chart.ChartType.NUMEROLOGY);
        setViewMode(2);
        withBirthInfo(birthInfo -> showNumerology(birthInfo));
    }

    /**
     * Shows the stored entries except current in a searchable dialog with a create-new button. A
     * new entry walks through name, date, city and an optional residence before reaching callback.
     * When no other entry exists, the list is skipped and the name dialog opens at once, after the
     * limit check when checkLimit is set.
     */
    public final void chooseBirthInfo(List<BirthInfo> list, BirthInfo current, BirthInfoCallback callback,
                                      boolean checkLimit, boolean withResidence, String title, String cityTitle) {
        Logger.info("ChartActivity", "Showing chooseBirthInfo dialog");
        // Blank entry with empty cities and now as its date, filled in step by step by the create
        // flow.
        BirthInfo newInfo = new BirthInfo();
        newInfo.setCity(new CityInfo());
        newInfo.setResidence(new CityInfo());
        newInfo.setGMTDate(Calendar.getInstance());
        DialogListener createListener = new NoOpDialogListener() {
            @Override
            public void onOK(List<String> values) {
                Logger.info("ChartActivity", "New element was created " + values.get(0));
                newInfo.setName(values.get(0));
                chooseBirthDate(newInfo, callback, withResidence, cityTitle);
            }
        };
        List<String> names = AstroResourcesManager.getChartNames(list);
        // The person already shown is not offered again, so picking a partner cannot choose the
        // natal itself.
        if (current != null) {
            names.remove(current.getName());
        }
        if (names.size() == 0) {
            createPersonOrLimit(createListener, checkLimit, title);
            return;
        }
        DialogInterface.OnClickListener clickListener =
                (dialog, which) -> onCreateNewClicked(createListener, checkLimit, title, dialog, which);
        DialogInterface.OnCancelListener cancelListener = dialog -> onChooseCancelled(current, dialog);
        BirthInfoSearchProvider provider = new BirthInfoSearchProvider(this, title, list, current, callback);
        dialogHelper.showSearchDialog(provider, null, cancelListener,
                getString(R.string.create_new_chart_info), clickListener);
    }

    /**
     * Reuses the displayed set unless regenerating; otherwise it confirms the last city and then
     * opens the planet position dialog.
     */
    public void loadPlanetInPosition(boolean regenerate) {
        Logger.info("ChartActivity", "Loading planet in position " + regenerate);
        setChartType(Chart.ChartType.PLANET_IN_POSITION);
        BirthInfoCallback callback = birthInfo -> showPlanetInPosition(birthInfo);
        Calendar calendar = Ephemeris.now();
        BirthInfoLayout.CityChangeListener listener = (city, error) -> postPlanetInPositionCity(callback, city, error);
        if (!regenerate && birthInfoLayout.getBirthInfo() != null) {
            callback.onBirthInfo(birthInfoLayout.getBirthInfo());
        } else {
            loadBirthInfoCity(AstroResourcesManager.getLastCityInfo(), calendar, listener);
        }
    }

    /**
     * Events are chosen from the natal's own list, with no person limit and no residence step;
     * saveLifeEvent adds new ones to the natal.
     */
    public final void chooseLifeEvent(BirthInfo natal, BirthInfoCallback callback) {
        Logger.info("ChartActivity", "chooseLifeEvent");
        BirthInfoCallback saveCallback = event -> saveLifeEvent(natal, callback, event);
        chooseBirthInfo(natal.getLifeEvents(), null, saveCallback, false, false,
                getString(R.string.label_event),
                getString(R.string.label_event));
    }

    /**
     * Phase reports need no person: they use now at the last city, view mode 2 and the chart type
     * title. The progress indicator is shown and hidden within this one call.
     */
    public final void loadPhases(Chart.ChartType chartType) {
        Logger.info("ChartActivity", "Loading planet phases report");
        setChartType(chartType);
        setViewMode(2);
        progressIndicator.setShown(true);
        Calendar calendar = Ephemeris.now();
        CityInfo city = AstroResourcesManager.getLastCityInfo();
        updateChart(new BirthInfo(ChartUtils.getChartTitle(chartType), calendar, city, null), null);
        applyChartName(null);
        updateChartButtons();
        progressIndicator.setShown(false);
    }

    /**
     * Builds the planet position dialog. The fields start from the last planet return, or from Sun
     * at 0 degrees with Aries as the target when none is stored.
     */
    public final void choosePlanetPosition(CityInfo city, BirthInfoCallback callback) {
        Logger.info("ChartActivity", "Showing choosePlanetInfo dialog");
        BirthInfo birthInfo = new BirthInfo();
        birthInfo.setCity(city);
        birthInfo.setResidence(city);
        View view = LayoutInflater.from(this).inflate(R.layout.chart_activity_choose_planet_degree, null);
        Spinner planetChooser = view.findViewById(R.id.planet_spinner);
        Spinner targetSpinner = view.findViewById(R.id.sign_spinner);
        EditText degrees = view.findViewById(R.id.degrees);
        EditText minutes = view.findViewById(R.id.minutes);
        List planets = new ArrayList<>(UiUtils.toNameSet(Planet.PlanetType.values()));
        List planetTitles = AppEnv.getInstance().getStringResources(null, planets);
        planetChooser.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, planetTitles));
        List signs = new ArrayList<>(UiUtils.toNameSet(Sign.values()));
        List<String> signTitles = AppEnv.getInstance().getStringResources(null, signs);
        // Sign titles come first and planet titles after them; onPlanetPositionChosen relies on
        // this order when it subtracts the sign count.
        List targets = new ArrayList<>();
        targets.addAll(signTitles);
        targets.addAll(planetTitles);
        targetSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, targets));
        PlanetReturnInfo lastReturn = AstroResourcesManager.getLastPlanetReturn();
        if (lastReturn == null) {
            lastReturn = new PlanetReturnInfo();
            lastReturn.setPosition("0");
            lastReturn.setPlanet(Planet.PlanetType.SUN.name());
            lastReturn.setDestination(Sign.ARIES.name());
        }
        double position = Double.parseDouble(lastReturn.getPosition());
        planetChooser.setSelection(planets.indexOf(lastReturn.getPlanet()));
        int targetIndex;
        try {
            // A destination that names a planet selects that planet after the signs. A sign name
            // makes valueOf throw, and the target falls back to the sign given by the position,
            // for example 75.5 / 30 = 2.
            targetIndex = Planet.PlanetType.valueOf(lastReturn.getDestination()).ordinal() + signs.size();
        } catch (Exception e) {
            targetIndex = (int) position / 30;
        }
        targetSpinner.setSelection(targetIndex);
        if (targetIndex < Sign.values().length) {
            // Sign targets show degrees within the sign, so 75.5 becomes 15.5, which is split into
            // 15 degrees and 30 minutes below.
            position %= 30.0;
        }
        int wholeDegrees = (int) position;
        degrees.setText(String.valueOf(wholeDegrees));
        minutes.setText(String.valueOf((int) ((position - wholeDegrees) * 60.0)));
        DialogInterface.OnClickListener okListener = (dialog, which) -> onPlanetPositionChosen(targetSpinner,
                planetChooser, signs, degrees, minutes, birthInfo, callback, dialog, which);
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> onPlanetPositionCancelled(dialog, which);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(ChartUtils.getChartTitle(Chart.ChartType.PLANET_IN_POSITION));
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setPositiveButton(android.R.string.ok, okListener);
        // Any earlier instance is closed before the new one is stored and shown.
        DialogBuilder.dismissSafely(planetPositionDialog);
        DialogBuilder.showSafely(planetPositionDialog = builder.create());
    }

    /**
     * Stores the type and rebuilds the planet spinner before fetching a person. The chart uses the
     * planet argument, while the spinner selection reads the stored transit planet.
     */
    public final void loadPlanetTransits(boolean regenerate, Planet.PlanetType planet) {
        Logger.info("ChartActivity", "Loading " + planet.name() + " transits " + regenerate);
        setChartType(Chart.ChartType.TRANSITS_BY_PLANET);
        refreshPlanetSpinner();
        withBirthInfo(birthInfo -> loadPlanetTransitsFor(planet, regenerate, birthInfo));
    }

    public final void chooseResidence(BirthInfo person, CityInfo city, BirthInfoCallback afterCallback) {
        BirthInfoLayout.CityChangeListener listener =
                (chosen, error) -> onResidenceChosen(person, afterCallback, chosen, error);
        BirthInfoLayout.openCityPicker(this, city, person.getGMTDate(),
                getString(R.string.choose_city_title_type_residence), listener);
    }

    public void loadSecondaryProgressions(boolean regenerate) {
        loadChart(regenerate, Chart.ChartType.SECONDARY_PROGRESSIONS);
    }

    /**
     * Restyles the view mode buttons. The whole bar hides for the report-only types and for
     * cartography. Dark backgrounds mark the active mode: the wheel button for mode 0 without
     * compare, the natal button for mode 0 with compare, energies for 1 and text for 2.
     */
    public final void updateChartButtons() {
        View parent = (View) chartTypeButton.getParent();
        Chart.ChartType chartType = getCurrentChartType();
        int viewMode = getViewMode();
        parent.setVisibility(chartType != Chart.ChartType.PHASES && chartType != Chart.ChartType.MOON_PHASES
                && chartType != Chart.ChartType.ECLIPSES && chartType != Chart.ChartType.NUMEROLOGY
                && chartType != Chart.ChartType.ANGELOLOGY && chartType != Chart.ChartType.HOROSCOPE
                && chartType != Chart.ChartType.NATAL_CORRECTION && chartType != Chart.ChartType.ASTRO_CARTOGRAPHY
                ? View.VISIBLE : View.GONE);
        // Two-wheel icon for types that need two data sets, except transits by planet.
        boolean multiWheel = chartType.needsTwoCharts && !chartType.equals(Chart.ChartType.TRANSITS_BY_PLANET);
        chartTypeButton.setImageDrawable(getDrawable(multiWheel ? R.drawable.ic_view_two_wheels : R.drawable.ic_view_one_wheel));
        chartTypeButton.setBackgroundResource(viewMode == 0 && !isCompareMode() ? R.drawable.button_background_dark
                : R.drawable.button_background);
        // The natal overlay button appears only for return charts.
        natalTypeButton.setVisibility(chartType.isReturnChart ? View.VISIBLE : View.GONE);
        natalTypeButton.setBackgroundResource(viewMode == 0 && isCompareMode() ? R.drawable.button_background_dark
                : R.drawable.button_background);
        energiesButton.setVisibility(chartType != Chart.ChartType.TRANSITS_BY_PLANET
                && chartType != Chart.ChartType.ECLIPSES_INFLUENCES ? View.VISIBLE : View.GONE);
        energiesButton.setBackgroundResource(viewMode == 1 ? R.drawable.button_background_dark
                : R.drawable.button_background);
        textButton.setBackgroundResource(viewMode != 2 ? R.drawable.button_background
                : R.drawable.button_background_dark);
        // In landscape, showFragments already shows the report beside the chart, so the text
        // button is hidden there.
        textButton.setVisibility(!UiUtils.isLandscape(this) ? View.VISIBLE : View.GONE);
    }

    public final void loadSolarReturn(boolean regenerate) {
        Logger.info("ChartActivity", "Loading solar return. Regenerate " + regenerate + " Include Natal true");
        withBirthInfo(birthInfo -> loadSolarReturnFor(regenerate, birthInfo));
    }

    /**
     * Adapter that draws an icon and a title for each type, in both the closed spinner and its
     * drop-down. Natal titles include the house system name. Types found in availableChartTypes
     * get the chart-for text with the first word of the person's name.
     */
    public final ArrayAdapter<Chart.ChartType> createChartTypeAdapter(List<Chart.ChartType> list) {
        return new ArrayAdapter<Chart.ChartType>(this, R.layout.chart_activity_chart_type_item, list) {
            public View bindView(int position, View view, ViewGroup parent, boolean dropDown) {
                Chart.ChartType item = getItem(position);
                if (view == null) {
                    view = LayoutInflater.from(ChartActivity.this)
                            .inflate(R.layout.chart_activity_chart_type_item, parent, false);
                }
                // The person comes from the primary layout, or from the compare layout when the
                // primary is empty.
                BirthInfo birthInfo = (birthInfoLayout.getBirthInfo() == null
                        ? compareInfoLayout : birthInfoLayout).getBirthInfo();
                ImageView image = view.findViewById(R.id.chart_type_image);
                TextView text = view.findViewById(R.id.chart_type_text);
                Drawable drawable = ChartActivity.this.getDrawable(ChartUtils.getChartIcon(item));
                drawable.setTint(UiUtils.getThemeColor(getContext(), R.attr.colorAccent));
                image.setBackground(drawable);
                // The color filter -1 is the ARGB int for opaque white.
                image.setColorFilter(-1);
                String title = ChartUtils.getChartTitle(item);
                if (item.equals(Chart.ChartType.NATAL)) {
                    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
                    title = String.format(translate("typed_natal_chart"), translate(settings.getHouseSystemName()), title);
                }
                text.setText(availableChartTypes().contains(item)
                        ? title + " " + String.format(ChartActivity.this.getString(R.string.chart_for),
                        birthInfo.getName().split(" ")[0]) : title);
                return view;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                return bindView(position, view, parent, true);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                return bindView(position, view, parent, false);
            }
        };
    }

    public void loadSynastry(boolean regenerate) {
        Logger.info("ChartActivity", "Loading synastry " + regenerate);
        BirthInfoCallback callback = partner -> showSynastry(partner);
        withBirthInfo(birthInfo -> chooseSynastryPartner(regenerate, callback, birthInfo));
    }

    /**
     * Replaces any open create dialog with a text input whose title includes personName.
     */
    public final void showCreatePersonDialog(DialogListener listener, String personName) {
        Logger.info("ChartActivity", "Showing create person dialog");
        DialogBuilder.dismissSafely(createPersonDialog);
        createPersonDialog = DialogBuilder.showInputDialog(this, listener,
                String.format(getString(R.string.new_birth_info_title), personName),
                getString(R.string.new_birth_info_label),
                getString(R.string.add_birth_time_info));
    }

    public void loadTransits(boolean regenerate, boolean horoscope) {
        Logger.info("ChartActivity", "Loading transits " + regenerate);
        withBirthInfo(birthInfo -> loadTransitsFor(horoscope, regenerate, birthInfo));
    }

    /**
     * Turns the shown sky into a person. After the limit check and the name input, the residence
     * is picked, then saveCurrentSky stores the person and shows its natal chart.
     */
    public final void saveCurrentSkyAsPerson() {
        BirthInfo current = birthInfoLayout.getBirthInfo();
        BirthInfoCallback callback = birthInfo -> saveCurrentSky(birthInfo);
        createPersonOrLimit(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> values) {
                Logger.info("ChartActivity", "New element was created " + values.get(0));
                current.setName(values.get(0));
                chooseResidence(current, current.getResidence(), callback);
            }
        }, true, getString(R.string.label_person_with_current));
    }

    /**
     * For free users, shows the rewarded video if one is loaded, or marks it pending for the load
     * callback.
     */
    public final void showVideoAd() {
        if (!ChartUtils.isPremium()) {
            if (videoAdLoaded) {
                adsLoader.checkAndShowVideoReward("ADDS_DEFAULT_VIDEO_REWARD");
            } else {
                pendingVideoReward = true;
            }
        }
    }

    /**
     * In life events mode, the event in the compare layout is removed from the natal and the
     * events reload. Otherwise the person in the primary layout is deleted by name and current sky
     * is shown. The person is read when the dialog opens, not when it is confirmed.
     */
    public final void confirmDelete() {
        boolean isLifeEvents = getCurrentChartType() == Chart.ChartType.LIFE_EVENTS;
        DialogBuilder.dismissSafely(currentDialog);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitleRes(R.string.delete_person);
        BirthInfo birthInfo = birthInfoLayout.getBirthInfo();
        builder.setMessage(String.format(getString(R.string.delete_person_message),
                isLifeEvents ? compareInfoLayout.getBirthInfo().getName() : birthInfo.getName()));
        builder.setPositiveTextRes(android.R.string.ok);
        builder.setNegativeTextRes(android.R.string.no);
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> actionLinks) {
                if (isLifeEvents) {
                    birthInfo.removeLifeEvent(compareInfoLayout.getBirthInfo());
                    AstroResourcesManager.updateChart(birthInfo);
                    AstroResourcesManager.setLastBirthChart(birthInfo);
                    loadLifeEvents(true);
                } else {
                    AstroResourcesManager.deleteChart(birthInfo.getName());
                    loadCurrentSkyDefault(true);
                }
            }
        }));
    }

    /**
     * Despite its name, no dialog opens here. Regenerating looks up the offset for the city and
     * date; otherwise the city's stored offset is used. Either way the callback runs through
     * GmtResultHandler on the main thread.
     */
    public void showGmtDialog(BirthInfo birthInfo, GmtCallback callback, boolean regenerate) {
        GmtResultHandler handler = new GmtResultHandler(birthInfo, callback);
        if (regenerate) {
            CityInfoUtilities.queryGmtAsync(birthInfo.getCity(), birthInfo.getGMTDate(), handler);
        } else {
            handler.onOffsetChanged(birthInfo.getCity().getGmt(), null);
        }
    }

    /**
     * Builds and writes the PDF on the calling thread. Cartography uses the bitmap and the lines;
     * other types use the chat generator, which gets the chat only in view mode 3. The result or
     * error message is posted to the main thread.
     */
    public final void exportToPdf(Bitmap bitmap, Map<String, AstroCartography.PlanetLine> lines) {
        String fileName = getExportFileName();
        Logger.info("ChartActivity", "Exporting to PDF " + fileName);
        try {
            String folder = AstroResourcesManager.getSettings().getWorkingDir();
            PdfExporter exporter = new PdfExporter();
            byte[] data = getCurrentChartType().equals(Chart.ChartType.ASTRO_CARTOGRAPHY)
                    ? exporter.generateChartPdf(getCurrentChartType(), birthInfoLayout.getBirthInfo(),
                    compareInfoLayout.getBirthInfo(), bitmap, lines)
                    : exporter.generateChatPdf(getCurrentChartType(),
                    getViewMode() == 3 ? ChatContext.getInstance().getChat() : null,
                    birthInfoLayout.getBirthInfo(), compareInfoLayout.getBirthInfo());
            // A file with the same name is removed first, so a repeated export of the same chart
            // replaces it.
            FileUtils.deleteFile(this, folder, fileName);
            FileUtils.FileHandle file = FileUtils.writeFile(this, folder, fileName, "application/pdf", data);
            Logger.info("ChartActivity", "Exporting DONE");
            postExportResult(file, null);
        } catch (Exception e) {
            Logger.error("ChartActivity", "Error saving PDF " + fileName);
            postExportResult(null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Gate for person-based charts: it uses the stored last birth chart, or opens the person
     * chooser and continues with the chosen one.
     */
    public final void withBirthInfo(BirthInfoCallback callback) {
        BirthInfo birthInfo = AstroResourcesManager.getLastBirthChart();
        if (birthInfo == null) {
            chooseBirthChart(getString(R.string.label_person), null, callback);
        } else {
            callback.onBirthInfo(birthInfo);
        }
    }

    public final void postExportResult(FileUtils.FileHandle file, String error) {
        runOnUiThread(() -> onExportFinished(error, file));
    }

    /**
     * Product id for buying one more person slot; ProductConsumer compares purchases against it.
     */
    public final String newPersonKey() {
        return "new_person";
    }

    /**
     * Opens the famous people search. horoscope is passed to the dialog and decides what
     * cancelling falls back to. Returning true lets onSearchRequested report the search as
     * handled.
     */
    public boolean showSearchDialog(Horoscope horoscope) {
        FamousSearchProvider provider = new FamousSearchProvider(this);
        DialogInterface.OnCancelListener listener = dialog -> onSearchCancelled(horoscope, dialog);
        dialogHelper.showSearchDialog(provider, horoscope, listener, null, null);
        return true;
    }

    public final int getCartographyHouseIndex() {
        return AstroResourcesManager.getSettings().getCartographyHouseIndex();
    }

    /**
     * Exports directly in chat mode, or when the usage limiter allows this file name. Otherwise it
     * clears the consumer's listener, so that its product id becomes the export key, and refreshes
     * in-app purchases, which export once consumed.
     */
    public final void exportChart() {
        Logger.info("ChartActivity", "Exporting chart");
        if (getViewMode() != 3 && !PdfExporter.UsageLimiter.canAccess(getExportFileName())) {
            productConsumer.listener = null;
            PurchasesManager.getInAppManager().refreshPurchases(productConsumer);
            return;
        }
        exportCurrentChart();
    }

    /**
     * The stored index is a ChartType ordinal written by setChartType; an index outside values()
     * throws.
     */
    public final Chart.ChartType getCurrentChartType() {
        return Chart.ChartType.values()[AstroResourcesManager.getSettings().getCurrentChartIndex()];
    }

    /**
     * The positive button leads to the subscription prompt. The negative one buys a single person
     * slot, keeping listener so that the name dialog can continue after the purchase.
     */
    public final void showChartLimitExceeded(DialogListener listener) {
        Logger.info("ChartActivity", "Cannot create more persons in free version");
        DialogBuilder.dismissSafely(currentDialog);
        int limit = PurchasedProductsManager.getFreeChartsLimit();
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitleRes(R.string.chart_limit_exceed);
        builder.setMessage(String.format(getString(R.string.chart_limit_exceed_message), Integer.valueOf(limit)));
        builder.setPositiveTextRes(R.string.buy_paid);
        builder.setNeutralTextRes(android.R.string.no);
        builder.setNegativeTextRes(R.string.purchase_dialog_title);
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onNO(List<String> actionLinks) {
                productConsumer.listener = listener;
                PurchasesManager.getInAppManager().refreshPurchases(productConsumer);
            }

            @Override
            public void onOK(List<String> actionLinks) {
                promptPurchase();
            }
        }));
    }

    public final int getViewMode() {
        return AstroResourcesManager.getSettings().getViewMode();
    }

    public final void setCartographyHouseIndex(int index) {
        AstroResourcesManager.getSettings().setCartographyHouseIndex(index);
    }

    /**
     * Also refreshes the export menu item, whose visibility depends on the type.
     */
    public final void setChartType(Chart.ChartType chartType) {
        AstroResourcesManager.getSettings().setCurrentChartIndex(chartType.ordinal());
        updateExportVisibility();
    }

    /**
     * Handles drawer entries. Entries with their own action return early. Any other id sets a
     * chart type: load_return gives planet in position, information_retrogrades moon phases,
     * load_current_planets_watch the watch sky, and anything else current sky. Compare mode is
     * then turned off and the chart reloads with regeneration.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        int id = item.getItemId();
        // Repeated taps on sign in unlock extra providers
        signInClickCount += R.id.sign_in == id ? 1 : 0;
        if (R.id.sign_in != id) {
            signInClickCount = 0;
        }
        if (R.id.buy_pro == id) {
            if (ChartUtils.isPremium()) {
                return true;
            }
            promptPurchase();
            return true;
        }
        if (R.id.search_famous == id) {
            onSearchRequested();
            return true;
        }
        if (R.id.my_charts == id) {
            setCompareMode(false);
            setViewMode(0);
            loadNatalChart(true);
            return true;
        }
        if (R.id.sync == id) {
            if (!ChartUtils.isPremium()) {
                promptUpgrade();
                return true;
            }
            if (FirebaseAuthenticator.isSignedIn()) {
                confirmSync();
            } else {
                FirebaseAuthenticator.startSignIn(Numerology.getAuthProviders());
            }
            return true;
        } else if (R.id.sign_in == id) {
            if (FirebaseAuthenticator.isSignedIn()) {
                FirebaseAuthenticator.signOut(this);
            } else {
                // More than 10 consecutive taps, that is from the 11th on, add the two extra
                // providers to the sign-in list.
                List providers = new ArrayList<>(Numerology.getAuthProviders());
                if (signInClickCount > 10) {
                    providers.add("google");
                    providers.add("facebook");
                }
                FirebaseAuthenticator.startSignIn(providers);
            }
            return true;
        }
        setChartType(id == R.id.load_return ? Chart.ChartType.PLANET_IN_POSITION
                : id == R.id.information_retrogrades ? Chart.ChartType.MOON_PHASES
                : id == R.id.load_current_planets_watch ? Chart.ChartType.CURRENT_SKY_WATCH
                : Chart.ChartType.CURRENT_SKY);
        setCompareMode(false);
        // Moon phases keeps its mode here, but loadPhases sets view mode 2 itself.
        if (getCurrentChartType() == Chart.ChartType.PLANET_IN_POSITION ||
                getCurrentChartType() == Chart.ChartType.CURRENT_SKY ||
                getCurrentChartType() == Chart.ChartType.CURRENT_SKY_WATCH) {
            setViewMode(0);
        }
        loadSelectedChart(true);
        return true;
    }

    /**
     * Builds the chat label prefix (in view mode 3), then the person, the chart title, the
     * vs-natal text in compare mode and ' - ' with the subtitle when there is one, ending in
     * '.pdf'. For cartography, the second set comes from the cartography fragment's chart;
     * otherwise it comes from the compare layout. The same string names the granted product and is
     * checked by the usage limiter.
     */
    public final String getExportFileName() {
        Chart.ChartType chartType = getCurrentChartType();
        BirthInfo primaryInfo = birthInfoLayout.getBirthInfo();
        BirthInfo secondaryInfo;
        if (getCurrentChartType() == Chart.ChartType.ASTRO_CARTOGRAPHY) {
            secondaryInfo = cartographyFragment.getChartInfo().getOtherBirthInfo();
        } else {
            BirthInfoLayout layout = compareInfoLayout;
            secondaryInfo = layout == null ? null : layout.getBirthInfo();
        }
        String subtitle = chartSubtitle(chartType, primaryInfo, secondaryInfo);
        return (getViewMode() == 3 ? translate("view_chats_label") + " - " : "") +
                birthInfoLayout.getBirthInfo().getName() + " - " +
                ChartUtils.getChartTitle(getCurrentChartType()) +
                (isCompareMode() ? " " + getString(R.string.vs_NATAL) : "") +
                (subtitle != null ? " - " + subtitle : "") +
                ".pdf";
    }

    public final void setViewMode(int viewMode) {
        AstroResourcesManager.getSettings().setViewMode(viewMode);
    }

    /**
     * Product id for exports. Life events and eclipse influences share the transits id, and
     * transits by planet uses 'my_phases'. SOLAR_RETURN in compare mode for a premium user, for
     * example, gives 'export_solar_return_natal_pro'.
     */
    public final String getExportKey() {
        Chart.ChartType chartType = getCurrentChartType();
        if (chartType == Chart.ChartType.LIFE_EVENTS ||
                chartType == Chart.ChartType.ECLIPSES_INFLUENCES) {
            chartType = Chart.ChartType.TRANSITS;
        }
        return "export_" + (chartType == Chart.ChartType.TRANSITS_BY_PLANET ?
                "my_phases" : chartType.name().toLowerCase()) +
                (isCompareMode() ? "_natal" : "") +
                (ChartUtils.isPremium() ? "_pro" : "");
    }

    public final void setLunarType(Planet.PlanetType planet) {
        AstroResourcesManager.getSettings().setEclipsePlanet(planet);
    }

    public final Planet.PlanetType getTransitPlanet() {
        return AstroResourcesManager.getSettings().getFirstPlanet();
    }

    public final void setTransitPlanet(Planet.PlanetType planet) {
        AstroResourcesManager.getSettings().setFirstPlanet(planet);
    }

    /**
     * Reads an int capped at max. Text that is not a number resets the field to 0 and returns 0;
     * '75' with max 59 gives 59.
     */
    public final int parseBoundedInt(int max, EditText editor) {
        try {
            return Math.min(max, Integer.parseInt(editor.getText().toString()));
        } catch (Exception e) {
            editor.setText("0");
            return 0;
        }
    }

    public final void setCompareMode(boolean compareMode) {
        AstroResourcesManager.getSettings().setCompareMode(compareMode);
    }

    /**
     * Premium users see the licensed label with the last 'pro' purchase date, or today when none
     * is recorded; others see the buy entry.
     */
    public final void refreshProLabel() {
        MenuItem item = ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.buy_pro);
        if (ChartUtils.isPremium()) {
            Date expiration = PurchasesManager.getSubsManager().getLastPurchaseDate("pro");
            Date date = expiration == null ? new Date() : expiration;
            item.setTitle(String.format(getString(R.string.licenced), ReportElement.dateFormat.format(date)));
        } else {
            item.setTitle(getString(R.string.buy_paid));
        }
    }

    /**
     * A fresh copy of allChartTypes. When the stored last birth chart has an unknown time, houses
     * and natal correction are removed, which shifts the later spinner positions.
     */
    public final List<Chart.ChartType> availableChartTypes() {
        boolean unknownTime = AstroResourcesManager.getLastBirthChart() != null
                && BirthInfo.isUnknown12Time(AstroResourcesManager.getLastBirthChart());
        List<Chart.ChartType> list = new ArrayList<>(allChartTypes);
        if (unknownTime) {
            list.remove(Chart.ChartType.HOUSES_CUSPIDS);
            list.remove(Chart.ChartType.NATAL_CORRECTION);
        }
        return list;
    }

    /**
     * Sets which fragments show for a type and view mode. In landscape, chart and report sit side
     * by side; in portrait, modes 2 and 3 hide the wheel. Portrait NATAL in mode 2 shows only the
     * report, while landscape NATAL in mode 0 shows both.
     */
    public final void showFragments(Chart.ChartType chartType, int viewMode) {
        chartFragment.setRootVisible(!restrictedChartTypes.contains(chartType)
                && !Chart.ChartType.ASTRO_CARTOGRAPHY.equals(chartType)
                && (UiUtils.isLandscape(this) || viewMode != 2 && viewMode != 3));
        // Reattached on each call, since onAttachFragment detaches it from the previous chart
        // fragment.
        chartFragment.getChartView().setOnImageUpdatedListener(chartImageUpdateListener);
        reportFragment.setRootVisible(viewMode != 3 && (UiUtils.isLandscape(this)
                || Chart.ChartType.HOROSCOPE.equals(chartType) || viewMode == 2));
        chatFragment.setChatVisible(viewMode == 3);
        cartographyFragment.setCartographyVisible(Chart.ChartType.ASTRO_CARTOGRAPHY.equals(chartType)
                && (UiUtils.isLandscape(this) || viewMode != 2));
        // A hidden report is given an empty list, and a hidden chat is told it was hidden.
        if (!reportFragment.isRootVisible()) {
            reportFragment.publishData(new ArrayList<>());
        }
        if (!chatFragment.isChatShown()) {
            chatFragment.onChatHidden();
        }
    }

    /**
     * Rebuilds the main spinner. The listener is removed while the adapter and selection change,
     * so only user picks reach chartTypeSelectedListener.
     */
    public final void setupChartTypeSpinner() {
        chartTypeSpinner.setOnItemSelectedListener(null);
        List<Chart.ChartType> list = availableChartTypes();
        ArrayAdapter<Chart.ChartType> adapter = createChartTypeAdapter(list);
        chartTypeSpinner.setAdapter(adapter);
        chartTypeSpinner.setSelection(list.indexOf(getCurrentChartType()));
        chartTypeSpinner.setOnItemSelectedListener(chartTypeSelectedListener);
    }

    public final void updateSignInMenu(boolean signedIn) {
        MenuItem signRequestItem = ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.sign_in);
        signRequestItem.setTitle(getString(signedIn ? R.string.logout : R.string.login));
        signRequestItem.setIcon(getDrawable(signedIn ? R.drawable.ic_sign_out : R.drawable.ic_sign_in));
    }

    /**
     * Rebuilds the planet spinner: house options for cartography, planet names otherwise. The
     * listener is detached during setup and attached after the stored selection is restored.
     */
    public final void refreshPlanetSpinner() {
        planetSpinner.setOnItemSelectedListener(null);
        Chart.ChartType chartType = getCurrentChartType();
        Chart.ChartType cartography = Chart.ChartType.ASTRO_CARTOGRAPHY;
        List<String> options;
        if (chartType.equals(cartography)) {
            options = aspectNames;
        } else {
            options = planetNames;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.chart_activity_chart_type_item, options) {
            public View bindView(int position, View view, ViewGroup parent, boolean dropDown) {
                String item = getItem(position);
                if (view == null) {
                    view = LayoutInflater.from(ChartActivity.this)
                            .inflate(R.layout.chart_activity_my_planets_item, parent, false);
                }
                TextView label = view.findViewById(R.id.myPhasesPlanetsImageText);
                TextView symbol = view.findViewById(R.id.myPhasesPlanetsImage);
                symbol.setTypeface(PlatformPaint.loadTypeface(symbol.getContext(), "astrofont.ttf"));
                if (getCurrentChartType().equals(Chart.ChartType.ASTRO_CARTOGRAPHY)) {
                    // Cartography positions 0 and 1 are the two combined options; from position 2
                    // on, the label is House.HouseNumber.values()[position - 2].
                    if (position != 0 && position != 1) {
                        House.HouseNumber house = House.HouseNumber.values()[position - 2];
                        symbol.setText("");
                        label.setText(translate(house.name()));
                    } else {
                        symbol.setText("");
                        if (position == 1) {
                            label.setText(ChartActivity.this.getString(R.string.astrocartography_all_houses));
                        } else {
                            label.setText(translate(House.HouseNumber.ASC.name()) + ", "
                                    + translate(House.HouseNumber.IC.name()) + ", "
                                    + translate(House.HouseNumber.DESC.name())
                                    + ", " + translate(House.HouseNumber.MC.name()) + ".");
                        }
                    }
                } else if (getCurrentChartType().equals(Chart.ChartType.TRANSITS_BY_PLANET)) {
                    Planet.PlanetType planet = Planet.PlanetType.valueOf(item);
                    symbol.setText(planet.symbol);
                    label.setText(translate(planet.name()));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                return bindView(position, view, parent, true);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                return bindView(position, view, parent, false);
            }
        };
        planetSpinner.setAdapter(adapter);
        // Restores the stored house index or transit planet before the listener is attached, so
        // the restore does not trigger a reload.
        planetSpinner.setSelection(getCurrentChartType().equals(cartography)
                ? getCartographyHouseIndex() : options.indexOf(getTransitPlanet().name()));
        List<String> planetOptions = options;
        planetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = planetOptions.get(position);
                Chart.ChartType current = getCurrentChartType();
                Chart.ChartType cartographyType = Chart.ChartType.ASTRO_CARTOGRAPHY;
                if (current.equals(cartographyType)) {
                    // Picking what is already stored does nothing.
                    if (getCartographyHouseIndex() == position) {
                        return;
                    }
                } else if (value.equals(getTransitPlanet().name())) {
                    return;
                }
                if (getCurrentChartType().equals(cartographyType)) {
                    setCartographyHouseIndex(position);
                    // The cartography fragment's chart is cleared before the map reloads for the
                    // new house choice.
                    cartographyFragment.updateChart(null);
                    loadCartography(false);
                } else {
                    Planet.PlanetType planet = Planet.PlanetType.valueOf(value);
                    setTransitPlanet(planet);
                    loadPlanetTransits(true, planet);
                }
                // Each accepted change counts for the alternating ads.
                showAdsIfNeeded();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Accepts a resource key or plain text. A key is translated; if translate throws, the raw text
     * is kept. The text is wrapped in the general error format and posted to the main thread.
     */
    public final void showError(String message) {
        if (message == null) {
            return;
        }
        try {
            message = translate(message);
        } catch (Exception e) {
            // falls back to the untranslated key
        }
        String text = String.format(getString(R.string.general_error), message);
        runOnUiThread(() -> showErrorMessage(text));
    }

    /**
     * Spinner for the three phase reports. It follows the same detach, fill, select and reattach
     * order as the main spinner, and each pick goes straight to loadPhases.
     */
    public final void setupPhaseSpinner() {
        chartTypeSpinner.setOnItemSelectedListener(null);
        List<Chart.ChartType> list = phaseChartTypes;
        ArrayAdapter<Chart.ChartType> adapter = createChartTypeAdapter(list);
        chartTypeSpinner.setAdapter(adapter);
        chartTypeSpinner.setSelection(list.indexOf(getCurrentChartType()));
        chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Chart.ChartType chartType = phaseChartTypes.get(position);
                if (chartType == getCurrentChartType()) {
                    return;
                }
                if (chartType == Chart.ChartType.PHASES) {
                    loadPhases(Chart.ChartType.PHASES);
                } else if (chartType == Chart.ChartType.MOON_PHASES) {
                    loadPhases(Chart.ChartType.MOON_PHASES);
                } else {
                    loadPhases(Chart.ChartType.ECLIPSES);
                }
                BirthInfo birthInfo = AstroResourcesManager.getLastBirthChart();
                // chartType is always one of the phase types here, so ads depend only on a person
                // being stored.
                if (chartType != Chart.ChartType.NATAL && birthInfo != null) {
                    showAdsIfNeeded();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Before the options menu exists the item is null and nothing happens; onCreateOptionsMenu
     * calls this again. The item shows only when the export key is listed in
     * R.array.product_codes.
     */
    public final void updateExportVisibility() {
        MenuItem item = exportMenuItem;
        if (item != null) {
            item.setVisible(Arrays.asList(getResources()
                    .getStringArray(R.array.product_codes)).contains(getExportKey()));
        }
    }

    /**
     * Reuses the city of the displayed sky unless regenerating; otherwise the last city goes
     * through the loadBirthInfoCity check. The time is read once, before any dialog.
     */
    public final void loadCurrentSky(boolean regenerate, boolean watch) {
        Logger.info("ChartActivity", "Loading current sky " + regenerate);
        setChartType(watch ? Chart.ChartType.CURRENT_SKY_WATCH : Chart.ChartType.CURRENT_SKY);
        Calendar currentDate = Ephemeris.now();
        BirthInfoLayout.CityChangeListener cityChanged =
                (city, error) -> onCurrentSkyCity(regenerate, currentDate, city, error);
        if (!regenerate && birthInfoLayout.getBirthInfo() != null) {
            cityChanged.onCityChanged(birthInfoLayout.getBirthInfo().getCity(), null);
        } else {
            loadBirthInfoCity(AstroResourcesManager.getLastCityInfo(), currentDate, cityChanged);
        }
    }

    /**
     * Alternates for free users, one ad per call: a video first, then an interstitial, then a
     * video again.
     */
    public final void showAdsIfNeeded() {
        if (ChartUtils.isPremium()) {
            return;
        }
        if (showVideoNext) {
            showVideoAd();
        } else {
            TimeManagedAds.allowShowingInterstitial();
            adsLoader.checkAndShowInterstitial();
        }
        showVideoNext ^= true;
    }

    /**
     * Shared entry for progressions and natal correction; the type decides only the stored chart
     * type and the title.
     */
    public void loadChart(boolean regenerate, Chart.ChartType chartType) {
        Logger.info("ChartActivity", "Loading " + chartType + " " + regenerate);
        withBirthInfo(birthInfo -> loadProgressionChart(chartType, regenerate, birthInfo));
    }

    /**
     * The 30 shown here is the same limit as the chart-switch quota checked in
     * chartTypeSelectedListener.
     */
    public final void showChartLimitDialog() {
        DialogBuilder.dismissSafely(currentDialog);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitleRes(R.string.charts_limit_exceed);
        builder.setMessage(String.format(getString(R.string.charts_limit_exceed_message), Integer.valueOf(30)));
        builder.setPositiveTextRes(R.string.buy_paid);
        builder.setNeutralTextRes(android.R.string.no);
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> actionLinks) {
                promptPurchase();
            }
        }));
    }

    /**
     * Hands a chart to the visible consumers and records it as shownChart, which orb changes
     * re-filter. showFragments must set visibility first, because a hidden report, wheel or chat
     * is skipped.
     */
    public final void applyChartFilter(Chart chart) {
        shownChart = chart;
        AstroChatContext.setChartSpec(this, chart);
        // For cartography, the map and the report get the chart whether or not the report is
        // visible.
        if (Chart.ChartType.ASTRO_CARTOGRAPHY.equals(getCurrentChartType())) {
            cartographyFragment.updateChart(chart);
            reportFragment.setChartInfo(chart);
        }
        if (reportFragment.isRootVisible()) {
            reportFragment.setChartInfo(chart);
            reportFragment.regenerateData();
        }
        if (chartFragment.isRootVisible()) {
            int viewMode = getViewMode();
            chartFragment.showChart(chart, viewMode);
        }
        if (chatFragment.isChatShown()) {
            chatFragment.loadChat();
        }
    }

    /**
     * Asks before syncing; OK runs startSync and reloads the current chart with what came back.
     */
    public void confirmSync() {
        DialogBuilder.dismissSafely(currentDialog);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(getString(R.string.dialog_sync_confirmation_title));
        builder.setMessage(getString(R.string.dialog_sync_confirmation_message));
        builder.setPositiveText(getString(R.string.dialog_sync_now_button));
        builder.setNegativeText(getString(android.R.string.cancel));
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> actionLinks) {
                // The screen shows what the sync brought.
                startSync(list -> loadSelectedChart(false));
            }
        }));
    }

    public final boolean isCompareMode() {
        return AstroResourcesManager.getSettings().isCompareMode();
    }

    /**
     * Asks a free user to upgrade before sync; OK leads to the subscription prompt.
     */
    public void promptUpgrade() {
        DialogBuilder.dismissSafely(currentDialog);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(getString(R.string.buy_paid));
        builder.setMessage(getString(R.string.dialog_sync_upgrade_to_pro_message));
        builder.setPositiveText(getString(R.string.buy_paid));
        builder.setNegativeText(getString(android.R.string.cancel));
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onOK(List<String> actionLinks) {
                promptPurchase();
            }
        }));
    }

    public final void openSettings() {
        Logger.info("ChartActivity", "Starting settings");
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Resets and shows the sync progress, then loads charts asynchronously; onChartsSynced and
     * postSyncFinished carry the rest.
     */
    public final void startSync(AstroResourcesManager.BirthInfoListener callback) {
        syncProgress.setProgress(0);
        DialogBuilder.showSafely(syncProgress);
        AstroResourcesManager.loadChartsAsync(list -> onChartsSynced(callback, list));
    }

    /**
     * 1002 is the request code passed to UpdateChecker.checkForUpdate in onResume; a successful
     * result lets the checker finish the update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            Logger.info("ChartActivity", "Updating from inside the app...");
            UpdateChecker.handleUpdateResult(this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Logger.info("ChartActivity", "Attaching fragment " + fragment.getClass().getSimpleName());
        // The image listener is removed from the outgoing chart fragment before the field is
        // replaced; showFragments attaches it to the new one.
        ChartFragment current = chartFragment;
        if (current != null && current.getChartView() != null) {
            chartFragment.getChartView().setOnImageUpdatedListener(null);
        }
        if (fragment instanceof ChartFragment) {
            chartFragment = (ChartFragment) fragment;
        } else if (fragment instanceof ReportFragment) {
            reportFragment = (ReportFragment) fragment;
        } else if (fragment instanceof ChatFragment) {
            chatFragment = (ChatFragment) fragment;
        } else if (fragment instanceof AstroCartographyFragment) {
            cartographyFragment = (AstroCartographyFragment) fragment;
        }
    }

    /**
     * Back closes an open drawer first, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("ChartActivity", "Configuration changed, screen rotated");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Storage is set up before anything reads or writes the working directory.
        FileStorage.initStorage(this, AstroResourcesManager.getSettings().getWorkingDir(), false);
        // The first start, before any person exists, keeps the free exports of a new install.
        PdfExporter.UsageLimiter.touchUsageStamp(Prefs.getInstance());
        // The theme is applied before super.onCreate and setContentView, so views inflate with it.
        UiUtils.applyTheme(this, false);
        AstroChatContext.setChartSpec(this, null);
        super.onCreate(savedInstanceState);
        // The auth listener is removed again in onDestroy.
        FirebaseAuthenticator.addAuthListener(authStateListener);
        FirebaseAuthenticator.registerSignIn(this);
        setContentView(R.layout.chart_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        birthInfoLayout = findViewById(R.id.birth_info);
        compareInfoLayout = findViewById(R.id.compare_info);

        chartTypeButton = findViewById(R.id.type_chooser_chart);
        natalTypeButton = findViewById(R.id.type_chooser_chart_natal);
        energiesButton = findViewById(R.id.type_chooser_energies);
        textButton = findViewById(R.id.type_chooser_text);
        // Needs the four mode buttons found just above; the spinners are looked up after it.
        updateChartButtons();
        chartTypeSpinner = findViewById(R.id.chart_type_list);
        planetSpinner = findViewById(R.id.myPhasesPlanetsList);
        chartTypeButton.setOnClickListener(this::onTypeNatalClicked);
        natalTypeButton.setOnClickListener(this::onTypeNatalDetailClicked);
        energiesButton.setOnClickListener(this::onEnergiesClicked);
        textButton.setOnClickListener(this::onTextClicked);
        chartActionButton = findViewById(R.id.chart_action_button);
        chartActionButton.setOnClickListener(this::onActionClicked);
        chatButton = findViewById(R.id.chat_button);
        chatButton.setOnClickListener(this::onChatClicked);

        AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
        orbSeekBar = findViewById(R.id.orbeBar);
        // Max and progress are set before the listener is attached, so they are not taken as a
        // user change.
        orbSeekBar.setMax(settings.getMaxOrb());
        orbSeekBar.setProgress(settings.getAspectOrb(getCurrentChartType()));
        orbSeekBar.setOnSeekBarChangeListener(orbChangeListener);

        errorView = findViewById(R.id.error_component);
        errorMessage = errorView.findViewById(R.id.error_message);

        progressIndicator = new LoadingIndicator(this);
        refreshProLabel();
        updateSignInMenu(FirebaseAuthenticator.isSignedIn());

        // The watch-sky entry is hidden from the drawer, although onNavigationItemSelected still
        // maps its id.
        navigationView.getMenu().findItem(R.id.load_current_planets_watch).setVisible(false);

        // Both progress dialogs are made once here and reused by export and sync.
        exportProgress = DialogBuilder.createProgressDialog(this, getString(R.string.export_chart), false);
        exportProgress.setMax(100);
        exportProgress.setIndeterminate(true);
        exportProgress.setProgress(0);

        syncProgress = DialogBuilder.createProgressDialog(this, getString(R.string.dialog_sync_label), false);
        syncProgress.setMax(100);
        syncProgress.setIndeterminate(true);
        syncProgress.setProgress(0);
        syncProgress.setProgressNumberFormat(null);

        productConsumer = new ProductConsumer();
        subscriptionConsumer = new SubscriptionConsumer();

        Log.d("ChartActivity", "Creating ads");

        adsLoader = new ActivityAdsLoader(this)
                .setBannerInfo(R.id.adView, "ADDS_DEFAULT_BANNER")
                .setInterstitialId("ADDS_DEFAULT_INTERSTITIAL")
                .setVideoId("ADDS_DEFAULT_VIDEO_REWARD");

        videoAdLoaded = false;

        // A video requested before loading finished is shown as soon as one loads.
        adsLoader.setAdsStatusListener(new AdsStatusListener() {
            @Override
            public void onVideoLoadSuccess(Activity context, String id, Ads ads) {
                Logger.debug("ChartActivity", "Video ad loaded");
                videoAdLoaded = true;
                if (pendingVideoReward) {
                    showVideoAd();
                    pendingVideoReward = false;
                }
            }
        });
        adsLoader.execute();

        // Registered with the subscription manager in onResume and removed in onPause.
        bannerListener = new BannerVisibilityListener(adsLoader);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        // Kept so updateExportVisibility can toggle the export item whenever the chart type
        // changes.
        exportMenuItem = menu.findItem(R.id.action_export);
        updateExportVisibility();
        return true;
    }

    /**
     * Undoes the auth registration from onCreate and releases the ads loader.
     */
    @Override
    public void onDestroy() {
        FirebaseAuthenticator.removeAuthListener(authStateListener);
        adsLoader.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.action_export) {
            exportChart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        adsLoader.onPause(this);
        PurchasesManager.getSubsManager().removeListener(bannerListener);
        super.onPause();
    }

    /**
     * If the primary layout is empty, the stored person is bound to it, or the chart is
     * regenerated when none is stored. Transits, transits by planet, moon and solar returns and
     * eclipse influences also regenerate. Release notes take precedence; otherwise polls are
     * tried, and the update check runs only when validateAndShowPolls returns false.
     */
    @Override
    public void onResume() {
        super.onResume();
        UiUtils.applyOrientationFullscreen(this);
        PurchasesManager.getSubsManager().addListener(bannerListener);
        PurchasesManager.getSubsManager().revalidate(this);

        boolean needsUpdate = false;
        BirthInfo birthInfo = birthInfoLayout.getBirthInfo();
        if (birthInfo == null) {
            Logger.info("ChartActivity", "No birth info loaded");
            BirthInfo lastBirth = AstroResourcesManager.getLastBirthChart();
            if (lastBirth == null) {
                Logger.info("ChartActivity", "Regenerating birth info");
                needsUpdate = true;
            } else {
                birthInfoLayout.bind(lastBirth, getCurrentChartType().primaryData,
                        getCurrentChartType().primaryData != null ? birthInfoChangeListener : null);
            }
        }

        Chart.ChartType type = getCurrentChartType();
        loadSelectedChart(needsUpdate ||
                type.equals(Chart.ChartType.TRANSITS) ||
                type.equals(Chart.ChartType.TRANSITS_BY_PLANET) ||
                type.equals(Chart.ChartType.MOON_RETURN) ||
                type.equals(Chart.ChartType.SOLAR_RETURN) ||
                type.equals(Chart.ChartType.ECLIPSES_INFLUENCES));

        if (!ChartUtils.isPremium()) {
            adsLoader.checkAndShowBanner();
            adsLoader.onResume(this);
        }

        if (ReleaseNotesManager.shouldShowNotes()) {
            ReleaseNotesManager.show(this);
        } else if (!PollsManager.validateAndShowPolls(this)) {
            UpdateChecker.checkForUpdate(this, 1002);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return showSearchDialog(null);
    }

    /**
     * Toggles cartography between map (0) and text (2); any other mode goes to 0.
     */
    public final void switchToOtherMode() {
        switchViewMode(getViewMode() == 0 ? 2 : 0, false);
    }

    /**
     * Swaps the two people and makes the former partner the stored last birth chart.
     */
    public final void switchSynastry() {
        Logger.info("ChartActivity", "Switching synastry");
        BirthInfo primaryInfo = birthInfoLayout.getBirthInfo();
        BirthInfo secondaryInfo = compareInfoLayout.getBirthInfo();
        AstroResourcesManager.setLastBirthChart(secondaryInfo);
        updateChart(secondaryInfo, primaryInfo);
    }

    /**
     * Rebuilds the screen for the stored type and view mode. It binds both layouts with their data
     * modes and listens for edits only where a mode exists. It then builds the Chart, sets
     * fragment visibility, passes the chart to applyChartFilter and updates buttons and spinners.
     * primaryInfo must not be null; secondaryInfo may be.
     */
    public final void updateChart(BirthInfo primaryInfo, BirthInfo secondaryInfo) {
        Chart.ChartType chartType = getCurrentChartType();
        int viewMode = getViewMode();
        String trace = Logger.startTimer("ChartActivity",
                new Object[]{"Updating UI for chart " + chartType + " and type " + viewMode});
        applyChartName(primaryInfo.getName());
        ChartData primaryMode = chartType.primaryData;
        birthInfoLayout.bind(primaryInfo, primaryMode, primaryMode != null ? birthInfoChangeListener : null);
        // The primary layout hides while a second set is shown, except for natal correction, where
        // both stay visible.
        birthInfoLayout.setVisibility(secondaryInfo != null && chartType != Chart.ChartType.NATAL_CORRECTION
                ? View.GONE : View.VISIBLE);
        birthInfoLayout.setUseNumberPicker(false);
        birthInfoLayout.setAvoidChangeHoursMinutes(false);
        ChartData secondaryMode = chartType.secondaryData;
        // Secondary modes are prepared from the primary: birth and person modes from the whole
        // set, date mode from its GMT date.
        if (secondaryMode instanceof ChartData.BirthMode) {
            ((ChartData.BirthMode) secondaryMode).prepare(primaryInfo);
        }
        if (secondaryMode instanceof ChartData.PersonMode) {
            ((ChartData.PersonMode) secondaryMode).prepare(primaryInfo);
        }
        if (secondaryMode instanceof ChartData.DateMode) {
            ((ChartData.DateMode) secondaryMode).prepare(primaryInfo.getGMTDate());
        }
        compareInfoLayout.bind(secondaryInfo, secondaryMode,
                chartType.secondaryData != null ? birthInfoChangeListener : null);
        // Progressions and correction tell the compare layout to avoid changing hours and minutes;
        // solar return, correction and progressions get the number picker.
        compareInfoLayout.setAvoidChangeHoursMinutes(chartType == Chart.ChartType.SECONDARY_PROGRESSIONS
                || chartType == Chart.ChartType.NATAL_CORRECTION);
        compareInfoLayout.setUseNumberPicker(chartType == Chart.ChartType.SOLAR_RETURN
                || chartType == Chart.ChartType.NATAL_CORRECTION
                || chartType == Chart.ChartType.SECONDARY_PROGRESSIONS);
        // Cartography hides the compare layout after binding, since the map shows only the primary
        // person.
        if (chartType == Chart.ChartType.ASTRO_CARTOGRAPHY) {
            compareInfoLayout.setVisibility(View.GONE);
        }
        updateChartButtons();
        // The chart is built here, but it reaches the fragments only after showFragments, because
        // applyChartFilter skips hidden ones.
        Chart chart = Chart.create(chartType, primaryInfo, secondaryInfo);
        showFragments(chartType, viewMode);
        applyChartFilter(chart);
        // The action button hides for the watch sky, the phase types and planet in position, for
        // cartography in landscape, and in chat mode in portrait.
        chartActionButton.setVisibility(chartType != Chart.ChartType.CURRENT_SKY_WATCH
                && chartType != Chart.ChartType.PHASES && chartType != Chart.ChartType.MOON_PHASES
                && chartType != Chart.ChartType.ECLIPSES && chartType != Chart.ChartType.PLANET_IN_POSITION
                && (chartType != Chart.ChartType.ASTRO_CARTOGRAPHY || !UiUtils.isLandscape(this))
                && (viewMode != 3 || UiUtils.isLandscape(this)) ? View.VISIBLE : View.GONE);
        chartActionButton.setImageDrawable(getDrawable(chartType == Chart.ChartType.SYNASTRY ? R.drawable.ic_action_swap
                : chartType == Chart.ChartType.CURRENT_SKY ? R.drawable.ic_action_save
                : chartType == Chart.ChartType.ASTRO_CARTOGRAPHY
                ? viewMode == 0 ? R.drawable.ic_action_text : android.R.drawable.ic_dialog_map
                : R.drawable.ic_action_delete));
        chatButton.setVisibility(chartType != Chart.ChartType.CURRENT_SKY
                && chartType != Chart.ChartType.CURRENT_SKY_WATCH && chartType != Chart.ChartType.PHASES
                && chartType != Chart.ChartType.MOON_PHASES && chartType != Chart.ChartType.ECLIPSES
                && chartType != Chart.ChartType.PLANET_IN_POSITION && chartType != Chart.ChartType.NATAL_CORRECTION
                && chartType != Chart.ChartType.HOROSCOPE && chartType != Chart.ChartType.NUMEROLOGY
                && chartType != Chart.ChartType.ANGELOLOGY && chartType != Chart.ChartType.ASTRO_CARTOGRAPHY
                && (viewMode != 3 || UiUtils.isLandscape(this)) ? View.VISIBLE : View.GONE);
        chatButton.setImageDrawable(getDrawable(viewMode != 3 ? R.drawable.ic_action_chat : R.drawable.ic_action_text));
        chartTypeSpinner.setVisibility(!allChartTypes.contains(chartType) && !phaseChartTypes.contains(chartType)
                ? View.GONE : View.VISIBLE);
        // The planet spinner shows for cartography in every mode, and for transits by planet
        // outside chat.
        planetSpinner.setVisibility((!chartType.equals(Chart.ChartType.TRANSITS_BY_PLANET) || viewMode == 3)
                && !chartType.equals(Chart.ChartType.ASTRO_CARTOGRAPHY) ? View.GONE : View.VISIBLE);
        // Phase types get their own spinner; types in the main list rebuild it so that labels and
        // positions match the new person.
        if (phaseChartTypes.contains(chartType)) {
            setupPhaseSpinner();
        } else if (allChartTypes.contains(chartType)) {
            setupChartTypeSpinner();
        }
        Logger.logElapsed(trace);
    }

    /**
     * Runs only while no person is stored: it offers to create a natal chart, or falls back to
     * current sky.
     */
    public final void showNatalPrompt() {
        if (AstroResourcesManager.countCharts() > 0) {
            return;
        }
        DialogBuilder.dismissSafely(currentDialog);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitleRes(R.string.Chart_NATAL);
        builder.setMessage(getString(R.string.first_time_create));
        builder.setPositiveTextRes(R.string.ok);
        builder.setNeutralTextRes(android.R.string.no);
        DialogBuilder.showSafely(currentDialog = builder.buildDialog(new NoOpDialogListener() {
            @Override
            public void onNO(List<String> actionLinks) {
                loadCurrentSkyDefault(true);
            }

            @Override
            public void onOK(List<String> actionLinks) {
                loadNatalChart(true);
            }
        }));
    }

    /**
     * With a free limit of 3 and three active charts, for example, a non-premium user gets the
     * limit dialog instead. A false checkLimit, as life events pass, skips the check.
     */
    public final void createPersonOrLimit(DialogListener listener, boolean checkLimit, String personName) {
        int limit = PurchasedProductsManager.getFreeChartsLimit();
        if (checkLimit && AstroResourcesManager.getActiveCharts().size() >= limit && !ChartUtils.isPremium()) {
            showChartLimitExceeded(listener);
            return;
        }
        showCreatePersonDialog(listener, personName);
    }

    /**
     * Angelology is text only, so the type and view mode 2 are stored before a person is fetched.
     */
    public final void loadAngelology() {
        Logger.info("ChartActivity", "Loading angelology report");
        setChartType(Chart.ChartType.ANGELOLOGY);
        setViewMode(2);
        withBirthInfo(birthInfo -> showAngelology(birthInfo));
    }

    /**
     * Stores the type and rebuilds the planet spinner with house options before fetching a person.
     */
    public final void loadCartography(boolean regenerate) {
        Logger.info("ChartActivity", "Loading cartography " + regenerate);
        setChartType(Chart.ChartType.ASTRO_CARTOGRAPHY);
        refreshPlanetSpinner();
        withBirthInfo(birthInfo -> loadAstroCartography(regenerate, birthInfo));
    }

    public void loadCompositeChart(boolean regenerate) {
        Logger.info("ChartActivity", "Loading composite chart " + regenerate);
        BirthInfoCallback callback = partner -> showCompositeChart(partner);
        withBirthInfo(birthInfo -> chooseCompositePartner(regenerate, callback, birthInfo));
    }

    public void loadCurrentSkyWatch(boolean regenerate) {
        loadCurrentSky(regenerate, true);
    }

    public void loadCurrentSkyDefault(boolean regenerate) {
        loadCurrentSky(regenerate, false);
    }

    /**
     * Confirms the city used for person-less charts and passes it to listener.
     */
    public final void loadBirthInfoCity(CityInfo city, Calendar calendar, BirthInfoLayout.CityChangeListener listener) {
        // When no city was ever stored, the given one is stored and a dialog offers to pick
        // another. Choosing one calls the listener a second time and may then prompt for a first
        // person, and declining also leads to that prompt.
        if (!AstroResourcesManager.getSettings().hasLastCity()) {
            AstroResourcesManager.setLastCityInfo(city);
            DialogBuilder builder = new DialogBuilder(this);
            builder.setTitle(String.format(getString(R.string.choose_city_title),
                    getString(R.string.choose_city_title_type_default)));
            builder.setMessage(String.format(getString(R.string.undefined_city_message), city.getName()));
            builder.setPositiveText(String.format(getString(R.string.choose_birth_info_element),
                    getString(R.string.new_person_city_label)));
            builder.setNegativeText(getString(android.R.string.no));
            DialogBuilder.showSafely(builder.buildDialog(new NoOpDialogListener() {
                private void onCityChosen(BirthInfoLayout.CityChangeListener cityListener, CityInfo chosen,
                                          String error) {
                    AstroResourcesManager.setLastCityInfo(chosen);
                    cityListener.onCityChanged(chosen, error);
                    showNatalPrompt();
                }

                @Override
                public void onNO(List<String> actionLinks) {
                    showNatalPrompt();
                }

                @Override
                public void onOK(List<String> actionLinks) {
                    Context context = ChartActivity.this;
                    BirthInfoLayout.openCityPicker(context, city, calendar,
                            context.getString(R.string.choose_city_title_type_default),
                            (chosen, error) -> onCityChosen(listener, chosen, error));
                }
            }));
        }
        // The listener gets the given city right away whether or not the dialog above opened.
        listener.onCityChanged(city, null);
    }

    /**
     * Continuation used by the chooser and loader flows to hand on a finished BirthInfo.
     */
    public interface BirthInfoCallback {
        void onBirthInfo(BirthInfo birthInfo);
    }

    /**
     * Receives the set together with the offset to write into its city.
     */
    public interface GmtCallback {
        void onGmt(BirthInfo birthInfo, float gmt);
    }

    /**
     * Adapts offset results to GmtCallback and always moves to the main thread, whether the offset
     * came from an async lookup or directly from showGmtDialog.
     */
    public class GmtResultHandler implements BirthInfoLayout.OffsetChangeListener {
        public BirthInfo birthInfo;
        public GmtCallback callback;

        public GmtResultHandler(BirthInfo birthInfo, GmtCallback callback) {
            this.birthInfo = birthInfo;
            this.callback = callback;
        }

        /**
         * Fields are copied to locals before the call so the callback sees the values the handler
         * was built with.
         */
        private void deliver(String error, float gmt) {
            GmtCallback target = callback;
            BirthInfo info = birthInfo;
            // On error the city's stored offset is kept
            target.onGmt(info, error != null ? info.getCity().getGmt() : gmt);
        }

        @Override
        public void onOffsetChanged(float gmt, String error) {
            runOnUiThread(() -> deliver(error, gmt));
        }
    }

    /**
     * Subscription listener for the 'pro' product. Success or failure hides the progress
     * indicator, and success refreshes the drawer label.
     */
    public class SubscriptionConsumer extends DefaultPurchaseListener {
        public SubscriptionConsumer() {
            super(ChartActivity.this);
        }

        @Override
        public String getProductId() {
            return "pro";
        }

        @Override
        public void onPurchaseConsumed(String product, Date when) {
            Logger.info("ChartActivity", "Subscription consumed: " + product);
            progressIndicator.setShown(false);
            refreshProLabel();
        }

        @Override
        public void onPurchaseFailed(String error) {
            Logger.info("ChartActivity", "Subscription consume error: " + error);
            progressIndicator.setShown(false);
        }
    }

    /**
     * In-app product listener. A non-null listener means a person slot is being bought; null means
     * an export.
     */
    public class ProductConsumer extends DefaultPurchaseListener {
        public DialogListener listener;

        public ProductConsumer() {
            super(ChartActivity.this);
        }

        /**
         * The product requested depends on the listener field, which exportChart clears and
         * showChartLimitExceeded sets before refreshing purchases.
         */
        @Override
        public String getProductId() {
            if (listener != null) {
                return newPersonKey();
            }
            return getExportKey();
        }

        @Override
        public void onPurchaseConsumed(String product, Date when) {
            Logger.info("ChartActivity", "Product consumed: " + product);
            progressIndicator.setShown(false);
            // A person slot raises the free charts limit by one and continues with the name dialog
            // using the stored listener; any other product runs the export.
            if (newPersonKey().equals(product)) {
                AstroResourcesManager.getSettings();
                PurchasedProductsManager.setFreeChartsLimit(PurchasedProductsManager.getFreeChartsLimit() + 1);
                showCreatePersonDialog(listener, getString(R.string.label_person));
            } else {
                exportCurrentChart();
            }
        }

        @Override
        public void onPurchaseFailed(String error) {
            Logger.info("ChartActivity", "Product consume error: " + error);
            progressIndicator.setShown(false);
        }
    }

    /**
     * Hides the banner on the main thread when a purchase change leaves the user premium.
     */
    public class BannerVisibilityListener implements PurchasesChangedListener {
        public ActivityAdsLoader ads;

        public BannerVisibilityListener(ActivityAdsLoader ads) {
            this.ads = ads;
        }

        private void hideBannerAd() {
            ads.hideBanner();
        }

        @Override
        public void onChanged() {
            if (ChartUtils.isPremium()) {
                runOnUiThread(() -> hideBannerAd());
            }
        }
    }
}
