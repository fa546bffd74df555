/*
 * Renders charts through a real ChartFragment with native graphics, so drawn pixels can be
 * counted. setUp starts the app, installs AstroChartFactory as the Toolkit instance and attaches
 * the fragment. person() builds a fixed Madrid birth that other tests also use, and count()
 * tallies pixels of one exact colour. The tests check that aspect lines follow the enabled-aspects
 * preference, that two-person wheels and the energies page draw, that vertical text draws in its
 * colour, and that tapping the Sun selects it.
 */
package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.diagram.AstroResourcesManager;
import app.diagram.Toolkit;
import app.render.AstroChartFactory;
import app.render.AstroSettings;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.Planet;
import astro.model.Planet.PlanetType;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.view.ChartView;
import com.meltetro.astronobel.view.VerticalTextView;
import testing.TestApp;

/** The wheel and the energies diagram as ChartActivity shows them, in a ChartFragment, with real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDrawingTest {
    private Application app;
    private ChartFragment fragment;

    @Before
    public void setUp() {
        app = TestApp.start();
        // The factory is installed before the fragment is attached, so all later drawing goes
        // through it.
        Toolkit.setInstance(new AstroChartFactory(app));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling lets work posted while the fragment attached finish before a test draws.
        ShadowLooper.idleMainLooper();
    }

    public static BirthInfo person(String name, int year) {
        Calendar date = Calendar.getInstance();
        // Only the name and the year vary between calls. Day, time, city and GMT offset of 2 hours
        // are fixed, so charts are reproducible.
        BirthInfo.setCalendarFields(date, year, 4, 12, 14, 30, 0);
        CityInfo madrid = new CityInfo();
        madrid.setName("Madrid, Spain");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        madrid.setGmt(2f);
        return new BirthInfo(name, date, madrid, null);
    }

    static int count(Bitmap bitmap, int color) {
        int found = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact ARGB matches count, so anti-aliased edge pixels in blended shades are
                // not tallied.
                found += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return found;
    }

    void onlyAspect(String type) {
        // commit() writes synchronously, so the next showChart already reads the single enabled
        // aspect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("used.aspects", Collections.singleton(type)).commit();
    }

    @Test
    public void natalWheelDrawsAspectLinesOfTheEnabledTypes() {
        ChartView view = fragment.getChartView();
        int sextile = AstroSettings.colorsByKey.get("SEXTILE");
        onlyAspect("SEXTILE");
        fragment.showChart(Chart.create(ChartType.NATAL, person("Ana", 1984), null), 0);
        Bitmap wheel = view.getLastBitmap();
        // The wheel is rendered at twice the view's width.
        assertEquals(view.getWidth() * 2, wheel.getWidth());
        assertTrue(count(wheel, sextile) > 0);

        onlyAspect("OPPOSITION");
        fragment.showChart(Chart.create(ChartType.NATAL, person("Ana", 1984), null), 0);
        // With only oppositions enabled, not one pixel in the sextile colour may remain.
        assertEquals(0, count(view.getLastBitmap(), sextile));
    }

    @Test
    public void twoChartWheelsDialAndEnergiesDraw() {
        ChartView view = fragment.getChartView();
        int background = AstroSettings.colorsByKey.get("COLOR_WHEEL");
        for (ChartType type : new ChartType[] {ChartType.TRANSITS, ChartType.SYNASTRY, ChartType.TRANSITS_BY_PLANET, ChartType.CURRENT_SKY_WATCH}) {
            fragment.showChart(Chart.create(type, person("Ana", 1984), person("Now", 2024)), 0);
            Bitmap bitmap = view.getLastBitmap();
            // Each two-person type must draw something over the wheel background colour.
            assertTrue(type.name(), count(bitmap, background) < bitmap.getWidth() * bitmap.getHeight());
        }
        int fire = AstroSettings.colorsByKey.get("FIRE");
        for (boolean firstRun : new boolean[] {false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("current.include.natal", firstRun).commit();
            // Page 1 is drawn with both values of current.include.natal, and each drawing must
            // contain fire or earth coloured pixels.
            fragment.showChart(Chart.create(ChartType.NATAL, person("Ana", 1984), null), 1);
            Bitmap energies = view.getLastBitmap();
            assertTrue(count(energies, fire) + count(energies, AstroSettings.colorsByKey.get("EARTH")) > 0);
        }
    }

    @Test
    public void verticalTextDrawsInItsColour() {
        VerticalTextView year = new VerticalTextView(fragment.getActivity(), null);
        year.setText("2026");
        year.setTextSize(40);
        year.setTextColor(Color.RED);
        // Measuring with 0 and 0 passes UNSPECIFIED specs, so the view takes its natural size for
        // the text.
        year.measure(0, 0);
        year.layout(0, 0, year.getMeasuredWidth(), year.getMeasuredHeight());
        Bitmap drawn = Bitmap.createBitmap(year.getWidth(), year.getHeight(), Bitmap.Config.ARGB_8888);
        year.draw(new Canvas(drawn));
        assertTrue(count(drawn, Color.RED) > 0);
    }

    @Test
    public void tappingAPlanetGlyphSelectsIt() {
        ChartView view = fragment.getChartView();
        fragment.showChart(Chart.create(ChartType.NATAL, person("Ana", 1984), null), 0);
        AtomicBoolean updated = new AtomicBoolean();
        view.setOnImageUpdatedListener(() -> updated.set(true));
        Planet sun = null;
        Toolkit.Rect where = null;
        // The Sun's hit rectangle is found among the glyph rectangles kept by the chart drawer.
        for (Map.Entry<Toolkit.Rect, Planet> glyph : view.getChartDrawer().planetByRect.entrySet()) {
            if (glyph.getValue().getType() == PlanetType.SUN) {
                sun = glyph.getValue();
                where = glyph.getKey();
            }
        }
        // Glyph rectangles are in bitmap coordinates, which are twice the view's, so they are
        // halved for the touch.
        float x = where.getCenterX() / 2, y = where.getCenterY() / 2;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moving the looper past the double-tap timeout lets a tap that waits to rule out a double
        // tap be delivered.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertSame(sun, fragment.getChartInfo().getSelected());
        assertTrue(updated.get());
    }
}
