/*
 * Checks chart building and date searches against reference values while the default time zone is
 * not UTC. Each test sets the zone and starts the app first, then restores the zone afterwards.
 * The helpers build GMT calendars and people, and each test goes through Chart.create or the
 * Ephemeris statics. Positions are compared in degrees and found times in milliseconds, each
 * within a tolerance. Any code that reads wall-clock fields in the default zone instead of GMT
 * would show up as a shifted position or time.
 */
package app.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Prefs;
import astro.model.AngelOfDay;
import astro.model.Aspect;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.Horoscope;
import astro.model.House;
import astro.model.MoonPhaseEvent;
import astro.model.Numerology;
import astro.model.Planet;
import astro.model.Planet.PlanetType;
import astro.model.PlanetSeparation;
import astro.model.Point;
import astro.model.Sign;
import com.lorvezo.model.BirthInfo;
import testing.TestApp;

/**
 * Charts and date searches as the app asks for them, in a time zone other than UTC; reference
 * times (UTC) from the almanac: 2024 new Moon Jan 11 11:57, first quarter Jan 18 03:52, full Moon
 * Jan 25 17:54, last quarter Feb 2 23:18; March equinox Mar 20 03:06; total solar eclipse Apr 8
 * 18:17; partial lunar eclipse Sep 18 02:44; Mercury stationary retrograde Apr 1 22:14 and direct
 * Apr 25 12:54.
 */
@RunWith(RobolectricTestRunner.class)
public class EphemerisTest {
    /**
     * One minute in milliseconds; tolerances are multiples of it, e.g. 10 * MINUTE is 600000 ms.
     */
    private static final long MINUTE = 60000L;
    /**
     * The default zone saved before the test, so tearDown can put it back and later tests in the
     * same JVM do not inherit the changed zone.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Set before TestApp.start() so the app starts under the non-UTC zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        TestApp.start();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A GMT calendar (wall clock = UTC), as the app keeps dates. */
    static Calendar gmt(int year, int month, int day, int hour, int minute) {
        // The calendar starts in the default zone; setCalendarFields then writes the wall-clock
        // fields.
        Calendar calendar = Calendar.getInstance();
        // The month argument is 1-based and Calendar's is 0-based, so gmt(1984, 5, ...) passes 4,
        // which is May.
        BirthInfo.setCalendarFields(calendar, year, month - 1, day, hour, minute, 0);
        return calendar;
    }

    static BirthInfo person(String name, Calendar gmtDate, double latitude, double longitude) {
        // The city has a +1 hour offset and no residence; latitude and longitude are in degrees.
        return new BirthInfo(name, gmtDate, SettingsAndChartsTest.city("City", latitude, longitude, 1), null);
    }

    /**
     * Compares epoch milliseconds, allowing the tolerance in either direction.
     */
    static void assertNear(Calendar expected, long actualMillis, long tolerance) {
        assertEquals(expected.getTimeInMillis(), actualMillis, tolerance);
    }

