// Stand-in for Google Play services places: a place picked by the user.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
