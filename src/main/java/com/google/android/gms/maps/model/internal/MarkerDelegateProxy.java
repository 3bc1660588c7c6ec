/*
 * Marker client for a remote map object. Each method writes its arguments into a fresh request and
 * sends one transaction; the getters also read a single value from the reply and then recycle it.
 * Rotation is set with code 22 and read back with 23, visibility is set with 14 and read with 15,
 * and position is set with 3 and read with 4.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.Codecs;
import com.google.android.gms.maps.model.LatLng;

/**
 * Codes are fixed per interface and differ across proxies: setVisible sends 14 here but 15 in
 * CircleDelegateProxy, so they cannot be copied between them.
 */
public final class MarkerDelegateProxy extends BaseProxy implements IMarkerDelegate {

    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    /**
     * Sends an empty request: remove and showInfoWindow carry no arguments and read nothing back.
     */
    @Override
    public final void remove() {
        transactAndReadExceptionReturnVoid(1, obtainRequest());
    }

    @Override
    public final void setRotation(float rotation) {
        Parcel data = obtainRequest();
        data.writeFloat(rotation);

        transactAndReadExceptionReturnVoid(22, data);
    }

    @Override
    public final void setPosition(LatLng position) {
        Parcel data = obtainRequest();
        Codecs.writeParcelable(data, position);

        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final void setVisible(boolean visible) {
        Parcel data = obtainRequest();
        Codecs.writeBoolean(data, visible);

        transactAndReadExceptionReturnVoid(14, data);
    }

    /**
     * Passes the other marker as a strong binder so the remote side compares the underlying
     * objects; the reply holds one boolean.
     */
    @Override
    public final boolean equalsRemote(IMarkerDelegate other) throws RemoteException {
        Parcel data = obtainRequest();
        Codecs.writeStrongBinder(data, other);

        Parcel reply = transactAndReadException(16, data);

        boolean equalsRemote = Codecs.readBoolean(reply);

        reply.recycle();

        return equalsRemote;
    }

    /**
     * The position is decoded from the reply with LatLng.CREATOR, the same type that setPosition
     * writes as a parcelable.
     */
    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel reply = transactAndReadException(4, obtainRequest());

        LatLng position =
                Codecs.readParcelable(reply, LatLng.CREATOR);

        reply.recycle();

        return position;
    }

    @Override
    public final void showInfoWindow() {
        transactAndReadExceptionReturnVoid(11, obtainRequest());
    }

    @Override
    public final boolean isVisible() throws RemoteException {
        Parcel reply = transactAndReadException(15, obtainRequest());

        boolean visible = Codecs.readBoolean(reply);

        reply.recycle();

        return visible;
    }

    /**
     * The hash code is computed by the remote object (code 17), in step with equalsRemote at code
     * 16.
     */
    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = transactAndReadException(17, obtainRequest());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }

    /**
     * Reads the value with readFloat, matching the writeFloat that setRotation uses.
     */
    @Override
    public final float getRotation() throws RemoteException {
        Parcel reply = transactAndReadException(23, obtainRequest());

        float rotation = reply.readFloat();

        reply.recycle();

        return rotation;
    }
}
