/*
 * Stand-in for FirebaseUI's sign-in response (see AuthUI).
 */
package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Carries the token and a nonzero error code as two plain intent extras, where FirebaseUI passes
 * the whole response as one parcelable extra.
 */
public class IdpResponse {
    private final String idpToken;
    private final FirebaseUiException error;

    IdpResponse(String idpToken, FirebaseUiException error) {
        this.idpToken = idpToken;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("idpToken")) {
            return null;
        }
        int code = intent.getIntExtra("errorCode", 0);
        return new IdpResponse(intent.getStringExtra("idpToken"), code == 0 ? null : new FirebaseUiException(code));
    }

    Intent toIntent() {
        return new Intent().putExtra("idpToken", idpToken).putExtra("errorCode", error == null ? 0 : error.getErrorCode());
    }

    public String getIdpToken() {
        return idpToken;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
