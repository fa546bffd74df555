/*
 * Stand-in for the Swiss Ephemeris (not served by any registry): geocentric tropical positions of
 * the Sun, Moon, planets, lunar nodes and mean lunar apogee, and house cusps, from published
 * low-precision theory:
 * - Sun and Moon: J. Meeus, Astronomical Algorithms (2nd ed.), ch. 25 and 47 (main periodic terms).
 * - Planets: P. Schlyter's orbital elements of date with the main Jupiter/Saturn/Uranus
 *   perturbations and his Pluto series, corrected for light time.
 * - Nutation in longitude (main terms), sidereal time (Meeus 12.4), Placidus, equal, whole-sign and
 *   Porphyry houses.
 * Accuracy: about 0.01 deg for the Sun and Moon, a few arcminutes for the planets, 1900-2100.
 * - Chiron, Ceres, Pallas, Juno, Vesta: two-body orbits from osculating elements (J2000 ecliptic),
 *   Chiron's for epoch JD 2456000.5 (2012 Mar 14) as in Moshier's tables, the asteroids' for JD
 *   2457400.5 (2016 Jan 13; Vesta 2457000.5, 2014 Dec 9) as shipped with Stellarium; within about
 *   2 deg for 30 years around their epochs.
 * Body ids are the Swiss Ephemeris ones (0 Sun .. 9 Pluto, 10 mean node, 11 true node, 12 mean
 * apogee, 15 Chiron, 17 Ceres, 18 Pallas, 19 Juno, 20 Vesta).
 */
package ephemeris;

public class EphemerisCalculator {
    public static final int SUN = 0, MOON = 1, MERCURY = 2, VENUS = 3, MARS = 4, JUPITER = 5, SATURN = 6,
            URANUS = 7, NEPTUNE = 8, PLUTO = 9, MEAN_NODE = 10, TRUE_NODE = 11, MEAN_APOGEE = 12, CHIRON = 15,
            CERES = 17, PALLAS = 18, JUNO = 19, VESTA = 20;

    private static final double RAD = Math.PI / 180;

    /**
     * Position of a body at a Julian day in UT: xx = longitude, latitude (deg), distance (AU, 0 when
     * not computed), speed in longitude, latitude (deg/day), speed in distance. Returns 0, or -1 for
     * an unknown body.
     */
    public int calcUT(double jdUT, int body, double[] xx) {
        double jd = jdUT + DeltaT.compute(jdUT);
        double[] now = position(jd, body);
        if (now == null) {
            return -1;
        }
        double step = 0.05;
        double[] before = position(jd - step, body);
        double[] after = position(jd + step, body);
        xx[0] = now[0];
        xx[1] = now[1];
        xx[2] = now[2];
        xx[3] = normalizeSigned(after[0] - before[0]) / (2 * step);
        xx[4] = (after[1] - before[1]) / (2 * step);
        xx[5] = (after[2] - before[2]) / (2 * step);
        return 0;
    }

    /** Longitude, latitude and distance at a Julian day in TT, or null for an unknown body. */
    double[] position(double jd, int body) {
        double t = (jd - 2451545.0) / 36525;
        double nutation = nutationInLongitude(t);
        double[] p;
        switch (body) {
            case SUN:
                // Latitude is always 0 here; the Swiss Ephemeris gives the Sun's small true
                // latitude.
                double[] sun = sun(t);
                // apparent: nutation and annual aberration
                return new double[] {normalize(sun[0] + nutation - 0.005691611 / sun[2]), 0, sun[2]};
            case MOON:
                p = moon(t);
                break;
            case MEAN_NODE:
                p = new double[] {meanNode(t), 0, 0};
                break;
            case TRUE_NODE:
                p = new double[] {trueNode(t), 0, 0};
                break;
            case MEAN_APOGEE:
                p = new double[] {normalize(83.3532465 + 4069.0137287 * t - 0.0103200 * t * t - t * t * t / 80053 + 180), 0, 0};
                break;
            case MERCURY:
            case VENUS:
            case MARS:
            case JUPITER:
            case SATURN:
            case URANUS:
            case NEPTUNE:
            case PLUTO:
            case CHIRON:
            case CERES:
            case PALLAS:
            case JUNO:
            case VESTA:
                p = planet(jd, body);
                break;
            // Ids 13, 14 and 16 land here and give -1, though the Swiss Ephemeris computes them.
            default:
                return null;
        }
        p[0] = normalize(p[0] + nutation);
        return p;
    }

