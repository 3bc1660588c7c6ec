// Stand-in for Google Play services maps: makes marker images through the factory delegate that MapsInitializer sets.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.internal.BitmapDescriptorFactoryDelegateStub;
import com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate;

public final class BitmapDescriptorFactory {
    private static IBitmapDescriptorFactoryDelegate factory;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapsInitializer; the factory checks and wraps resource ids of the context's resources. */
    public static void initialize(final Context context) {
        BitmapDescriptorFactoryDelegateStub local = new BitmapDescriptorFactoryDelegateStub() {
            @Override
            public IObjectWrapper fromResource(int resourceId) {
                context.getResources().getResourceName(resourceId); // throws for an unknown id
                return new IObjectWrapper.Value(resourceId);
            }
        };
        local.attachInterface(local, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        factory = BitmapDescriptorFactoryDelegateStub.asInterface(local.asBinder());
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        if (factory == null) {
            throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        }
        try {
            return new BitmapDescriptor(factory.fromResource(resourceId));
        } catch (RemoteException e) {
            // The real factory wraps a RemoteException in RuntimeRemoteException; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException(e);
        }
    }
}
