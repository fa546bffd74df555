package app.diagram;

import app.diagram.ChartDrawer.Canvas2;
import app.diagram.ChartDrawer.Paint2;

public abstract class Toolkit {

	/**
	 * Shared global toolkit; getInstance returns null until setInstance runs, so it must be set
	 * before any renderer is built.
	 */
	public static Toolkit instance;

	public static Toolkit getInstance() {
		return instance;
	}

	public static void setInstance(Toolkit aValue) {
		instance = aValue;
	}

	public abstract Canvas2 createCanvas(int width, int height);

	public abstract Paint2 createPaint();

	public static class Rect2 {

		/**
		 * Arguments are edges, not size: width and height come from right minus left and bottom
		 * minus top.
		 */
		public Rect2(float left2, float top2, float right2, float bottom2) {
			left = left2;
			top = top2;
			right = right2;
			bottom = bottom2;
		}

		public float left;
		public float top;
		public float right;
		public float bottom;

		public float getCenterX() {
			return (left + right) / 2;
		}

		public float getCenterY() {
			return (top + bottom) / 2;
		}

		public float getHeight() {
			return bottom - top;
		}

		public float getWidth() {
			return right - left;
		}
	}

	/**
	 * Plain mutable coordinate pair with no constructor; both fields start at zero.
	 */
	public static class Point {
		public float x;
		public float y;
	}
}
