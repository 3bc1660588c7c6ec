package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class CircleDelegateStub extends BaseStub implements ICircleDelegate {
    /**
     * Null binder gives null; a binder already implementing ICircleDelegate is returned as is, anything
     * else is wrapped in CircleDelegateProxy.
     */
    public static ICircleDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");

        if (iInterface instanceof ICircleDelegate) {
            return (ICircleDelegate) iInterface;
        }

        return new CircleDelegateProxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
