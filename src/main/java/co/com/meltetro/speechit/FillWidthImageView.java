/*
 * Measures to the full width offered by the spec and scales the height to keep the drawable's
 * aspect ratio. With no drawable the view is 0 by 0, and any exception falls back to the normal
 * measuring.
 */
package co.com.meltetro.speechit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class FillWidthImageView extends AppCompatImageView
{
    public FillWidthImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                int imgWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                int imgOriginalWidth = d.getIntrinsicWidth();
                int imgOriginalHeight = d.getIntrinsicHeight();
                // E.g. spec width 600 and a 300x200 drawable: ratio 2.0, measured 600 by 400.
                float ratio = (float) imgWidth / imgOriginalWidth;
                int imgBestHeight = (int) (imgOriginalHeight * ratio);
                setMeasuredDimension((int) (imgOriginalWidth * ratio), imgBestHeight);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