    @Test
    public void natalChartHasAllBodiesHousesAndSharedAspectPoints() {
        BirthInfo ana = person("Ana", gmt(1984, 5, 12, 12, 30), 40.4168, -3.7038);
        Chart chart = Chart.create(ChartType.NATAL, ana, null);
        Horoscope horoscope = chart.getHoroscope();

        // Expects one planet for each PlanetType constant.
        assertEquals(PlanetType.values().length, horoscope.getPlanetArray().length);
        assertEquals(13, horoscope.getHouseArray().length);
        // Index 12 is the same House object as index 0, so houses are addressed 1 to 12 and
        // wrapping from the twelfth back to the first works.
        assertSame(horoscope.getHouseArray()[12], horoscope.getHouseArray()[0]);
        Planet sun = horoscope.getPlanetByType(PlanetType.SUN);
        assertEquals(Sign.TAURUS, sun.getSign());
        // Pluto far from 2000, against an independent ephemeris (1972 and 2050 Jun 1, 0h UT)
        assertEquals(179.32, Ephemeris.getPlanet(person("x", gmt(1972, 6, 1, 0, 0), 0, 0), PlanetType.PLUTO).getPosition(), 0.1);
        assertEquals(340.67, Ephemeris.getPlanet(person("x", gmt(2050, 6, 1, 0, 0), 0, 0), PlanetType.PLUTO).getPosition(), 0.1);
        // Each planet must lie on the forward arc from its house cusp to the next cusp; h % 12 + 1
        // takes house 12 on to house 1.
        for (Planet planet : horoscope.getPlanetArray()) {
            House from = horoscope.getHouseArray()[planet.getHouse()];
            House to = horoscope.getHouseArray()[planet.getHouse() % 12 + 1];
            // If normalize wraps differences into one turn, a cusp at 350, the next at 20 and a
            // planet at 5 give 15 <= 30, so a house that spans 0 degrees still passes.
            assertTrue(Ephemeris.normalize(planet.getPosition() - from.getPosition()) <= Ephemeris.normalize(to.getPosition() - from.getPosition()));
        }
        // The south node must be exactly opposite the north node, to within about a hundredth of a
        // degree.
        assertEquals(Ephemeris.normalize(horoscope.getPlanetByType(PlanetType.NORTH_LUNAR_NODE).getPosition() + 180),
                horoscope.getPlanetByType(PlanetType.SOUTH_LUNAR_NODE).getPosition(), 0.011);

        // The natal aspects may only join planets, the ascendant and the midheaven, and no orb may
        // exceed 10, the natal default that SettingsAndChartsTest checks.
        List<Aspect> aspects = Ephemeris.getAspects(chart);
        assertFalse(aspects.isEmpty());
        Set<Point> points = new HashSet<>(horoscope.planets);
        points.add(horoscope.getAscendant());
        points.add(horoscope.getMidheaven());
        for (Aspect aspect : aspects) {
            assertTrue(points.contains(aspect.getFrom()) && points.contains(aspect.getTo()));
            assertTrue(aspect.getOrb() <= 10);
        }

        // After the Sun is selected, every visible point must be the Sun or share an aspect with
        // it; the point's label is the failure message.
        chart.select(sun);
        for (Point point : chart.getVisiblePoints()) {
            boolean linked = point == sun;
            for (Aspect aspect : aspects) {
                // && binds tighter than ||, so each term requires both ends to match; |= keeps a
                // match found by any aspect.
                linked |= aspect.getFrom() == sun && aspect.getTo() == point || aspect.getTo() == sun && aspect.getFrom() == point;
            }
            assertTrue(point.getLabel(), linked);
        }
    }

    @Test
    public void twoChartTypesAspectFromTheSecondHoroscopeToTheNatal() {
        BirthInfo ana = person("Ana", gmt(1984, 5, 12, 12, 30), 40.4168, -3.7038);
        BirthInfo luis = person("Luis", gmt(1990, 11, 3, 6, 0), 4.711, -74.07);
        Chart synastry = Chart.create(ChartType.SYNASTRY, ana, luis);
        // In synastry the from side of each aspect must belong to the second person's horoscope:
        // one of its planets, its ascendant or its midheaven.
        for (Aspect aspect : Ephemeris.getAspects(synastry)) {
            assertTrue(synastry.getOtherHoroscope().planets.contains(aspect.getFrom())
                    || aspect.getFrom() == synastry.getOtherHoroscope().getAscendant() || aspect.getFrom() == synastry.getOtherHoroscope().getMidheaven());
        }

        Chart composite = Chart.create(ChartType.COMPOSITE_CHART, ana, luis);
        double sunA = synastry.getHoroscope().getPlanetByType(PlanetType.SUN).getPosition();
        double sunB = synastry.getOtherHoroscope().getPlanetByType(PlanetType.SUN).getPosition();
        // The composite Sun must be the midpoint of the two natal Suns.
        assertEquals(Ephemeris.midpoint(sunA, sunB), composite.getHoroscope().getPlanetByType(PlanetType.SUN).getPosition(), 0.011);
        // no partner: the person's own horoscope
        assertNotNull(Chart.create(ChartType.COMPOSITE_CHART, ana, null).getHoroscope());

        BirthInfo progressed = Ephemeris.progress(ana, 30);
        // Progressing by 30 must move the birth moment 30 days (2592000000 ms), within an hour.
        assertEquals(30L * 86400000L, progressed.getGMTDate().getTimeInMillis() - ana.getGMTDate().getTimeInMillis(), 3600000L);
        // Changing the city offset on the progressed copy and on a copy-constructed one must leave
        // the original's +1 unchanged, so the copies do not share the CityInfo.
        progressed.getCity().setGmt(-5);
        new BirthInfo(ana).getCity().setGmt(-3);
        assertEquals(1f, ana.getCity().getGmt(), 0);

        // The second person supplies the start moment for the transit search.
        Chart transits = Chart.create(ChartType.TRANSITS_BY_PLANET, ana, person("now", gmt(2024, 1, 1, 0, 0), 40.4, -3.7));
        for (Aspect transit : Ephemeris.getTransits(transits, PlanetType.SUN)) {
            // For a transit the orb field holds an epoch-millisecond time, which must fall after
            // the start.
            assertTrue(transit.getOrb() > gmt(2024, 1, 1, 0, 0).getTimeInMillis());
            // At the found time the two bodies must be in conjunction, within 0.02 degrees.
            assertEquals(0, Ephemeris.angularDistance(transit.getFrom().getPosition(), transit.getTo().getPosition()), 0.02);
        }
    }

