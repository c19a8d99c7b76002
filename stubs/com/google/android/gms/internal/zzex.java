// Stand-in for Play services' Parcel helpers (used by the project's zzw), for running the app under Robolectric.
package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class zzex {
    private zzex() {
    }

    public static void zza(Parcel out, IInterface value) {
        out.writeStrongBinder(value == null ? null : value.asBinder());
    }

    // A presence flag (0 or 1), then the value.
    public static void zza(Parcel out, Parcelable value) {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            value.writeToParcel(out, 0);
        }
    }
}
