// Stand-in for Firebase Auth: one signed-in user per process, in memory, for running the app under Robolectric.
// A Google credential signs in the GoogleSignInAccount its id token was issued for; the uid comes from the email.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static Object app;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        // One instance per app process: under Robolectric each test starts a new Application.
        if (instance == null || app != ActivityThread.currentApplication()) {
            app = ActivityThread.currentApplication();
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // null when signed out.
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String idToken = credential.idToken;
        GoogleSignInAccount account = idToken == null || idToken.isEmpty() ? null : GoogleSignInAccount.forIdToken(idToken);
        if (account == null) {
            source.setException(new IllegalArgumentException("Unknown id token: " + idToken));
            return source.getTask();
        }
        String email = account.getEmail();
        String uid = UUID.nameUUIDFromBytes(String.valueOf(email).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        currentUser = new FirebaseUser(uid, email, account.getDisplayName(), account.getPhotoUrl());
        changed();
        source.setResult(new AuthResult(currentUser));
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        changed();
    }

    private void changed() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            post(listener);
        }
    }

    // Calls the listener on the main thread, unless it was removed by then.
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
