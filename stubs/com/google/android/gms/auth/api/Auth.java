// Stand-in for Google Sign-In's Auth entry point: plain in-memory objects, for running the app under Robolectric.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzd;
import com.google.android.gms.common.api.Api;

public final class Auth {
    // Key under which a GoogleApiClient keeps the options added with GOOGLE_SIGN_IN_API.
    public static final Api.ClientKey<GoogleSignInOptions> zzeim = new Api.ClientKey<>();
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>(zzeim);
    public static final GoogleSignInApi GoogleSignInApi = new zzd();

    private Auth() {
    }
}
