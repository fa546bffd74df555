/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    /**
     * Placement id and size are ignored and nothing is ever drawn, unlike the SDK's view.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public LoadConfig buildLoadAdConfig() {
        return new LoadConfig(this);
    }

    public void loadAd(LoadConfig config) {
        config.load();
    }

    public void destroy() {}
}
