/*
 * Stand-in for the Facebook SDK (not served by Maven Central): the app only initialises it for the
 * Facebook sign-in option, which the local sign-in stand-in does not need.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
