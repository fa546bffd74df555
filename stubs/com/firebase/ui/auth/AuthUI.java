/*
 * Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth needs Firebase, which is not
 * served): builds the intent of the local sign-in screen (KickoffActivity) and signs out of the
 * local FirebaseAuth. Only the members the app calls.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs out of the local FirebaseAuth at once and returns a finished task. The real AuthUI
     * signs out asynchronously and also signs out of the linked identity providers.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;

        /**
         * Both flags are ignored in this stub.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean credentials, boolean hints) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) {
                if (config != null) {
                    providers.add(config.providerId);
                }
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        /**
         * The intent carries only the provider ids and the logo as plain extras. The real builder
         * puts its full flow parameters into the intent.
         */
        public Intent build() {
            return new Intent().setClassName("com.meltetro.astronobel", KickoffActivity.class.getName())
                    .putStringArrayListExtra("providers", providers).putExtra("logo", logo);
        }
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class GoogleBuilder {
            /**
             * The options are dropped in this stub. Only the provider id reaches the intent.
             */
            public GoogleBuilder setSignInOptions(GoogleSignInOptions options) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }
}
