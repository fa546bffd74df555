/*
 * Abstract 2D point with float and double storage. equals and hashCode use the double values from
 * getX and getY, so a FloatPoint and a DoublePoint at the same coordinates are equal and hash
 * alike. AffineMatrix.transformPointObjects chooses between the two kinds when it fills empty
 * slots.
 */
package geom.affine;

import util.HashAccumulator;

public abstract class Point implements Cloneable {
	public abstract double getX();

	public abstract double getY();

	public abstract void setLocation(double x, double y);

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		throw new InternalError(); 
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Point) {
			Point that = (Point) obj;

			return (this.getX() == that.getX()) && (this.getY() == that.getY());
		}
		return false; 
	}

	public int hashCode() {
		HashAccumulator accumulator = new HashAccumulator();

		accumulator.append(this.getX());
		accumulator.append(this.getY());

		return accumulator.hashCode();
	}

	public static class FloatPoint extends Point { 
		public float x;
		public float y;

		public FloatPoint() {
		}

		public FloatPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return this.x;
		}

		public double getY() {
			return this.y;
		}

		public void setLocation(double x, double y) {
			// Narrowing loses precision: 0.1 is kept as the nearest float, so getX no longer
			// returns exactly 0.1.
			this.x = ((float) x);
			this.y = ((float) y);
		}

		public String toString() {
			return 
				getClass().getName() + 
				"[x=" + this.x + ",y=" + this.y + "]";
		}
	}

	/**
	 * Has no explicit constructor; new instances start at (0, 0).
	 */
	public static class DoublePoint extends Point { 
		public double x;
		public double y;

		public double getX() {
			return this.x;
		}

		public double getY() {
			return this.y;
		}

		public void setLocation(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return 
				getClass().getName() + 
				"[x=" + this.x + ",y=" + this.y + "]";
		}
	}
}
