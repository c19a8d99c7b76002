// Stand-in for Firebase Auth's AuthCredential, for running the app under Robolectric.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
