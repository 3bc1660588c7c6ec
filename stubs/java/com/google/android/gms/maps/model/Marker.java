// Stand-in for Google Play services maps: a marker on the map, working through its marker delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.internal.IMarkerDelegate;

/**
 * Offers only a small part of the Maps SDK Marker (no title, snippet, icon, tag or alpha setters),
 * and remote errors become IllegalStateException instead of RuntimeRemoteException.
 */
public final class Marker {
    private final IMarkerDelegate delegate;

    public Marker(IMarkerDelegate delegate) {
        this.delegate = delegate;
    }

    public void remove() {
        delegate.remove();
    }

    public LatLng getPosition() {
        try {
            return delegate.getPosition();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPosition(LatLng position) {
        delegate.setPosition(position);
    }

    public void setRotation(float rotation) {
        delegate.setRotation(rotation);
    }

    public float getRotation() {
        try {
            return delegate.getRotation();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setVisible(boolean visible) {
        delegate.setVisible(visible);
    }

    public boolean isVisible() {
        try {
            return delegate.isVisible();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void showInfoWindow() {
        delegate.showInfoWindow();
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Marker && delegate.equalsRemote(((Marker) o).delegate);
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
