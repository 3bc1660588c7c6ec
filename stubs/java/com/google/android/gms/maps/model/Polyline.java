// Stand-in for Google Play services maps: a polyline on the map, working through its polyline delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.internal.IPolylineDelegate;

public final class Polyline {
    private final IPolylineDelegate delegate;

    public Polyline(IPolylineDelegate delegate) {
        this.delegate = delegate;
    }

    public void remove() {
        delegate.a();
    }

    public void setColor(int color) {
        delegate.a(color);
    }

    public void setZIndex(float zIndex) {
        delegate.a(zIndex);
    }

    public void setClickable(boolean clickable) {
        delegate.a(clickable);
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Polyline && delegate.a(((Polyline) o).delegate);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        try {
            return delegate.b();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
