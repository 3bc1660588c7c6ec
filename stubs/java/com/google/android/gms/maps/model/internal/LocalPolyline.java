// Stand-in for Google Play services maps internals: the polyline delegate kept by the stand-in GoogleMap (its state is public for tests).
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike a Google Maps polyline, this stub draws nothing; it only keeps its values and stays in
 * the owner list until remove().
 */
public final class LocalPolyline extends IPolylineDelegate.Stub {
    public final List<LatLng> points;
    public final float width;
    public int color;
    public float zIndex;
    public boolean clickable;
    private final List<LocalPolyline> owner;

    public LocalPolyline(PolylineOptions o, List<LocalPolyline> owner) {
        attachInterface(this, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
        points = new ArrayList<>(o.getPoints());
        width = o.getWidth();
        color = o.getColor();
        this.owner = owner;
        owner.add(this);
    }

    @Override public void remove() { owner.remove(this); }
    @Override public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    @Override public void setColor(int color) { this.color = color; }
    @Override public void setClickable(boolean clickable) { this.clickable = clickable; }
    @Override public boolean equalsRemote(IPolylineDelegate other) { return other == this; }
    @Override public int hashCodeRemote() { return System.identityHashCode(this); }
}
