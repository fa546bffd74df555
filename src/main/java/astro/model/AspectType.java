/*
 * Aspect kinds, each with an angle in whole degrees and a display symbol string; several share a
 * blank symbol.
 */
package astro.model;

public enum AspectType {

	CONJUNCTION(0, "q"), SEXTILE(60, "t"), SQUARE(90, "r"), TRINE(120, "e"), OPPOSITION(180, "w"),
	QUINCUNX(150, "o"), SEMI_SEXTILE(30, "i"), QUINTILE(72, " "), SEPTILE(51," "), SEMI_SQUARE(45, "y"), NOVILE(40, " ");

	public int angle;
	public String symbol;

	private AspectType(int angle, String symbol) {
		this.angle = angle;
		this.symbol = symbol;
	}
}
