/*
 * Samples house cusps over a latitude and longitude grid for one moment, then for every enabled
 * planet and house records, per sampled latitude, the longitude where the planet lies the shortest
 * forward arc past that house's start cusp. createGrid fills a CartographyGrid with cusp arrays
 * from housesAt and with planet positions. calculate scans that grid to build PlanetLine objects
 * keyed by planet name, an underscore and the one-based house number. refineLine then nudges each
 * point's longitude by halving steps, caching any newly computed cusps back into the same grid,
 * and nearestLines ranks finished lines by great-circle distance from a point.
 */
package app.diagram;

import astro.model.Chart.ChartType;
import astro.model.House.HouseNumber;
import astro.model.Horoscope;
import astro.model.Planet;
import astro.model.Planet.PlanetType;

import ephemeris.DeltaT;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.core.Logger;

/**
 * Computes astrocartography lines: for each enabled planet and house,
 * the longitude on each sampled latitude where the planet is closest
 * to the start of the house cusp.
 */
public class AstroCartography {

    /**
     * One point of a line: the sampled latitude, the chosen longitude in degrees, and distance,
     * the forward arc in degrees from the house's start cusp to the planet at that place.
     */
    public static class LinePoint {
        public double longitude;
        public double latitude;
        public double distance;
    }

    /**
     * All points for one planet and house; points is keyed by latitude, so the TreeMap yields them
     * from south to north and holds at most one point per sampled latitude.
     */
    static public class PlanetLine {
        public PlanetType planet;
        public HouseNumber house;
        public Map<Float, LinePoint> points = new TreeMap<>();
    }

    public static class CartographyGrid {
        /**
         * Latitude, then longitude, to a 13-entry cusp array from housesAt; refineLine adds
         * entries at off-grid longitudes, so later lookups reuse them.
         */
        public Map<Float, Map<Float, double[]>> cuspsByLatLon = new TreeMap();

        /**
         * Planet longitudes indexed by PlanetType ordinal, as filled by planetPositions.
         */
        public double[] planetPositions;

        /**
         * The lots and the south node are derived from stored positions rather than read directly;
         * the south node is the north node plus 180 wrapped into 0..360, so a north node at 270
         * gives 90.
         */
        public double longitudeOf(int planetOrdinal, double timeOffset) {
            if (planetOrdinal == PlanetType.FORTUNE.ordinal())
                return Ephemeris.fortune(
                        planetPositions[PlanetType.SUN.ordinal()],
                        planetPositions[PlanetType.MOON.ordinal()],
                        timeOffset);

            if (planetOrdinal == PlanetType.MISFORTUNE.ordinal())
                return Ephemeris.misfortune(
                        planetPositions[PlanetType.SUN.ordinal()],
                        planetPositions[PlanetType.MARS.ordinal()],
                        planetPositions[PlanetType.SATURN.ordinal()],
                        timeOffset);

            if (planetOrdinal == PlanetType.SOUTH_LUNAR_NODE.ordinal())
                return (planetPositions[PlanetType.NORTH_LUNAR_NODE.ordinal()] + 180) % 360;

            return planetPositions[planetOrdinal];
        }
    }

    public static CartographyGrid createGrid(Calendar date) {
        CartographyGrid grid = new CartographyGrid();
        // Grid step in degrees; calculate passes the same 3 to refineLine as its first step, so
        // refinement starts from the grid spacing.
        float accuracy = 3f;

        // Latitudes run -89, -86, ... 88, since the next value 91 passes 90: 60 rows. Integer
        // steps of 3 stay exact in float, so these keys match the float latitudes refineLine looks
        // up later.
        for (float latitude = -89f; latitude <= 90f; latitude += accuracy) {

            Map<Float, double[]> longitudeCusps = grid.cuspsByLatLon.get(latitude);

            if (longitudeCusps == null) {
                longitudeCusps = new TreeMap<>();
                grid.cuspsByLatLon.put(latitude, longitudeCusps);
            }

            // Both -180 and 180 are included, giving 121 columns, so the grid costs 60 × 121 =
            // 7260 calls to housesAt.
            for (float longitude = -180f; longitude <= 180f; longitude += accuracy) {
                double[] cuspsAtLatLon = housesAt(date, longitude, latitude);
                longitudeCusps.put(longitude, cuspsAtLatLon);
            }
        }

        grid.planetPositions = planetPositions(date);

        return grid;
    }

