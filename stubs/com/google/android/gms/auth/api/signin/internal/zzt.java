// Stand-in for Google Sign-In's callback interface that the sign-in service answers on, for running the app under Robolectric.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public interface zzt extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.zzt";

    void zza(Status status) throws RemoteException;
}
