/*
 * Abstract drawing factory that the renderer uses to obtain canvases and paints. It uses one
 * static instance that callers install with setInstance and read with getInstance. Rect is the
 * shared edge-based rectangle type used for layout.
 */
package app.diagram;

import app.diagram.ChartDrawer.Canvas;
import app.diagram.ChartDrawer.Paint;

public abstract class Toolkit {

	/**
	 * Stays null until setInstance is called. Anything that builds paints or canvases before then
	 * gets null from getInstance.
	 */
	public static Toolkit instance;

	public static Toolkit getInstance() {
		return instance;
	}

	public static void setInstance(Toolkit aValue) {
		instance = aValue;
	}

	public abstract Canvas createCanvas(int width, int height);

	public abstract Paint createPaint();

	/**
	 * Stores edges instead of a size, so width and height are derived values. They are negative
	 * when right is less than left or bottom is less than top.
	 */
	public static class Rect {

		public Rect(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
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

	public static class Point {
		public float x;
		public float y;
	}
}
