package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The famous people search box: a SearchView that can stay open when its close button clears the
 * text. It sits in SearchView's package to reach its close handling.
 */
public class FamousSearchView extends SearchView {
    private boolean autoHideWhenCleared = true;

    public FamousSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoHideWhenCleared(boolean autoHideWhenCleared) {
        this.autoHideWhenCleared = autoHideWhenCleared;
    }

    /**
     * This override compiles only because the class sits in SearchView's package; the method is
     * package-private.
     */
    @Override
    void onCloseClicked() {
        if (autoHideWhenCleared) {
            super.onCloseClicked();
        } else {
            // The query is emptied without submitting, and the view stays expanded.
            setQuery("", false);
        }
    }
}
