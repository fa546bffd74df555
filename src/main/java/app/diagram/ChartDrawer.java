/*
 * Renders an astrological chart wheel for the current Chart onto a Canvas created by Toolkit and
 * returns the backend's result object. render is the entry point: it sizes three sets of
 * concentric ring rectangles from the output size, then picks a single-chart layout or a two-ring
 * layout and calls the draw helpers in a fixed order, so later layers paint over earlier ones.
 * Angles are chart longitudes minus the ascendant degree, so the ascendant sits at the
 * projection's zero angle. Paints, ring arrays, sizes and the planet hit map are instance state
 * shared by all helpers, and drawPlanets fills the hit map that findPlanetAt later reads.
 */
package app.diagram;

import astro.model.Aspect;
import astro.model.AspectType;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.MoonPhaseEvent;
import astro.model.Element;
import astro.model.House;
import astro.model.House.HouseNumber;
import astro.model.Horoscope;
import astro.model.Planet;
import astro.model.Planet.PlanetType;
import astro.model.Sign;

import com.lorvezo.model.BirthInfo;

import app.core.AppEnv;
import app.core.Logger;
import app.core.StringUtils;
import app.diagram.Toolkit.Point;
import app.diagram.Toolkit.Rect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the paints, sizes and ring layout for one drawer; setChartData must be called before
 * render, and before computeSizes, which reads the chart type through isWatchMode.
 */
public class ChartDrawer {

    /**
     * Static formatters shared by every instance; timeFormat feeds the watch title and
     * dateTimeFormat feeds the return-chart phase dates.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d hh:mma");

    /**
     * dateFormat labels non-Moon transit dates and dayHourFormat labels Moon transit dates in
     * drawMoonYears.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
    public static SimpleDateFormat dayHourFormat = new SimpleDateFormat("MMM d, ha");

    /**
     * Maps each drawn planet glyph's bounding rectangle to its planet; render clears it,
     * drawPlanets fills it and findPlanetAt searches it, so it always reflects the last render.
     */
    public Map<Toolkit.Rect, Planet> planetByRect = new HashMap<>();

    // rings
    public Toolkit.Rect[] houseRings;
    /**
     * Nine rectangles for the single-chart layout, then twelve each for the two-chart and
     * small-watch layouts, all rebuilt by computeSizes; index 0 is the outermost ring.
     */
    public Toolkit.Rect[] planetRings;
    public Toolkit.Rect[] watchRings;

    /**
     * Font sizes in pixels, all integer fractions of the wheel's side length computed in
     * computeSizes.
     */
    public int glyphSize, signSize, degreeSize, planetTextSize, dateSize;
    public int headerSize, watchSize;
    /**
     * Text colour passed to render, reused by drawMoonYears and drawWatch.
     */
    public int textColor;

    // data
    public Chart chartData;

    /**
     * Theme settings, read in initPaints and consulted for colours and display options while
     * drawing.
     */
    public AstroResourcesManager.AstroSettings theme;

    /**
     * Drawing-backend abstraction for text and line styling; instances come from
     * Toolkit.createPaint.
     */
    public interface Paint {
        void setAntiAlias(boolean aa);

        public void setTextSize(float size);

        public void setColor(int foreground);

        /**
         * Returns the text bounds; callers use width, height, top and bottom of the result to
         * centre glyphs and to build hit rectangles.
         */
        public Rect measureText(String text, int fontSize);

        public void setTypeface(String string);

        /**
         * The last argument is a shadow colour: symbolPaint passes -1 and shadowPaint a theme
         * colour.
         */
        public void setShadow(float radius, float dx, float dy, int i);

        public void setStyle(Paint.Style s);

        public Object getNative();

        public void setStrokeWidth(float length);

        enum Style {STROKE, FILL_AND_STROKE}
    }

    /**
     * Drawing-backend abstraction for a raster surface; getResult hands back whatever the backend
     * produced, and render returns it unchanged.
     */
    public interface Canvas {

        public void drawText(String string, float x, float y, Paint symbolPaint);

        public void drawLine(float centerX, float centerY, float pointX, float pointY, Paint paint);

        public void drawRect(float centerX, float centerY, float pointX, float pointY, Paint paint);

        public void drawTextOnPath(String string, Point start, Point end, Paint symbolPaint);

        public void drawDot(float x, float y, float d);

        /**
         * Takes a start angle and a sweep in degrees; ChartDrawer.drawArc normalises the values it
         * passes here.
         */
        public void drawArc(Rect rect, float d, float e, boolean b, Paint linePaint);

        public void drawCircle(float x, float y, float d, Paint paint);

        /**
         * Draws text rotated around the bounds' centre at the given radius and angle; drawTitle is
         * the only caller here.
         */
        public void drawRotatedText(String title, Paint paint, Rect bounds, float radius, float angle, float textWidth, float textHeight);


        public Object getResult();
    }


    /**
     * Shared paints: the draw helpers reset colour, size or stroke on several of them on each
     * call, so their state always reflects the last helper that ran.
     */
    public Paint redPaint, symbolPaint, wheelPaint, shadowPaint;
    public Paint linePaint, signPaint, degreePaint;
    public Paint headerPaint, labelPaint, textPaint, aspectPaint;


    /**
     * Paints are built eagerly, so the theme is read once at construction; call initPaints again
     * to pick up theme changes.
     */
    public ChartDrawer() {
        initPaints();
    }

    /**
     * True when the main birth time is unknown, or when a two-chart type is shown outside compare
     * mode and the second birth time is unknown; render then skips house cusps.
     */
    public static boolean isTimeUnknown(Chart chart) {
        AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
        boolean isSynastry = chart.getType().needsTwoCharts && !settings.isCompareMode();

        return BirthInfo.isUnknown12Time(chart.getBirthInfo()) || (isSynastry && BirthInfo.isUnknown12Time(chart.getOtherBirthInfo()));
    }

