/*
 * Turns a binder into an IBitmapDescriptorFactoryDelegate. asInterface uses an implementation that
 * lives in the same process when there is one, and otherwise builds a
 * BitmapDescriptorFactoryDelegateProxy; the stub serves no calls of its own.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.BaseStub;

public abstract class BitmapDescriptorFactoryDelegateStub extends BaseStub implements IBitmapDescriptorFactoryDelegate {

    /**
     * Null binder gives null; a binder already implementing IBitmapDescriptorFactoryDelegate is returned
     * as is, anything else is wrapped in BitmapDescriptorFactoryDelegateProxy.
     */
    public static IBitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface =
                binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");

        if (iInterface instanceof IBitmapDescriptorFactoryDelegate) {
            return (IBitmapDescriptorFactoryDelegate) iInterface;
        }

        return new BitmapDescriptorFactoryDelegateProxy(binder);
    }

    /**
     * Every incoming transaction throws NoSuchMethodError, whatever its code, so subclasses
     * receive no calls dispatched through this method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
