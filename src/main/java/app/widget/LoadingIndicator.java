/*
 * Adds an indeterminate progress bar, centred and wrap-sized, to the activity's root content frame
 * when constructed, starting hidden; setShown toggles it between visible and gone.
 */
package app.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A busy spinner over the middle of an activity's content.
 */
public class LoadingIndicator {
    private final ProgressBar progressBar;

    public LoadingIndicator(Activity activity) {
        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(progressBar,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setShown(boolean shown) {
        progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
