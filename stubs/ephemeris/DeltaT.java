/*
 * Stand-in for the Swiss Ephemeris' Delta T (the library is not served): TT - UT from the
 * Espenak-Meeus polynomials (NASA eclipse web site, 2006), with the long-term parabola outside
 * 1800-2150.
 */
package ephemeris;

/**
 * Turns a Julian day into a year counted in 365.2425-day steps from JD 2451544.5 and gives a
 * piecewise polynomial value for it, whereas the Swiss Ephemeris interpolates a yearly table from
 * 1620 on.
 */
public class DeltaT {
    /** Delta T in days for a Julian day in UT. */
    public static double compute(double jdUT) {
        double y = 2000 + (jdUT - 2451544.5) / 365.2425;
        return seconds(y) / 86400.0;
    }

    static double seconds(double y) {
        double t;
        if (y < 1800 || y >= 2150) {
            double u = (y - 1820) / 100;
            return -20 + 32 * u * u;
        } else if (y < 1860) {
            t = y - 1800;
            return 13.72 - 0.332447 * t + 0.0068612 * t * t + 0.0041116 * t * t * t - 0.00037436 * Math.pow(t, 4)
                    + 0.0000121272 * Math.pow(t, 5) - 0.0000001699 * Math.pow(t, 6) + 0.000000000875 * Math.pow(t, 7);
        } else if (y < 1900) {
            t = y - 1860;
            return 7.62 + 0.5737 * t - 0.251754 * t * t + 0.01680668 * t * t * t - 0.0004473624 * Math.pow(t, 4) + Math.pow(t, 5) / 233174;
        } else if (y < 1920) {
            t = y - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * Math.pow(t, 4);
        } else if (y < 1941) {
            t = y - 1920;
            return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
        } else if (y < 1961) {
            t = y - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        } else if (y < 1986) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        } else if (y < 2005) {
            t = y - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * Math.pow(t, 4)
                    + 0.00002373599 * Math.pow(t, 5);
        } else if (y < 2050) {
            t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        double u = (y - 1820) / 100;
        return -20 + 32 * u * u - 0.5628 * (2150 - y);
    }
}
