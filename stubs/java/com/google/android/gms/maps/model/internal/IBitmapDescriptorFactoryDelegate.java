// Stand-in for Google Play services maps internals: the bitmap descriptor factory delegate.
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IBitmapDescriptorFactoryDelegate extends IInterface {
    IObjectWrapper fromResource(int resourceId) throws RemoteException;
}