    @Test
    public void unknownTimeAndPolarLatitude() {
        // 11:00 GMT plus the helper's +1 offset is 12:00 local; for this person the test expects
        // only planet-to-planet aspects, with no ascendant or midheaven.
        BirthInfo noon = person("Noon", gmt(1984, 5, 12, 11, 0), 40.4168, -3.7038);
        for (Aspect aspect : Ephemeris.getAspects(Chart.create(ChartType.NATAL, noon, null))) {
            assertTrue(aspect.getFrom() instanceof Planet && aspect.getTo() instanceof Planet);
        }
        // At 75 degrees latitude, house 11 must sit one third of the way from cusp 10 to cusp 1; a
        // 90-degree quadrant puts it 30 degrees past the tenth cusp.
        Horoscope polar = Ephemeris.calculateHoroscope(person("North", gmt(2000, 1, 1, 12, 0), 75, 20));
        House[] houses = polar.getHouseArray();
        double quadrant = Ephemeris.normalize(houses[1].getPosition() - houses[10].getPosition());
        assertEquals(quadrant / 3, Ephemeris.normalize(houses[11].getPosition() - houses[10].getPosition()), 0.02);
    }

    @Test
    public void searchesFindEquinoxMoonPhasesAndAspects() {
        // The Sun at longitude 0 marks the March equinox; the search starts from the first of the
        // month at UTC midnight.
        Date equinox = Ephemeris.findPlanetInPosition(PlanetType.SUN, 0, new Date(gmtInstant(2024, 3, 1)), true);
        assertNear(gmt(2024, 3, 20, 3, 6), equinox.getTime(), 10 * MINUTE);

        // A Sun-Moon angle of 0 is a new Moon, searched from the given start.
        assertNear(gmt(2024, 1, 11, 11, 57), Ephemeris.findNextEvent(PlanetType.SUN, PlanetType.MOON, gmt(2024, 1, 5, 0, 0), 0, true).getTime(), 10 * MINUTE);
        // An angle of 180 is a full Moon; instant() gives a default-zone calendar set to the UTC
        // midnight instant.
        Date fullMoon = Ephemeris.findAspectDate(PlanetType.SUN, PlanetType.MOON, instant(2024, 1, 20), 180, true);
        // 17 * 60 + 54 = 1074 minutes after UTC midnight.
        assertEquals(gmtInstant(2024, 1, 25) + (17 * 60 + 54) * MINUTE, fullMoon.getTime(), 10 * MINUTE);

        // The phases must come in order from a new Moon, with at least four of them.
        List<MoonPhaseEvent> phases = Ephemeris.getMoonPhases(null, gmt(2024, 1, 5, 0, 0).getTimeInMillis(), 1);
        assertEquals(Arrays.asList(MoonPhaseEvent.Phase.NEW, MoonPhaseEvent.Phase.FIRST_QUARTER, MoonPhaseEvent.Phase.FULL, MoonPhaseEvent.Phase.LAST_QUARTER),
                Arrays.asList(phases.get(0).phase, phases.get(1).phase, phases.get(2).phase, phases.get(3).phase));
        assertNear(gmt(2024, 1, 18, 3, 52), phases.get(1).timestamp, 10 * MINUTE);
        assertNear(gmt(2024, 2, 2, 23, 18), phases.get(3).timestamp, 10 * MINUTE);
        // Each phase event carries the Moon's position.
        assertEquals(PlanetType.MOON, phases.get(0).position.getType());
    }

    /**
     * Builds UTC midnight of the given day as epoch milliseconds; the month is 1-based.
     */
    static long gmtInstant(int year, int month, int day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, so the hour, minute, second and millisecond are not taken
        // from the current time.
        utc.clear();
        utc.set(year, month - 1, day);
        return utc.getTimeInMillis();
    }

