/*
 * Planet plus its PlanetType catalogue. PlanetType fixes each body's symbol, weight, dignity
 * degree and its domicile, exaltation, detriment and fall sign lists; a Planet instance adds a
 * computed position, sign, house number and retrograde flag. Implementing Point lets planets sit
 * beside houses in aspects and chart selections, and positions are normalized and rounded when
 * set.
 */
package astro.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Planet implements Point {

	public static String symbolPrefix = "$";

	/**
	 * Constructor order is index, symbol, weight, dignityDegree, then the four sign lists; index
	 * is not unique, since both lunar nodes use 11 and FORTUNE and MISFORTUNE both use -1.
	 */
	public enum PlanetType {
		SUN(0, "Q", 9, 15,
				Arrays.asList(Sign.LEO),
				Arrays.asList(Sign.ARIES),
				Arrays.asList(Sign.AQUARIUS),
				Arrays.asList(Sign.LIBRA)),

		MOON(1, "W", 4, 15,
				Arrays.asList(Sign.CANCER),
				Arrays.asList(Sign.TAURUS),
				Arrays.asList(Sign.CAPRICORN),
				Arrays.asList(Sign.SCORPIO)),

		MERCURY(2, "E", 6, 11,
				Arrays.asList(Sign.GEMINI, Sign.VIRGO),
				Arrays.asList(Sign.AQUARIUS),
				Arrays.asList(Sign.SAGITTARIUS, Sign.PISCES),
				Arrays.asList(Sign.LEO)),

		VENUS(3, "R", 6, 9,
				Arrays.asList(Sign.TAURUS, Sign.LIBRA),
				Arrays.asList(Sign.PISCES),
				Arrays.asList(Sign.SCORPIO, Sign.ARIES),
				Arrays.asList(Sign.VIRGO)),

		MARS(4, "T", 6, 12,
				Arrays.asList(Sign.ARIES, Sign.SCORPIO),
				Arrays.asList(Sign.CAPRICORN),
				Arrays.asList(Sign.LIBRA, Sign.TAURUS),
				Arrays.asList(Sign.CANCER)),

		JUPITER(5, "Y", 8, 5,
				Arrays.asList(Sign.SAGITTARIUS, Sign.PISCES),
				Arrays.asList(Sign.CANCER),
				Arrays.asList(Sign.GEMINI, Sign.VIRGO),
				Arrays.asList(Sign.CAPRICORN)),

		SATURN(6, "U", 8, 5,
				Arrays.asList(Sign.CAPRICORN, Sign.AQUARIUS),
				Arrays.asList(Sign.LIBRA),
				Arrays.asList(Sign.CANCER, Sign.LEO),
				Arrays.asList(Sign.ARIES)),

		URANUS(7, "I", 11, 0,
				Arrays.asList(Sign.AQUARIUS),
				Arrays.asList(Sign.SCORPIO),
				Arrays.asList(Sign.LEO),
				Arrays.asList(Sign.TAURUS)),

		NEPTUNE(8, "O", 11, 0,
				Arrays.asList(Sign.PISCES),
				Arrays.asList(Sign.LEO, Sign.SAGITTARIUS),
				Arrays.asList(Sign.VIRGO),
				Arrays.asList(Sign.GEMINI, Sign.AQUARIUS)),

		PLUTO(9, "P", 11, 0,
				Arrays.asList(Sign.SCORPIO),
				Arrays.asList(Sign.ARIES, Sign.LEO),
				Arrays.asList(Sign.TAURUS),
				Arrays.asList(Sign.LIBRA, Sign.AQUARIUS)),

		/**
		 * From here down every body passes null for all four lists and 0 for dignityDegree, like
		 * the three outer planets above.
		 */
		NORTH_LUNAR_NODE(11, "{", 8, 0, null, null, null, null),
		SOUTH_LUNAR_NODE(11, "}", 8, 0, null, null, null, null),
		FORTUNE(-1, "<", 3, 0, null, null, null, null),
		MISFORTUNE(-1, "m", 3, 0, null, null, null, null),
		CHIRON(15, "M", 8, 0, null, null, null, null),
		LILITH(12, "~", 6, 0, null, null, null, null),
		CERES(17, "C", 6, 0, null, null, null, null),
		PALLAS(18, "V", 6, 0, null, null, null, null),
		JUNO(19, "B", 8, 0, null, null, null, null),
		VESTA(20, "N", 6, 0, null, null, null, null);

		public int index;
		public int dignityDegree;
		public String symbol;
		public int weight;

		public List<Sign> domiciles;
		public List<Sign> exaltations;
		public List<Sign> detriments;
		public List<Sign> falls;

		private PlanetType(int index, String symbol, int weight, int dignityDegree,
				List<Sign> domiciles, List<Sign> exaltations, List<Sign> detriments,
				List<Sign> falls) {
			this.index = index;
			this.symbol = symbol;
			this.weight = weight;
			this.dignityDegree = dignityDegree;
			// Null becomes an immutable empty list, so callers can iterate any body's dignities
			// without a null check; the given lists are fixed-size.
			this.domiciles =
				domiciles == null ? Collections.<Sign>emptyList() : domiciles;
			this.exaltations =
				exaltations == null ? Collections.<Sign>emptyList() : exaltations;
			this.detriments =
				detriments == null ? Collections.<Sign>emptyList() : detriments;
			this.falls =
				falls == null ? Collections.<Sign>emptyList() : falls;
		}

	}

	public PlanetType type;
	public double position;
	public boolean retrograde;
	public Sign sign;
	/**
	 * House as a plain int, kept apart from House objects; the no-argument constructor leaves it
	 * 0.
	 */
	public int house;

	@Override
	public String getSymbol() {
		return type.symbol;
	}

	@Override
	public int getWeight() {
		return type.weight;
	}

	@Override
	public void setSign(Sign aSign) {
		this.sign = aSign;
	}

	/**
	 * Same normalization as House.setPosition, e.g. -0.123 becomes 359.877 and rounds to 359.88.
	 */
	@Override
	public void setPosition(double aPosition) {
		if (aPosition < 0) {
			aPosition += 360;
		}
		aPosition %= 360;
		aPosition *= 100;
		aPosition = Math.round(aPosition);
		aPosition /= 100;
		position = aPosition;
	}

	@Override
	public String getLabel() {
		return type.name();
	}

	@Override
	public Sign getSign() {
		return sign;
	}

	public int getHouse() {
		return house;
	}

	@Override
	public double getPosition() {
		return position;
	}

	public PlanetType getType() {
		return type;
	}

	public boolean isRetrograde() {
		return retrograde;
	}

	public void setHouse(int h) {
		this.house = h;
	}

	public void setType(PlanetType t) {
		this.type = t;
	}

	public void setRetrograde(boolean r) {
		this.retrograde = r;
	}

	/**
	 * Field-by-field copy; type and sign references are shared, not duplicated.
	 */
	public Planet(Planet toCopy) {
		this.type = toCopy.type;
		this.position = toCopy.position;
		this.retrograde = toCopy.retrograde;
		this.sign = toCopy.sign;
		this.house = toCopy.house;
	}

	public Planet() {
		super();
	}

	/**
	 * Thirteen bodies, MERCURY through PLUTO then CHIRON, CERES, PALLAS, JUNO and VESTA; SUN,
	 * MOON, both nodes, FORTUNE, MISFORTUNE and LILITH are absent, and the public array can be
	 * changed by any caller.
	 */
	public static PlanetType[] defaultBodies = new PlanetType[] { PlanetType.MERCURY, PlanetType.VENUS, PlanetType.MARS, PlanetType.JUPITER, PlanetType.SATURN, PlanetType.URANUS, PlanetType.NEPTUNE, PlanetType.PLUTO,
			PlanetType.CHIRON, PlanetType.CERES, PlanetType.PALLAS, PlanetType.JUNO, PlanetType.VESTA};
}
