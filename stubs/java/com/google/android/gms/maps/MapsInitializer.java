// Stand-in for Google Play services maps: makes the maps classes usable before a map is shown (marker images).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        BitmapDescriptorFactory.initialize(context.getApplicationContext());
        return ConnectionResult.SUCCESS;
    }
}
