package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.c.ec;

public abstract class f extends ec implements e {
    /**
     * Null binder gives null; a binder already implementing e is returned as is, anything else is
     * wrapped in g.
     */
    public static e a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");

        if (iInterface instanceof e) {
            return (e) iInterface;
        }

        return new g(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
