// Stand-in for Google Play services maps internals: the marker delegate kept by the stand-in GoogleMap (its state is public for tests).
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public final class LocalMarker extends MarkerDelegateStub {
    public LatLng position;
    public final String title;
    /** The icon's drawable resource id, or null for the default marker. */
    public final Object icon;
    public final float anchorU, anchorV;
    public final boolean flat;
    public float rotation;
    public boolean visible = true, infoWindowShown;
    private final List<LocalMarker> owner;

    public LocalMarker(MarkerOptions o, List<LocalMarker> owner) {
        attachInterface(this, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
        position = o.getPosition();
        title = o.getTitle();
        icon = o.getIcon() == null ? null : o.getIcon().getImage();
        anchorU = o.getAnchorU();
        anchorV = o.getAnchorV();
        flat = o.isFlat();
        this.owner = owner;
        owner.add(this);
    }

    @Override public void remove() { owner.remove(this); }
    @Override public void setRotation(float rotation) { this.rotation = rotation; }
    @Override public void setPosition(LatLng position) { this.position = position; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public boolean equalsRemote(IMarkerDelegate other) { return other == this; }
    @Override public LatLng getPosition() { return position; }
    /**
     * The flag is set for any marker with a title, hidden or not, while the Maps SDK shows an info
     * window only for a visible marker.
     */
    @Override public void showInfoWindow() { infoWindowShown = title != null; }
    @Override public boolean isVisible() { return visible; }
    @Override public int hashCodeRemote() { return System.identityHashCode(this); }
    @Override public float getRotation() { return rotation; }
}
