/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by Maven
 * Central): a local account store. The stand-in sign-in screen (com.firebase.ui.auth
 * KickoffActivity) signs a local user in; signOut signs it out; listeners hear each change.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Memory only, so a new process starts signed out; Firebase keeps the user.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    /** Signs in the local account of that e-mail address. */
    public FirebaseUser signInLocal(String email) {
        currentUser = new FirebaseUser(email);
        notifyListeners();
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
