/*
 * Implements GoogleSignInApi by handing every call to static methods on zzf. The intent and
 * session calls also pass the client's context, and getSignInIntent adds the options read from the
 * client.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class zzd
  implements GoogleSignInApi
{
  private static GoogleSignInOptions getSignInOptions(GoogleApiClient client)
  {
    // Gets an object from the client with the Auth.zzeim key and takes the sign-in options from it
    // through zzaco.
    return client.zza(Auth.zzeim).zzaco();
  }
  
  @Override
  public final Intent getSignInIntent(GoogleApiClient client)
  {
    return zzf.zza(client.getContext(), getSignInOptions(client));
  }
  
  @Override
  public final GoogleSignInResult getSignInResultFromIntent(Intent intent)
  {
    return zzf.getSignInResultFromIntent(intent);
  }
  
  @Override
  public final PendingResult<Status> revokeAccess(GoogleApiClient client)
  {
    // Shares the argument shape of signOut but goes through zzb instead of zza, with the same
    // false flag.
    return zzf.zzb(client, client.getContext(), false);
  }
  
  @Override
  public final PendingResult<Status> signOut(GoogleApiClient client)
  {
    return zzf.zza(client, client.getContext(), false);
  }
}
