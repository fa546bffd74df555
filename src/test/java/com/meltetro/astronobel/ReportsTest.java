/*
 * Checks the text reports a ReportFragment builds for each chart type, and how opening a row
 * spends the daily quota of free interpretations. Before each test, setUp starts the test app,
 * resets the static ReportElement.interpretations field and attaches a fresh fragment to a
 * Robolectric activity. The helper show sets a chart for two fixed people, regenerates the data
 * and drains the main looper before reading the rows. The helper open lays out the list and taps
 * one row so that its holder expands.
 */
package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.chart.InterpretationAdapter;
import app.diagram.AstroResourcesManager;
import app.diagram.ReportElement;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import testing.TestApp;

/** The text reports as ChartActivity shows them in a ReportFragment. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private ReportFragment fragment;

    @Before
    public void setUp() {
        TestApp.start();
        // The field is static, so without this reset a value left by an earlier test in the same
        // JVM would carry into this one.
        ReportElement.interpretations = null;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ReportFragment();
        // commitNow runs the transaction at once, so the fragment's views, recyclerView among
        // them, exist as soon as setUp returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * Builds a chart of the given type for Ana (1984) and Luis (1990) and regenerates the
     * fragment's data. It then idles the main looper so that anything regenerateData queued on the
     * main thread has run before produceData returns the rows.
     */
    List<ReportElement> show(ChartType type) {
        fragment.setChartInfo(Chart.create(type, ChartDrawingTest.person("Ana", 1984), ChartDrawingTest.person("Luis", 1990)));
        fragment.regenerateData();
        ShadowLooper.idleMainLooper();
        return fragment.produceData();
    }

    InterpretationAdapter.InterpretationHolder open(int position) {
        RecyclerView list = fragment.recyclerView;
        // The list has no real window, so it is measured and laid out by hand at 480 by 4000
        // pixels; otherwise findViewHolderForAdapterPosition would find no holder for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10), 50 ms apart, form a single tap on the row.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the clock past the double-tap timeout plus 100 ms lets a tap handler that
        // waits to rule out a second tap run before the holder is fetched again.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        return (InterpretationAdapter.InterpretationHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void natalReportOpensInterpretationsWithinTheDailyQuota() {
        List<ReportElement> rows = show(ChartType.NATAL);
        ReportElement sun = rows.get(0);
        assertEquals("Sun", sun.title);
        // The summary is the assertion message, so a failure shows what the summary actually was.
        assertTrue(sun.summary, sun.summary.startsWith("Taurus 22°"));
        assertTrue(sun.text.contains("Sun in Taurus: your core self and vitality is steady and sensual."));
        assertTrue(rows.size() > 20);

        InterpretationAdapter.InterpretationHolder opened = open(0);
        assertTrue(opened.detailedView.getText().toString().contains("Sun in Taurus"));
        // The first open of the day counts as 1 of the 10 free interpretations.
        assertTrue(opened.detailedView.getText().toString().startsWith("Free interpretations: 1 of 10 today"));

        // Sets today's stored count under the quota key to 10, which uses up the allowance, so the
        // next open is counted as the eleventh.
        AstroResourcesManager.getSettings().setCityOffset("interpretations.quota", Calendar.getInstance(), 10);
        InterpretationAdapter.InterpretationHolder eleventh = open(1);
        assertTrue(eleventh.detailedView.getText().toString().startsWith("Free interpretations: 11 of 10 today"));
        // Over the quota, the text shows the counter but not the interpretation, which is checked
        // by the absence of the row's title followed by " in".
        assertFalse(eleventh.detailedView.getText().toString().contains(rows.get(1).title + " in"));
    }

    @Test
    public void everyReportTypeHasRows() {
        for (ChartType type : new ChartType[] {ChartType.TRANSITS, ChartType.SOLAR_RETURN, ChartType.SYNASTRY, ChartType.PHASES,
                ChartType.MOON_PHASES, ChartType.ECLIPSES, ChartType.TRANSITS_BY_PLANET, ChartType.HOROSCOPE, ChartType.NUMEROLOGY,
                ChartType.ANGELOLOGY}) {
            // Every listed type must give at least one row, and the type's name becomes the
            // failure message.
            assertFalse(type.name(), show(type).isEmpty());
        }
        List<ReportElement> numbers = show(ChartType.NUMEROLOGY);
        assertEquals("The number of the name", numbers.get(0).title);
        // The numerology row's key holds the number itself, 7 for the name Ana.
        assertEquals("7", numbers.get(0).key);
        assertEquals("Archangel of Ana", show(ChartType.ANGELOLOGY).get(0).title);
        // After the last show, the adapter must list exactly as many rows as produceData returns.
        assertEquals(fragment.produceData().size(), fragment.adapter.getItemCount());
    }

    @Test
    public void chartDescriptionNamesTheSunSign() {
        // A natal chart needs no second person, so null is passed in place of one.
        String description = ReportElement.chartDescription(Chart.create(ChartType.NATAL, ChartDrawingTest.person("Ana", 1984), null));
        assertTrue(description, description.contains("Sun") && description.contains("Taurus"));
    }
}
