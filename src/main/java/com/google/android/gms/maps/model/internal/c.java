package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.c.ec;

public abstract class c extends ec implements b_2 {

    /**
     * Null binder gives null; a binder already implementing b_2 is returned as is, anything else
     * is wrapped in d.
     */
    public static b_2 a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");

        if (iInterface instanceof b_2) {
            return (b_2) iInterface;
        }

        return new d(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
