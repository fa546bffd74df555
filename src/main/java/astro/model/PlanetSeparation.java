/*
 * A planet with a distance and an orb; ordering uses distance alone, so sorting ranks entries by
 * ascending distance.
 */
package astro.model;

public class PlanetSeparation implements Comparable<PlanetSeparation> {

	public Planet planet;
	public double distance;
	public double orb;

	@Override
	public int compareTo(PlanetSeparation o) {

		return Double.compare(this.distance, o.distance);
	}
}
