/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
