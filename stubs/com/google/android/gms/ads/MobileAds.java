/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called at once, before initialize returns; the SDK calls back later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
