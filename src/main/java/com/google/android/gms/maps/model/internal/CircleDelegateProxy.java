/*
 * Forwards circle operations over binder, each as a transaction with its own fixed code: 3 for
 * center, 5 for radius, 15 for visibility, 17 for equality and 18 for the hash code. The setters
 * only send data; the two queries read one value from the reply and then recycle it.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.BaseProxy;
import com.google.android.gms.internal.Codecs;
import com.google.android.gms.maps.model.LatLng;

public final class CircleDelegateProxy extends BaseProxy implements ICircleDelegate {
    CircleDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    @Override
    public final int hashCodeRemote() throws RemoteException {
        Parcel reply = transactAndReadException(18, obtainRequest());

        int hashCode = reply.readInt();

        reply.recycle();

        return hashCode;
    }

    /**
     * setRadius declares no checked exception, so transactAndReadExceptionReturnVoid cannot throw
     * RemoteException, unlike the transactAndReadException the queries use.
     */
    @Override
    public final void setRadius(double radius) {
        Parcel data = obtainRequest();
        data.writeDouble(radius);

        transactAndReadExceptionReturnVoid(5, data);
    }

    @Override
    public final void setCenter(LatLng center) {
        Parcel data = obtainRequest();
        Codecs.writeParcelable(data, center);

        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final void setVisible(boolean visible) {
        Parcel data = obtainRequest();
        Codecs.writeBoolean(data, visible);

        transactAndReadExceptionReturnVoid(15, data);
    }

    /**
     * The other circle is sent as its binder, so the comparison is made on the remote side.
     */
    @Override
    public final boolean equalsRemote(ICircleDelegate other) throws RemoteException {
        Parcel data = obtainRequest();
        Codecs.writeStrongBinder(data, other);

        Parcel reply = transactAndReadException(17, data);

        boolean equalsRemote = Codecs.readBoolean(reply);

        reply.recycle();

        return equalsRemote;
    }
}
