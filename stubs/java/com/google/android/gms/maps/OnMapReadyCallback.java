// Stand-in for Google Play services maps: told when a map fragment's GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