    /**
     * Gives the same instant as gmtInstant, but in a default-zone calendar, so its wall-clock
     * fields differ from gmt(); under Europe/Madrid in winter, UTC midnight reads 01:00.
     */
    static Calendar instant(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(gmtInstant(year, month, day));
        return calendar;
    }

    @Test
    public void returnsEclipsesAndRetrogradeCycles() {
        BirthInfo ana = person("Ana", gmt(1984, 5, 12, 12, 30), 40.4168, -3.7038);
        // The solar return must fall in the year of the given date, with the Sun back at its natal
        // longitude within 0.05 degrees.
        BirthInfo solar = Ephemeris.solarReturn(ana, gmt(2024, 6, 1, 0, 0));
        assertEquals(2024, solar.getGMTDate().get(Calendar.YEAR));
        assertEquals(Ephemeris.getPlanet(ana, PlanetType.SUN).getPosition(), Ephemeris.getPlanet(solar, PlanetType.SUN).getPosition(), 0.05);
        BirthInfo lunar = Ephemeris.moonReturn(ana, gmt(2024, 6, 1, 0, 0).getTime());
        // The lunar return must fall at or before the given date, less than 28 days earlier.
        long before = gmt(2024, 6, 1, 0, 0).getTimeInMillis() - lunar.getGMTDate().getTimeInMillis();
        assertTrue(before >= 0 && before < 28L * 86400000L);

        // Asks for two eclipses from the start time; the first must be solar and the second lunar.
        List<PlanetSeparation> eclipses = Ephemeris.getEclipses(ana, gmt(2024, 4, 1, 0, 0).getTimeInMillis(), 2);
        assertEquals(PlanetType.SUN, eclipses.get(0).planet.getType());
        // distance and orb hold the start and end times in milliseconds, so their average is the
        // middle; the sum is cast to long only after adding.
        long middle = (long) (eclipses.get(0).distance + eclipses.get(0).orb) / 2;
        assertNear(gmt(2024, 4, 8, 18, 17), middle, 60 * MINUTE);
        assertEquals(PlanetType.MOON, eclipses.get(1).planet.getType());
        assertNear(gmt(2024, 9, 18, 2, 44), (long) (eclipses.get(1).distance + eclipses.get(1).orb) / 2, 60 * MINUTE);
        // The lunar eclipse must last more than 30 minutes from start to end.
        assertTrue(eclipses.get(1).orb - eclipses.get(1).distance > 30 * MINUTE);

        Planet mercury = Ephemeris.getPlanet(person("x", gmt(2024, 4, 10, 0, 0), 0, 0), PlanetType.MERCURY);
        // Asks for one retrograde cycle of Mercury as seen from the query date.
        List<Ephemeris.Event> events = Ephemeris.getRetrogradeEvents(mercury, person("x", gmt(2024, 4, 10, 0, 0), 0, 0), 1);
        // The cycle begins with the pre-shadow, at or before the query date, even though the
        // station comes later.
        assertEquals(Ephemeris.Event.EventType.PRE_SHADOW, events.get(0).type);
        assertTrue(events.get(0).date.getTime() <= gmt(2024, 4, 10, 0, 0).getTimeInMillis());
        // The stations retrograde and direct must come next, each within three hours.
        assertNear(gmt(2024, 4, 1, 22, 14), events.get(1).date.getTime(), 180 * MINUTE);
        assertNear(gmt(2024, 4, 25, 12, 54), events.get(2).date.getTime(), 180 * MINUTE);
        // One cycle gives 8 events in all.
        assertEquals(8, events.size());
    }

    @Test
    public void numerologyAndAngelOfTheDay() {
        // The city here is +2 hours, not the +1 of person().
        BirthInfo ana = new BirthInfo("Ana", gmt(1984, 5, 12, 12, 30), SettingsAndChartsTest.city("Madrid", 40.4, -3.7, 2), null);
        assertEquals("7", Numerology.computeReducedValue("name-total", ana));
        assertEquals("3", Numerology.computeReducedValue("date-life", ana));
        // Expects 9 numerology aspects.
        assertEquals(9, Numerology.getAspects().size());
        assertEquals(AngelOfDay.ZADQUIEL, Numerology.getAngelOfDay(gmt(1984, 5, 12, 12, 0)));
    }
}