    /**
     * Creates every paint from Toolkit and applies theme colours; aspectPaint, signPaint and
     * degreePaint get no colour here because each draw call sets one.
     */
    public final void initPaints() {
        theme = AstroResourcesManager.getSettings();

        linePaint = Toolkit.getInstance().createPaint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(theme.getForegroundColor("COLOR_LINES"));
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 is passed for the thinnest line the backend supports.
        linePaint.setStrokeWidth(0);

        aspectPaint = Toolkit.getInstance().createPaint();
        aspectPaint.setAntiAlias(true);
        aspectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        aspectPaint.setStrokeWidth(1);

        wheelPaint = Toolkit.getInstance().createPaint();
        wheelPaint.setColor(theme.getForegroundColor("COLOR_WHEEL"));
        wheelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        redPaint = Toolkit.getInstance().createPaint();
        redPaint.setColor(theme.getForegroundColor("COLOR_RED"));
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        symbolPaint = Toolkit.getInstance().createPaint();
        symbolPaint.setTypeface("astrofont.ttf");
        symbolPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        symbolPaint.setColor(theme.getForegroundColor("COLOR_LINES"));
        symbolPaint.setShadow(1, 1.5f, 2f, -1);

        shadowPaint = Toolkit.getInstance().createPaint();
        shadowPaint.setTypeface("astrofont.ttf");
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setShadow(1, 1.5f, 2f, theme.getForegroundColor("COLOR_SHADOWS"));

        signPaint = Toolkit.getInstance().createPaint();
        signPaint.setTypeface("astrofont.ttf");
        signPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        signPaint.setStrokeWidth(2);

        labelPaint = Toolkit.getInstance().createPaint();
        labelPaint.setTypeface("astrofont.ttf");
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(theme.getForegroundColor("COLOR_TEXTS"));

        headerPaint = Toolkit.getInstance().createPaint();
        headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        headerPaint.setColor(theme.getForegroundColor("COLOR_TEXTS"));
        headerPaint.setShadow(1, 2, 2, 0xFF000000);

        textPaint = Toolkit.getInstance().createPaint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(theme.getForegroundColor("COLOR_TEXTS"));

        degreePaint = Toolkit.getInstance().createPaint();
        degreePaint.setStyle(Paint.Style.STROKE);
        degreePaint.setStrokeWidth(1.8f);
    }

    /**
     * Derives font sizes and ring rectangles from the output size, so it must run before any draw
     * helper. For example, 1000x1000 with offset 10 gives offset 20, s = 980, signSize 49,
     * glyphSize 35 (s/28) outside watch mode, and sizeFactor 1000/11 ≈ 90.9.
     */
    public final void computeSizes(int width, int height, int offset) {
        // Doubled so the margin is removed from both sides of the square.
        offset *= 2;
        float size = Math.min(width - offset, height - offset);
        int s = (int) size;

        // Watch and two-chart layouts use a smaller glyph divisor because more rings share the
        // same radius.
        this.glyphSize = s / (isWatchMode() ? 32 : 28);

        this.headerSize = s / 13;

        this.watchSize = s / 30;
        this.signSize = s / 20;
        this.degreeSize = s / 50;
        this.planetTextSize = s / 100;
        this.dateSize = s / 80;

        // The ring insets below are multiples of sizeFactor; more divisions in watch mode leave
        // room for the extra rings.
        float ringFactor = isWatchMode() ? 12 : 11;
        // Adding the offset back gives the full drawing side, so ring 0 spans from inset to
        // initialSize - inset.
        float initialSize = size + offset;
        float sizeFactor = initialSize / ringFactor;

        float inset = offset;
        float planetSize = 0.1f * sizeFactor;

        // Each value is the inset of the next ring from the one before, on every side; the leading
        // inset makes ring 1 twice the margin in from the edge. Eight values yield
        // houseRings[0..8] as used by render.
        this.houseRings = buildRings(new float[]{
                        inset,                  // initial
                        0.1f * sizeFactor,
                        sizeFactor,             // signs
                        0.11f * sizeFactor,

                        0.142f * sizeFactor,
                        1.70f * sizeFactor,

                        planetSize,
                        1.6f * sizeFactor
                },

                initialSize, inset);


        // Eleven insets yield planetRings[0..11] for the two-chart layout; render reaches index 11
        // for the element circle.
        this.planetRings = buildRings(new float[]{
                        inset,                  // initial
                        planetSize,
                        0.75f * sizeFactor,
                        0.125f * sizeFactor,

                        0.125f * sizeFactor,
                        1.0f * sizeFactor,
                        0.142f * sizeFactor,

                        0.142f * sizeFactor,
                        1.5f * sizeFactor,
                        planetSize,
                        1.35f * sizeFactor
                },

                initialSize, inset);


        // Same count as planetRings so render can index either array, with a wider first gap and
        // narrower later ones for the small watch face.
        this.watchRings = buildRings(new float[]{
                        inset,                  // initial
                        planetSize,

                        0.90f * sizeFactor,
                        0.125f * sizeFactor,
                        0.125f * sizeFactor,
                        0.95f * sizeFactor,
                        0.142f * sizeFactor,

                        0.142f * sizeFactor,
                        1.5f * sizeFactor,
                        planetSize,

                        1.25f * sizeFactor
                },
                initialSize, inset);
    }

