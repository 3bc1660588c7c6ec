package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.ec;

public interface a_2 extends IInterface {
    void a();

    void a(float width);

    void a(int color);

    void a(boolean visible);

    boolean a(a_2 other) throws RemoteException;

    int b() throws RemoteException;

    public static abstract class a_3 extends ec implements a_2 {

        /**
         * Null binder gives null; a binder already implementing a_2 in this process is returned as
         * is, anything else is wrapped in k.
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Must match the descriptor k passes to its super constructor exactly.
            IInterface iInterface =
                    binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");

            if (iInterface instanceof a_2) {
                return (a_2) iInterface;
            }

            return new k(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            throw new NoSuchMethodError();
        }

    }
}
