/*
 * A house cusp seen as a Point: its HouseNumber, sign and position in degrees, with a fixed weight
 * of 3 used wherever points are weighed.
 */
package astro.model;

public class House implements Point {
	public enum HouseSystem {
		PLACIDUS, EQUALS, WHOLE_SIGN_HOUSES, DRACONIC
	}

	/**
	 * The four angles reuse the values of I, IV, VII and X, so value alone does not tell an angle
	 * from a house; IC and DESC also repeat those houses' symbols.
	 */
	public enum HouseNumber {
		I(1, "1"),
		II(2, "2"),
		III(3, "3"),
		IV(4, "4"),
		V(5, "5"),
		VI(6, "6"),
		VII(7, "7"),
		VIII(8, "8"),
		IX(9, "9"),
		X(10, "10"),
		XI(11, "11"),
		XII(12, "12"),
		ASC(1, "Z"),
		IC(4, "4"),
		DESC(7, "7"),
		MC(10, "X");

		public int value;
		public String symbol;

		private HouseNumber(int value, String symbol) {
			this.value = value;
			this.symbol = symbol;
		}
	}

	public HouseNumber number;
	public Sign sign;
	public double position;

	@Override
	public String getSymbol() {
		return number.symbol;
	}

	@Override
	public int getWeight() {
		return 3;
	}
	
	@Override
	public void setSign(Sign aSign) {
		this.sign = aSign;
	}
	
	/**
	 * Wraps a negative once by adding 360, reduces modulo 360 and rounds to two decimals: -30.456
	 * becomes 329.456, then 32945.6, 32946, and 329.46.
	 */
	@Override
	public void setPosition(double aPosition) {

		if (aPosition<0) {
			aPosition+=360;
		}
		aPosition %= 360;
		aPosition *= 100;
		aPosition = Math.round(aPosition);
		aPosition /= 100;
		position = aPosition;
	}

	@Override
	public String getLabel() {
		return number.name();
	}

	@Override
	public Sign getSign() {
		return sign;
	}
	
	public HouseNumber getNumber() {
		return number;
	}

	@Override
	public double getPosition() {
		return position;
	}
	
	public void setNumber(HouseNumber aNumber) {
		this.number = aNumber;
	}
}
