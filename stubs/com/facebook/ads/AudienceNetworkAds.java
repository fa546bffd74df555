/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here; the SDK starts its own setup.
     */
    public static void initialize(Context context) {}
}
