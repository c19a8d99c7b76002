// Stand-in for Google Sign-In's helper behind the project's zzd, for running the app under Robolectric.
// No sign-in screen is drawn: the sign-in Intent (action ACTION_SIGN_IN) is only recorded, and the choice
// comes back as the activity result, an Intent with the extras EXTRA_ACCOUNT (a GoogleSignInAccount) and
// EXTRA_STATUS (a CommonStatusCodes code, success when absent). Sign-out and revoke go through the
// project's zzw to an in-process sign-in service binder, which answers on the zzt callback.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class zzf {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.internal.SIGN_IN";
    public static final String EXTRA_OPTIONS = "googleSignInOptions";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_STATUS = "googleSignInStatus";

    // The account of the last successful sign-in, until a sign-out or revoke.
    private static GoogleSignInAccount signedIn;
    private static final IBinder service = new SignInService();

    private zzf() {
    }

    static Intent zza(Context context, GoogleSignInOptions options) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_OPTIONS, options);
    }

    // No account, or a status other than success, gives a failed result.
    static GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null || data.getIntExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS) != CommonStatusCodes.SUCCESS) {
            return new GoogleSignInResult(null);
        }
        signedIn = account;
        return new GoogleSignInResult(account);
    }

    // Sign-out (zzw call 102).
    static PendingResult<Status> zza(GoogleApiClient client, Context context, boolean unused) {
        return call(client, false);
    }

    // Revoke (zzw call 103).
    static PendingResult<Status> zzb(GoogleApiClient client, Context context, boolean unused) {
        return call(client, true);
    }

    private static PendingResult<Status> call(GoogleApiClient client, boolean revoke) {
        Callback callback = new Callback();
        GoogleSignInOptions options = client.zza(Auth.zzeim).zzaco();
        try {
            zzw proxy = new zzw(service);
            if (revoke) {
                proxy.zzc(callback, options);
            } else {
                proxy.zzb(callback, options);
            }
        } catch (RemoteException e) {
            callback.zza(new Status(CommonStatusCodes.INTERNAL_ERROR));
        }
        return callback;
    }

    // The pending result of a call, answered through its own binder.
    private static final class Callback extends PendingResult<Status> implements zzt {
        private final Binder binder = new Binder();
        private Status status;

        Callback() {
            binder.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void zza(Status status) {
            this.status = status;
        }

        @Override
        public Status await() {
            return status;
        }
    }

    // The sign-in service: both calls forget the signed-in account and answer success.
    private static final class SignInService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 102 && code != 103) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
            // Read back in the order zzw wrote them: the callback, then the options (not needed here).
            zzt callback = (zzt) data.readStrongBinder().queryLocalInterface(zzt.DESCRIPTOR);
            if (data.readInt() != 0) {
                GoogleSignInOptions.CREATOR.createFromParcel(data);
            }
            signedIn = null;
            reply.writeNoException();
            callback.zza(Status.RESULT_SUCCESS);
            return true;
        }
    }
}