    /**
     * Distances are divided by 1000 before keying, turning metres into kilometres; two lines at
     * exactly the same distance share a key, leaving only the one seen last.
     */
    public static List<PlanetLine> nearestLines(List<PlanetLine> lines, LinePoint point, int limit) {
        Map<Double, PlanetLine> closest = new TreeMap<>();

        for (PlanetLine line : lines) {
            double distance = minDistanceTo(point, line);
            closest.put(distance / 1000, line);
        }

        List<PlanetLine> result = new ArrayList<>();
        int i = 0;

        for (PlanetLine planetLine : closest.values()) {
            // The counter is checked before adding, so a limit of 0 or below returns an empty
            // list.
            if (i++ >= limit) break;
            result.add(planetLine);
        }

        return result;
    }

    public static double[] housesAt(
            Calendar utcDate,
            double longitude,
            double latitude) {

        double startJulianDay = Ephemeris.julianDay(utcDate);
        double deltaT = DeltaT.compute(startJulianDay);
        double startET = startJulianDay + deltaT;

        double[] cusps = new double[13]; // cusps start at index 1
        double[] ascmc = new double[10];

        // House cusps at this place and time (the calculator takes universal time).
        Ephemeris.calculator.houses(
                startJulianDay, 258, latitude, longitude, 80, cusps, ascmc);

        // correcting house arrays indexing

        double[] houseZero = new double[13];
        // Shifts the twelve cusps down to indexes 0..11 so house n starts at index n-1, matching
        // the HouseNumber ordinals used by getOrCreateLine and refineLine.
        System.arraycopy(cusps, 1, houseZero, 0, 12);
        // Repeats house 1's cusp at index 12 as the end of house 12, so calculate can pair every
        // index with the next one without wrapping.
        houseZero[12] = houseZero[0];
        cusps = houseZero;

        return cusps;
    }

