// Stand-in for Google Sign-In's GoogleSignInAccount, for running the app under Robolectric. Accounts are
// made with create(...); each one is remembered by its id token so that the Firebase Auth stand-in can
// sign in the account a token was issued for.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSignInAccount implements Parcelable {
    private static final Map<String, GoogleSignInAccount> byIdToken = new HashMap<>();

    private final String idToken, email, displayName, photoUrl;

    private GoogleSignInAccount(String idToken, String email, String displayName, String photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        synchronized (byIdToken) {
            byIdToken.put(idToken, this);
        }
    }

    public static GoogleSignInAccount create(String idToken, String email, String displayName, String photoUrl) {
        return new GoogleSignInAccount(idToken, email, displayName, photoUrl);
    }

    // The account the id token was issued for, or null.
    public static GoogleSignInAccount forIdToken(String idToken) {
        synchronized (byIdToken) {
            return byIdToken.get(idToken);
        }
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(idToken);
        out.writeString(email);
        out.writeString(displayName);
        out.writeString(photoUrl);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
