package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.eb;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryDelegateProxy extends eb implements IBitmapDescriptorFactoryDelegate {
    BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromResource(int resourceId) throws RemoteException {
        Parcel data = c_();
        data.writeInt(resourceId);
        // The result is read before recycling the reply; a recycled Parcel must not be read again.
        Parcel reply = a(1, data);

        IObjectWrapper bitmap =
                IObjectWrapper.Stub.asInterface(reply.readStrongBinder());

        reply.recycle();
        return bitmap;
    }
}
