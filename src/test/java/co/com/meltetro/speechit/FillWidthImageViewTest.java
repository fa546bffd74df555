/*
 * Measures a FillWidthImageView against a 1080-pixel at-most width. The view must report 0 height
 * with no image, and must scale the image to the full width while keeping its aspect.
 */
package co.com.meltetro.speechit;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FillWidthImageViewTest {
    @Test
    public void fillsTheWidthAndKeepsTheAspect() {
        FillWidthImageView view = new FillWidthImageView(ApplicationProvider.getApplicationContext(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        // With no image set the measured height is 0.
        assertEquals(0, view.getMeasuredHeight());

        view.setImageBitmap(Bitmap.createBitmap(540, 300, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);

        assertEquals(1080, view.getMeasuredWidth());
        // A 540 by 300 bitmap widened to 1080 is scaled by 2, so its height is 300 * 2 = 600.
        assertEquals(600, view.getMeasuredHeight());
    }
}
