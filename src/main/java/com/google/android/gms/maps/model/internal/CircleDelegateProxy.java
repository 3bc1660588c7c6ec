package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.eb;
import com.google.android.gms.c.ed;
import com.google.android.gms.maps.model.LatLng;

/**
 * Each method sends a fixed transaction code that must stay paired with the remote
 * ICircleDelegate; renumbering one calls a different remote method.
 */
public final class CircleDelegateProxy extends eb implements ICircleDelegate {
    CircleDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = a(18, c_());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }

    @Override
    public final void setRadius(double radius) {
        Parcel data = c_();
        data.writeDouble(radius);

        b(5, data);
    }

    @Override
    public final void setCenter(LatLng center) {
        Parcel data = c_();
        ed.a(data, center);

        b(3, data);
    }

    @Override
    public final void setVisible(boolean visible) {
        Parcel data = c_();
        ed.a(data, visible);

        b(15, data);
    }

    @Override
    public final boolean equalsRemote(ICircleDelegate other) throws RemoteException {
        Parcel data = c_();
        ed.a(data, other);

        Parcel reply = a(17, data);

        // Read before the reply is recycled, since the Parcel may be reused afterwards.
        boolean equalsRemote = ed.a(reply);

        reply.recycle();

        return equalsRemote;
    }
}
