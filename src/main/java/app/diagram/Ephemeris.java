package app.diagram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.DoubleUnaryOperator;

import astro.model.Aspect;
import astro.model.AspectType;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.Element;
import astro.model.Horoscope;
import astro.model.House;
import astro.model.House.HouseNumber;
import astro.model.House.HouseSystem;
import astro.model.Modality;
import astro.model.MoonPhaseEvent;
import astro.model.Planet;
import astro.model.Planet.PlanetType;
import astro.model.PlanetSeparation;
import astro.model.Point;
import astro.model.Sign;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import ephemeris.EphemerisCalculator;

/**
 * The astronomy of the charts: horoscopes, aspects, returns, progressions, phases, eclipses and
 * retrograde cycles, over the positions of {@link #calculator}.
 * <p>
 * Dates follow the app's GMT convention: a "GMT" Calendar or Date is a default-zone one whose wall
 * clock fields are UTC (as {@link BirthInfo#getGMTDate()} gives), and so are the milliseconds
 * returned. Only {@link #findAspectDate} and {@link #findPlanetInPosition} take a true instant.
 */
public class Ephemeris {
    /**
     * One shared calculator serves every static method here.
     */
    public static final EphemerisCalculator calculator = new EphemerisCalculator();

    private static final double DAY_MS = 86400000.0;
    /**
     * This is the Julian day of 1970-01-01 00:00 UTC, the zero of epoch milliseconds.
     */
    private static final double UNIX_EPOCH_JD = 2440587.5;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static class ElementScore {
        public int score;
    }

    public static class ElementCount {
        public int count;
        public List<Point> points = new ArrayList<>();
    }

    /** A point of a retrograde cycle. */
    public static class Event {
        /** In cycle order: eventTypeAt wraps around the ordinals. */
        public enum EventType {
            PRE_SHADOW, RETROGRADE, DIRECT, POST_SHADOW
        }

        public Date date;
        public EventType type;
        public Planet planet;
    }

    // ---------------------------------------------------------------- time

