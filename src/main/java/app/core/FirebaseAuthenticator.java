/*
 * Keeps app-wide sign-in state for Firebase Authentication in static fields and shares it through
 * listeners and a cached ID token. The static initializer registers an auth-state listener that
 * updates signedIn, clears the cached token and notifies each AuthListener. It also builds the
 * FirebaseUI provider configs, keyed "google", "email" and "facebook". registerSignIn must run on
 * an activity before startSignIn, because it creates the launcher that startSignIn uses. The
 * sign-in result itself is only logged; state changes arrive through the auth-state listener.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.facebook.FacebookSdk;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuthenticator {

    public static FirebaseAuth auth;
    public static String cachedToken;
    /**
     * Time in milliseconds since the epoch after which the cached token is refreshed rather than
     * reused.
     */
    public static long tokenExpiry;
    public static List<AuthListener> authListeners = new ArrayList<>();
    public static Map<String, AuthUI.IdpConfig> providers;
    public static GoogleSignInOptions signInOptions;
    public static ActivityResultLauncher<Intent> signInLauncher;
    public static String logTag = "FirebaseAuthenticator";

    public static boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Written by onAuthStateChanged and onSignedOut, and read by fetchIdToken and isSignedIn.
     */
    public static boolean signedIn = false;

    static {
        auth = FirebaseAuth.getInstance();
        // Runs on each change of the signed-in user, keeping signedIn and the token cache in step
        // with FirebaseAuth.
        auth.addAuthStateListener(firebaseAuth -> onAuthStateChanged(firebaseAuth));

        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID")
                .requestEmail()
                .build();

        providers = new HashMap<String, AuthUI.IdpConfig>() {{
            // getSignInOptions reads signInOptions, which is assigned above, so this map must be
            // built after it.
            put("google", new AuthUI.IdpConfig.GoogleBuilder().setSignInOptions(getSignInOptions()).build());
            put("email", new AuthUI.IdpConfig.EmailBuilder().build());
            put("facebook", new AuthUI.IdpConfig.FacebookBuilder().build());
        }};
    }

    public static void removeAuthListener(AuthListener l) {
        authListeners.remove(l);
    }

    public static void onSignedOut(Task<Void> task) {
        Logger.info(logTag,"User has signed out");
        // Runs when the sign-out task completes, whether or not it succeeded, and resets the state
        // before notifying listeners.
        signedIn = false;
        cachedToken = null;
        notifyAuthListeners();
    }

    public static void fetchIdToken(TokenCallback success, FailureCallback failure) {
        // Checks run in order: not signed in means failure; a cached, unexpired token is returned
        // with no network call; otherwise a fresh token is fetched. With a null success callback
        // the cache is bypassed and a fetch still runs.
        if (!signedIn) {
            if (failure != null) {
                failure.onFailed();
            }
        }
        else if (cachedToken != null && System.currentTimeMillis() < tokenExpiry && success != null) {
            success.onTokenReceived(cachedToken);
        }
        else {
            // getIdToken(true) forces a refresh from the server even when Firebase holds a token
            // that is still valid.
            auth.getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(task -> onTokenFetched(success, failure, task));
        }
    }

    public static void addAuthListener(AuthListener l) {
        // Duplicate registrations are ignored, so each listener is called once per change.
        if (!authListeners.contains(l)) {
            authListeners.add(l);
        }
    }

    public static void onTokenFetched(TokenCallback tokenCallback, FailureCallback failure, Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            if (tokenCallback != null) {
                // The token is cached only inside this branch, i.e. only when a callback was
                // given.
                FirebaseAuthenticator.cachedToken = task.getResult().getToken();
                // The expiration arrives in seconds. For example, 1,700 s becomes 1,700,000 ms,
                // and subtracting 60,000 gives 1,640,000, so the token is treated as stale one
                // minute early.
                tokenExpiry = task.getResult().getExpirationTimestamp() * 1000 - 60000;
                tokenCallback.onTokenReceived(cachedToken);
            }
        } else if (failure != null) {
            failure.onFailed();
        }
    }

    public static void onSignInResult(FirebaseAuthUIAuthenticationResult result) {

        IdpResponse response = result.getIdpResponse();
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Successfully signed in
            Logger.info(logTag,"Signed in");
        } else {
            // A non-OK result with a null response means the user left the sign-in flow.
            if (response == null) {
                Logger.info(logTag,"Sign in cancelled");
                return;
            }

            // Signing in failed; error code 1 means no network
            if (response.getError().getErrorCode() == 1) {
                Logger.info(logTag,"No internet connection");
                return;
            }

            Logger.logException(logTag,"Could not Sign-in; error: ", response.getError());
        }
    }

    public static void onAuthStateChanged(FirebaseAuth f) {
        signedIn = f.getCurrentUser() != null;
        // Cleared on every state change so that a token fetched for a previous user isn't handed
        // out.
        cachedToken = null;
        notifyAuthListeners();
    }

    public static void notifyAuthListeners() {
        for (AuthListener l : authListeners) {
            l.onSignedInChanged(signedIn);
        }
    }

    public static List<AuthUI.IdpConfig> getProviders(List<String> keys) {
        List<AuthUI.IdpConfig> list = new ArrayList<>();
        for (String key : keys) {
            // A key missing from providers adds a null entry to the list.
            list.add(providers.get(key));
        }
        return list;
    }

    public static void registerSignIn(
            ComponentActivity activity
    ) {
        // The Facebook SDK is initialized here so the "facebook" provider can be used in the
        // sign-in flow.
        FacebookSdk.sdkInitialize(activity);
        // Android requires registerForActivityResult to be called before the activity is started,
        // e.g. in onCreate.
        signInLauncher = activity.registerForActivityResult(
                new FirebaseAuthUIActivityResultContract(),
                result -> onSignInResult(result)
        );
    }

    public static void startSignIn(List<String> providersKeys) {
        Intent intent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setIsSmartLockEnabled(true, false)
                .setAvailableProviders(getProviders(providersKeys))
                .setLogo(UiUtils.getLauncherIconId())
                .build();
        signInLauncher.launch(intent);
    }

    public static GoogleSignInOptions getSignInOptions() {
        return signInOptions;
    }

    public static void signOut(Context context) {
        AuthUI
                .getInstance()
                .signOut(context)
                .addOnCompleteListener(task -> onSignedOut(task));
    }

    public interface TokenCallback {
        void onTokenReceived(String token);
    }

    public interface FailureCallback {
        void onFailed();
    }

    public interface AuthListener {
        void onSignedInChanged(boolean connected);
    }

}
