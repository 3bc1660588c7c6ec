package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.c.ec;

public abstract class i extends ec implements h {

    /**
     * Null binder gives null; a binder already implementing h is returned as is, anything else is
     * wrapped in j.
     */
    public static h a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");

        if (iInterface instanceof h) {
            return (h) iInterface;
        }

        return new j(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
