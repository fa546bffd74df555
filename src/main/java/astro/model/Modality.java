/*
 * Three modalities, plain constants with no attached data.
 */
package astro.model;

public enum Modality {

	CARDINAL, FIXED, MUTABLE;

}