    /** The current time as a GMT calendar. */
    public static Calendar now() {
        Calendar now = Calendar.getInstance();
        // Subtracts zone and DST offsets so the wall clock fields read UTC. At UTC+1 with DST,
        // 14:00 local shows 12:00. The result's millis are not the true instant.
        now.add(Calendar.MILLISECOND, -(now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)));
        return now;
    }

    /** Offset of the device's time zone at that instant, in hours. */
    public static float getGmtOffset(Calendar calendar) {
        // Fractional zones give fractions: +5:30 gives 5.5.
        return TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) / 3600000f;
    }

    /** Julian day (UT) of a GMT calendar: its wall clock fields are read as UTC. */
    public static double julianDay(Calendar gmt) {
        // The fields are read instead of the millis, because a GMT calendar's millis are shifted
        // by the default zone. They are rebuilt in a real UTC calendar. Example: 2000-01-01 12:00
        // gives 2451545.0.
        Calendar utc = Calendar.getInstance(UTC);
        utc.clear();
        utc.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH),
                gmt.get(Calendar.HOUR_OF_DAY), gmt.get(Calendar.MINUTE), gmt.get(Calendar.SECOND));
        utc.set(Calendar.MILLISECOND, gmt.get(Calendar.MILLISECOND));
        return UNIX_EPOCH_JD + utc.getTimeInMillis() / DAY_MS;
    }

    static double julianDay(long gmtMillis) {
        // The millis are read in the default zone, so they must follow the GMT convention.
        Calendar gmt = Calendar.getInstance();
        gmt.setTimeInMillis(gmtMillis);
        return julianDay(gmt);
    }

    /** The GMT calendar of a Julian day (UT). */
    static Calendar gmtCalendar(double jd) {
        Calendar utc = Calendar.getInstance(UTC);
        // Rounded to whole milliseconds.
        utc.setTimeInMillis(Math.round((jd - UNIX_EPOCH_JD) * DAY_MS));
        Calendar gmt = Calendar.getInstance();
        gmt.clear();
        gmt.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
        gmt.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
        return gmt;
    }

    /**
     * For true instants: no wall clock conversion.
     */
    static double instantJulianDay(long instantMillis) {
        return UNIX_EPOCH_JD + instantMillis / DAY_MS;
    }

    // ---------------------------------------------------------------- positions

    private static AstroResourcesManager.AstroSettings settings() {
        return AstroResourcesManager.getSettings();
    }

    /** Longitude, latitude, distance and their speeds of a body at a Julian day (UT). */
    static double[] body(double jd, PlanetType type) {
        double[] xx = new double[6];
        // Both nodes use the mean or the true node, as the settings choose.
        int index = type == PlanetType.NORTH_LUNAR_NODE || type == PlanetType.SOUTH_LUNAR_NODE
                ? (settings().isMeanNodeUsed() ? EphemerisCalculator.MEAN_NODE : EphemerisCalculator.TRUE_NODE) : type.index;
        calculator.calcUT(jd, index, xx);
        if (type == PlanetType.SOUTH_LUNAR_NODE) {
            // The south node is the north node's opposite: longitude plus 180 and latitude
            // negated. Speeds stay as given.
            xx[0] = normalize(xx[0] + 180);
            xx[1] = -xx[1];
        }
        return xx;
    }

    static double longitude(double jd, PlanetType type) {
        return body(jd, type)[0];
    }

    static Planet planet(PlanetType type, double position, boolean retrograde) {
        Planet planet = new Planet();
        planet.setType(type);
        planet.setPosition(position);
        planet.setSign(signOf(planet.getPosition()));
        planet.setRetrograde(retrograde);
        return planet;
    }

    static Planet planetAt(double jd, PlanetType type) {
        double[] xx = body(jd, type);
        // A body is retrograde while its longitude speed is negative.
        return planet(type, xx[0], xx[3] < 0);
    }

    static House house(HouseNumber number, double position) {
        House house = new House();
        house.setNumber(number);
        house.setPosition(position);
        house.setSign(signOf(house.getPosition()));
        return house;
    }

    static Sign signOf(double position) {
        // Normalizing first accepts negative or large angles. The % 12 maps a value that rounds to
        // 360 back to index 0. Sign.values() must run in zodiac order from 0°.
        return Sign.values()[(int) (normalize(position) / 30) % 12];
    }

    public static Planet getPlanet(BirthInfo birthInfo, PlanetType type) {
        return planetAt(julianDay(birthInfo.getGMTDate()), type);
    }

    // ---------------------------------------------------------------- horoscopes

    /** The horoscope of a person: all bodies at their GMT date, houses at their birth city. */
    public static Horoscope calculateHoroscope(BirthInfo birthInfo) {
        CityInfo city = birthInfo.getCity();
        return calculateHoroscope(birthInfo.getGMTDate(), city.getLatitude(), city.getLongitude(), PlanetType.values(), true);
    }

    /**
     * The bodies asked for, in that order, at a GMT date; with houses, also the cusps and angles
     * at that latitude and longitude in the settings' house system (the parts of fortune and
     * misfortune need the ascendant, so they are only right with houses).
     */
    public static Horoscope calculateHoroscope(Calendar gmtDate, double latitude, double longitude, PlanetType[] types, boolean withHouses) {
        double jd = julianDay(gmtDate);
        HouseSystem system = HouseSystem.valueOf(settings().getHouseSystemName());
        double[] cusps = new double[13];
        double[] ascmc = new double[10];
        if (withHouses) {
            // Every system other than equal and whole sign, draconic included, is computed with
            // 'P'.
            int hsys = system == HouseSystem.EQUALS ? 'E' : system == HouseSystem.WHOLE_SIGN_HOUSES ? 'W' : 'P';
            // Where Placidus has no cusps (polar circles), the calculator gives Porphyry's.
            calculator.houses(jd, 0, latitude, longitude, hsys, cusps, ascmc);
        }
        // The draconic zodiac counts every longitude from the north lunar node.
        double origin = system == HouseSystem.DRACONIC ? longitude(jd, PlanetType.NORTH_LUNAR_NODE) : 0;
        // Without houses, cusps and angles stay zero, so all of them land on the same longitude.
        for (int k = 1; k <= 12; k++) {
            cusps[k] = normalize(cusps[k] - origin);
        }
        double asc = normalize(ascmc[0] - origin);
        double mc = normalize(ascmc[1] - origin);

        Map<PlanetType, double[]> positions = new EnumMap<>(PlanetType.class);
        for (PlanetType type : PlanetType.values()) {
            // Types with a negative index have no position of their own. Fortune and misfortune
            // are derived below from the already shifted longitudes.
            if (type.index >= 0) {
                double[] xx = body(jd, type);
                xx[0] = normalize(xx[0] - origin);
                positions.put(type, xx);
            }
        }
        double sun = positions.get(PlanetType.SUN)[0];
        // Derived parts get zero speed, so they are never retrograde.
        positions.put(PlanetType.FORTUNE, new double[] {fortune(sun, positions.get(PlanetType.MOON)[0], asc), 0, 0, 0});
        positions.put(PlanetType.MISFORTUNE, new double[] {misfortune(sun, positions.get(PlanetType.MARS)[0],
                positions.get(PlanetType.SATURN)[0], asc), 0, 0, 0});

        Planet[] planets = new Planet[types.length];
        for (int i = 0; i < types.length; i++) {
            double[] xx = positions.get(types[i]);
            planets[i] = planet(types[i], xx[0], xx[3] < 0);
            // Without houses, the planets' house is left unset.
            if (withHouses) {
                planets[i].setHouse(houseOf(planets[i].getPosition(), cusps));
            }
        }
        House[] houses = new House[13];
        for (int k = 1; k <= 12; k++) {
            houses[k] = house(HouseNumber.values()[k - 1], cusps[k]);
        }
        // Index 0 aliases the 12th house, so houses[k - 1] wraps for k = 1.
        houses[0] = houses[12];

        Horoscope horoscope = new Horoscope();
        horoscope.setPlanets(planets);
        horoscope.setHouses(houses);
        horoscope.setAscendant(house(HouseNumber.ASC, asc));
        // asc + 180 can exceed 360; signOf normalizes it for the sign.
        horoscope.setDescendant(house(HouseNumber.DESC, asc + 180));
        horoscope.setMidheaven(house(HouseNumber.MC, mc));
        horoscope.setImumCoeli(house(HouseNumber.IC, mc + 180));
        return horoscope;
    }

    /** Number (1..12) of the house whose cusps (index 1..12) hold that longitude. */
    static int houseOf(double position, double[] cusps) {
        for (int k = 1; k <= 12; k++) {
            // k % 12 + 1 wraps from cusp 12 to cusp 1, and normalize handles a house that spans
            // 0°. With cusp 12 at 350 and cusp 1 at 20, a longitude of 5 is 15 into a 30° span, so
            // it lies in house 12.
            double span = normalize(cusps[k % 12 + 1] - cusps[k]);
            if (normalize(position - cusps[k]) < span) {
                return k;
            }
        }
        // Reached only when no span holds the longitude, as when all cusps are equal.
        return 1;
    }

    static double[] cuspsOf(House[] houses) {
        double[] cusps = new double[13];
        for (int k = 1; k <= 12; k++) {
            cusps[k] = houses[k].getPosition();
        }
        return cusps;
    }

    /** Composite chart: the shorter-arc midpoint of each body, cusp and angle of the two. */
    public static Horoscope mergeCharts(Horoscope first, Horoscope second) {
        if (first == null || second == null) {
            // With either horoscope missing, the first is returned as is (null if the first is the
            // missing one).
            return first;
        }
        double[] cusps = new double[13];
        House[] houses = new House[13];
        for (int k = 1; k <= 12; k++) {
            cusps[k] = midpoint(first.getHouseArray()[k].getPosition(), second.getHouseArray()[k].getPosition());
            houses[k] = house(HouseNumber.values()[k - 1], cusps[k]);
        }
        houses[0] = houses[12];
        Planet[] planets = new Planet[first.getPlanetArray().length];
        for (int i = 0; i < planets.length; i++) {
            Planet a = first.getPlanetArray()[i];
            // The second horoscope must hold every type of the first. The bodies keep the first's
            // order.
            Planet b = second.getPlanetByType(a.getType());
            // A midpoint body is retrograde only when it is retrograde in both charts.
            planets[i] = planet(a.getType(), midpoint(a.getPosition(), b.getPosition()), a.isRetrograde() && b.isRetrograde());
            planets[i].setHouse(houseOf(planets[i].getPosition(), cusps));
        }
        Horoscope composite = new Horoscope();
        composite.setPlanets(planets);
        composite.setHouses(houses);
        double asc = midpoint(first.getAscendant().getPosition(), second.getAscendant().getPosition());
        double mc = midpoint(first.getMidheaven().getPosition(), second.getMidheaven().getPosition());
        composite.setAscendant(house(HouseNumber.ASC, asc));
        composite.setDescendant(house(HouseNumber.DESC, asc + 180));
        composite.setMidheaven(house(HouseNumber.MC, mc));
        composite.setImumCoeli(house(HouseNumber.IC, mc + 180));
        return composite;
    }

    static double midpoint(double a, double b) {
        // Takes the shorter arc: midpoint(350, 10) is 0, not 180. At exactly 180 apart it lies 90
        // past a.
        return normalize(a + signed(b - a) / 2);
    }

    /** Part of fortune: ascendant + Moon - Sun. */
    public static double fortune(double sun, double moon, double ascendant) {
        return normalize(ascendant + moon - sun);
    }

    /** Part of misfortune: ascendant + Mars - Saturn. */
    public static double misfortune(double sun, double mars, double saturn, double ascendant) {
        return normalize(ascendant + mars - saturn);
    }

    public static Planet getPlanetInHouse(Horoscope natal, Planet planet) {
        Planet copy = new Planet(planet);
        copy.setHouse(houseOf(planet.getPosition(), cuspsOf(natal.getHouseArray())));
        return copy;
    }

    // ---------------------------------------------------------------- aspects

    static List<House> angles(Horoscope horoscope, boolean timeUnknown) {
        // Without a birth time the angles are left out of aspects.
        return timeUnknown ? Collections.<House>emptyList() : Arrays.asList(horoscope.getAscendant(), horoscope.getMidheaven());
    }

    /**
     * The aspects of a chart among its visible bodies and its ascendant and MC (not when the birth
     * time is unknown), of the enabled types within the chart type's orb. With a second horoscope
     * (two-chart types and compare mode) only cross aspects count, from the second horoscope's
     * point to the natal one.
     */
    public static List<Aspect> getAspects(Chart chart) {
        ChartType type = chart.getType();
        Set<String> names = getVisiblePlanetNames(type);
        boolean timeUnknown = ChartDrawer.isTimeUnknown(chart);
        List<Point> natal = chart.getHoroscope().selectBodies(names, angles(chart.getHoroscope(), timeUnknown));
        Set<AspectType> enabled = new LinkedHashSet<>();
        for (String name : settings().getUsedAspects()) {
            enabled.add(AspectType.valueOf(name));
        }
        int orb = settings().getAspectOrb(type);
        List<Aspect> aspects = new ArrayList<>();
        Horoscope other = chart.getOtherHoroscope();
        // A composite chart always takes the single-chart branch, even when a second horoscope is
        // set.
        if ((type.needsTwoCharts || settings().isCompareMode()) && other != null && type != ChartType.COMPOSITE_CHART) {
            for (Point from : other.selectBodies(names, angles(other, timeUnknown))) {
                for (Point to : natal) {
                    addAspect(aspects, from, to, enabled, orb);
                }
            }
        } else {
            for (int i = 0; i < natal.size(); i++) {
                // Starting j after i counts each pair once and never pairs a point with itself.
                for (int j = i + 1; j < natal.size(); j++) {
                    addAspect(aspects, natal.get(i), natal.get(j), enabled, orb);
                }
            }
        }
        return aspects;
    }

    static void addAspect(List<Aspect> aspects, Point from, Point to, Set<AspectType> enabled, int orb) {
        double separation = angularDistance(from.getPosition(), to.getPosition());
        // The first enabled type within orb wins, in the settings' order (kept by the
        // LinkedHashSet). So a pair gets at most one aspect.
        for (AspectType type : enabled) {
            double deviation = Math.abs(separation - type.angle);
            if (deviation <= orb) {
                aspects.add(new Aspect(from, type, deviation, to));
                return;
            }
        }
    }

    /**
     * For each natal point (visible bodies, ascendant and MC), the next exact conjunction of the
     * transiting body after the chart's transit date: from = natal point, to = the transiting body
     * then, orb = that moment in GMT milliseconds. The search spans about one orbit of the body
     * (at most a century); points it does not reach are left out.
     */
    public static List<Aspect> getTransits(Chart chart, PlanetType transiting) {
        BirthInfo when = chart.getOtherBirthInfo() != null ? chart.getOtherBirthInfo() : chart.getBirthInfo();
        double start = julianDay(when.getGMTDate());
        // 1.1 orbits leaves room for one full cycle, capped at a century. Mars: 687 × 1.1 ≈ 756
        // days; Pluto is capped at 36525.
        double span = Math.min(36525, orbitDays(transiting) * 1.1);
        List<Aspect> transits = new ArrayList<>();
        for (Point point : chart.getHoroscope().selectBodies(getVisiblePlanetNames(chart.getType()),
                angles(chart.getHoroscope(), ChartDrawer.isTimeUnknown(chart)))) {
            double target = point.getPosition();
            double jd = findCrossing(t -> signed(longitude(t, transiting) - target), start, stepDays(transiting), true, span);
            if (!Double.isNaN(jd)) {
                // The orb field carries the conjunction time in GMT milliseconds, not degrees.
                transits.add(new Aspect(point, AspectType.CONJUNCTION, gmtCalendar(jd).getTimeInMillis(), planetAt(jd, transiting)));
            }
        }
        return transits;
    }

    /**
     * Rough times, in days, for a body to come back round the zodiac. Seen from the Earth, the
     * Sun, Mercury and Venus each take about a year.
     */
    static double orbitDays(PlanetType type) {
        switch (type) {
            case MOON: return 27.3;
            case SUN: case MERCURY: case VENUS: return 366;
            case MARS: return 687;
            case JUPITER: return 4333;
            case SATURN: return 10759;
            case URANUS: return 30687;
            case NEPTUNE: return 60190;
            case PLUTO: return 90560;
            case CHIRON: return 18500;
            case NORTH_LUNAR_NODE: case SOUTH_LUNAR_NODE: return 6798;
            case LILITH: return 3232;
            default: return 1700;
        }
    }

    static double stepDays(PlanetType type) {
        // The Moon moves about 13° a day, so it gets half a day. Types from Jupiter on in enum
        // order, except Lilith, get 5 days; the rest get 1. Reordering PlanetType changes these
        // steps.
        return type == PlanetType.MOON ? 0.5 : type.ordinal() >= PlanetType.JUPITER.ordinal() && type != PlanetType.LILITH ? 5 : 1;
    }

    // ---------------------------------------------------------------- names, cusps and angles

    /** Names of the bodies shown for a chart type. */
    public static Set<String> getVisiblePlanetNames(ChartType type) {
        return settings().getPlanetNames(type);
    }

    /** Bodies of the second horoscope drawn for a chart type; none for the house-cusps chart. */
    public static Set<String> getHouseNames(ChartType type) {
        // Returns a new set each call.
        return type == ChartType.HOUSES_CUSPIDS ? new HashSet<String>() : getVisiblePlanetNames(type);
    }

    /** The second horoscope's four angles, drawn as spokes; none without it. */
    public static List<House> getTransitCusps(ChartType type, Horoscope other) {
        if (other == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(other.getAscendant(), other.getMidheaven(), other.getDescendant(), other.getImumCoeli()));
    }

    /** The second horoscope's twelve cusps; none without it. */
    public static List<House> getNatalCorrectionCusps(ChartType type, Horoscope other) {
        if (other == null) {
            return new ArrayList<>();
        }
        // Indices 1..12 skip the alias at 0 and are copied into a new list.
        return new ArrayList<>(Arrays.asList(other.getHouseArray()).subList(1, 13));
    }

    public static float getAscendantDegree(House[] cusps) {
        return (float) cusps[1].getPosition();
    }

    public static float normalizeAngle(float angle) {
        return (float) normalize(angle);
    }

    /** Shorter arc between two longitudes, 0..180. */
    public static double angularDistance(double a, double b) {
        return Math.abs(signed(a - b));
    }

    /** Degrees and minutes: 12.5 gives "12°30'". */
    public static String formatDegree(double degrees) {
        // Total minutes are rounded before splitting, so 12.9999 gives 13°00', not 12°60'. The
        // sign is added apart: -0.5 gives "-0°30'".
        long minutes = Math.round(Math.abs(degrees) * 60);
        return String.format(Locale.US, "%s%d°%02d'", degrees < 0 ? "-" : "", minutes / 60, minutes % 60);
    }

    /** Triplicity decan: the sign itself, then the next two signs of its element. */
    public static Sign getDecanSign(Point point) {
        int sign = (int) (normalize(point.getPosition()) / 30) % 12;
        int decan = (int) (normalize(point.getPosition()) % 30 / 10);
        // Four signs is 120°, the same element. 15° Aries is decan 1, so it gives Leo.
        return Sign.values()[(sign + 4 * decan) % 12];
    }

    /** Third (1..3) of its house in which a body lies. */
    public static int getHouseDecan(Planet planet, House[] houses) {
        double[] cusps = cuspsOf(houses);
        int house = houseOf(planet.getPosition(), cusps);
        double span = normalize(cusps[house % 12 + 1] - cusps[house]);
        double offset = normalize(planet.getPosition() - cusps[house]);
        // Example: a 30° house with the body 25 past its cusp gives 1 + 2 = 3. The min guards an
        // offset that rounds up to the full span.
        return Math.min(3, 1 + (int) (offset * 3 / span));
    }

    /** The natal Moon's sign with the signs before and after it. */
    public static List<Sign> getSadeSatiSigns(Chart chart) {
        int moon = chart.getHoroscope().getPlanetByType(PlanetType.MOON).getSign().ordinal();
        // +11 mod 12 is the sign before, so Aries wraps to Pisces.
        return Arrays.asList(Sign.values()[(moon + 11) % 12], Sign.values()[moon], Sign.values()[(moon + 1) % 12]);
    }

    // ---------------------------------------------------------------- energies

    /** The points weighed by element, modality and polarity: Sun to Pluto, ascendant and MC. */
    static List<Point> energyPoints(Horoscope horoscope) {
        List<Point> points = new ArrayList<>();
        for (Planet planet : horoscope.getPlanetArray()) {
            // Relies on PlanetType order: Sun to Pluto come first, and later types are left out.
            if (planet.getType().ordinal() <= PlanetType.PLUTO.ordinal()) {
                points.add(planet);
            }
        }
        points.add(horoscope.getAscendant());
        points.add(horoscope.getMidheaven());
        return points;
    }

    public static Map<Element, ElementScore> getElementScores(Horoscope horoscope) {
        Map<Element, ElementScore> scores = new EnumMap<>(Element.class);
        for (Element element : Element.values()) {
            scores.put(element, new ElementScore());
        }
        for (Point point : energyPoints(horoscope)) {
            scores.get(point.getSign().element).score += point.getWeight();
        }
        return scores;
    }

    public static Map<Element, ElementCount> getElements(Horoscope horoscope) {
        Map<Element, ElementCount> counts = new EnumMap<>(Element.class);
        for (Element element : Element.values()) {
            counts.put(element, new ElementCount());
        }
        for (Point point : energyPoints(horoscope)) {
            ElementCount count = counts.get(point.getSign().element);
            count.count++;
            count.points.add(point);
        }
        return counts;
    }

    public static Map<Modality, Integer> countModalities(Horoscope horoscope) {
        Map<Modality, Integer> counts = new EnumMap<>(Modality.class);
        for (Modality modality : Modality.values()) {
            // Every key starts at 0, so get never returns null and empty groups show 0.
            counts.put(modality, 0);
        }
        for (Point point : energyPoints(horoscope)) {
            counts.put(point.getSign().modality, counts.get(point.getSign().modality) + 1);
        }
        return counts;
    }

    public static Map<Sign.Polarity, Integer> countPolarities(Horoscope horoscope) {
        Map<Sign.Polarity, Integer> counts = new EnumMap<>(Sign.Polarity.class);
        for (Sign.Polarity polarity : Sign.Polarity.values()) {
            counts.put(polarity, 0);
        }
        for (Point point : energyPoints(horoscope)) {
            counts.put(point.getSign().polarity, counts.get(point.getSign().polarity) + 1);
        }
        return counts;
    }

    // ---------------------------------------------------------------- date searches

    /**
     * First Julian day from jd (forward or back) where g, an angle in (-180, 180], passes zero,
     * scanning in steps of that many days for at most span days; NaN when there is none.
     */
    static double findCrossing(DoubleUnaryOperator g, double jd, double step, boolean forward, double span) {
        double direction = forward ? 1 : -1;
        double t0 = jd;
        double g0 = g.applyAsDouble(t0);
        for (double walked = 0; walked < span; walked += step) {
            double t1 = t0 + direction * step;
            double g1 = g.applyAsDouble(t1);
            // A sign change counts only when g moves by less than 90. This rejects the jump from
            // +180 to -180 where the angle wraps. The step must be short enough that g never
            // passes zero twice within one step.
            if ((g0 < 0) != (g1 < 0) && Math.abs(g1 - g0) < 90) {
                double a = t0, b = t1, ga = g0;
                // 40 halvings shrink a 1-day bracket to about 1e-12 days.
                for (int k = 0; k < 40; k++) {
                    double m = (a + b) / 2;
                    double gm = g.applyAsDouble(m);
                    if ((gm < 0) == (ga < 0)) {
                        a = m;
                        ga = gm;
                    } else {
                        b = m;
                    }
                }
                return (a + b) / 2;
            }
            t0 = t1;
            g0 = g1;
        }
        return Double.NaN;
    }

    static double separationSearch(PlanetType first, PlanetType second, double jd, double angle, boolean forward) {
        double step = first == PlanetType.MOON || second == PlanetType.MOON ? 0.5 : 1;
        // The angle is second minus first: SUN, MOON, 180 finds a full Moon. The search spans
        // about two centuries.
        return findCrossing(t -> signed(longitude(t, second) - longitude(t, first) - angle), jd, step, forward, 366 * 200);
    }

    /** First GMT date from a GMT date when second - first = angle (SUN, MOON, 0: the next new Moon). */
    public static Date findNextEvent(PlanetType first, PlanetType second, Calendar from, double angle, boolean forward) {
        return gmtCalendar(separationSearch(first, second, julianDay(from), angle, forward)).getTime();
    }

    /** As findNextEvent, from and to true instants. */
    public static Date findAspectDate(PlanetType planet, PlanetType target, Calendar from, double angle, boolean forward) {
        double jd = separationSearch(planet, target, instantJulianDay(from.getTimeInMillis()), angle, forward);
        // Converted straight back to an instant, with no GMT shift.
        return new Date(Math.round((jd - UNIX_EPOCH_JD) * DAY_MS));
    }

    /** First GMT date from an instant when a body reaches a longitude (retrograde passes count). */
    public static Date findPlanetInPosition(PlanetType type, double position, Date from, boolean forward) {
        double jd = findCrossing(t -> signed(longitude(t, type) - position), instantJulianDay(from.getTime()),
                stepDays(type), forward, 366 * 300);
        return gmtCalendar(jd).getTime();
    }

    // ---------------------------------------------------------------- returns and progressions

    static BirthInfo derived(BirthInfo natal, double jd) {
        // A relocated chart uses the residence when set, else the birth city. Both city fields get
        // their own copy.
        CityInfo place = natal.getResidence() != null ? natal.getResidence() : natal.getCity();
        return new BirthInfo(natal.getName(), gmtCalendar(jd), new CityInfo(place), new CityInfo(place));
    }

    static BirthInfo planetReturn(BirthInfo natal, PlanetType type, double jd, double span) {
        double natalPosition = longitude(julianDay(natal.getGMTDate()), type);
        // Searches backward from jd, so this is the last return up to it. The span must cover one
        // cycle: 370 days for the Sun, 30 for the Moon.
        return derived(natal, findCrossing(t -> signed(longitude(t, type) - natalPosition), jd, stepDays(type), false, span));
    }

    /** The Sun's return to its natal longitude, the last one up to that GMT date. */
    public static BirthInfo solarReturn(BirthInfo natal, Calendar now) {
        return planetReturn(natal, PlanetType.SUN, julianDay(now), 370);
    }

    /** The Moon's return to its natal longitude, the last one up to that GMT date. */
    public static BirthInfo moonReturn(BirthInfo natal, Date now) {
        return planetReturn(natal, PlanetType.MOON, julianDay(now.getTime()), 30);
    }

    /** Secondary progression: one day after birth for each year of life. */
    public static BirthInfo progress(BirthInfo natal, int years) {
        // Age 30 gives the sky 30 days after birth.
        return derived(natal, julianDay(natal.getGMTDate()) + years);
    }

    // ---------------------------------------------------------------- phases

    static MoonPhaseEvent.Phase phaseOf(int quarter) {
        // The Phase constants must run in the order of 0, 90, 180 and 270 degrees.
        return MoonPhaseEvent.Phase.values()[quarter % 4];
    }

    /**
     * The next 4 x cycles times from jd when the moving body stands at 0, 90, 180 or 270 degrees
     * from the reference (another body's longitude at each moment, or a fixed longitude).
     */
    static List<MoonPhaseEvent> quarters(PlanetType moving, DoubleUnaryOperator reference, double jd, int cycles, double step, double span) {
        List<MoonPhaseEvent> phases = new ArrayList<>();
        double t = jd;
        while (phases.size() < 4 * cycles) {
            double elongation = normalize(longitude(t, moving) - reference.applyAsDouble(t));
            // The next quarter ahead: an elongation of 100 targets 180, and one from 270 to 360
            // targets 0.
            int quarter = ((int) Math.floor(elongation / 90) + 1) % 4;
            double found = findCrossing(x -> signed(longitude(x, moving) - reference.applyAsDouble(x) - quarter * 90), t, step, true, span);
            if (Double.isNaN(found)) {
                break;
            }
            MoonPhaseEvent phase = new MoonPhaseEvent();
            phase.phase = phaseOf(quarter);
            phase.timestamp = gmtCalendar(found).getTimeInMillis();
            phase.position = planetAt(found, moving);
            phases.add(phase);
            // Starting a tenth of a step past the crossing keeps the same crossing from being
            // found again. Running out of span ends the list early.
            t = found + step / 10;
        }
        return phases;
    }

    /** The next 4 x cycles Moon phases after a GMT time, in order. */
    public static List<MoonPhaseEvent> getMoonPhases(BirthInfo birthInfo, long startMillis, int cycles) {
        return quarters(PlanetType.MOON, t -> longitude(t, PlanetType.SUN), julianDay(startMillis), cycles, 0.5, 40);
    }

    /** The next 4 x cycles times after a GMT date when a body is at 0, 90, 180, 270 degrees from its natal place. */
    public static List<MoonPhaseEvent> getPlanetPhases(BirthInfo natal, PlanetType type, Date start, int cycles) {
        double natalPosition = longitude(julianDay(natal.getGMTDate()), type);
        return quarters(type, t -> natalPosition, julianDay(start.getTime()), cycles, stepDays(type), 366 * 300);
    }

    // ---------------------------------------------------------------- eclipses

    /** The next solar or lunar eclipse from a GMT date: the Sun or the Moon at its maximum. */
    public static PlanetSeparation findEclipse(BirthInfo natal, Calendar from, boolean forward) {
        double[] eclipse = nextEclipse(julianDay(from), forward);
        PlanetSeparation separation = new PlanetSeparation();
        separation.planet = planetAt(eclipse[0], eclipse[1] == 0 ? PlanetType.SUN : PlanetType.MOON);
        separation.distance = gmtCalendar(eclipse[0]).getTimeInMillis();
        return separation;
    }

    /**
     * Maximum (JD), kind (0 solar, 1 lunar) and half duration (days) of the next eclipse: a new
     * Moon whose disc reaches the Sun's as seen from some place on the Earth, or a full Moon that
     * enters the Earth's umbra (penumbral-only eclipses are left out). The maximum is taken at the
     * syzygy in longitude.
     */
    static double[] nextEclipse(double jd, boolean forward) {
        double t = jd;
        // Tries 60 syzygies, about 30 lunations, before giving up.
        for (int k = 0; k < 60; k++) {
            double newMoon = separationSearch(PlanetType.SUN, PlanetType.MOON, t, 0, forward);
            double fullMoon = separationSearch(PlanetType.SUN, PlanetType.MOON, t, 180, forward);
            // Takes whichever of new and full Moon comes first in the search direction.
            boolean solar = forward ? newMoon < fullMoon : newMoon > fullMoon;
            double syzygy = solar ? newMoon : fullMoon;
            double[] moon = body(syzygy, PlanetType.MOON);
            double[] sun = body(syzygy, PlanetType.SUN);
            // moon[2] is in AU, turned to km. At 384400 km the parallax is about 0.951°, and the
            // Moon's radius about 0.259°.
            double parallax = Math.toDegrees(Math.asin(6378.14 / (moon[2] * 149597870.7)));
            double moonRadius = 0.2725 * parallax;
            // The Sun's radius and parallax shrink with its distance in AU.
            double sunRadius = 0.2666 / sun[2];
            double solarParallax = 0.00244 / sun[2];
            // The reach is the Moon and Sun discs plus the Earth's radius seen from the Moon, or the umbra.
            double reach = solar ? parallax - solarParallax + sunRadius + moonRadius
                    : 1.02 * (parallax + solarParallax - sunRadius) + moonRadius;
            double latitude = Math.abs(moon[1]);
            // An eclipse needs the Moon's latitude at syzygy within reach.
            if (latitude < reach) {
                double hourlyMotion = (moon[3] - sun[3]) / 24;
                // Half the chord crossed at the relative hourly speed. With reach 1.5°, latitude
                // 0.9° and 12.2°/day, it is 1.2° / 0.508°/h ≈ 2.36 h ≈ 0.098 days.
                double halfDuration = Math.sqrt(reach * reach - latitude * latitude) / hourlyMotion / 24;
                return new double[] {syzygy, solar ? 0 : 1, halfDuration};
            }
            // One day past the syzygy so the next search moves on.
            t = syzygy + (forward ? 1 : -1);
        }
        throw new IllegalStateException("no eclipse found");
    }

    /** The next eclipses after a GMT time, in order: distance = start, orb = end (GMT ms). */
    public static List<PlanetSeparation> getEclipses(BirthInfo birthInfo, long startMillis, int count) {
        List<PlanetSeparation> eclipses = new ArrayList<>();
        double t = julianDay(startMillis);
        while (eclipses.size() < count) {
            double[] eclipse = nextEclipse(t, true);
            PlanetSeparation separation = new PlanetSeparation();
            separation.planet = planetAt(eclipse[0], eclipse[1] == 0 ? PlanetType.SUN : PlanetType.MOON);
            separation.distance = gmtCalendar(eclipse[0] - eclipse[2]).getTimeInMillis();
            separation.orb = gmtCalendar(eclipse[0] + eclipse[2]).getTimeInMillis();
            eclipses.add(separation);
            t = eclipse[0] + 1;
        }
        Collections.sort(eclipses);
        return eclipses;
    }

    // ---------------------------------------------------------------- retrograde cycles

    /**
     * The retrograde cycles of a body around a person's date, in order: each cycle's pre-shadow
     * (the body first reaches the longitude where it will turn direct), retrograde station, direct
     * station and post-shadow (back at the longitude where it turned retrograde). Starts with the
     * last cycle that began by that date and goes on for that many cycles after it.
     */
    public static List<Event> getRetrogradeEvents(Planet planet, BirthInfo birthInfo, int cycles) {
        PlanetType type = planet.getType();
        double date = julianDay(birthInfo.getGMTDate());
        List<List<Event>> found = new ArrayList<>();
        int later = 0;
        // Scans day by day from 800 days before the date. A sign change of the speed marks a
        // station, and a direct station before any retrograde one is skipped.
        double t = date - 800;
        double speed = body(t, type)[3];
        double retrogradeStation = Double.NaN;
        // Stops after that many cycles with a pre-shadow after the date, or at the scan limit.
        while (later < cycles && t < date + 800 * (cycles + 1)) {
            double next = t + 1;
            double nextSpeed = body(next, type)[3];
            if (speed >= 0 && nextSpeed < 0) {
                retrogradeStation = station(type, t, next);
            } else if (speed < 0 && nextSpeed >= 0 && !Double.isNaN(retrogradeStation)) {
                double directStation = station(type, t, next);
                double retroLongitude = longitude(retrogradeStation, type);
                double directLongitude = longitude(directStation, type);
                // Searches up to 400 days back from the retrograde station, and forward from the
                // direct one.
                double pre = findCrossing(x -> signed(longitude(x, type) - directLongitude), retrogradeStation, 1, false, 400);
                double post = findCrossing(x -> signed(longitude(x, type) - retroLongitude), directStation, 1, true, 400);
                found.add(Arrays.asList(event(pre, Event.EventType.PRE_SHADOW, type), event(retrogradeStation, Event.EventType.RETROGRADE, type),
                        event(directStation, Event.EventType.DIRECT, type), event(post, Event.EventType.POST_SHADOW, type)));
                if (pre > date) {
                    later++;
                }
            }
            t = next;
            speed = nextSpeed;
        }
        int first = 0;
        // Keeps the last cycle whose pre-shadow is at or before the date.
        for (int i = 0; i < found.size(); i++) {
            if (julianDay(found.get(i).get(0).date.getTime()) <= date) {
                first = i;
            }
        }
        // Throws when no cycle began within the scanned window up to the date.
        if (found.isEmpty() || julianDay(found.get(first).get(0).date.getTime()) > date) {
            throw new IllegalStateException("no retrograde cycle of " + type + " up to the date");
        }
        List<Event> events = new ArrayList<>();
        // That cycle plus up to `cycles` after it.
        for (List<Event> cycle : found.subList(first, Math.min(found.size(), first + 1 + cycles))) {
            events.addAll(cycle);
        }
        return events;
    }

    static double station(PlanetType type, double a, double b) {
        double speedA = body(a, type)[3];
        // 30 halvings of a 1-day bracket give about 1e-9 days.
        for (int k = 0; k < 30; k++) {
            double m = (a + b) / 2;
            double speedM = body(m, type)[3];
            if ((speedM < 0) == (speedA < 0)) {
                a = m;
                speedA = speedM;
            } else {
                b = m;
            }
        }
        return (a + b) / 2;
    }

    static Event event(double jd, Event.EventType type, PlanetType body) {
        Event event = new Event();
        event.date = gmtCalendar(jd).getTime();
        event.type = type;
        event.planet = planetAt(jd, body);
        return event;
    }

    // ---------------------------------------------------------------- angles

    static double normalize(double degrees) {
        // Java's % keeps the dividend's sign: -30 % 360 is -30, so this gives 330.
        double d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    /** An angle in (-180, 180]. */
    static double signed(double degrees) {
        double d = normalize(degrees);
        // 180 stays 180 and 190 becomes -170, so the range is (-180, 180].
        return d > 180 ? d - 360 : d;
    }
}
