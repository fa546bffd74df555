/*
 * Implements the ChartDrawer.Canvas drawing interface by drawing into an ARGB_8888 Bitmap, which
 * getResult returns. Each ChartDrawer.Paint is unwrapped with getNative and cast to
 * android.graphics.Paint, so this canvas only works with paints whose native object is an Android
 * Paint, such as PlatformPaint. drawRotatedText lays text along a circle by rotating the canvas
 * temporarily.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.diagram.ChartDrawer;
import app.diagram.MapProjection;
import app.diagram.Toolkit;

public class BitmapCanvas implements ChartDrawer.Canvas {

    public Canvas canvas;
    public Bitmap bitmap;

    public BitmapCanvas(int width, int height) {
        // The bitmap is created once at the given size, and all drawing accumulates on it.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
    }

    @Override
    public Object getResult() {
        return bitmap;
    }

    @Override
    public void drawText(String label, float x, float y, ChartDrawer.Paint paint) {
        canvas.drawText(label, x, y, (Paint) paint.getNative());
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, ChartDrawer.Paint paint) {
        canvas.drawLine(x1, y1, x2, y2, (Paint) paint.getNative());
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, ChartDrawer.Paint paint) {
        canvas.drawRect(left, top, right, bottom,  (Paint) paint.getNative());
    }

    @Override
    public void drawTextOnPath(String label, Toolkit.Point start, Toolkit.Point end, ChartDrawer.Paint paint) {
        Path pathLabel = new Path();
        pathLabel.moveTo(start.x,start.y);
        pathLabel.lineTo(end.x,end.y);
        // The text follows the straight line from start to end, with no offset along or away from
        // it.
        canvas.drawTextOnPath(label, pathLabel, 0,0,(Paint) paint.getNative());
    }

    // Rotates the canvas by the given degrees around the pivot point.
    @Override
    public void drawDot(float degrees, float pivotX, float pivotY) {
        // The rotation stays in effect for all later drawing until it is rotated back.
        canvas.rotate(degrees, pivotX, pivotY);
    }

    @Override
    public void drawArc(Toolkit.Rect rect, float startAngle, float sweepAngle, boolean useCenter, ChartDrawer.Paint paint) {
        RectF arcRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        canvas.drawArc(arcRect, startAngle, sweepAngle, useCenter, (Paint) paint.getNative());
    }

    @Override
    public void drawCircle(float centerX, float centerY, float radius, ChartDrawer.Paint paint) {
        canvas.drawCircle(centerX, centerY , radius, (Paint) paint.getNative());
    }

    @Override
    public void drawRotatedText(String label, ChartDrawer.Paint paint, Toolkit.Rect reservedSpace, float radius, float angleDegree, float lenShort, float yOffset) {

        Path path = new Path();
        // Normalizes inputs from -360 upward into 0..360; e.g. -90 becomes 270 and 450 becomes 90.
        float angle = (angleDegree + 360) % 360;
        boolean clockWise = angle > 0 && angle < 180;
        // For angles strictly between 0 and 180 the circle is pushed out by yOffset. Exactly 0 or
        // 180 falls into the other case, with a negative rotation and a clockwise path.
        if (angle > 0 && angle < 180) {
            radius = radius + yOffset;
        }

        float textWidth = reservedSpace.right - reservedSpace.left;
        float textHeight = reservedSpace.bottom - reservedSpace.top;
        float centerX = reservedSpace.left + textWidth / 2f;
        float centerY = reservedSpace.top + textHeight / 2f;
        Toolkit.Point p1 = MapProjection.projectToScreen(angle, centerX, centerY, radius);
        Toolkit.Point p2 = MapProjection.projectToScreen(angle + 1, centerX, centerY, radius);
        // This is the distance between the points projected at angle and angle + 1, i.e. how many
        // pixels one degree covers at this radius.
        float pitch = (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
        // Gives the degrees covered by half of lenShort; e.g. lenShort 40 at 4 pixels per degree
        // gives 40 / 4 / 2 = 5 degrees.
        float angleDegreePer1Pixel = lenShort / pitch / 2f;
        float rotation = clockWise ? angleDegreePer1Pixel : -1 * angleDegreePer1Pixel;

        canvas.rotate(angle + rotation, centerX, centerY);
        // The path runs counter-clockwise for angles in (0, 180) and clockwise otherwise, which
        // sets the direction the glyphs follow around the circle.
        path.addCircle(centerX, centerY, radius, clockWise ? Path.Direction.CCW : Path.Direction.CW);
        canvas.drawTextOnPath(label, path, 0, 0, (Paint) paint.getNative());
        // Undoes the exact rotation applied above, so later drawing is not rotated.
        canvas.rotate(-1 * (angle + rotation), centerX, centerY);
    }
}
