/*
 * Exercises the astro-cartography lines for Ana's 1984 Madrid birth. AstroCartographyLoader
 * computes them off the test thread and hands them to listeners, which the tests wait for by
 * idling the main looper. One test checks the Sun's midheaven line against its own right-ascension
 * calculation. Another checks that a superseded request does not publish stale lines. A third runs
 * the report, the fragment, the mocked map, the snapshot and the listener removal. lines() is the
 * shared way to get a finished set.
 */
package com.meltetro.astronobel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.diagram.AstroCartography;
import app.diagram.AstroCartographyLoader;
import app.diagram.Ephemeris;
import app.diagram.ReportElement;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.Planet.PlanetType;
import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.view.CityPickerView;
import com.meltetro.astronobel.view.MapController;
import ephemeris.EphemerisCalculator;
import testing.TestApp;

/** Astro-cartography lines, their report and the map, as ChartActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class CartographyTest {
    private BirthInfo ana;

    @Before
    public void setUp() {
        TestApp.start();
        ana = ChartDrawingTest.person("Ana", 1984);
    }

    Map<String, AstroCartography.PlanetLine> lines() {
        // The loader's static calendar is cleared first, so nothing a previous test left there
        // carries into this request.
        AstroCartographyLoader.calendar = null;
        AtomicReference<Map<String, AstroCartography.PlanetLine>> ready = new AtomicReference<>();
        AstroCartographyLoader.request(ana.getGMTDate(), ana.getCity().getGmt(), false, ready::set);
        // Polls up to 600 times at 100 ms, so up to about a minute, and returns null if the lines
        // never arrive. The main looper is idled each round so callbacks posted to it can run.
        for (int wait = 0; wait < 600 && ready.get() == null; wait++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return ready.get();
    }

    @Test
    public void sunCulminatesOnItsMidheavenLine() {
        Map<String, AstroCartography.PlanetLine> lines = lines();
        // The entry keyed SUN_10 is the line this test treats as the Sun's midheaven line.
        AstroCartography.PlanetLine mc = lines.get("SUN_10");
        assertEquals(PlanetType.SUN, mc.planet);
        assertFalse(mc.points.isEmpty());

        double jd = Ephemeris.julianDay(ana.getGMTDate());
        double[] sun = new double[6];
        // Body 0 is read here as the Sun, and sun[0] is used as its ecliptic longitude in degrees.
        new EphemerisCalculator().calcUT(jd, 0, sun);
        double eps = Math.toRadians(23.44);
        // Right ascension uses atan2(cos ε·sin λ, cos λ) with a fixed obliquity of 23.44°, which
        // keeps the quadrant.
        double ra = Math.toDegrees(Math.atan2(Math.cos(eps) * Math.sin(Math.toRadians(sun[0])), Math.cos(Math.toRadians(sun[0]))));
        // On the midheaven line the Sun is overhead at longitude RA minus sidereal time, wrapped
        // into [-180, 180). Adding 540 before the second modulo handles Java's negative
        // remainders. For a difference of 200: 200 % 360 = 200, +540 = 740, % 360 = 20, −180 =
        // −160. For −30: −30 % 360 = −30, +540 = 510, % 360 = 150, −180 = −30.
        double expected = ((ra - EphemerisCalculator.siderealTime(jd)) % 360 + 540) % 360 - 180;
        for (AstroCartography.LinePoint point : mc.points.values()) {
            // Every point of a midheaven line shares one longitude. The 1° tolerance absorbs the
            // fixed obliquity and other approximations.
            assertEquals(expected, point.longitude, 1.0);
        }
    }

    @Test
    public void aNewerDateIsNotServedTheLinesOfAnEarlierRequest() throws Exception {
        AstroCartographyLoader.calendar = null;
        Calendar later = (Calendar) ana.getGMTDate().clone();
        later.add(Calendar.HOUR_OF_DAY, 6);
        AtomicReference<Map<String, AstroCartography.PlanetLine>> ready = new AtomicReference<>();
        // The first request has no listener. Its only trace is what it might publish to the
        // loader's static lines.
        AstroCartographyLoader.request(ana.getGMTDate(), ana.getCity().getGmt(), false, null);
        Thread.sleep(200); // the first request's task starts computing before the second request
        // Six hours later the Earth has turned about 90°, so the Sun's line moves far beyond the
        // 1e-9 tolerance checked at the end.
        AstroCartographyLoader.request(later, ana.getCity().getGmt(), false, ready::set);
        // Polls the static field every 10 ms, for at most about a minute, without idling the
        // looper, so it catches whatever is published first.
        for (int wait = 0; wait < 6000 && AstroCartographyLoader.lines == null; wait++) {
            Thread.sleep(10);
        }
        Map<String, AstroCartography.PlanetLine> firstPublished = AstroCartographyLoader.lines;
        for (int wait = 0; wait < 600 && ready.get() == null; wait++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // the first lines published are the later date's, equal to the ones the listener is served
        assertEquals(firstPublished.get("SUN_10").points.values().iterator().next().longitude,
                ready.get().get("SUN_10").points.values().iterator().next().longitude, 1e-9);
    }

    @Test
    public void reportMapAndSnapshot() throws Exception {
        Map<String, AstroCartography.PlanetLine> lines = lines();
        Chart chart = Chart.create(ChartType.ASTRO_CARTOGRAPHY, ana, new BirthInfo(ana));
        List<ReportElement> report = ReportElement.astrocartographyData(chart, lines);
        assertFalse(report.isEmpty());
        // The first report element measures its distance from the birth city that
        // ChartDrawingTest.person sets.
        assertTrue(report.get(0).summary, report.get(0).summary.endsWith("km from Madrid, Spain"));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AstroCartographyFragment fragment = new AstroCartographyFragment();
        ReportFragment report2 = new ReportFragment();
        // lines that come before the fragment's view; a second person before the map is ready
        fragment.cartographyListener.onLinesReady(lines);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).add(android.R.id.content, report2).commitNow();
        fragment.updateChart(Chart.create(ChartType.ASTRO_CARTOGRAPHY, ChartDrawingTest.person("Luis", 1990), new BirthInfo(ana)));
        fragment.updateChart(chart);
        fragment.updateLineInformation(ana.getCity());
        // The line information must split into exactly two parts on ". ".
        assertEquals(2, fragment.lineInformation.getText().toString().split("\\. ").length);

        // the host hands the app its map once it is ready
        GoogleMap map = mock(GoogleMap.class);
        // Unstubbed Mockito methods return null, so the UI settings are given a mock that the map
        // setup can configure.
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        Projection projection = mock(Projection.class);
        // The visible region spans 30°N to 50°N and 20°W to 10°E. Its corners are passed as
        // near-left, near-right, far-left and far-right, followed by the matching bounds.
        LatLng southWest = new LatLng(30, -20), northEast = new LatLng(50, 10);
        when(projection.getVisibleRegion()).thenReturn(new VisibleRegion(southWest, new LatLng(30, 10), new LatLng(50, -20), northEast,
                new LatLngBounds(southWest, northEast)));
        when(map.getProjection()).thenReturn(projection);
        // Each added marker gets its own mock, so the code can keep it and change it later.
        when(map.addMarker(any())).thenAnswer(call -> mock(Marker.class));
        MapView view = mock(MapView.class);
        // getMapAsync answers at once with the mock map, as a host does when its map is ready.
        doAnswer(call -> {
            ((OnMapReadyCallback) call.getArgument(0)).onMapReady(map);
            return null;
        }).when(view).getMapAsync(any());
        // Both static factories are mocked for this block, so icon and camera-update creation
        // return Mockito defaults instead of running the real factories.
        try (MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class)) {
            CityPickerView picker = fragment.cityPicker;
            // setupMap is private, so it is called through reflection with a MapController that
            // wraps the mock view and a null second argument.
            Method setupMap = CityPickerView.class.getDeclaredMethod("setupMap", MapController.class);
            setupMap.setAccessible(true);
            setupMap.invoke(picker, new MapController(view, null));
            picker.setCartographyInfo(lines);
            // Idling lets any drawing that setCartographyInfo posted finish before polylines are
            // verified.
            ShadowLooper.idleMainLooper();
            verify(map, atLeastOnce()).addPolyline(any(PolylineOptions.class));
        }
        GoogleMap.SnapshotReadyCallback saved = bitmap -> { };
        fragment.takeSnapshot(saved);
        // The snapshot request must reach the map with the very callback the fragment was given.
        verify(map).snapshot(saved);
        assertNotNull(fragment.getChartInfo());

        // closed screens no longer hear from the loader
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).remove(report2).commitNow();
        assertFalse(AstroCartographyLoader.listeners.contains(fragment.cartographyListener));
        assertFalse(AstroCartographyLoader.listeners.contains(report2.cartographyListener));
        // The report fragment registers in both the listeners and the callbacks lists, so removing
        // it must clear both.
        assertFalse(AstroCartographyLoader.callbacks.contains(report2.latLonListener));
    }
}
