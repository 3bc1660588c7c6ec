// Stand-in for Google Play services places: the user enters a place name and its latitude and longitude (code-built screen).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the Google Play services activity, which searches places through the Places service, this
 * stub builds a plain form where the user types a name, latitude and longitude by hand and returns
 * them with no lookup.
 */
public class PlaceAutocompleteActivity extends Activity {
    private EditText name, latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Search a place");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = field(layout, "Place name", InputType.TYPE_CLASS_TEXT);
        latitude = field(layout, "Latitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        longitude = field(layout, "Longitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> pick());
        layout.addView(done);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    /** A name and a valid latitude (-90..90) and longitude (-180..180) give the place; else the wrong field is marked. */
    private void pick() {
        Double lat = number(latitude, 90), lng = number(longitude, 180);
        if (name.getText().toString().trim().isEmpty()) {
            name.setError("Enter a name");
        } else if (lat != null && lng != null) {
            setResult(RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_NAME, name.getText().toString().trim())
                    .putExtra(PlaceAutocomplete.EXTRA_LATLNG, new LatLng(lat, lng)));
            finish();
        }
    }

    private static Double number(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) {
                return value;
            }
        } catch (NumberFormatException e) {
            // marked below
        }
        field.setError("Enter a number from -" + (int) limit + " to " + (int) limit);
        return null;
    }
}
