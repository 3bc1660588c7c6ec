package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only the methods returning a value declare RemoteException; a(), c() and the setters declare
 * none.
 */
public interface IMarkerDelegate extends IInterface {
    void a();

    void a(float alpha);

    void a(LatLng position);

    void a(boolean visible);

    boolean a(IMarkerDelegate other) throws RemoteException;

    LatLng b() throws RemoteException;

    void c();

    boolean d() throws RemoteException;

    int e() throws RemoteException;

    float f() throws RemoteException;
}
