/*
 * Stand-in for FirebaseUI's sign-in screen (see AuthUI): signs in the local account of the e-mail
 * address given as the "email" extra (user@localhost when none) and returns RESULT_OK with its
 * IdpResponse.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra("email");
        // Shows no screen and ignores providers and logo.
        FirebaseAuth.getInstance().signInLocal(email != null ? email : "user@localhost");
        setResult(RESULT_OK, new IdpResponse("local:" + FirebaseAuth.getInstance().getCurrentUser().getEmail(), null).toIntent());
        finish();
    }
}
