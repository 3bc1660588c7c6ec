// Stand-in for Google Play services maps internals: the circle delegate kept by the stand-in GoogleMap (its state is public for tests).
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike a Google Maps circle, this stub only keeps its values in fields and draws nothing.
 */
public final class LocalCircle extends CircleDelegateStub {
    public LatLng center;
    public double radius;
    public final int fillColor;
    public final float strokeWidth;
    public boolean visible = true;

    public LocalCircle(CircleOptions o) {
        attachInterface(this, "com.google.android.gms.maps.model.internal.ICircleDelegate");
        center = o.getCenter();
        radius = o.getRadius();
        fillColor = o.getFillColor();
        strokeWidth = o.getStrokeWidth();
    }

    @Override public int hashCodeRemote() { return System.identityHashCode(this); }
    @Override public void setRadius(double radius) { this.radius = radius; }
    @Override public void setCenter(LatLng center) { this.center = center; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public boolean equalsRemote(ICircleDelegate other) { return other == this; }
}
