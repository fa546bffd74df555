/*
 * Seven named values, one per weekday, picked by Numerology.getAngelOfDay.
 */
package astro.model;

public enum AngelOfDay {
	MICHAEL, JOFIEL, CHAMUEL, GABRIEL, RAPHAEL, URIEL, ZADQUIEL
}
