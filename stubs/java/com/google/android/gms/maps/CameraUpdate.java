// Stand-in for Google Play services maps: a camera move made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The position after this move, starting from the given one. */
    CameraPosition applyTo(CameraPosition from) {
        return CameraPosition.fromLatLngZoom(target, zoom == null ? from.zoom : zoom);
    }
}
