// Stand-in for Google Play services places: starts PlaceAutocompleteActivity, where the user enters a place, and reads its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_NAME = "place_name", EXTRA_LATLNG = "place_latlng";

    private PlaceAutocomplete() {
    }

    /** Both modes show the same screen. */
    public static final class IntentBuilder {
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This build never throws. The real builder throws these exceptions when Play services
            // are missing or need repair.
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }

    /** The place of a RESULT_OK answer, null otherwise. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATLNG)) {
            return null;
        }
        final String name = intent.getStringExtra(EXTRA_NAME);
        final LatLng latLng = intent.getParcelableExtra(EXTRA_LATLNG);
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    /** Success when the answer holds a place, else canceled (16). */
    public static Status getStatus(Context context, Intent intent) {
        return getPlace(context, intent) != null ? Status.RESULT_SUCCESS : new Status(16);
    }
}
