/*
 * Supplies the diagram toolkit with Android-backed drawing objects: each canvas request builds a
 * new BitmapCanvas of the requested size, and each paint request builds a PlatformPaint bound to
 * the stored context.
 */
package app.render;

import android.content.Context;

import app.diagram.ChartDrawer;
import app.diagram.Toolkit;

public class AstroChartFactory extends Toolkit {

    public Context context;
    public AstroChartFactory(Context context) {
        this.context = context;
    }

    @Override
    public ChartDrawer.Canvas createCanvas(int width, int height) {
        return new BitmapCanvas(width, height);
    }

    @Override
    public ChartDrawer.Paint createPaint() {
        return new PlatformPaint(context);
    }
}
