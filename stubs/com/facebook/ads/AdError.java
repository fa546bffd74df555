/*
 * Stand-in for the Audience Network SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.facebook.ads;

public class AdError {
    /**
     * Carries only a message here; the SDK's NO_FILL also carries error code 1001.
     */
    public static final AdError NO_FILL = new AdError("No fill");

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
