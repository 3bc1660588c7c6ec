package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.eb;
import com.google.android.gms.c.ed;

/**
 * Codes are per interface: setClickable sends 17 here, setVisible 15 in CircleDelegateProxy and 14 in
 * MarkerDelegateProxy, so none can be copied across.
 */
public final class PolylineDelegateProxy extends eb implements IPolylineDelegate {
    PolylineDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final void remove() {
        b(1, c_());
    }

    @Override
    public final void setZIndex(float zIndex) {
        Parcel data = c_();
        data.writeFloat(zIndex);

        b(9, data);
    }

    @Override
    public final void setColor(int color) {
        Parcel data = c_();
        data.writeInt(color);

        b(7, data);
    }

    @Override
    public final void setClickable(boolean clickable) {
        Parcel data = c_();
        ed.a(data, clickable);

        b(17, data);
    }

    @Override
    public final boolean equalsRemote(IPolylineDelegate other) throws RemoteException {
        Parcel data = c_();
        ed.a(data, other);

        // The result is read before recycling; the reply must not be touched after recycle().
        Parcel reply = a(15, data);

        boolean result = ed.a(reply);

        reply.recycle();

        return result;
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = a(16, c_());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }
}
