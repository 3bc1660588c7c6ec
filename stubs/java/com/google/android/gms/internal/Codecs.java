// Stand-in for Google Play services internals: Parcel helpers of the binder proxies.
package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class Codecs {
    private Codecs() {
    }

    public static void writeBoolean(Parcel p, boolean value) {
        p.writeInt(value ? 1 : 0);
    }

    /** A presence flag, then the value. */
    public static void writeParcelable(Parcel p, Parcelable value) {
        if (value == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            value.writeToParcel(p, 0);
        }
    }

    public static void writeStrongBinder(Parcel p, IInterface value) {
        p.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static boolean readBoolean(Parcel p) {
        return p.readInt() != 0;
    }

    public static <T extends Parcelable> T readParcelable(Parcel p, Parcelable.Creator<T> creator) {
        return p.readInt() == 0 ? null : creator.createFromParcel(p);
    }
}
