// Stand-in for Google Play services maps: a marker image, a handle made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptor {
    private final IObjectWrapper image;

    public BitmapDescriptor(IObjectWrapper image) {
        this.image = image;
    }

    /** What the descriptor stands for (a drawable resource id) when it was made in this process. */
    public Object getImage() {
        return IObjectWrapper.Value.unwrap(image);
    }
}
