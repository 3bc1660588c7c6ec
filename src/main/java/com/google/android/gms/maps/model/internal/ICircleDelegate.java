/*
 * Circle operations carried over binder; only the two queries, equality and hash code, declare
 * RemoteException, and the three setters declare none.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface ICircleDelegate extends IInterface {
    int hashCodeRemote() throws RemoteException;

    void setRadius(double radius);

    void setCenter(LatLng center);

    void setVisible(boolean visible);

    boolean equalsRemote(ICircleDelegate other) throws RemoteException;
}
