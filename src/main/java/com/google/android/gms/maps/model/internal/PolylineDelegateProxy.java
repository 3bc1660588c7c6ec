/*
 * Polyline client over binder. Removal (1), color (7), z-index (9) and clickability are one-way
 * sends; equality (15) and hash code (16) read a single value back from the reply and recycle it.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.Codecs;

/**
 * Codes are per interface: setClickable sends 17 here, setVisible 15 in CircleDelegateProxy and 14 in
 * MarkerDelegateProxy, so none can be copied across.
 */
public final class PolylineDelegateProxy extends BaseProxy implements IPolylineDelegate {
    PolylineDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final void remove() {
        transactAndReadExceptionReturnVoid(1, obtainRequest());
    }

    @Override
    public final void setZIndex(float zIndex) {
        Parcel data = obtainRequest();
        data.writeFloat(zIndex);

        transactAndReadExceptionReturnVoid(9, data);
    }

    /**
     * The color goes as a single int, so whatever packing the caller uses for colors is sent
     * unchanged.
     */
    @Override
    public final void setColor(int color) {
        Parcel data = obtainRequest();
        data.writeInt(color);

        transactAndReadExceptionReturnVoid(7, data);
    }

    /**
     * Booleans go through Codecs.writeBoolean rather than a raw writeInt, matching how
     * equalsRemote reads its answer with Codecs.readBoolean.
     */
    @Override
    public final void setClickable(boolean clickable) {
        Parcel data = obtainRequest();
        Codecs.writeBoolean(data, clickable);

        transactAndReadExceptionReturnVoid(17, data);
    }

    /**
     * Sends the other polyline's binder, so the remote side decides equality rather than this side
     * comparing proxies.
     */
    @Override
    public final boolean equalsRemote(IPolylineDelegate other) throws RemoteException {
        Parcel data = obtainRequest();
        Codecs.writeStrongBinder(data, other);

        Parcel reply = transactAndReadException(15, data);

        boolean result = Codecs.readBoolean(reply);

        reply.recycle();

        return result;
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = transactAndReadException(16, obtainRequest());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }
}
