/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no size here; the SDK's BANNER is 320 by 50.
     */
    public static final AdSize BANNER = new AdSize();
}
