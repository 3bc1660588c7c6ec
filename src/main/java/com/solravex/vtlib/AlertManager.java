/*
 * Keeps an index of the buses sent in setup data, keyed by each bus's id, and reads two bus labels
 * and the stored pref_gapn value when built. The constructor registers a listener with the shared
 * server client, so the index is rebuilt each time setup data arrives and stays empty until then.
 */
package com.solravex.vtlib;

import android.content.Context;
import android.util.Log;

import com.solravex.connector2.SetupListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager {
    private String pickupBusLabel;
    private String dropBusLabel;
    private String gapnValue;
    private Preferences preferences;

    protected Context context;

    private JSONObject busesById;
    private boolean busesLoaded = false;

    AlertManager(Context context) {
        this.context = context;
        this.busesById = new JSONObject();
        busesLoaded = false;

        pickupBusLabel = context.getString(AppResources.StringRes.PickupBus);
        dropBusLabel = context.getString(AppResources.StringRes.DropBus);

        preferences = VtlibHelper.getPreferenceHelper();
        // Gives an empty string when the preference was never saved.
        gapnValue = preferences.getString("pref_gapn", "");

        SetupListener setupListener = new SetupListener() {
            @Override
            public void onSetupLoaded(String data) {
                Log.v("AlertManager", "onSetupDataRecieved " + data);

                // An empty payload is ignored and the previous index stays.
                if (data.length() > 0) {
                    try {

                        JSONObject setupJo = new JSONObject(data);
                        JSONArray buses = setupJo.getJSONArray("buses");

                        // The index is replaced, not merged, so buses missing from a newer payload
                        // drop out of it.
                        busesById = new JSONObject();

                        if (buses != null) {

                            busesById = new JSONObject();

                            for (int bcount = 0; bcount < buses.length(); bcount++) {
                                // Each bus is parsed in its own try, so one entry without an id
                                // does not stop the rest from being indexed.
                                try {
                                    JSONObject joBus = buses.getJSONObject(bcount);
                                    String vehicleId = joBus.getString("id");
                                    // A repeated id overwrites the earlier entry.
                                    busesById.put(vehicleId, joBus);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSetupFailed(String response) {

            }
        };

        // register for setup response
        VtlibHelper.getServerClient().setSetupListener(setupListener);
    }
}