    /**
     * Returns the lines of all enabled planets for the given date, keyed by planet and house.
     */
    public static Map<String, PlanetLine> calculate(Calendar utcDate, double localTimezoneOffset) {
        long startTime = System.currentTimeMillis();
        Map<String, PlanetLine> lines = new HashMap<>();

        CartographyGrid grid = createGrid(utcDate);

        // Set planets to display
        Set<String> enabledPlanets = Ephemeris.getVisiblePlanetNames(ChartType.ASTRO_CARTOGRAPHY);

        // Index i is read as PlanetType.values()[i], so planetPositions must list planets in
        // ordinal order and be no longer than the enum.
        for (int i = 0; i < grid.planetPositions.length; i++) {
            PlanetType type = PlanetType.values()[i];

            double planetLongitude = grid.longitudeOf(i, localTimezoneOffset);

            if (!enabledPlanets.contains(type.name())) continue;

            for (float latitude : grid.cuspsByLatLon.keySet()) {
                Map<Float, double[]> longitudeCusps = grid.cuspsByLatLon.get(latitude);

                for (float longitude : longitudeCusps.keySet()) {
                    double[] cusps = longitudeCusps.get(longitude);

                    // Spans are measured forward from the start cusp, so a house that crosses 0
                    // degrees (end cusp smaller than the start) matches too.
                    for (int houseIndex = 0; houseIndex < cusps.length - 1; houseIndex++) {
                        double houseStart = cusps[houseIndex];
                        double houseEnd = cusps[houseIndex + 1];
                        // Adding 360 before the modulo keeps the arc in 0..360: start 350, end 20
                        // and planet 5 give a distance of 15 within a span of 30, so the planet
                        // counts as in that house.
                        double distanceFromCusps = (planetLongitude - houseStart + 360) % 360;

                        if (distanceFromCusps <= (houseEnd - houseStart + 360) % 360) {

                            // The key is the planet name, an underscore and the one-based house,
                            // for example SUN_1 for houseIndex 0.
                            PlanetLine line = getOrCreateLine(
                                    lines, type.name() + "_" + (houseIndex + 1), type, houseIndex);

                            // The first match at a latitude creates the point with this distance,
                            // so the check below only replaces it when a later longitude puts the
                            // planet nearer the start cusp.
                            LinePoint point = getOrCreatePoint(
                                    line, latitude, longitude, distanceFromCusps);

                            if (distanceFromCusps < point.distance) {
                                point.longitude = longitude;
                                point.distance = (float) distanceFromCusps;
                            }
                        }
                    }
                }
            }
        }

        // Elapsed milliseconds since startTime are logged after the scan and again after
        // refinement.
        Logger.info("AstroCartographyCalculations", "Lines not improving " + (System.currentTimeMillis() - startTime));

        // At this point we have calculated all the lines
        Logger.debug("AstroCartographyCalculations", "PLANET IN HOUSE\tX\tY");
        for (String planetName : lines.keySet()) {
            PlanetLine line = lines.get(planetName);

            // Searching for improved longitudes
            for (LinePoint point : line.points.values()) {
                // Starts at the 3-degree grid spacing; refinement may move point.longitude off the
                // grid.
                refineLine(grid, line, utcDate, point, localTimezoneOffset, 3f);

                Logger.debug("AstroCartographyCalculations",
                        planetName + "\t" +
                                point.longitude + "\t" +
                                point.latitude);
            }
        }

        Logger.info("AstroCartographyCalculations", "Lines improving " + (System.currentTimeMillis() - startTime));

        return lines;
    }

    /**
     * Smallest haversine distance in metres from target to any point of the line; a line with no
     * points yields Double.MAX_VALUE.
     */
    public static double minDistanceTo(LinePoint target, PlanetLine planetLine) {
        double distance = Double.MAX_VALUE;
        for (LinePoint point : planetLine.points.values()) {
            double d = haversineDistance(target, point);
            if (d <= distance) {
                distance = d;
            }
        }

        return distance;
    }

    /**
     * Returns the distance between two points in the globe in meters.
     */
    public static double haversineDistance(LinePoint start, LinePoint end) {
        // Earth radius in kilometres; the product is multiplied by 1000 to give metres, so points
        // one degree of latitude apart come out near 111195.
        double R = 6371;
        double latDistance = Math.toRadians(end.latitude - start.latitude);
        double lonDistance = Math.toRadians(end.longitude - start.longitude);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(start.latitude)) * Math.cos(Math.toRadians(end.latitude))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c * 1000;
        distance = Math.pow(distance, 2);

