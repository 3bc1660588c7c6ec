// Stand-in for Google Play services maps: a marker on the map, working through its marker delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.internal.IMarkerDelegate;

public final class Marker {
    private final IMarkerDelegate delegate;

    public Marker(IMarkerDelegate delegate) {
        this.delegate = delegate;
    }

    public void remove() {
        delegate.a();
    }

    public LatLng getPosition() {
        try {
            return delegate.b();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPosition(LatLng position) {
        delegate.a(position);
    }

    public void setRotation(float rotation) {
        delegate.a(rotation);
    }

    public float getRotation() {
        try {
            return delegate.f();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setVisible(boolean visible) {
        delegate.a(visible);
    }

    public boolean isVisible() {
        try {
            return delegate.d();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void showInfoWindow() {
        delegate.c();
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Marker && delegate.a(((Marker) o).delegate);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        try {
            return delegate.e();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
