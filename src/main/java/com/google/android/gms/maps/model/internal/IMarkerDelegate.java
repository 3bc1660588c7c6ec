package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only the methods returning a value declare RemoteException; remove(), showInfoWindow() and the
 * setters declare none.
 */
public interface IMarkerDelegate extends IInterface {
    void remove();

    void setRotation(float rotation);

    void setPosition(LatLng position);

    void setVisible(boolean visible);

    boolean equalsRemote(IMarkerDelegate other) throws RemoteException;

    LatLng getPosition() throws RemoteException;

    void showInfoWindow();

    boolean isVisible() throws RemoteException;

    int hashCodeRemote() throws RemoteException;

    float getRotation() throws RemoteException;
}
