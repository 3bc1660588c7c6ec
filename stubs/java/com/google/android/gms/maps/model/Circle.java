// Stand-in for Google Play services maps: a circle on the map, working through its circle delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.internal.ICircleDelegate;

/**
 * Unlike the Maps SDK Circle, there is no remove or getter, and remote errors become
 * IllegalStateException rather than RuntimeRemoteException.
 */
public final class Circle {
    private final ICircleDelegate delegate;

    public Circle(ICircleDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCenter(LatLng center) {
        delegate.setCenter(center);
    }

    public void setRadius(double radius) {
        delegate.setRadius(radius);
    }

    public void setVisible(boolean visible) {
        delegate.setVisible(visible);
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Circle && delegate.equalsRemote(((Circle) o).delegate);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        try {
            return delegate.hashCodeRemote();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
