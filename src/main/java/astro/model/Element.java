/*
 * Four elements whose code strings are the prefix e followed by the ordinal.
 */
package astro.model;

public enum Element {

	FIRE("e0"), EARTH("e1"), AIR("e2"), WATER("e3");

	public static String codePrefix = "e";

	public String code;

	private Element(String code) {
		this.code = code;
	}
}
