// Stand-in for Firebase Auth's GoogleAuthProvider, for running the app under Robolectric.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    // Only the id token is used.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
