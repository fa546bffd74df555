/*
 * Mutable link between two points through an aspect type, with a numeric orb; fields are public,
 * and type has a getter but no setter.
 */
package astro.model;

public class Aspect {

	public Point from;
	public AspectType type;
	public double orb;
	public Point to;

	public Aspect() {
		super();
	}

	public Aspect(Point from, AspectType type, double orb, Point to) {
		super();
		this.from = from;
		this.type = type;
		this.orb = orb;
		this.to = to;
	}

	public double getOrb() {
		return orb;
	}

	public AspectType getType() {
		return type;
	}

	public Point getTo() {
		return to;
	}

	public Point getFrom() {
		return from;
	}

	public void setOrb(double orb) {
		this.orb = orb;
	}

	public void setTo(Point to) {
		this.to = to;
	}

	public void setFrom(Point from) {
		this.from = from;
	}
}
