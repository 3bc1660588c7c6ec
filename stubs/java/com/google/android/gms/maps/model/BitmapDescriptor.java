// Stand-in for Google Play services maps: a marker image, a handle made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import com.google.android.gms.b.a_2;

public final class BitmapDescriptor {
    private final a_2 image;

    public BitmapDescriptor(a_2 image) {
        this.image = image;
    }

    /** What the descriptor stands for (a drawable resource id) when it was made in this process. */
    public Object getImage() {
        return a_2.Value.unwrap(image);
    }
}
