// Stand-in for Google Play services maps: a polyline on the map, working through its polyline delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.internal.IPolylineDelegate;

/**
 * Has no points, width or visibility accessors like the Maps SDK Polyline, and remote errors
 * become IllegalStateException rather than RuntimeRemoteException.
 */
public final class Polyline {
    private final IPolylineDelegate delegate;

    public Polyline(IPolylineDelegate delegate) {
        this.delegate = delegate;
    }

    public void remove() {
        delegate.remove();
    }

    public void setColor(int color) {
        delegate.setColor(color);
    }

    public void setZIndex(float zIndex) {
        delegate.setZIndex(zIndex);
    }

    public void setClickable(boolean clickable) {
        delegate.setClickable(clickable);
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Polyline && delegate.equalsRemote(((Polyline) o).delegate);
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
