/*
 * Stand-in for Firebase Authentication's user (see FirebaseAuth): a local account whose ID token
 * names it ("local:" and its e-mail address), valid for an hour.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        // The e-mail doubles as uid here; Firebase gives a separate opaque id.
        return email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("local:" + email, System.currentTimeMillis() / 1000 + 3600));
    }
}
