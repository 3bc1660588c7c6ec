/*
 * Client side of a binder call that turns an Android resource id into a remote bitmap object.
 * fromResource writes the id, sends transaction code 1, wraps the strong binder from the reply as
 * an IObjectWrapper, and recycles the reply.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.BaseProxy;

public final class BitmapDescriptorFactoryDelegateProxy extends BaseProxy implements IBitmapDescriptorFactoryDelegate {
    BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromResource(int resourceId) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeInt(resourceId);
        Parcel reply = transactAndReadException(1, data);

        IObjectWrapper bitmap =
                IObjectWrapper.Stub.asInterface(reply.readStrongBinder());

        reply.recycle();
        return bitmap;
    }
}
