/*
 * Gives a latitude and a longitude, each as a float.
 */
package position;

public interface Coordinates {
	public float getLatitude();
	public float getLongitude();
}
