package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.eb;
import com.google.android.gms.c.ed;
import com.google.android.gms.maps.model.LatLng;

/**
 * Codes are fixed per interface and differ across proxies: setVisible sends 14 here but 15 in
 * CircleDelegateProxy, so they cannot be copied between them.
 */
public final class MarkerDelegateProxy extends eb implements IMarkerDelegate {

    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final void remove() {
        b(1, c_());
    }

    @Override
    public final void setRotation(float rotation) {
        Parcel data = c_();
        data.writeFloat(rotation);

        b(22, data);
    }

    @Override
    public final void setPosition(LatLng position) {
        Parcel data = c_();
        ed.a(data, position);

        b(3, data);
    }

    @Override
    public final void setVisible(boolean visible) {
        Parcel data = c_();
        ed.a(data, visible);

        b(14, data);
    }

    @Override
    public final boolean equalsRemote(IMarkerDelegate other) throws RemoteException {
        Parcel data = c_();
        ed.a(data, other);

        Parcel reply = a(16, data);

        boolean equalsRemote = ed.a(reply);

        reply.recycle();

        return equalsRemote;
    }

    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel reply = a(4, c_());

        // The LatLng is rebuilt through LatLng.CREATOR and must be fully read before the reply is
        // recycled.
        LatLng position =
                ed.a(reply, LatLng.CREATOR);

        reply.recycle();

        return position;
    }

    @Override
    public final void showInfoWindow() {
        b(11, c_());
    }

    @Override
    public final boolean isVisible() throws RemoteException {
        Parcel reply = a(15, c_());

        boolean visible = ed.a(reply);

        reply.recycle();

        return visible;
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = a(17, c_());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }

    @Override
    public final float getRotation() throws RemoteException {
        // Reads exactly one float, so the remote side must write a float for this code; any other
        // type misaligns the Parcel.
        Parcel reply = a(23, c_());

        float rotation = reply.readFloat();

        reply.recycle();

        return rotation;
    }
}
