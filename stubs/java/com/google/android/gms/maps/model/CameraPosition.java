// Stand-in for Google Play services maps: where the map camera looks (target and zoom level).
package com.google.android.gms.maps.model;

/**
 * No tilt, bearing or value equals, unlike the Maps SDK class.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Zoom is kept within the map's 2..21. */
    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
