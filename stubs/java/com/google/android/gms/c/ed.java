// Stand-in for Google Play services internals: Parcel helpers of the binder proxies.
package com.google.android.gms.c;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ed {
    private ed() {
    }

    public static void a(Parcel p, boolean value) {
        p.writeInt(value ? 1 : 0);
    }

    /** A presence flag, then the value. */
    public static void a(Parcel p, Parcelable value) {
        if (value == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            value.writeToParcel(p, 0);
        }
    }

    public static void a(Parcel p, IInterface value) {
        p.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static boolean a(Parcel p) {
        return p.readInt() != 0;
    }

    public static <T extends Parcelable> T a(Parcel p, Parcelable.Creator<T> creator) {
        return p.readInt() == 0 ? null : creator.createFromParcel(p);
    }
}
