package com.solravex.vtlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user tick which stops of a route's pickup and drop directions they want alerts for and
 * saves the choices when Done is pressed. onCreate reads the route id extra and builds the drop
 * list, then the pickup list; each build loads stops from the server client, restores the saved
 * selection for that direction and wires checkboxes that edit it. Selections are JSON objects
 * keyed by stop id, stored under pref_alert_stops plus the pref_gapn value, the route id and the
 * direction, 0 for pickup or 1 for drop.
 */
public class SelectStopsActivity extends Activity{

    private ProgressDialog progressDialog;

    private Preferences preferences;
    private String gapnValue;

    private String routeId;

    /**
     * Maps each ticked stop's id to its stop object; has(id) sets the checkbox state.
     */
    JSONObject pickupSelection = new JSONObject();
    JSONObject dropSelection = new JSONObject();

    /**
     * Returns id and tag pairs for the route's stops in server order, or null when the server
     * client returns no points.
     */
    private JSONArray loadStops(String routeId, int direction) {
        final JSONArray stops;

        List<JSONObject> joStopsDataList = VtlibHelper.getServerClient().getRoute(routeId, direction);

        if (joStopsDataList != null && joStopsDataList.size() != 0) {
            stops = new JSONArray();

            for (int sdindex = 0; sdindex < joStopsDataList.size(); sdindex++) {
                JSONObject joStopData = joStopsDataList.get(sdindex);

                // A point without a type counts as type 0 and is left out.
                int pointType = 0;
                try {
                    if(joStopData.has("type"))
                        pointType = joStopData.getInt("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only types 1, 3, 4 and 5 become stops, and only those with a tag; all other
                // types are skipped.
                switch (pointType) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        try {
                            if(joStopData.has("tag")) {
                                String pointName = joStopData.getString("tag");
                                String pointId = joStopData.getString("id");

                                JSONObject joStop = new JSONObject();

                                joStop.put("id", pointId);
                                joStop.put("tag", pointName);

                                stops.put(joStop);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        } else {
            // Null rather than an empty array, so callers must check for it.
            stops = null;
        }

        return stops;
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds one direction's panel: 0 picks the pickup layout, any other value the drop layout,
     * while the selection changes only for 0 or 1.
     */
    private void populateStops(String routeId, final int direction) {

        JSONArray jarr = loadStops(routeId, direction);

        LinearLayout layoutRouteStops = (LinearLayout) findViewById(direction == 0? AppResources.IdRes.layoutPickupRouteStops:AppResources.IdRes.layoutDropRouteStops);

        layoutRouteStops.setVisibility(View.VISIBLE);
        // Clears earlier rows so a second build does not duplicate them.
        layoutRouteStops.removeAllViews();

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Example key: pref_gapn "g", route "r7" and direction 1 give "pref_alert_stopsgr71", the
        // same key Done writes with "1".
        String selectString = VtlibHelper.getPreferenceHelper().getString("pref_alert_stops"+gapnValue+routeId+direction, "");

        // No saved value starts that direction empty; a saved value that fails to parse leaves the
        // current selection as it was.
        if(selectString.isEmpty()) {
            if(direction == 0)
                pickupSelection = new JSONObject();

            if(direction == 1)
                dropSelection = new JSONObject();
        }
        else {
            try {
                if(direction == 0)
                    pickupSelection = new JSONObject(selectString);

                if(direction == 1)
                    dropSelection = new JSONObject(selectString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // the stop list is null when the route has no stops
        for(int i=0;jarr != null && i<jarr.length();i++) {
            try {
                final JSONObject stop = jarr.getJSONObject(i);

                final LinearLayout lay = (LinearLayout) layoutInflater.inflate(AppResources.LayoutRes.list_item_stop, null);

                final TextView txtName = (TextView) lay.findViewById(AppResources.IdRes.txtName);
                final CheckBox chkSelect = (CheckBox) lay.findViewById(AppResources.IdRes.chkSelect);

                final String id = stop.getString("id");

                txtName.setText(stop.getString("tag"));

                // The box is checked before its listener is attached, so restoring the saved state
                // does not write back into the selection.
                if(direction == 0)
                    chkSelect.setChecked(pickupSelection.has(id));

                if(direction == 1)
                    chkSelect.setChecked(dropSelection.has(id));

                chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.v("SettingsActivity","Stop Id "+id);

                        if(direction == 1) {
                            try {
                                // Ticking stores the whole stop under its id and unticking removes
                                // it; nothing is saved until Done.
                                if(isChecked)
                                    dropSelection.put(id, stop);
                                else
                                    dropSelection.remove(id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(direction == 0) {
                            try {
                                if(isChecked)
                                    pickupSelection.put(id, stop);
                                else
                                    pickupSelection.remove(id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                txtName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("SettingsActivity", "Stop Id " + id);
                    }
                });

                layoutRouteStops.addView(lay);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.activity_select_alert_stops);

        preferences = VtlibHelper.getPreferenceHelper();
        gapnValue = preferences.getString("pref_gapn", "");

        Button btnDone = (Button) findViewById(AppResources.IdRes.btnDone);
        TextView txtPickupRouteTitle = (TextView) findViewById(AppResources.IdRes.txtPickupRouteTitle);
        TextView txtDropRouteTitle = (TextView) findViewById(AppResources.IdRes.txtDropRouteTitle);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both directions are saved on Done, even if only one changed; Back leaves without
                // saving.
                VtlibHelper.getPreferenceHelper().putString("pref_alert_stops" + gapnValue + routeId + "0", pickupSelection.toString());
                VtlibHelper.getPreferenceHelper().putString("pref_alert_stops"+gapnValue+routeId+"1", dropSelection.toString());

                finish();
            }
        });

        Intent intent = getIntent();

        if(intent.hasExtra("ExtraRouteName")) {
            String routeName = intent.getStringExtra("ExtraRouteName");
            txtPickupRouteTitle.setText(getString(AppResources.StringRes.PickupRoute) + " " + routeName);
            txtDropRouteTitle.setText(getString(AppResources.StringRes.DropRoute) + " " + routeName);
        }

        if(intent.hasExtra("ExtraRouteId")) {
            routeId = intent.getStringExtra("ExtraRouteId");
            populateStops(routeId, 1);
            // The order does not matter, since each call touches only its own direction's layout
            // and selection.
            populateStops(routeId, 0);
        }
    }
}