    /**
     * Draws one radial tick per degree value from the minRing circle toward the maxRing circle,
     * making every step-th tick longer. With textFlag set it labels each tick with its index and
     * pushes later labels outward by index × 1.75 / count font sizes.
     */
    public final void drawDegrees(Canvas canvas, Toolkit.Rect minRing, Toolkit.Rect maxRing, LinkedHashSet<Double> degrees, int step, boolean textFlag) {
        Logger.debug("ChartDrawer", "Drawing degrees");

        // draw degrees
        float cx = minRing.getCenterX();
        float cy = minRing.getCenterY();
        float radius1 = minRing.getHeight() / 2.0f - 1;

        float cx2 = maxRing.getCenterX();
        float cy2 = maxRing.getCenterY();
        float radius2 = maxRing.getHeight() / 2.0f - 1;

        // The ring gap; subtracting it again from radius2 makes every step-th tick twice as long,
        // reaching past maxRing.
        float factor = (radius1 - radius2);
        int c = theme.getForegroundColor("COLOR_LINES");

        // The index, not the degree, drives both the long-tick choice and the label text, so the
        // sequence order from degreeSequence matters.
        int i = 0;
        for (Double degree : degrees) {
            Point p0 = MapProjection.projectToScreen(degree, cx, cy, radius1);
            Point p1 = MapProjection.projectToScreen(degree, cx2, cy2, i % step == 0 ? (radius2 - factor) : radius2);
            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, this.linePaint);
            if (textFlag) {
                String text = String.valueOf(i);
                drawLabel(canvas, text, degree.floatValue(), minRing, c, this.degreeSize, i * 1.75f / degrees.size(), labelPaint);
            }
            i++;
        }
    }

    /**
     * Selects the two-ring layout for any two-chart type, for the small watch chart, or when
     * compare mode is on; dereferences chartData, so it must be set first.
     */
    public final boolean isWatchMode() {
        return this.chartData.getType().needsTwoCharts || isSmallChart() || theme.isCompareMode();
    }

    public final boolean isSmallChart() {
        return getChartData().getType().equals(ChartType.CURRENT_SKY_WATCH);
    }

    public void setChartData(Chart data) {
        this.chartData = data;
    }

    /**
     * Fills a full circle one pixel inside the ring with the wheel colour; later layers paint over
     * it.
     */
    public final void drawWheelOutline(Canvas canvas, Toolkit.Rect ring) {
        float x = ring.getCenterX();
        float y = ring.getCenterY();
        float radius = ring.getHeight() / 2.0f - 1;

        canvas.drawCircle(x, y, radius, this.wheelPaint);
    }

    /**
     * Builds nested rectangles: entry 0 spans inset to total - inset, and entry i shrinks entry
     * i-1 by sizes[i-1] on all four sides, giving sizes.length + 1 entries. A large enough sum of
     * sizes makes inner rectangles inverted.
     */
    public final Rect[] buildRings(float[] sizes, float total, float inset) {
        int ringCount = sizes.length;
        Rect[] houseRings = new Rect[ringCount + 1];

        houseRings[0] = new Rect(inset, inset, total - inset, total - inset);
        for (int i = 1; i < ringCount + 1; i++) {
            float ringInset = sizes[i - 1];
            houseRings[i] = new Rect(houseRings[i - 1].left + ringInset, houseRings[i - 1].top + ringInset, houseRings[i - 1].right - ringInset, houseRings[i - 1].bottom - ringInset);
        }

        return houseRings;
    }

    /**
     * Turns a negative sweep into its positive equivalent once (-30 becomes 330), then passes
     * start normalizeAngle(d) - e with sweep e to the canvas.
     */
    public final void drawArc(Canvas canvas, Rect ring, float d, float e, boolean b, Paint linePaint) {
        if (e < 0) {
            e += 360;
        }
        canvas.drawArc(ring, Ephemeris.normalizeAngle(d) - e, e, b, linePaint);
    }

    // ==================================

    public final void drawAspects(Canvas canvas, Rect conjunctionRing, Rect aspectRing, Rect elementRing, House[] cusps) {
        Logger.debug("ChartDrawer", "Drawing aspects");

        float x1 = aspectRing.getCenterX();
        float y1 = aspectRing.getCenterY();
        float radius1 = aspectRing.getHeight() / 2;
        float radius2 = conjunctionRing.getHeight() / 2;

        float ascendant = Ephemeris.getAscendantDegree(cusps);

        // Outline, then a fill one pixel smaller so the outline stays visible at the rim.
        drawArc(canvas, aspectRing, 0, 360, true, linePaint);
        canvas.drawCircle(x1, y1, radius1 - 1, wheelPaint);

        List<Aspect> aspects = Ephemeris.getAspects(this.chartData);

        // Drawn before the chords so the lines appear on top of the element disc.
        drawDominantElement(canvas, elementRing);

        for (Aspect aspect : aspects) {
            double degree1 = aspect.getFrom().getPosition();
            double degree2 = aspect.getTo().getPosition();

            float radius = radius1;
            // Conjunctions use the conjunction ring's radius, which separates their short chords
            // from the other aspects on aspectRing.
            if (aspect.getType().equals(AspectType.CONJUNCTION)) {
                radius = radius2;
            }

            Point p1 = MapProjection.projectToScreen(degree1 - ascendant, x1, y1, radius);
            Point p2 = MapProjection.projectToScreen(degree2 - ascendant, x1, y1, radius);

            // With a selected point only the aspects touching it are drawn; with none, every
            // aspect is drawn.
            astro.model.Point selected = this.chartData.getSelected();
            if (selected == null || selected.equals(aspect.getFrom()) || selected.equals(aspect.getTo())) {
                degreePaint.setColor(theme.getForegroundColor(aspect.getType().name()));
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, degreePaint);
            }
        }
    }

    // ==================================

    public final void drawBase(Canvas canvas) {
    }

    /**
     * Returns null when no chart or horoscope is set; otherwise draws the whole wheel and returns
     * the canvas result. The call order inside each branch sets the layer order.
     */
    public Object render(int width, int height, int offset, int textColor) {
        Chart data = this.chartData;
        if (data == null || data.getHoroscope() == null) {
            return null;
        }

        this.textColor = textColor;

        // Cleared before drawing so hit-testing never finds glyphs from an earlier render.
        this.planetByRect.clear();

        long start = System.currentTimeMillis();

        Canvas canvas = Toolkit.getInstance().createCanvas(width, height);

        // Must come before any drawing because every helper reads the ring arrays and font sizes
        // set here.
        computeSizes(width, height, offset);

        drawBase(canvas);

        Planet[] mainPlanets = data.getHoroscope().getPlanetArray();
        House[] mainCusps = data.getHoroscope().getHouseArray();

        boolean timeUnknown = isTimeUnknown(this.chartData);
        float ascendant = Ephemeris.getAscendantDegree(mainCusps);

        // House-cusp charts filter by house names instead of visible planet names; the set is
        // matched against planet type names in the helpers.
        final Set<String> natalPlanets = data.getType() == ChartType.HOUSES_CUSPIDS ? Ephemeris.getHouseNames(data.getType()) : Ephemeris.getVisiblePlanetNames(data.getType());


        // The app name is laid out along the outermost house ring at 315 degrees.
        drawTitle(AppEnv.getInstance().getAppName(), houseRings[0], 315, canvas, textColor, this.signSize);

        // horoscope mode

        if (!isWatchMode()) {
            // Single-chart layout: signs on ring 2, houses and ticks from ring 3 inward, planets
            // on ring 5 and aspects on rings 6 to 8.
            if (data.getType() == ChartType.NATAL) {
                drawHouseYears(canvas, houseRings[1], houseRings[2], mainPlanets, mainCusps, natalPlanets, ascendant);
            }

            drawSigns(canvas, houseRings[2], true);

            drawWheelOutline(canvas, houseRings[3]);

            // Cusps and angles are omitted when the birth time is unknown, since they depend on
            // the time.
            if (!timeUnknown) {
                drawHouses(canvas, houseRings[3], houseRings[6], mainCusps, data.getHoroscope().getAscendant(), data.getHoroscope().getImumCoeli(), data.getHoroscope().getDescendant(), data.getHoroscope().getMidheaven(), ascendant);
            }

            drawDegreeTicks(canvas, houseRings[3], houseRings[4], mainCusps);

            drawPlanetDegrees(canvas, houseRings[3], houseRings[5], mainPlanets, mainCusps, natalPlanets);

            drawPlanetDegrees(canvas, houseRings[6], houseRings[7], mainPlanets, mainCusps, natalPlanets);

            drawAspects(canvas, houseRings[6], houseRings[7], houseRings[8], mainCusps);

            drawPlanets(canvas, houseRings[5], mainPlanets, mainCusps, natalPlanets);

            // Return charts add the Moon or Sun phase dates around the outermost ring.
            if (data.getType() == ChartType.MOON_RETURN) {
                drawPlanetDates(canvas, houseRings[0], PlanetType.MOON, ascendant);
            } else if (data.getType() == ChartType.SOLAR_RETURN) {
                drawPlanetDates(canvas, houseRings[0], PlanetType.SUN, ascendant);
            }

        } else {
            // Two-ring layout: the inner wheel is the main horoscope, and the outer rings show the
            // second horoscope, or the main one again for the small watch chart.
            Rect[] rings = isSmallChart() ? watchRings : planetRings;

            Set<String> watchPlanets = Ephemeris.getHouseNames(data.getType());
            Horoscope minHoroscope;
            if (this.isSmallChart()) {
                minHoroscope = data.getHoroscope();
            } else {
                minHoroscope = data.getOtherHoroscope();
            }

            Planet[] minPlanets = minHoroscope.getPlanetArray();
            House[] minCusps = minHoroscope.getHouseArray();

            // Natal correction charts take their cusp list from a separate Ephemeris call; every
            // other type uses the transit cusps of the second horoscope.
            List<House> transitCusps = data.getType().equals(ChartType.NATAL_CORRECTION) ? Ephemeris.getNatalCorrectionCusps(data.getType(), data.getOtherHoroscope()) : Ephemeris.getTransitCusps(data.getType(), data.getOtherHoroscope());

            // The outermost band carries either transit dates for the settings' first planet or
            // the second chart's houses and ticks, except on the small watch, where drawWatch
            // fills it later.
            if (!this.isSmallChart()) {
                // lowest horoscope
                if (data.getType() == ChartType.TRANSITS_BY_PLANET) {
                    PlanetType planetType = AstroResourcesManager.getSettings().getFirstPlanet();

                    drawMoonYears(canvas, rings[1], rings[3], planetType, ascendant);

                } else {
                    drawWheelOutline(canvas, rings[2]);

                    if (!timeUnknown) {
                        drawHouses(canvas, rings[2], rings[4], minCusps, minHoroscope.getAscendant(), minHoroscope.getImumCoeli(), minHoroscope.getDescendant(), minHoroscope.getMidheaven(), ascendant);
                    }

                    drawDegreeTicks(canvas, rings[4], rings[5], mainCusps);
                }
            }

            drawSigns(canvas, rings[5], true);

            // primary horoscope
            drawWheelOutline(canvas, rings[6]);

            if (!timeUnknown) {
                drawHouses(canvas, rings[6], rings[9], mainCusps, data.getHoroscope().getAscendant(), data.getHoroscope().getImumCoeli(), data.getHoroscope().getDescendant(), data.getHoroscope().getMidheaven(), ascendant);
            }

            drawDegreeTicks(canvas, rings[6], rings[7], mainCusps);

            // Both the outer and the inner planet sets are offset by the main chart's ascendant,
            // so all rings share one rotation.
            drawPlanetDegrees(canvas, rings[3], rings[5], minPlanets, mainCusps, watchPlanets);

            drawPlanetDegrees(canvas, rings[6], rings[7], minPlanets, mainCusps, watchPlanets);

            drawPlanetDegrees(canvas, rings[6], rings[8], mainPlanets, mainCusps, natalPlanets);

            // Transit cusp spokes on the inner band are skipped when the time is unknown, but the
            // next call on rings 9 and 10 draws them regardless.
            if (!timeUnknown) {
                drawHouseDegrees(canvas, rings[6], rings[7], transitCusps, ascendant);
            }

            drawPlanetDegrees(canvas, rings[9], rings[10], minPlanets, mainCusps, watchPlanets);

            drawPlanetDegrees(canvas, rings[9], rings[10], mainPlanets, mainCusps, natalPlanets);
            drawHouseDegrees(canvas, rings[9], rings[10], transitCusps, ascendant);

            drawAspects(canvas, rings[9], rings[10], rings[11], mainCusps);

            // planets
            drawPlanets(canvas, rings[isSmallChart() ? 3 : 1], minPlanets, mainCusps, watchPlanets);

            drawPlanets(canvas, rings[8], mainPlanets, mainCusps, natalPlanets);

            // small clock
            if (this.isSmallChart()) {
                drawWatch(canvas, rings[2], rings[5]);
            }

            //planetDate
            if (data.getType() == ChartType.MOON_RETURN) {
                drawPlanetDates(canvas, rings[3], PlanetType.MOON, ascendant);
            } else if (data.getType() == ChartType.SOLAR_RETURN) {
                drawPlanetDates(canvas, rings[3], PlanetType.SUN, ascendant);
            }

        }

        Logger.debug("ChartDrawer", "Total drawing time " + (System.currentTimeMillis() - start));

        return canvas.getResult();
    }


    /**
     * Fills one 30-degree arc per sign with its element's colour, rotated by the ascendant; the
     * count is cusps.length - 1 and sign i is Sign.values()[i].
     */
    public final void drawSignSectors(Canvas canvas, Rect ring) {
        House[] cusps = chartData.getHoroscope().getHouseArray();
        float ascendant = Ephemeris.getAscendantDegree(cusps);
        for (int i = 0; i < cusps.length - 1; i++) {
            Sign sign = Sign.values()[i];

            aspectPaint.setColor(theme.getForegroundColor(sign.element.name()));
            drawArc(canvas, ring, i * 30 - ascendant, 30, true, aspectPaint);
        }
    }

    /**
     * Draws 360 one-degree ticks aligned to sign boundaries, each tenth one long. For an ascendant
     * of 47.5, start is -17.5, which is longitude 30, so the long ticks fall on multiples of ten
     * degrees of longitude.
     */
    public final void drawDegreeTicks(Canvas canvas, Rect minRing, Rect maxRing, House[] houses) {
        float ascendant = Ephemeris.getAscendantDegree(houses);
        float start = 0 - (ascendant % 30);
        drawDegrees(canvas, minRing, maxRing, degreeSequence(start, start + 360, 1d), 10, false);
    }

    /**
     * Draws text centred on a point on a circle and returns its approximate bounds, which
     * drawPlanets stores for hit-testing. A text ending in Planet.symbolPrefix is split into its
     * first character and the prefix, drawn 0.8 font sizes apart.
     */
    public final Toolkit.Rect drawLabel(Canvas canvas, String text, float degree, Rect ring, int foreground, int fontSize, float offset, Paint paint) {
        paint.setTextSize(fontSize);
        paint.setColor(foreground);

        String text1 = text;
        if (text.endsWith(Planet.symbolPrefix)) {
            text1 = text.substring(0, 1);
        }
        Rect rect = paint.measureText(text1, fontSize);

        String suffix = "";
        if (text.endsWith(Planet.symbolPrefix)) {
            suffix = Planet.symbolPrefix;
        }
        Rect suffixRect = paint.measureText(suffix, fontSize);

        float width = rect.getWidth() / 2f;
        float height = rect.getHeight() / 2f;

        float x1 = ring.getCenterX();
        float y1 = ring.getCenterY();

        // Radius is half the ring width minus the full text width plus offset font sizes. For a
        // ring 800 wide, text 30 wide, font 35 and offset -1, that gives 400 - 30 - 35 = 335, so a
        // negative offset moves the label inward.
        float size = ring.getWidth() / 2 - width * 2 + fontSize * offset;
        Point p0 = MapProjection.projectToScreen(degree, x1, y1, size);
        canvas.drawText(text1, p0.x - width, p0.y + height, paint);
        canvas.drawText(suffix, p0.x - width + fontSize * 0.8f, p0.y + height, paint);

        // The returned rectangle widens by the suffix width and grows slightly downward by 30% of
        // its height, so retrograde marks fall inside the hit area.
        return new Rect(p0.x - width + rect.left, p0.y - height + rect.bottom, p0.x + width + rect.left + suffixRect.getWidth(), p0.y + height + rect.bottom + suffixRect.getHeight() * 0.3f);
    }

    /**
     * Fills element sectors, then for each pair of neighbouring cusps draws the house arc, the
     * house number at its midpoint and the cusp's degree within its sign, and finally marks the
     * four angles.
     */
    public final void drawHouses(Canvas canvas, Rect minRing, Rect maxRing, House[] cusps, House ascendant, House ic, House descendant, House mc, float ascendantDegree) {
        Logger.debug("ChartDrawer", "Drawing houses");

        drawSignSectors(canvas, minRing);

        int c = theme.getForegroundColor("COLOR_LINES");

        for (int i = 0; i < cusps.length - 1; i++) {
            float from = (float) cusps[i].getPosition() - ascendantDegree;
            float distance = (float) Ephemeris.angularDistance(cusps[i + 1].getPosition(), cusps[i].getPosition());
            drawArc(canvas, minRing, from, distance, true, linePaint);
            // The first entry is labelled 12 and the rest by their index.
            int n = i == 0 ? 12 : i;
            drawLabel(canvas, String.valueOf(n), from + distance / 2.0f, maxRing, c, this.degreeSize, 1.75f, labelPaint);
            // Adding the ascendant back restores the absolute longitude, and % 30 gives the degree
            // within the sign; Java's % keeps the sign of a negative value, which the next check
            // corrects, so -5 becomes 25.
            int j = Math.round((from + ascendantDegree) % 30);
            if (j < 0) {
                j += 30;
            }
            drawLabel(canvas, j + ";", from, minRing, c, this.degreeSize, 1.75f, labelPaint);
        }

        // The angle ticks and the ASC and MC glyphs always use houseRings[1] and houseRings[0],
        // whatever rings were passed in.
        drawArc(canvas, houseRings[1], (float) ascendant.getPosition() - ascendantDegree, 0.05f, true, linePaint);
        drawArc(canvas, houseRings[1], (float) ic.getPosition() - ascendantDegree, 0.05f, true, linePaint);

        drawArc(canvas, houseRings[1], (float) descendant.getPosition() - ascendantDegree, 0.05f, true, linePaint);
        drawArc(canvas, houseRings[1], (float) mc.getPosition() - ascendantDegree, 0.05f, true, linePaint);

        drawLabel(canvas, HouseNumber.ASC.symbol, (float) ascendant.getPosition() - ascendantDegree, houseRings[0], c, this.signSize, 0.75f, symbolPaint);

        drawLabel(canvas, HouseNumber.MC.symbol, (float) mc.getPosition() - ascendantDegree, houseRings[0], c, this.signSize, 0.75f, symbolPaint);
    }

    /**
     * Draws a spoke for every cusp in the list, coloured by house number.
     */
    public final void drawHouseDegrees(Canvas canvas, Rect minRing, Rect maxRing, List<House> cusps, float ascendantDegree) {
        Logger.debug("ChartDrawer", "Drawing houses degrees");

        for (int i = 0; i < cusps.size(); i++) {
            House h = cusps.get(i);
            float houseDegree = (float) h.getPosition() - ascendantDegree;
            signPaint.setColor(theme.getForegroundColor(h.getNumber().name()));
            drawSpoke(canvas, minRing, maxRing, houseDegree, this.signPaint);
        }
    }

    /**
     * Divides the span from cusp 1 to cusp 2 into ticks, then draws spokes for the filtered
     * planets between the same rings. The loop does work only when i is 1.
     */
    public final void drawHouseYears(Canvas canvas, Rect minRing, Rect maxRing, Planet[] planets, House[] cusps, Set<String> filter, float ascendantDegree) {
        Logger.debug("ChartDrawer", "Drawing houses years");

        for (int i = 1; i < cusps.length - 1; i++) {
            float from = (float) cusps[i].getPosition() - ascendantDegree;
            float distance = (float) Ephemeris.angularDistance(cusps[i + 1].getPosition(), cusps[i].getPosition());
            if (i == 1) {
                // Step is distance / 21 over a range extended by one degree. A 30-degree house
                // gives 22 ticks (0 to 21), so the long ticks at step 7 fall at indexes 0, 7, 14
                // and 21.
                drawDegrees(canvas, minRing, maxRing, degreeSequence(from, from + distance + 1, distance / 21), 7, false);
            }
        }

        drawPlanetDegrees(canvas, minRing, maxRing, planets, cusps, filter);
    }

    /**
     * Outlines the ring and fills a disc coloured by getDominantElement's result.
     */
    public final void drawDominantElement(Canvas canvas, Rect ring) {
        float x1 = ring.getCenterX();
        float y1 = ring.getCenterY();
        float radius1 = ring.getHeight() / 2 - 1;

        Element el = getDominantElement();

        redPaint.setColor(theme.getForegroundColor(el.name()));
        drawArc(canvas, ring, 0, 360, true, linePaint);
        canvas.drawCircle(x1, y1, radius1, redPaint);
    }

    /**
     * Draws the transit timeline for one planet. For Saturn it shades the signs from
     * getSadeSatiSigns, then writes a radial date for each transit whose target is a planet, and
     * finally places the planet's glyph 90, 180 and 270 degrees from its position.
     */
    public final void drawMoonYears(Canvas canvas, Rect minRing, Rect maxRing, PlanetType type, float ascendantDegree) {
        Logger.debug("ChartDrawer", "Drawing " + type.name() + " years");

        int c = theme.getForegroundColor("SADE_SATI");
        this.aspectPaint.setColor(c);

        this.textPaint.setColor(textColor);

        if (type.equals(PlanetType.SATURN)) {
            List<Sign> signs = Ephemeris.getSadeSatiSigns(chartData);

            House[] cusps = chartData.getHoroscope().getHouseArray();
            for (int i = 0; i < cusps.length - 1; i++) {
                float start = i * 30 - ascendantDegree;

                Sign sign = Sign.values()[i];

                if (signs.contains(sign)) {
                    // wheelPaint first gives an opaque base under the aspectPaint shading.
                    drawArc(canvas, minRing, start, 30, true, wheelPaint);
                    drawArc(canvas, minRing, start, 30, true, aspectPaint);
                }
            }
        }

        for (Aspect aspect : Ephemeris.getTransits(chartData, type)) {
            astro.model.Point p = aspect.getTo();
            if (!(p instanceof Planet)) {
                continue;
            }

            double position = ((Planet) p).getPosition() - ascendantDegree;

            // The aspect's orb field is read as epoch milliseconds here, not as an angle.
            Date d = new Date((long) aspect.getOrb());

            String str = type.equals(PlanetType.MOON) ? dayHourFormat.format(d) : dateFormat.format(d);

            drawRadialText(canvas, str, (float) position, minRing, this.dateSize, textPaint);
        }

        double transitDegree = chartData.getHoroscope().getPlanetByType(type).getPosition();

        // % 360 keeps the shifted longitude in range before the ascendant is subtracted, so 300 +
        // 90 becomes 30.
        drawLabel(canvas, type.symbol, (float) ((transitDegree + 180d) % 360) - ascendantDegree, minRing, c, this.glyphSize, 0.15f, shadowPaint);
        drawLabel(canvas, type.symbol, (float) ((transitDegree + 90d) % 360) - ascendantDegree, minRing, c, this.glyphSize, 0.15f, shadowPaint);
        drawLabel(canvas, type.symbol, (float) ((transitDegree + 270d) % 360) - ascendantDegree, minRing, c, this.glyphSize, 0.15f, shadowPaint);
    }

    /**
     * Looks up the planet's phase events from the birth moment to one day later, then writes each
     * event's local date and time radially at its position, adding the glyph for every phase but
     * NEW.
     */
    public final void drawPlanetDates(Canvas canvas, Rect ring, PlanetType type, float ascendantDegree) {
        Logger.debug("ChartDrawer", "Drawing planet dates");
        int c = theme.getForegroundColor("SADE_SATI");

        long termTime = chartData.getBirthInfo().getGMTDate().getTime().getTime() + TimeUnit.DAYS.toMillis(1);
        Date termDate = new Date(termTime);
        List<MoonPhaseEvent> result = Ephemeris.getPlanetPhases(chartData.getBirthInfo(), type, termDate, 1);

        Calendar calendar = Calendar.getInstance();

        float gmt = chartData.getBirthInfo().getCity().getGmt();
        for (MoonPhaseEvent date : result) {
            calendar.setTimeInMillis(date.timestamp);

            // Reassigns calendar to the returned value, so each loop iteration starts from
            // whatever computeUIDate produced on the previous one.
            calendar = BirthInfo.computeUIDate(calendar, gmt);
            float degree = (float) date.position.getPosition() - ascendantDegree;
            String s = dateTimeFormat.format(calendar.getTime());

            drawRadialText(canvas, s, degree, ring, this.dateSize, this.textPaint);

            if (MoonPhaseEvent.Phase.NEW != date.phase) {
                drawLabel(canvas, type.symbol, degree, ring, c, this.glyphSize, 0.6f, shadowPaint);
            }
        }
    }

    /**
     * Draws the glyph of each planet whose type name is in the filter and records its bounds in
     * planetByRect. Planets within 5 degrees of each other are stacked inward by their index in
     * the conjunct group.
     */
    public final void drawPlanets(Canvas canvas, Rect ring, Planet[] planets, House[] cusps, Set<String> filter) {
        Logger.debug("ChartDrawer", "Drawing planets");

        float ascendant = Ephemeris.getAscendantDegree(cusps);

        this.labelPaint.setTextSize(this.planetTextSize);

        for (int i = 0; i < planets.length; i++) {
            Planet p = planets[i];

            if (!filter.contains(p.getType().name())) {
                continue;
            }

            // The group includes p itself because its distance to itself is 0, so indexOf is never
            // -1. Sun 100, Mercury 103 and Venus 104 give Mercury index 1, drawn one font size
            // further in.
            List<Planet> con = findConjunct(p, planets);
            int condex = con.indexOf(p);

            float degree = (float) p.getPosition() - ascendant;
            // While a point is selected, planets outside the visible set are drawn in the shadow
            // colour.
            int c = theme.getForegroundColor(chartData.getSelected() != null && !chartData.getVisiblePoints().contains(p) ? "COLOR_SHADOWS" : p.getType().name());
            Rect rect = drawLabel(canvas, p.getType().symbol + (p.isRetrograde() ? Planet.symbolPrefix : ""), degree, ring, c, this.glyphSize, -condex, shadowPaint);

            // planet with degrees
            if (theme.isPlanetDegreesIncluded()) {
                // The cast binds before %, so a position of 47.8 prints 17.
                int d = (int) p.getPosition() % 30;
                canvas.drawText(d + ";", rect.right, rect.bottom, labelPaint);
            }

            this.planetByRect.put(rect, p);
        }
    }

    /**
     * Draws one spoke per filtered planet between the two ring circles, coloured by planet type.
     */
    public final void drawPlanetDegrees(Canvas canvas, Rect minRing, Rect maxRing, Planet[] planets, House[] cusps, Set<String> filter) {
        Logger.debug("ChartDrawer", "Drawing planet degrees");

        float ascendant = Ephemeris.getAscendantDegree(cusps);

        for (int i = 0; i < planets.length; i++) {
            Planet p = planets[i];

            if (!filter.contains(p.getType().name())) {
                continue;
            }

            float degree = (float) p.getPosition() - ascendant;

            signPaint.setColor(theme.getForegroundColor(p.getType().name()));
            drawSpoke(canvas, minRing, maxRing, degree, this.signPaint);
        }
    }

    /**
     * Writes text along a radius ending 0.65 glyph sizes inside the ring's edge; the path
     * direction flips between the right half (above 270 or below 90) and the left half of the
     * wheel.
     */
    public final void drawRadialText(Canvas canvas, String text, float degree, Rect canvasRect, int fontSize, Paint paint) {
        paint.setTextSize(fontSize);
        Rect rect = paint.measureText(text, fontSize);
        float width = rect.getWidth();
        // Folds angles down to -360 into 0..360, so -30 becomes 330 before the half-wheel test.
        degree = (degree + 360) % 360;

        boolean down = degree > 270 || degree < 90;
        Point p0 = MapProjection.projectToScreen(degree, canvasRect.getCenterX(), canvasRect.getCenterY(), canvasRect.getWidth() / 2f - glyphSize * 0.65f);
        Point p1 = MapProjection.projectToScreen(degree, canvasRect.getCenterX(), canvasRect.getCenterY(), canvasRect.getWidth() / 2f - glyphSize * 0.65f - width);

        canvas.drawTextOnPath(text, down ? p0 : p1, down ? p1 : p0, paint);
    }

    /**
     * Draws a line at one angle from the minRing circle to the maxRing circle, each one pixel
     * inside its rectangle's half-height.
     */
    public final void drawSpoke(Canvas canvas, Rect minRing, Rect maxRing, double degree, Paint paint) {
        float x0 = minRing.getCenterX();
        float y0 = minRing.getCenterY();
        float radius0 = minRing.getHeight() / 2 - 1;

        float x1 = maxRing.getCenterX();
        float y1 = maxRing.getCenterY();
        float radius1 = maxRing.getHeight() / 2 - 1;

        Point p0 = MapProjection.projectToScreen(degree, x0, y0, radius0);
        Point p1 = MapProjection.projectToScreen(degree, x1, y1, radius1);

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
    }

    /**
     * Paints each 30-degree sign sector with its background colour and outline, and with outline
     * set adds the sign glyph at the sector's middle.
     */
    public final void drawSigns(Canvas canvas, Rect ring, boolean outline) {
        Logger.debug("ChartDrawer", "Drawing signs");

        House[] cusps = chartData.getHoroscope().getHouseArray();
        float ascendantDegree = Ephemeris.getAscendantDegree(cusps);

        for (int i = 0; i < cusps.length - 1; i++) {
            float start = i * 30 - ascendantDegree;

            Sign sign = Sign.values()[i];

            // With no selection every sign is coloured; otherwise only visible signs, and the rest
            // use the disabled background and shadow glyph colour.
            boolean selected = chartData.getSelected() == null || chartData.getVisibleSigns().contains(sign);

            int color = theme.getBackgroundColor(selected ? sign.name() : "COLOR_DISABLED");

            aspectPaint.setColor(color);
            drawArc(canvas, ring, start, 30, true, aspectPaint);
            drawArc(canvas, ring, start, 30, true, linePaint);

            if (outline) {
                int c2 = theme.getForegroundColor(selected ? sign.name() : "COLOR_SHADOWS");
                drawLabel(canvas, sign.symbol, start + 15, ring, c2, this.signSize, 0, shadowPaint);
            }
        }
    }

    /**
     * Draws header text rotated about planetRings[0] at half the given ring's height, at angle 180
     * - degree; textHeight is the ascent, taken from the absolute top of the measured bounds.
     */
    public final void drawTitle(String info, Rect ring, double degree, Canvas canvas, int textColor, int fontSize) {
        headerPaint.setTextSize(fontSize);
        headerPaint.setColor(textColor);

        Rect rect = headerPaint.measureText(info, fontSize);
        float textHeight = Math.abs(rect.top);
        float textWidth = rect.getWidth();

        canvas.drawRotatedText(info, headerPaint, planetRings[0], ring.getHeight() / 2, (float) (180 - degree), textWidth, textHeight);
    }


    /**
     * Draws a 24-hour dial for the small watch chart: for each of the next 24 hours it
     * recalculates the horoscope on a copy of the birth info and places an hour label at the Sun's
     * angle from that hour's ascendant, then titles the dial with the current local time.
     */
    public final void drawWatch(Canvas canvas, Rect minRing, Rect maxRing) {
        Logger.debug("ChartDrawer", "Drawing  watch");

        PlanetType sun = PlanetType.SUN;
        BirthInfo bi = new BirthInfo(chartData.getBirthInfo());
        Calendar calendar = bi.computeUIDate();
        Calendar gmt = bi.getGMTDate();

        // go back to the start of the current hour
        gmt.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
        // Rewinds the GMT time by the local minutes, seconds and milliseconds, so 14:37:12.5 local
        // lands on the hour start; the loop adds an hour before its first use, so labels run from
        // 15 round to 14.
        gmt.add(Calendar.SECOND, -calendar.get(Calendar.SECOND));
        gmt.add(Calendar.MILLISECOND, -calendar.get(Calendar.MILLISECOND));

        signPaint.setColor(textColor);

        // pointRect lies 70% of the way from minRing to maxRing and holds the hour labels;
        // titleRect at 40% holds the time title.
        Rect pointRect = new Rect(
                minRing.left + (maxRing.left - minRing.left) * 0.7f,
                minRing.top + (maxRing.top - minRing.top) * 0.7f,
                minRing.right - (minRing.right - maxRing.right) * 0.7f,
                minRing.bottom - (minRing.bottom - maxRing.bottom) * 0.7f);

        Rect titleRect = new Rect(
                minRing.left + (maxRing.left - minRing.left) * 0.4f,
                minRing.top + (maxRing.top - minRing.top) * 0.4f,
                minRing.right - (minRing.right - maxRing.right) * 0.4f,
                minRing.bottom - (minRing.bottom - maxRing.bottom) * 0.4f);


        for (int hour = 0; hour < 24; hour++) {
            gmt.add(Calendar.HOUR_OF_DAY, 1);

            bi.setGMTDate(gmt);

            // A full horoscope is calculated per hour, giving 24 Ephemeris calls per watch render.
            Horoscope horoscope = Ephemeris.calculateHoroscope(bi);
            double degree = horoscope.getPlanetByType(sun).getPosition() - Ephemeris.getAscendantDegree(horoscope.getHouseArray());

            Calendar uiDate = BirthInfo.computeUIDate(gmt, bi.getCity().getGmt());
            String str = String.valueOf(uiDate.get(Calendar.HOUR_OF_DAY));

            // Thick hour spokes, then stroke 2 for labels; signPaint stays at width 2 afterwards.
            signPaint.setStrokeWidth(5);
            drawSpoke(canvas, pointRect, maxRing, degree, signPaint);

            signPaint.setStrokeWidth(2);
            drawLabel(canvas, str, (float) degree, pointRect, textColor, this.watchSize, 1.15f, signPaint);
        }

        // current time
        double degree = chartData.getHoroscope().getPlanetByType(sun).getPosition() - Ephemeris.getAscendantDegree(chartData.getHoroscope().getHouseArray());
        drawTitle(StringUtils.normalizeDate(timeFormat.format(calendar.getTime())),
                titleRect, degree, canvas, theme.getForegroundColor(sun.name()), this.headerSize);
    }

    /**
     * Returns the values from from up to but not including to in steps of step, swapping reversed
     * bounds first; step must be positive for the loop to end, and the set drops repeated values
     * while keeping order.
     */
    public final LinkedHashSet<Double> degreeSequence(double from, double to, double step) {
        LinkedHashSet<Double> result = new LinkedHashSet<>();

        if (to < from) {
            Logger.info("ChartDrawer", "Reverse generating degrees: " + from + " to " + to + " ++" + step);
            double tmp = from;
            from = to;
            to = tmp;
        }

        for (double d = from; d < to; d += step) {
            result.add(d);
        }

        return result;
    }

    public Chart getChartData() {
        return chartData;
    }

    // ===================================

    public final List<Planet> findConjunct(Planet needle, Planet[] exclude) {
        List<Planet> result = new ArrayList<Planet>();

        for (int i = 0; i < exclude.length; i++) {
            Planet p = exclude[i];

            double distance = Ephemeris.angularDistance(needle.getPosition(), p.getPosition());
            if (distance <= 5.0) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * Picks the element with the highest score, defaulting to FIRE when the map is empty; the >=
     * test lets a later entry win a tie, and a score of 0 still replaces FIRE.
     */
    public final Element getDominantElement() {
        Map<Element, Ephemeris.ElementScore> elements = Ephemeris.getElementScores(chartData.getHoroscope());

        Element max = Element.FIRE;
        int m = 0;
        for (Map.Entry<Element, Ephemeris.ElementScore> es : elements.entrySet()) {
            if (es.getValue().score >= m) {
                max = es.getKey();
                m = es.getValue().score;
            }
        }

        return max;
    }

    /**
     * Returns the planet whose last drawn glyph centre is nearest to the point, counting only
     * glyphs whose centre lies within one rectangle diagonal of it; null when none qualifies or
     * before any render.
     */
    public Planet findPlanetAt(float x, float y) {
        Planet result = null;
        double mind = 0;

        for (Toolkit.Rect r : this.planetByRect.keySet()) {
            double length = Math.sqrt(Math.pow(r.getWidth(), 2) + Math.pow(r.getHeight(), 2));
            double dist = Math.hypot(r.getCenterX() - x, r.getCenterY() - y);

            Planet p = this.planetByRect.get(r);
            if (dist < length && (result == null || dist < mind)) {
                result = p;
                mind = dist;
            }
        }

        return result;
    }
}
