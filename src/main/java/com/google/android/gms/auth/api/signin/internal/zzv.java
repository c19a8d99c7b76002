package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Binder interface with two calls that take the same callback and options arguments.
 */
public abstract interface zzv
  extends IInterface
{
  public abstract void zzb(zzt paramSignInCallback, GoogleSignInOptions paramGoogleSignInOptions)
    throws RemoteException;
  
  public abstract void zzc(zzt paramSignInCallback, GoogleSignInOptions paramGoogleSignInOptions)
    throws RemoteException;
}
