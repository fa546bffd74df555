/*
 * Forwards each touch to a ZoomTouchListener, which reads and sets the scale through this view's
 * ZoomCallback methods. A tap that listener reports goes on to the single-tap listener when one is
 * set. Zoom is applied by scaling the whole view, not the image inside it.
 */
package zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.prefs.ZoomTouchListener;

/**
 * An image the user can pinch or double-tap to zoom (through ZoomTouchListener); a single tap is
 * reported to the single-tap listener.
 */
public class ZoomableImageView extends AppCompatImageView implements ZoomTouchListener.ZoomCallback {
    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private final ZoomTouchListener zoom;
    private OnSingleTapListener singleTapListener;
    private float scale = 1;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view acts as both the target and the callback. With no single-tap listener set, taps
        // are dropped.
        zoom = new ZoomTouchListener(this, this, view -> {
            if (singleTapListener != null) {
                singleTapListener.onSingleTap();
            }
        });
    }

    public void setSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoom listener sees each event first. The normal view handling runs only when it does
        // not consume the event.
        return zoom.onTouch(this, event) || super.onTouchEvent(event);
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
        // Scaling the view itself, in both axes, keeps the image's aspect ratio.
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public float getMinScale() {
        // Zoom ranges from natural size, 1, to three times that size.
        return 1;
    }

    @Override
    public float getMaxScale() {
        return 3;
    }
}
