package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only the methods returning a value declare RemoteException.
 */
public interface ICircleDelegate extends IInterface {
    int a() throws RemoteException;

    void a(double radius);

    void a(LatLng center);

    void a(boolean visible);

    boolean a(ICircleDelegate other) throws RemoteException;
}