    /** Geometric longitude (mean equinox of date), latitude 0 and distance of the Sun. */
    static double[] sun(double t) {
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) + (0.019993 - 0.000101 * t) * sin(2 * m)
                + 0.000289 * sin(3 * m);
        double e = 0.016708634 - 0.000042037 * t - 0.0000001267 * t * t;
        double r = 1.000001018 * (1 - e * e) / (1 + e * cos(m + c));
        return new double[] {normalize(l0 + c), 0, r};
    }

    // Meeus table 47.A: D, M, M', F, longitude term (1e-6 deg)
    private static final int[][] MOON_LON = {
        {0, 0, 1, 0, 6288774}, {2, 0, -1, 0, 1274027}, {2, 0, 0, 0, 658314}, {0, 0, 2, 0, 213618},
        {0, 1, 0, 0, -185116}, {0, 0, 0, 2, -114332}, {2, 0, -2, 0, 58793}, {2, -1, -1, 0, 57066},
        {2, 0, 1, 0, 53322}, {2, -1, 0, 0, 45758}, {0, 1, -1, 0, -40923}, {1, 0, 0, 0, -34720},
        {0, 1, 1, 0, -30383}, {2, 0, 0, -2, 15327}, {0, 0, 1, 2, -12528}, {0, 0, 1, -2, 10980},
        {4, 0, -1, 0, 10675}, {0, 0, 3, 0, 10034}, {4, 0, -2, 0, 8548}, {2, 1, -1, 0, -7888},
        {2, 1, 0, 0, -6766}, {1, 0, -1, 0, -5163}, {1, 1, 0, 0, 4987}, {2, -1, 1, 0, 4036},
        {2, 0, 2, 0, 3994}, {4, 0, 0, 0, 3861}, {2, 0, -3, 0, 3665}, {0, 1, -2, 0, -2689},
        {2, 0, -1, 2, -2602}, {2, -1, -2, 0, 2390}, {1, 0, 1, 0, -2348}, {2, -2, 0, 0, 2236},
        {0, 1, 2, 0, -2120}, {0, 2, 0, 0, -2069}, {2, -2, -1, 0, 2048}, {2, 0, 1, -2, -1773},
        {2, 0, 0, 2, -1595}, {4, -1, -1, 0, 1215}, {0, 0, 2, 2, -1110}, {3, 0, -1, 0, -892},
        {2, 1, 1, 0, -810}, {4, -1, -2, 0, 759}, {0, 2, -1, 0, -713}, {2, 2, -1, 0, -700},
        {2, 1, -2, 0, 691}, {2, -1, 0, -2, 596}, {4, 0, 1, 0, 549}, {0, 0, 4, 0, 537},
        {4, -1, 0, 0, 520}, {1, 0, -2, 0, -487}};
    // Meeus table 47.B: D, M, M', F, latitude term (1e-6 deg)
    private static final int[][] MOON_LAT = {
        {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
        {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
        {2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
        {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463}, {2, -1, 0, 1, 2211},
        {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870}, {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794},
        {0, 0, 0, 3, -1749}, {0, 1, -1, 1, -1565}, {1, 0, 0, 1, -1491}, {0, 1, 1, 1, -1475},
        {0, 1, 1, -1, -1410}, {0, 1, 0, -1, -1344}, {1, 0, 0, -1, -1335}, {0, 0, 3, 1, 1107},
        {4, 0, 0, -1, 1021}, {4, 0, -1, 1, 833}};

    /** Moon's mean arguments L', D, M, M', F (deg). */
    static double[] moonArguments(double t) {
        double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
        return new double[] {
            218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841 - t4 / 65194000,
            297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868 - t4 / 113065000,
            357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000,
            134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699 - t4 / 14712000,
            93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000 + t4 / 863310000};
    }

    static double[] moon(double t) {
        double[] a = moonArguments(t);
        double lp = a[0], d = a[1], m = a[2], mp = a[3], f = a[4];
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double a1 = 119.75 + 131.849 * t, a2 = 53.09 + 479264.290 * t, a3 = 313.45 + 481266.484 * t;
        double sumL = 3958 * sin(a1) + 1962 * sin(lp - f) + 318 * sin(a2);
        for (int[] k : MOON_LON) {
            sumL += k[4] * Math.pow(e, Math.abs(k[1])) * sin(k[0] * d + k[1] * m + k[2] * mp + k[3] * f);
        }
        double sumB = -2235 * sin(lp) + 382 * sin(a3) + 175 * sin(a1 - f) + 175 * sin(a1 + f) + 127 * sin(lp - mp)
                - 115 * sin(lp + mp);
        for (int[] k : MOON_LAT) {
            sumB += k[4] * Math.pow(e, Math.abs(k[1])) * sin(k[0] * d + k[1] * m + k[2] * mp + k[3] * f);
        }
        double distanceKm = 385000.56 - 20905.355 * cos(mp) - 3699.111 * cos(2 * d - mp) - 2955.968 * cos(2 * d);
        return new double[] {normalize(lp + sumL / 1e6), sumB / 1e6, distanceKm / 149597870.7};
    }

    static double meanNode(double t) {
        return normalize(125.0445479 - 1934.1362891 * t + 0.0020754 * t * t + t * t * t / 467441 - t * t * t * t / 60616000);
    }

    static double trueNode(double t) {
        double[] a = moonArguments(t);
        double d = a[1], m = a[2], mp = a[3], f = a[4];
        return normalize(meanNode(t) - 1.4979 * sin(2 * (d - f)) - 0.1500 * sin(m) - 0.1226 * sin(2 * d)
                + 0.1176 * sin(2 * f) - 0.0801 * sin(2 * (mp - f)));
    }

    static double nutationInLongitude(double t) {
        double omega = 125.04452 - 1934.136261 * t;
        double l = 280.4665 + 36000.7698 * t, lp = 218.3165 + 481267.8813 * t;
        return (-17.20 * sin(omega) - 1.32 * sin(2 * l) - 0.23 * sin(2 * lp) + 0.21 * sin(2 * omega)) / 3600;
    }

    static double trueObliquity(double t) {
        double omega = 125.04452 - 1934.136261 * t;
        double l = 280.4665 + 36000.7698 * t, lp = 218.3165 + 481267.8813 * t;
        double mean = 23.43929111 - (46.8150 * t + 0.00059 * t * t - 0.001813 * t * t * t) / 3600;
        return mean + (9.20 * cos(omega) + 0.57 * cos(2 * l) + 0.10 * cos(2 * lp) - 0.09 * cos(2 * omega)) / 3600;
    }

    // Schlyter's elements: N, i, w, a, e, M and their daily rates, from 2000 Jan 0.0 TT
    private static final double[][] ELEMENTS = {
        {48.3313, 3.24587E-5, 7.0047, 5.00E-8, 29.1241, 1.01444E-5, 0.387098, 0, 0.205635, 5.59E-10, 168.6562, 4.0923344368},
        {76.6799, 2.46590E-5, 3.3946, 2.75E-8, 54.8910, 1.38374E-5, 0.723330, 0, 0.006773, -1.302E-9, 48.0052, 1.6021302244},
        {49.5574, 2.11081E-5, 1.8497, -1.78E-8, 286.5016, 2.92961E-5, 1.523688, 0, 0.093405, 2.516E-9, 18.6021, 0.5240207766},
        {100.4542, 2.76854E-5, 1.3030, -1.557E-7, 273.8777, 1.64505E-5, 5.20256, 0, 0.048498, 4.469E-9, 19.8950, 0.0830853001},
        {113.6634, 2.38980E-5, 2.4886, -1.081E-7, 339.3939, 2.97661E-5, 9.55475, 0, 0.055546, -9.499E-9, 316.9670, 0.0334442282},
        {74.0005, 1.3978E-5, 0.7733, 1.9E-8, 96.6612, 3.0565E-5, 19.18171, -1.55E-8, 0.047318, 7.45E-9, 142.5905, 0.011725806},
        {131.7806, 3.0173E-5, 1.7700, -2.55E-7, 272.8461, -6.027E-6, 30.05826, 3.313E-8, 0.008606, 2.15E-9, 260.2471, 0.005995147}};

    // osculating elements: epoch (JD TT), a, e, i, node, argument of perihelion, mean anomaly
    private static final double[][] SMALL_BODIES = {
        {2456000.5, 8.486494269138399 / (1 - 0.3792037887546262), 0.3792037887546262, 6.926651533484328, 209.3851130617651, 339.4595737215378, 114.8798253094007},
        {2457400.5, 2.7681117, 0.0757544, 10.59166, 80.3218, 72.73324, 181.38133},
        {2457400.5, 2.7723622, 0.2310236, 34.84095, 173.08828, 309.98943, 163.60442},
        {2457400.5, 2.6697633, 0.2562656, 12.98987, 169.86255, 248.29396, 123.4668},
        {2457000.5, 2.3617933, 0.0887401, 7.14043, 103.85141, 151.19843, 20.86389}};

    /** Geocentric longitude, latitude and distance of a planet, light time included. */
    static double[] planet(double jd, int body) {
        double t = (jd - 2451545.0) / 36525;
        double[] sun = sun(t);
        double xs = sun[2] * cos(sun[0]), ys = sun[2] * sin(sun[0]);
        double[] h = heliocentric(jd - 2451543.5, body);
        double distance = Math.sqrt(sq(h[0] + xs) + sq(h[1] + ys) + sq(h[2]));
        h = heliocentric(jd - 2451543.5 - distance * 0.0057755183, body);
        double x = h[0] + xs, y = h[1] + ys, z = h[2];
        return new double[] {normalize(Math.atan2(y, x) / RAD), Math.atan2(z, Math.hypot(x, y)) / RAD, Math.sqrt(x * x + y * y + z * z)};
    }

    /** Heliocentric ecliptic rectangular coordinates (equinox of date), d days from 2000 Jan 0.0. */
    static double[] heliocentric(double d, int body) {
        double lon, lat, r;
        if (body >= CHIRON) {
            double[] el = SMALL_BODIES[body == CHIRON ? 0 : body - CERES + 1];
            double a = el[1], e = el[2];
            double m = normalize(el[6] + 0.9856076686 / Math.pow(a, 1.5) * (d + 2451543.5 - el[0]));
            double[] orbit = orbit(el[4], el[3], el[5], a, e, m);
            lon = orbit[0] + 1.3969713 * (d - 1.5) / 36525;
            lat = orbit[1];
            r = orbit[2];
        } else if (body == PLUTO) {
            double s = 50.03 + 0.033459652 * d, p = 238.95 + 0.003968789 * d;
            lon = 238.9508 + 0.00400703 * d - 19.799 * sin(p) + 19.848 * cos(p) + 0.897 * sin(2 * p) - 4.956 * cos(2 * p)
                    + 0.610 * sin(3 * p) + 1.211 * cos(3 * p) - 0.341 * sin(4 * p) - 0.190 * cos(4 * p)
                    + 0.128 * sin(5 * p) - 0.034 * cos(5 * p) - 0.038 * sin(6 * p) + 0.031 * cos(6 * p)
                    + 0.020 * sin(s - p) - 0.010 * cos(s - p);
            lat = -3.9082 - 5.453 * sin(p) - 14.975 * cos(p) + 3.527 * sin(2 * p) + 1.673 * cos(2 * p)
                    - 1.051 * sin(3 * p) + 0.328 * cos(3 * p) + 0.179 * sin(4 * p) - 0.292 * cos(4 * p)
                    + 0.019 * sin(5 * p) + 0.100 * cos(5 * p) - 0.031 * sin(6 * p) - 0.026 * cos(6 * p)
                    + 0.011 * cos(s - p);
            r = 40.72 + 6.68 * sin(p) + 6.90 * cos(p) - 1.18 * sin(2 * p) - 0.03 * cos(2 * p) + 0.15 * sin(3 * p) - 0.14 * cos(3 * p);
        } else {
            double[] el = ELEMENTS[body - MERCURY];
            double[] orbit = orbit(el[0] + el[1] * d, el[2] + el[3] * d, el[4] + el[5] * d, el[6] + el[7] * d,
                    el[8] + el[9] * d, normalize(el[10] + el[11] * d));
            lon = orbit[0];
            lat = orbit[1];
            r = orbit[2];
            double mj = 19.8950 + 0.0830853001 * d, ms = 316.9670 + 0.0334442282 * d, mu = 142.5905 + 0.011725806 * d;
            if (body == JUPITER) {
                lon += -0.332 * sin(2 * mj - 5 * ms - 67.6) - 0.056 * sin(2 * mj - 2 * ms + 21) + 0.042 * sin(3 * mj - 5 * ms + 21)
                        - 0.036 * sin(mj - 2 * ms) + 0.022 * cos(mj - ms) + 0.023 * sin(2 * mj - 3 * ms + 52)
                        - 0.016 * sin(mj - 5 * ms - 69);
            } else if (body == SATURN) {
                lon += 0.812 * sin(2 * mj - 5 * ms - 67.6) - 0.229 * cos(2 * mj - 4 * ms - 2) + 0.119 * sin(mj - 2 * ms - 3)
                        + 0.046 * sin(2 * mj - 6 * ms - 69) + 0.014 * sin(mj - 3 * ms + 32);
                lat += -0.020 * cos(2 * mj - 4 * ms - 2) + 0.018 * sin(2 * mj - 6 * ms - 49);
            } else if (body == URANUS) {
                lon += 0.040 * sin(ms - 2 * mu + 6) + 0.035 * sin(ms - 3 * mu + 33) - 0.015 * sin(mj - mu + 20);
            }
        }
        return new double[] {r * cos(lat) * cos(lon), r * cos(lat) * sin(lon), r * sin(lat)};
    }

    /** Heliocentric ecliptic longitude, latitude and radius of a Kepler orbit (angles in degrees). */
    static double[] orbit(double n, double i, double w, double a, double e, double m) {
        double ecc = m + e / RAD * sin(m) * (1 + e * cos(m));
        for (int k = 0; k < 20; k++) {
            ecc = ecc - (ecc - e / RAD * sin(ecc) - m) / (1 - e * cos(ecc));
        }
        double xv = a * (cos(ecc) - e), yv = a * Math.sqrt(1 - e * e) * sin(ecc);
        double v = Math.atan2(yv, xv) / RAD;
        double r = Math.hypot(xv, yv);
        double x = r * (cos(n) * cos(v + w) - sin(n) * sin(v + w) * cos(i));
        double y = r * (sin(n) * cos(v + w) + cos(n) * sin(v + w) * cos(i));
        double z = r * sin(v + w) * sin(i);
        return new double[] {Math.atan2(y, x) / RAD, Math.atan2(z, Math.hypot(x, y)) / RAD, r};
    }

    /** Apparent sidereal time at Greenwich, in degrees, for a Julian day in UT. */
    public static double siderealTime(double jdUT) {
        double t = (jdUT - 2451545.0) / 36525;
        double mean = 280.46061837 + 360.98564736629 * (jdUT - 2451545.0) + 0.000387933 * t * t - t * t * t / 38710000;
        return normalize(mean + nutationInLongitude(t) * cos(trueObliquity(t)));
    }

    /**
     * House cusps for a Julian day in UT: cusps[1..12], ascmc[0] = ascendant, [1] = MC, [2] = ARMC.
     * hsys 'P' Placidus, 'E' equal (from the ascendant), 'W' whole sign, 'O' Porphyry. Placidus
     * has no cusps where the ecliptic does not rise and set (polar latitudes): Porphyry cusps are
     * given then and -1 is returned; otherwise 0.
     */
    public int houses(double jdUT, int iflag, double lat, double lon, int hsys, double[] cusps, double[] ascmc) {
        // iflag is ignored, so sidereal and other flag options have no effect here, unlike
        // swe_houses_ex.
        double t = (jdUT - 2451545.0) / 36525;
        double eps = trueObliquity(t);
        double armc = normalize(siderealTime(jdUT) + lon);
        double mc = normalize(Math.atan2(sin(armc), cos(armc) * cos(eps)) / RAD);
        double asc = normalize(Math.atan2(cos(armc), -(sin(armc) * cos(eps) + Math.tan(lat * RAD) * sin(eps))) / RAD);
        ascmc[0] = asc;
        ascmc[1] = mc;
        // Only ascmc[0..2] are set; the Swiss Ephemeris also fills the vertex and further points
        // from index 3.
        ascmc[2] = armc;
        int result = 0;
        if (hsys == 'E') {
            for (int k = 1; k <= 12; k++) {
                cusps[k] = normalize(asc + 30 * (k - 1));
            }
            return 0;
        }
        if (hsys == 'W') {
            for (int k = 1; k <= 12; k++) {
                cusps[k] = normalize(Math.floor(asc / 30) * 30 + 30 * (k - 1));
            }
            return 0;
        }
        cusps[1] = asc;
        cusps[10] = mc;
        boolean placidus = hsys == 'P';
        if (placidus) {
            double[] fractions = {1 / 3.0, 2 / 3.0, 2 / 3.0, 1 / 3.0};
            int[] houses = {11, 12, 2, 3};
            for (int k = 0; k < 4 && placidus; k++) {
                double cusp = placidusCusp(armc, lat, eps, houses[k], fractions[k]);
                if (Double.isNaN(cusp)) {
                    placidus = false;
                } else {
                    cusps[houses[k]] = cusp;
                }
            }
            if (!placidus) {
                result = -1;
            }
        }
        // Any letter but P, E or W also gets Porphyry cusps and 0; the Swiss Ephemeris computes
        // systems such as Koch itself.
        if (!placidus) {
            double east = normalize(asc - mc);
            double west = 180 - east;
            cusps[11] = normalize(mc + east / 3);
            cusps[12] = normalize(mc + 2 * east / 3);
            cusps[2] = normalize(asc + west / 3);
            cusps[3] = normalize(asc + 2 * west / 3);
        }
        cusps[4] = normalize(mc + 180);
        cusps[5] = normalize(cusps[11] + 180);
        cusps[6] = normalize(cusps[12] + 180);
        cusps[7] = normalize(asc + 180);
        cusps[8] = normalize(cusps[2] + 180);
        cusps[9] = normalize(cusps[3] + 180);
        return result;
    }

    /** Placidus cusp by iterating the semi-arc division; NaN where the ecliptic point never sets. */
    static double placidusCusp(double armc, double lat, double eps, int house, double fraction) {
        double ra = armc + (house == 11 ? 30 : house == 12 ? 60 : house == 2 ? 120 : 150);
        double lambda = normalize(Math.atan2(sin(ra), cos(ra) * cos(eps)) / RAD);
        for (int k = 0; k < 50; k++) {
            double decl = Math.asin(sin(eps) * sin(lambda)) / RAD;
            double x = Math.tan(lat * RAD) * Math.tan(decl * RAD);
            if (Math.abs(x) > 1) {
                return Double.NaN;
            }
            double diurnal = 90 + Math.asin(x) / RAD;
            double target = house > 10 ? armc + fraction * diurnal : armc + 180 - fraction * (180 - diurnal);
            double next = normalize(Math.atan2(sin(target), cos(target) * cos(eps)) / RAD);
            if (Math.abs(normalizeSigned(next - lambda)) < 1e-9) {
                return next;
            }
            lambda = next;
        }
        return lambda;
    }

    static double normalize(double degrees) {
        double d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    static double normalizeSigned(double degrees) {
        double d = normalize(degrees);
        return d > 180 ? d - 360 : d;
    }

    private static double sin(double deg) {
        return Math.sin(deg * RAD);
    }

    private static double cos(double deg) {
        return Math.cos(deg * RAD);
    }

    private static double sq(double x) {
        return x * x;
    }
}
