/*
 * Feeds each touch on a view first to an optional pass-through listener, then to a scale detector
 * and a gesture detector. A pinch multiplies the ZoomCallback's scale, kept within its bounds; a
 * confirmed single tap calls the click listener with the view; a double tap jumps to one bound.
 * Move events are always reported as unhandled.
 */
package app.prefs;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.core.Logger;

public class ZoomTouchListener implements View.OnTouchListener
{
    /**
     * Target whose scale is read and written; getMinScale and getMaxScale bound every value set
     * here.
     */
    public interface ZoomCallback
    {
        float getScale();
        void setScale(float scale);
        float getMinScale();
        float getMaxScale();
    }

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public ZoomCallback scaleTarget;
    public View view;
    public View.OnTouchListener touchListener;
    public View.OnClickListener clickListener;

    public static class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        public long lastScaleTime;
        public ZoomCallback target;

        public ScaleListener(ZoomCallback target)
        {
            this.target = target;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            long nowTime = System.currentTimeMillis();

            // Skips updates less than 100 ms after the last applied one or after gesture start;
            // returning false lets the detector keep gathering the scale factor until an update is
            // accepted.
            if (nowTime < lastScaleTime + 100) {
                return false;
            } else {
                lastScaleTime = nowTime;
            }

            float currentScale = target.getScale();
            float newScale = currentScale * detector.getScaleFactor();

            // Clamps to the bounds, e.g. scale 2.0 times factor 1.5 gives 3.0, cut to 2.5 when the
            // maximum is 2.5.
            newScale = Math.max(target.getMinScale(), Math.min(newScale, target.getMaxScale()));
            target.setScale(newScale);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            lastScaleTime = System.currentTimeMillis();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // Sets the current scale again, so the target gets one more setScale call at the end
            // of each gesture.
            target.setScale(target.getScale());
        }
    }

    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // With no click listener the tap goes unhandled.
            if (clickListener == null) {
                return false;
            } else {
                clickListener.onClick(view);
                return true;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (scaleTarget == null) {
                return false;
            }

            // Goes to the bound farther away: with min 1, max 3, scale 1.5 gives 0.5 < 1.5, so
            // max; at 2.0 the tie goes to min.
            if ((scaleTarget.getScale() - scaleTarget.getMinScale()) < (scaleTarget.getMaxScale() - scaleTarget.getScale())) {
                scaleTarget.setScale(scaleTarget.getMaxScale());
            } else {
                scaleTarget.setScale(scaleTarget.getMinScale());
            }

            return true;
        }
    };

    public ZoomTouchListener(View targetView, ZoomCallback scaleTarget, View.OnClickListener clickListener) {
        this(targetView, scaleTarget, clickListener, null);
    }

    public ZoomTouchListener(View targetView, ZoomCallback scaleTarget, View.OnClickListener clickListener, View.OnTouchListener touchListener)
    {
        this.view = targetView;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.scaleTarget = scaleTarget;
        // ScaleListener keeps its own reference, so a later change to the scaleTarget field does
        // not reach pinch handling.
        scaleDetector = new ScaleGestureDetector(targetView.getContext(), new ScaleListener(scaleTarget));
        gestureDetector = new GestureDetector(targetView.getContext(), gestureListener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        boolean handled;

        Logger.debug("ScaleAndClickListener", "ScaleAndClickListener onTouch");

        if (touchListener != null) {
            // The pass-through listener sees every event first, and its return value is ignored.
            touchListener.onTouch(view, e);
        }

        handled = scaleDetector.onTouchEvent(e);

        // The gesture detector is called first in the condition, so it still gets each event when
        // scaling has already handled it.
        if (gestureDetector.onTouchEvent(e) || handled) {
            handled = true;
        }

        return e.getAction() == MotionEvent.ACTION_MOVE ? false : handled;
    }
}
