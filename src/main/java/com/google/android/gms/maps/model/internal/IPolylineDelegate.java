package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.BaseStub;

public interface IPolylineDelegate extends IInterface {
    void remove();

    void setZIndex(float zIndex);

    void setColor(int color);

    void setClickable(boolean clickable);

    boolean equalsRemote(IPolylineDelegate other) throws RemoteException;

    int hashCodeRemote() throws RemoteException;

    public static abstract class Stub extends BaseStub implements IPolylineDelegate {

        /**
         * Null binder gives null; a binder already implementing IPolylineDelegate in this process is
         * returned as is, anything else is wrapped in PolylineDelegateProxy.
         */
        public static IPolylineDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Must match the descriptor PolylineDelegateProxy passes to its super constructor exactly.
            IInterface iInterface =
                    binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");

            if (iInterface instanceof IPolylineDelegate) {
                return (IPolylineDelegate) iInterface;
            }

            return new PolylineDelegateProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            throw new NoSuchMethodError();
        }

    }
}
