/*
 * Adapts android.graphics.Paint to ChartDrawer.Paint. Each setter forwards to one wrapped Paint,
 * and getNative exposes that Paint so BitmapCanvas can draw with it. Typefaces are loaded from
 * assets once and kept in a static field shared by all instances.
 */
package app.render;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.core.Logger;
import app.diagram.ChartDrawer;
import app.diagram.Toolkit;

public class PlatformPaint implements ChartDrawer.Paint {

    public Paint paint;

    public Context context;
    /**
     * Set by the first loadTypeface call and reused afterwards, whatever name later calls ask for.
     */
    public static Typeface typeface;

    public PlatformPaint(Context c) {
        this.context = c;
        this.paint = new Paint();
    }

    @Override
    public  Object getNative() {
        return paint;
    }

    @Override
    public void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
    }

    @Override
    public Toolkit.Rect measureText(String line, int i) {
        Rect rect = new Rect();
        // Changes this paint's text size as a side effect, and the new size stays in effect for
        // later drawing.
        paint.setTextSize(i);
        paint.getTextBounds(line, 0, line.length(), rect);
        // The bounds are relative to the text origin on the baseline, so top is usually negative.
        return new Toolkit.Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void setTextSize(float v) {
        paint.setTextSize(v);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);

    }

    @Override
    public void setTypeface(String name) {
        paint.setTypeface(loadTypeface(context,  name));
    }

    @Override
    public void setShadow(float r, float dx, float dy, int color) {
        paint.setShadowLayer(r, dx, dy, color);
    }

    @Override
    public void setStyle(Style style) {
        // Mapped by constant name, so each Style constant must share its name with a Paint.Style
        // constant, or valueOf throws IllegalArgumentException.
        paint.setStyle(Paint.Style.valueOf(style.name()));
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public static Typeface loadTypeface(Context context, String name) {
        if (typeface == null ) {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            // Typeface.DEFAULT is taken as the sign that loading failed, and prompts a retry
            // through the Resources' AssetManager.
            if (typeface == Typeface.DEFAULT) {
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), name);
            }
            if (typeface == Typeface.DEFAULT) {
                // diagnostic: list the available assets
                Logger.error("AndroidPlatformPainter", "Could not load " + name + " from assets.");
                try {
                    String[] list = context.getAssets().list("");
                    Logger.info("AndroidPlatformPainter", "Assets list: " + java.util.Arrays.toString(list));
                } catch (Exception ex) {
                    Logger.logException("AndroidPlatformPainter", "Assets list not available", ex);
                }
            }
        }
        // May still be Typeface.DEFAULT; since the field is then non-null, later calls return it
        // without retrying.
        return typeface;
    }
}
