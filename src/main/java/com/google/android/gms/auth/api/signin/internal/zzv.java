/*
 * Binder interface with two remote calls, each sending a callback and the sign-in options; either
 * can fail with RemoteException.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface zzv
  extends IInterface
{
  void zzb(zzt callback, GoogleSignInOptions options)
    throws RemoteException;
  
  void zzc(zzt callback, GoogleSignInOptions options)
    throws RemoteException;
}
