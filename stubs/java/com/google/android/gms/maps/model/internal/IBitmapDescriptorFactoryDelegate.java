// Stand-in for Google Play services maps internals: the bitmap descriptor factory delegate.
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBitmapDescriptorFactoryDelegate extends IInterface {
    com.google.android.gms.b.a_2 fromResource(int resourceId) throws RemoteException;
}
