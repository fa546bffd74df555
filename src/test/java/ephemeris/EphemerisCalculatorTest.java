package ephemeris;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reference values from the worked examples of J. Meeus, Astronomical Algorithms (2nd ed.). */
public class EphemerisCalculatorTest {
    private final EphemerisCalculator calculator = new EphemerisCalculator();

    @Test
    public void sunMoonAndPlanetMatchWorkedExamples() {
        // example 25.a: 1992 Oct 13.0 TD, apparent longitude 199.90988
        assertEquals(199.90988, calculator.position(2448908.5, EphemerisCalculator.SUN)[0], 0.01);
        // example 47.a: 1992 Apr 12.0 TD, apparent longitude 133.167265, latitude -3.229126
        double[] moon = calculator.position(2448724.5, EphemerisCalculator.MOON);
        assertEquals(133.167265, moon[0], 0.02);
        assertEquals(-3.229126, moon[1], 0.02);
        // example 33.a: Venus 1992 Dec 20.0 TD, apparent longitude 313.08102, latitude -2.08474
        double[] venus = calculator.position(2448976.5, EphemerisCalculator.VENUS);
        assertEquals(313.08102, venus[0], 0.05);
        assertEquals(-2.08474, venus[1], 0.05);
        // almanac positions for 2000 Jan 1.5 TT: Mars 27 57' Aquarius, Jupiter 25 15' Aries,
        // Saturn 10 24' Taurus, Pluto 11 27' Sagittarius
        assertEquals(327.95, calculator.position(2451545.0, EphemerisCalculator.MARS)[0], 0.1);
        assertEquals(25.25, calculator.position(2451545.0, EphemerisCalculator.JUPITER)[0], 0.1);
        assertEquals(40.4, calculator.position(2451545.0, EphemerisCalculator.SATURN)[0], 0.1);
        assertEquals(251.45, calculator.position(2451545.0, EphemerisCalculator.PLUTO)[0], 0.1);
    }

    @Test
    public void siderealTimeAndDeltaT() {
        // example 12.a: 1987 Apr 10.0 UT, apparent sidereal time 13h10m46.1351s
        assertEquals((13 + 10 / 60.0 + 46.1351 / 3600) * 15, EphemerisCalculator.siderealTime(2446895.5), 0.001);
        // Delta T near 2000 is about 63.8 s
        assertEquals(63.8, DeltaT.compute(2451545.0) * 86400, 0.5);
    }

    @Test
    public void placidusCuspsDivideTheSemiArcsAndFallBackNearThePole() {
        double[] cusps = new double[13];
        double[] ascmc = new double[10];
        assertEquals(0, calculator.houses(2451545.0, 0, 40, -3.7, 'P', cusps, ascmc));
        double eps = EphemerisCalculator.trueObliquity(0) * Math.PI / 180;
        // house XI: right ascension = ARMC + a third of its diurnal semi-arc
        double lambda = Math.toRadians(cusps[11]);
        double ra = Math.toDegrees(Math.atan2(Math.sin(lambda) * Math.cos(eps), Math.cos(lambda)));
        double decl = Math.asin(Math.sin(eps) * Math.sin(lambda));
        double semiArc = 90 + Math.toDegrees(Math.asin(Math.tan(Math.toRadians(40)) * Math.tan(decl)));
        assertEquals(0, EphemerisCalculator.normalizeSigned(ra - ascmc[2] - semiArc / 3), 1e-6);
        assertEquals(EphemerisCalculator.normalize(ascmc[0] + 180), cusps[7], 1e-9);
        assertEquals(ascmc[1], cusps[10], 1e-9);

        assertEquals(-1, calculator.houses(2451545.0, 0, 75, 20, 'P', cusps, ascmc));
        assertEquals(EphemerisCalculator.normalize(ascmc[1] + EphemerisCalculator.normalize(ascmc[0] - ascmc[1]) / 3), cusps[11], 1e-9);
    }
}
