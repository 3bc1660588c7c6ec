package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class MarkerDelegateStub extends BaseStub implements IMarkerDelegate {

    /**
     * Null binder gives null; a binder already implementing IMarkerDelegate is returned as is, anything
     * else is wrapped in MarkerDelegateProxy.
     */
    public static IMarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");

        if (iInterface instanceof IMarkerDelegate) {
            return (IMarkerDelegate) iInterface;
        }

        return new MarkerDelegateProxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