        return Math.sqrt(distance);
    }

    /**
     * Only creates; an existing point at this latitude is returned unchanged, and the caller
     * decides whether to move it.
     */
    public static LinePoint getOrCreatePoint(PlanetLine line, float latitude, float longitude, double distance) {
        LinePoint point = line.points.get(latitude);
        if (point == null) {
            point = new LinePoint();
            point.longitude = longitude;
            point.latitude = latitude;
            point.distance = distance;
            line.points.put(latitude, point);
        }
        return point;
    }

    /**
     * houseIndex is zero-based and picks the HouseNumber by ordinal, so it must be below the
     * number of HouseNumber values.
     */
    public static PlanetLine getOrCreateLine(Map<String, PlanetLine> lines, String name, PlanetType planet, int houseIndex) {
        PlanetLine line = lines.get(name);
        if (line == null) {
            line = new PlanetLine();
            line.planet = planet;
            line.house = HouseNumber.values()[houseIndex];
            lines.put(name, line);
        }

        return line;
    }

    /**
     * @return All planet positions
     */
    public static double[] planetPositions(Calendar utcDate) {
        // A horoscope is computed for every PlanetType at the given moment, with the remaining
        // arguments zero and false; only the planet positions are kept.
        Horoscope natural = Ephemeris.calculateHoroscope(
                utcDate,
                0, 0, PlanetType.values(), false);

        // Positions follow getPlanetArray order, which calculate and longitudeOf treat as
        // PlanetType ordinal order.
        double[] positions = new double[natural.getPlanetArray().length];
        int i = 0;
        for (Planet p : natural.getPlanetArray())
            positions[i++] = p.getPosition();

        return positions;
    }

    /**
     * Does a recursive search for better longitude
     */
    public static void refineLine(CartographyGrid cartographyGrid, PlanetLine planetLine, Calendar date, LinePoint point, double localTimezoneOffset, float accuracy) {
        // Each call halves the step, so from 3 the steps are 3, 1.5, 0.75, 0.375, 0.1875 and
        // 0.09375 before 0.046875 stops it: at most six moves of half a step each, about 2.95
        // degrees in total.
        if (accuracy < 0.05f)
            return;

        // The latitude came from a float grid key, so casting back finds the same row; the
        // longitude may be off-grid after earlier moves, in which case its cusps are computed and
        // cached below.
        float latitude = (float) point.latitude;
        float longitude = (float) point.longitude;

        Map<Float, double[]> longitudeCusps = cartographyGrid.cuspsByLatLon.get(latitude);
        double[] currentCusps = longitudeCusps.get(longitude);

        if (currentCusps == null) {
            currentCusps = housesAt(date, longitude, latitude);
            longitudeCusps.put(longitude, currentCusps);
        }

        // Current house cusp starting position
        double currentHouse = currentCusps[planetLine.house.ordinal()];

        // Planet wanted position
        double currentPlanetLongitude = cartographyGrid.longitudeOf(planetLine.planet.ordinal(), localTimezoneOffset);

        // Stops once the planet is within 0.05 degrees of the house's start cusp at the current
        // longitude.
        if (Math.abs(currentPlanetLongitude - currentHouse) < 0.05f) return;

        // The cusps one step west and one step east, taken from the grid or computed and cached,
        // bracket the current longitude.
        float leftLongitude = longitude - accuracy;
        double[] cuspsLeft = longitudeCusps.get(leftLongitude);
        if (cuspsLeft == null) {
            cuspsLeft = housesAt(date, leftLongitude, latitude);
            longitudeCusps.put(leftLongitude, cuspsLeft);
        }

        float rightLongitude = longitude + accuracy;
        double[] cuspsRight = longitudeCusps.get(rightLongitude);
        if (cuspsRight == null) {
            cuspsRight = housesAt(date, rightLongitude, latitude);
            longitudeCusps.put(rightLongitude, cuspsRight);
        }

        double farLeftHouse = cuspsLeft[planetLine.house.ordinal()];
        double farRightHouse = cuspsRight[planetLine.house.ordinal()];

        // A planet between the west cusp and the current cusp moves the point half a step west;
        // one between the current and east cusps moves it half a step east; otherwise the search
        // ends. With a step of 3 at longitude 30, a planet between the cusps at 27 and 30 moves
        // the point to 28.5.
        if (currentPlanetLongitude > farLeftHouse && currentPlanetLongitude < currentHouse)
            point.longitude -= accuracy / 2;
        else if (currentPlanetLongitude > currentHouse && currentPlanetLongitude < farRightHouse)
            point.longitude += accuracy / 2;
        else
            return;

        refineLine(cartographyGrid, planetLine, date, point, localTimezoneOffset, accuracy / 2);
    }

}
