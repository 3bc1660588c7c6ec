// Stand-in for Google Play services location: told each location the fused location provider reports.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
