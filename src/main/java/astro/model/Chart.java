/*
 * Builds and holds the data for one displayed chart: a chart type, up to two birth records with
 * their computed horoscopes, and a selection state. create is the entry point; it may swap the two
 * birth records, computes each horoscope through Ephemeris, and merges them for composite charts.
 * select then rebuilds the visible points and signs from Ephemeris.getAspects on this chart, so it
 * should only run after create has filled the horoscopes.
 */
package astro.model;

import com.lorvezo.model.BirthInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.diagram.AstroResourcesManager;
import app.diagram.Ephemeris;
import charts.ChartData;

public class Chart {

	/**
	 * Each type names up to two ChartData sources plus two flags; the constructor takes
	 * needsTwoCharts before isReturnChart, so the third column is needsTwoCharts even though
	 * isReturnChart is declared first.
	 */
	public enum ChartType {

        CURRENT_SKY(ChartData.POSITIONS, null, false, false),
        PLANET_IN_POSITION(ChartData.PLANET_IN_POSITION, null, false, false),
        NATAL(ChartData.POSITIONS, null, false, false),
        NATAL_CORRECTION(ChartData.NATAL_CORRECTION, ChartData.PROGRESSIONS, true, false),
        TRANSITS_BY_PLANET(null, ChartData.TRANSITS, true, false),
        TRANSITS(null, ChartData.TRANSITS, true, false),
        LIFE_EVENTS(null, null, true, false),
        /**
         * SOLAR_RETURN and MOON_RETURN are the only types with isReturnChart true, so only they
         * can trigger the swap in create.
         */
        SOLAR_RETURN(null, new ChartData.PlanetReturn(Planet.PlanetType.SUN), false, true),
        ECLIPSES_INFLUENCES(null, new ChartData.EclipseInfluences(), true, false),
        SYNASTRY(null, null, true, false),
        COMPOSITE_CHART(null, null, false, false),
        SECONDARY_PROGRESSIONS(null, ChartData.PROGRESSIONS, true, false),
        MOON_RETURN(null, new ChartData.PlanetReturn(Planet.PlanetType.MOON), false, true),
        PHASES(ChartData.TRANSITS, null, false, false),
        MOON_PHASES(ChartData.TRANSITS, null, false, false),
        ECLIPSES(ChartData.ECLIPSES, null, false, false),
        HOUSES_CUSPIDS(ChartData.POSITIONS, null, false, false),
        HOROSCOPE(null, ChartData.TRANSITS, true, false),
        NUMEROLOGY(null, null, false, false),
	    ANGELOLOGY(null, null, false, false),
	    SIMILAR_FAMOUS(null, null, false, false),
        CURRENT_SKY_WATCH(ChartData.POSITIONS, null, false, false),
	    ASTRO_CARTOGRAPHY(ChartData.POSITIONS, null, true, false);

		public ChartData primaryData;
		public ChartData secondaryData;
		public boolean isReturnChart;
		public boolean needsTwoCharts;

		ChartType(
		        ChartData primaryData,
                ChartData secondaryData,
                boolean needsTwoCharts,
                boolean isReturnChart) {

			this.primaryData = primaryData;
			this.secondaryData = secondaryData;
			this.needsTwoCharts = needsTwoCharts;
			this.isReturnChart = isReturnChart;
		}
	}

	public BirthInfo birthInfo;
	public ChartType type;
	public Horoscope horoscope;
	public BirthInfo otherBirthInfo;
	public Horoscope otherHoroscope;

	public Point selected;
	/**
	 * Both sets are cleared and refilled by select; the getters hand out these live sets, not
	 * copies.
	 */
	public Set<Point> visiblePoints = new HashSet<>();
	public Set<Sign> visibleSigns = new HashSet<>();

	/**
	 * Horoscopes are computed only for non-null birth records, so either horoscope may be null.
	 */
	public static Chart create(ChartType type, BirthInfo bi, BirthInfo otherBI) {
	    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
        // Outside compare mode a return chart trades the two records, so birthInfo ends up holding
        // what the caller passed as otherBI; in compare mode the caller's order is kept.
        if (type.isReturnChart && !settings.isCompareMode()) {
            BirthInfo tmp = bi;
            bi = otherBI;
            otherBI = tmp;
        }

		Chart c = new Chart();
		c.type = type;
		c.birthInfo = bi;
		c.horoscope = bi != null ? Ephemeris.calculateHoroscope(bi) : null;

		c.otherBirthInfo = otherBI;
		c.otherHoroscope = otherBI != null ? Ephemeris.calculateHoroscope(otherBI) : null;

		// For a composite chart horoscope becomes the merge of both, while otherHoroscope still
		// holds the second record's own horoscope.
		if (type == ChartType.COMPOSITE_CHART) {
			c.horoscope = Ephemeris.mergeCharts(c.horoscope, c.otherHoroscope);
		}

		return c;
	}

	public Horoscope getHoroscope() {

		return horoscope;
	}


	public BirthInfo getBirthInfo() {
		return birthInfo;
	}

	public Horoscope getOtherHoroscope() {
		return otherHoroscope;
	}

	public BirthInfo getOtherBirthInfo() {
		return otherBirthInfo;
	}

	public Point getSelected() {
		return selected;
	}

	public Set<Point> getVisiblePoints() {
		return visiblePoints;
	}

	public Set<Sign> getVisibleSigns() {
		return visibleSigns;
	}

	public ChartType getType() {
		return type;
	}

	/**
	 * Passing null makes every point and sign that takes part in any aspect visible; passing a
	 * point makes it, its sign, and the endpoints and signs of each aspect touching it visible.
	 */
	public void select(Point absolute) {
		this.selected = absolute;
		visiblePoints.clear();
		visibleSigns.clear();

		// Aspects are fetched after the sets are cleared, using this chart's current horoscopes.
		List<Aspect> aspects = Ephemeris.getAspects(this);

		if (absolute != null) {
			visiblePoints.add(selected);
			visibleSigns.add(selected.getSign());
		}

		for (Aspect a : aspects) {
			// Matching uses equals, which neither Planet nor House overrides, so an aspect counts
			// only if it holds the very same object as the selection.
			boolean selectionApproved =
                    a.getFrom().equals(selected) || a.getTo().equals(selected);

			if (absolute == null || selectionApproved) {
				visiblePoints.add(a.getFrom());
				visiblePoints.add(a.getTo());
				visibleSigns.add(a.getFrom().getSign());
				visibleSigns.add(a.getTo().getSign());
			}
		}
	}

}
