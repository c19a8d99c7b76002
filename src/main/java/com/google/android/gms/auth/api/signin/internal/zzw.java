/*
 * Client-side binder proxy for zzv. Each method fills a parcel from zzbc with the callback and
 * then the options, and sends it through zzb with its own transaction code.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.internal.zzev;
import com.google.android.gms.internal.zzex;

public final class zzw
  extends zzev
  implements zzv
{
  zzw(IBinder remote)
  {
    super(remote, "com.google.android.gms.auth.api.signin.internal.ISignInService");
  }
  
  @Override
  public final void zzb(zzt callback, GoogleSignInOptions options)
    throws RemoteException
  {
    Parcel data = zzbc();
    // The callback is written before the options, so the receiving side must read them in that
    // order.
    zzex.zza(data, callback);
    zzex.zza(data, options);
    // Code 102 is all that tells this call apart from zzc, which sends the same data under 103.
    zzb(102, data);
  }
  
  @Override
  public final void zzc(zzt callback, GoogleSignInOptions options)
    throws RemoteException
  {
    Parcel data = zzbc();
    zzex.zza(data, callback);
    zzex.zza(data, options);
    zzb(103, data);
  }
}
