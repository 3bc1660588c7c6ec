/*
 * Connects the app to one agency's realtime database and to its HTTP services.
 * initializeConnection must run first: it decodes a connection code into the static firebaseId,
 * apiBaseUrl and serviceBaseUrl and the agencyId field, which nearly every other method joins into
 * a URL. connectFirebase then sets the static rootRef that the listener and write methods
 * dereference. Reads and writes go either through rootRef or as REST calls ending in ".json" on
 * the app-wide Volley queue from TheApp.getRequests(), with results returned through the passed
 * callbacks. Setup data is cached in prefs per agency and fetched again whenever
 * "UBct/update/setup" differs from the stored timestamp. The endpoint fields and rootRef are
 * static, so all instances share them and the last initialization wins.
 */
package com.solravex.connector;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.FirebaseListener;
import com.solravex.callbacks.JsonArrayListener;
import com.solravex.callbacks.ResultListener;
import com.solravex.callbacks.StateListener;
import com.solravex.callbacks.StringOrArrayListener;
import com.solravex.util.cipher.XorCodec;
import com.solravex.util.date.DateFormatter;
import com.solravex.util.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolraVexConnector {
    private static final String TAG = "SolraVexConnector";
    /**
     * Database name read from the decoded token's "fbid"; logout sets it back to null, and most
     * REST methods return without calling anything while it is null or empty.
     */
    private static String firebaseId = null;
    private static String apiBaseUrl = null;
    /**
     * Set only when the decoded token carries "asid"; otherwise it keeps whatever value it had
     * before, which may be null.
     */
    private static String serviceBaseUrl = null;
    /**
     * Comes from the constructor rather than the token, so fetchToken, getGapnFirebase and postGcs
     * can run before any connection exists.
     */
    private static String baseUrl = null;
    /**
     * Root reference under the agency path, set by connectFirebase; every call that does
     * rootRef.child(...) needs initializeConnection to have reached connectFirebase first.
     */
    private static Firebase rootRef = null;
    private String agencyId = null;
    private String adminId = null;
    private String userId = null;
    /**
     * Held so the asynchronous user-type check in initializeConnection can report back after the
     * method has returned.
     */
    private ConnectionListener connectionCallback = null;
    /**
     * Set by fetchToken and also used by getGapnFirebase for its failures, so those failures are
     * silent unless fetchToken has been called earlier.
     */
    private MessageListener tokenCallback = null;
    private StatusListener setupListener = null;
    private FlagListener flagListener = null;
    private EventListener deviceListener = null;
    private PrefsStore prefs = null;
    private Context context = null;
    /**
     * Caches roots by "fbid_gapn" so that connecting again to the same agency reuses the reference
     * and does not attach updateListener a second time.
     */
    HashMap<String, Firebase> firebaseRefs = new HashMap<>();

    /**
     * Acts only on the "setup" child; any other key is ignored. value must be a Long. With a
     * stored timestamp of 0 (never cached) and a database value of 1500, the two differ and
     * fetchSetupData runs.
     */
    private void handleUpdate(String key, Object value) {
        switch (key) {
            case "setup":
                long lngTimeStamp = (long) value;
                long lngCurrentTimestamp = prefs.getLongValue("SolraVexPrefSetupDataTimestamp" + agencyId, 0L);
                Log.v(TAG, "executeUpdateCommand lngTimeStamp  " + lngTimeStamp + " lngCurrentTimestamp " + lngCurrentTimestamp);
                // The test is inequality, not greater-than, so an older timestamp in the database
                // also triggers a reload.
                if (lngTimeStamp != lngCurrentTimestamp){
                    fetchSetupData();
                }
                break;
            default:
                break;
        }
    }

    private Handler handler = new Handler();

    /**
     * Attached to "UBct/update" in connectFirebase. Firebase raises onChildAdded for children that
     * already exist when a listener is attached, so a new connection checks the setup timestamp at
     * once, and onChildChanged catches later broadcasts such as the one syncSetupData writes.
     */
    ChildEventListener updateListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            String key = snapshot.getKey();
            Object value = snapshot.getValue();
            handleUpdate(key, value);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            String key = snapshot.getKey();
            Object value = snapshot.getValue();
            handleUpdate(key, value);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    /**
     * Forwards only value changes, passing each child key with its Boolean value to flagListener;
     * added and removed children produce no callback.
     */
    ChildEventListener loginStateListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String s) {

        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String s) {
            String strDevice = snapshot.getKey();
            Boolean blnLoginState = snapshot.getValue(Boolean.class);
            Log.v(TAG, "mFirebaseVehiclesLoginStateListener onChildChanged " + strDevice + " blnLoginState " + blnLoginState);
            if (flagListener != null) {
                flagListener.onFlagChanged(strDevice, blnLoginState);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Points are maps whose "a" and "o" entries are passed to GeoUtils as latitude and longitude;
     * both entries must be stored as doubles for the casts to succeed.
     */
    private float distanceBetween(Map pt1, Map pt2) {
        double dblLatitude1 = (double) pt1.get("a");
        double dblLongitude1 = (double) pt1.get("o");
        double dblLatitude2 = (double) pt2.get("a");
        double dblLongitude2 = (double) pt2.get("o");
        return GeoUtils.distanceBetween(dblLatitude1, dblLongitude1, dblLatitude2, dblLongitude2);
    }

    /**
     * Requests setup data from the "admin" service with service=gsd. An admin sends a fixed id
     * value, and any other user sends userId. The reply goes to setupListener; a Volley error goes
     * to onSetupFailed.
     */
    private void fetchSetupData() {
        String strServiceUrl = "";
        if (isAdmin()) {
            strServiceUrl = apiBaseUrl + "admin/?service=gsd&gapn=" + agencyId + "&id=" + "YOUR_SERVICE_PASSWORD";
        } else {
            strServiceUrl = apiBaseUrl + "admin/?service=gsd&gapn=" + agencyId + "&id=" + userId;
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strServiceUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing "timestamp" leaves 0, which is then cached as the stored
                        // timestamp.
                        long timestamp = 0;
                        try {
                            timestamp = response.getLong("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only a reply containing "buses" is cached, so a reply without it still
                        // reaches the listener but is not stored, and the next setSetupListener
                        // call fetches again.
                        if (response.has("buses")) {
                            prefs.putLongValue("SolraVexPrefSetupDataTimestamp" + agencyId, timestamp);
                            prefs.putStringValue("SolraVexPrefSetupData" + agencyId, response.toString());
                        }
                        if (setupListener != null) {
                            setupListener.onSetupLoaded(response.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (setupListener != null) {
                    setupListener.onSetupFailed(error.getMessage());
                }
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Leaves prefs and context null, so any method that reads or writes prefs needs the
     * two-argument constructor.
     */
    public SolraVexConnector() {

    }

    public SolraVexConnector(Context context, String strBaseUrl) {
        baseUrl = strBaseUrl;
        this.context = context;
        // Firebase needs the Android context before any Firebase reference is built, which is why
        // this call comes before connectFirebase can run.
        Firebase.setAndroidContext(this.context);
        prefs = TheApp.getStorage();
    }

    /**
     * Sends each "DDev" child to deviceListener, the key with its map of fields: onEvent for
     * existing or newly added devices, and onEventChanged for updates. deviceListener is checked
     * at callback time, so events that arrive while it is null are dropped.
     */
    private ChildEventListener devEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            if (deviceListener != null) {
                String strDevice = snapshot.getKey();
                Log.v(TAG, "mDDevListener onChildAdded " + strDevice);
                HashMap deviceData = snapshot.getValue(HashMap.class);
                deviceListener.onEvent(strDevice, deviceData);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            if (deviceListener != null) {
                String strDevice = snapshot.getKey();
                Log.v(TAG, "mDDevListener onChildChanged " + strDevice);
                Map deviceData = snapshot.getValue(HashMap.class);
                deviceListener.onEventChanged(strDevice, deviceData);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    /**
     * The caller appends the id. Before initialization or after logout, string concatenation makes
     * the result begin with "null".
     */
    public static String getPpsQueryUrl() {
        return apiBaseUrl + "pps/?id=";
    }

    public static String getPpsUrl() {
        return apiBaseUrl + "pps/";
    }

    /**
     * Must receive the same listener instance that setDevListener attached, and rootRef must be
     * set.
     */
    public void detachDevListener() {
        rootRef.child("DDev").removeEventListener(devEventListener);
    }

    /**
     * The cached setup for this agency is cleared first. The method then reads "DLin" once and
     * deletes every device key missing from ary_devices. Last it writes lngNewUpdateTime to
     * "UBct/update/setup", which makes every connected updateListener, this one included, fetch
     * setup again. Example: ary_devices ids A and B with DLin keys A and C removes C from DLoc,
     * DLin, DCmd, DDev and DRsp.
     */
    public void syncSetupData(final long lngNewUpdateTime, final JSONArray ary_devices) {
        prefs.removeValue("SolraVexPrefSetupData" + agencyId);
        prefs.removeValue("SolraVexPrefSetupDataTimestamp" + agencyId);
        ValueEventListener vehicleListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                JSONObject found_vehicles = new JSONObject();
                // A null array leaves found_vehicles empty, so every key under DLin is deleted.
                if (ary_devices != null) {
                    for (int i = 0; i < ary_devices.length(); i++) {
                        try {
                            JSONObject vehicles = ary_devices.getJSONObject(i);
                            String id = vehicles.getString("id");
                            found_vehicles.put(id, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Map<String, Object> map = snapshot.getValue(HashMap.class);
                if (map != null) {
                    Set<String> keys = map.keySet();
                    for (String key_db : keys) {
                        if (!found_vehicles.has(key_db)) {
                            rootRef.child("DLoc").child(key_db).setValue(null);
                            rootRef.child("DLin").child(key_db).setValue(null);
                            rootRef.child("DCmd").child(key_db).setValue(null);
                            rootRef.child("DDev").child(key_db).setValue(null);
                            rootRef.child("DRsp").child(key_db).setValue(null);
                        }
                    }
                }
                rootRef.child("DLin").removeEventListener(this);
                // Runs after the deletes are queued. Because the local timestamp was removed
                // above, the local comparison is against 0 and a reload follows for any nonzero
                // time.
                rootRef.child("UBct").child("update").child("setup").setValue(lngNewUpdateTime);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }

        };
        rootRef.child("DLin").addListenerForSingleValueEvent(vehicleListener);
    }

    /**
     * REST read of the whole "DLoc" node. Errors are dropped, and a missing firebaseId returns at
     * once, so in those cases callback never runs.
     */
    public void getLocations(Response.Listener<JSONObject> callback) {
        if ((SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DLoc.json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                callback, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Has no guard, so it depends on initializeConnection having set firebaseId and agencyId.
     */
    public void getAriConfig(Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DBct/Config/ARI.json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }



    /**
     * Turns the "DReg" object into an array: each child object gets its key copied into an "id"
     * field. A child whose value is not an object is skipped. Order follows JSONObject key
     * iteration, which is not fixed. On error the listener is not called; the failure is only
     * logged.
     */
    public void getRegistrations(final JsonArrayListener listener) {
        if ((this.agencyId == null) || this.agencyId.isEmpty() || (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DReg.json/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Iterator<String> iterator = response.keys();
                        JSONArray jArry_Devices = new JSONArray();
                        while (iterator.hasNext()) {
                            String strKey = iterator.next();

                            try {
                                JSONObject jsobject_Devices = response.getJSONObject(strKey);
                                jsobject_Devices.put("id",strKey);
                                jArry_Devices.put(jsobject_Devices);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onJsonArray(jArry_Devices);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v(TAG, "Loc post failed  " + error.toString());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * POSTs the agency and the REST URL of its "Data/Parents" node to the service's "parents/"
     * endpoint. When the guard fails the callback is never called, neither onSuccess nor
     * onFailure.
     */
    public void postParents(final StateListener callback) {
        if ((SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty() ||
                (this.agencyId == null) || this.agencyId.isEmpty()) {
            return;
        }
        String strUrl = SolraVexConnector.serviceBaseUrl + "parents/";
        JSONObject joPost = new JSONObject();
        try {
            joPost.put("gapn", this.agencyId);
            joPost.put("data_url", "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/Parents.json");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, strUrl, joPost,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onSuccess();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFailure();
                }
            });
            TheApp.getRequests().add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * A cached setup string is delivered synchronously, before this method returns, and otherwise
     * a fetch is started. callback must be non-null, since it is dereferenced on the cached path.
     */
    public void setSetupListener(StatusListener callback) {
        setupListener = callback;
        String strSetupData = prefs.getStringValue("SolraVexPrefSetupData" + agencyId, "");
        if (strSetupData.length() > 0) {
            setupListener.onSetupLoaded(strSetupData);
        } else {
            fetchSetupData();
        }
    }

    /**
     * Clears the listener only when the same instance is passed in, so a stale listener cannot
     * remove the one that replaced it.
     */
    public void removeSetupListener(StatusListener callback) {
        if (setupListener == callback) {
            setupListener = null;
        }
    }

    /**
     * Needs rootRef. The shared devEventListener is attached again on every call, and
     * detachDevListener removes it.
     */
    public void setDevListener(EventListener lsnEventListener) {
        deviceListener = lsnEventListener;
        rootRef.child("DDev").addChildEventListener(devEventListener);
    }

    /**
     * One-time read of "Data/Vehicles". A missing node gives the callback a null map, and a
     * cancelled read never calls it.
     */
    public void getVehicles(final MapListener callback) {
        rootRef.child("Data/Vehicles").addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.v(TAG, snapshot.toString());
                HashMap<String, Object> vehicles = (HashMap<String, Object>) snapshot.getValue();
                callback.onMap(vehicles);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }


    public void clearLog(String vehicle) {
        rootRef.child("DLog").child(vehicle).setValue(null);
    }



    /**
     * Writes an empty string rather than removing the key, because getVehicleRoute treats an empty
     * value as "nothing cached". The key joins the id and the type directly: vehicle "12" with
     * type 0 gives "pref_vehicle_route120".
     */
    public void clearVehicleRoute(String strVehicle_id, int intRouteType) {
        prefs.putStringValue("pref_vehicle_route" + strVehicle_id + intRouteType, "");
    }

    /**
     * Type 0 writes "proute" and any other value writes "droute". The same id goes both to the
     * broadcast node under UBct/update and to the vehicle's own DCnf config.
     */
    public void setRoute(String vehicleId, int routeType, long routeId) {
        if (routeType == 0) {
            rootRef.child("UBct").child("update").child("proute").child(vehicleId).setValue(routeId);
            rootRef.child("DCnf").child(vehicleId).child("rut").child("proute").setValue(routeId);
        } else {
            rootRef.child("UBct").child("update").child("droute").child(vehicleId).setValue(routeId);
            rootRef.child("DCnf").child(vehicleId).child("rut").child("droute").setValue(routeId);
        }
    }

    /**
     * The callback may fire twice: once at once with the cached route, if there is one, and again
     * when the network reply arrives. The cached path calls callback without a null check, so a
     * null callback works only when nothing is cached.
     */
    public void getVehicleRoute(final String strVehicle_id, final int intRouteType, final ResponseListener callback) {
        String strPreviousVehicleRoute = prefs.getStringValue("pref_vehicle_route" + strVehicle_id + intRouteType, "");
        if (strPreviousVehicleRoute.length() > 0) {
            try {
                JSONObject joResponse = new JSONObject(strPreviousVehicleRoute);
                callback.onResponse(strVehicle_id, intRouteType, joResponse);
            } catch (JSONException e) {
                // A corrupt cached string is only logged; the network request below still runs.
                e.printStackTrace();
            }
        }

        String strUrl = SolraVexConnector.serviceBaseUrl + "routes/?gapn=" + this.agencyId + "&id=" + strVehicle_id + "&type=" + intRouteType;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            // The cache is refreshed only when a callback exists, so calling with
                            // a null callback never updates the stored route.
                            prefs.putStringValue("pref_vehicle_route" + strVehicle_id + intRouteType, response.toString());
                            callback.onResponse(strVehicle_id, intRouteType, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Writes the given time to the device's "DCmd/png" child. It returns silently before
     * connection or for an empty vehicle id.
     */
    public void setPngTimestamp(String vehicle, long timestamp) {
        if ((rootRef == null) || (vehicle == null) || vehicle.isEmpty()) {
            return;
        }
        rootRef.child("DCmd").child(vehicle).child("png").setValue(timestamp);
    }

    /**
     * Reads one day of trace points for a vehicle; the day is the child named by the time's month,
     * day and year digits. Each point is compared with the last kept point, not the last seen one.
     * Example: P2 is 30 from P1 and P3 is 60 from P1, so P1 and P3 are kept. A slow drift is kept
     * once the total passes the threshold.
     */
    public void getTraces(String vehicle, long time, final ListCallback callback) {
        String strTime = DateFormatter.format(time, "MMddyyyy");
        rootRef.child("Data/Traces").child(strTime).child(vehicle).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<Map<String, Object>> traces = new ArrayList<Map<String, Object>>();
                for (DataSnapshot pointSnapshot : snapshot.getChildren()) {
                    Map<String, Object> point = (Map<String, Object>) pointSnapshot.getValue();
                    // Keep a point only when it is more than 50 away from the last kept one
                    if ((traces.size() == 0) || (distanceBetween(traces.get(traces.size() - 1), point) > 50.0f)) {
                        traces.add(point);
                    }
                }
                callback.onResult(traces);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * REST read of one stop under "DStp". The stop id is put into the path as given.
     */
    public void getStopTimes(String strStop, final Response.Listener<JSONObject> listener, final Response.ErrorListener errListener) {
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DStp/" + strStop + ".json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * The caller owns the listener and must pass the same instance and key to
     * removeResponseListener to stop its events.
     */
    public void addResponseListener(String dev_key, ChildEventListener lsnEventListener) {
        if ((rootRef == null) || (lsnEventListener == null) || (dev_key == null) || dev_key.isEmpty()) {
            return;
        }
        rootRef.child("DRsp").child(dev_key).addChildEventListener(lsnEventListener);
    }

    /**
     * Keyed by the gapn found inside the decoded token, while getGapnFirebase looks up the strGapn
     * argument, so it hits the cache only when the two are equal.
     */
    private HashMap<String, Firebase> gapnFirebases = new HashMap<>();

    /**
     * Returns a root reference for another agency. A cached one is delivered synchronously;
     * otherwise a token is fetched with service=gct, decoded, and its "fbid" and "gapn" build the
     * database URL. Every failure goes to tokenCallback, never to callback, so callback is called
     * only on success.
     */
    public void getGapnFirebase(final String strGapn, final FirebaseListener callback) {
        if (gapnFirebases.containsKey(strGapn)) {
            callback.onFirebase(gapnFirebases.get(strGapn));
        } else {
            final String strUrl = baseUrl + "b64gapn/?service=gct&gapn=" + strGapn;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String token = null;
                            try {
                                token = response.getString("token");
                            } catch (JSONException e) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenFailed();
                                }
                                e.printStackTrace();
                                return;
                            }
                            // The reply's token is decoded with a fixed key, and the result must
                            // be JSON carrying "fbid" and "gapn"; anything else falls into the
                            // catch below.
                            token = XorCodec.decodeWithKey(token, "YOUR_TOKEN_KEY");

                            try {
                                JSONObject joToken = new JSONObject(token);
                                String fbid = joToken.getString("fbid");
                                String gapn = joToken.getString("gapn");

                                String strDataUrl = "https://" + fbid + ".firebaseio.com/" + gapn + "/";
                                Firebase gapnFirebase = new Firebase(strDataUrl);
                                gapnFirebases.put(gapn, gapnFirebase);
                                callback.onFirebase(gapnFirebase);

                            } catch (JSONException e) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenFailed();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (tokenCallback != null) {
                        tokenCallback.onTokenFailed();
                    }
                }
            });
            TheApp.getRequests().add(jsObjRequest);
        }
    }

    /**
     * The reply is cached per agency and asid before it is passed on. On a network error the
     * callback gets an empty JSONObject, so it runs exactly once either way.
     */
    public void getAlertSchedule(final String strAsid, final JsonCallback callback) {
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DCnf/" + strAsid + "/asc.json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        prefs.putStringValue("pref_alert_schedule" + agencyId + strAsid, response.toString());
                        callback.onResult(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult(new JSONObject());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Does nothing when there is no connection. The value is stored as given under the device's
     * "DCnf/sgn".
     */
    public void setSignal(String strDeviceID, Object value) {
        if (rootRef != null) {
            rootRef.child("DCnf").child(strDeviceID).child("sgn").setValue(value);
        }
    }

    /**
     * Decodes the code with the fixed key and reads "aetr", "fbid", "gapn", "admin" and "aeid".
     * All are required, since getString throws when a key is missing; "asid" is optional. Fields
     * are assigned one by one, so a parse failure partway through leaves the earlier ones set.
     * Failures end in connectionCallback.onError.
     */
    public void initializeConnection(final String user, String code, final ConnectionListener callback) {
        connectionCallback = callback;
        code = XorCodec.decodeWithKey(code, "YOUR_TOKEN_KEY");
        try {
            JSONObject joToken = new JSONObject(code);
            Log.v("initializeConnection", joToken.toString());
            // The value is discarded; the call serves only to make a token without "aetr" fail.
            joToken.getString("aetr");


            SolraVexConnector.firebaseId = joToken.getString("fbid");
            this.agencyId = joToken.getString("gapn");
            this.adminId = joToken.getString("admin");
            this.userId = user;
            SolraVexConnector.apiBaseUrl = "https://" + joToken.getString("aeid") + ".appspot.com/";
            if (joToken.has("asid")) {
                try {
                    SolraVexConnector.serviceBaseUrl = "https://" + joToken.getString("asid") + ".appspot.com/";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The admin skips the user-type check and connects at once; any other user waits for
            // the "gut" reply.
            if (isAdmin()) {
                connectFirebase();
            } else {
                getUserType(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jObjUserType) {
                        // A missing "usertype" stays 0 and a missing "abca" stays false, so a
                        // reply lacking both ends in onAccessDenied.
                        int usertype = 0;
                        try {
                            usertype = jObjUserType.getInt("usertype");
                        } catch (JSONException e) { e.printStackTrace(); }
                        boolean blnAbca = false;
                        try {
                            blnAbca = jObjUserType.getBoolean("abca");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Access is granted when "abca" is true or usertype is exactly 3; for
                        // example usertype 2 with abca false is denied.
                        if (blnAbca || (usertype == 3)) {
                            connectFirebase();
                        } else {
                            connectionCallback.onAccessDenied();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        connectionCallback.onError();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            connectionCallback.onError();
        }
    }

    /**
     * Reuses the root cached for this database and agency. On first use it creates the root and
     * attaches updateListener once. On reuse it calls Firebase.goOnline so the shared client
     * connects again if it was taken offline. onConnected is called synchronously with the admin
     * flag.
     */
    private void connectFirebase() {
        rootRef = firebaseRefs.get(firebaseId + "_" + agencyId);

        if (rootRef == null) {
            rootRef = new Firebase("https://" + firebaseId + ".firebaseio.com/" + agencyId + "/");
            rootRef.child("UBct").child("update").addChildEventListener(updateListener);
            firebaseRefs.put(firebaseId + "_" + agencyId, rootRef);
        } else {
            Firebase.goOnline();
        }
        connectionCallback.onConnected(isAdmin());
    }

    /**
     * Stores callback as tokenCallback, which getGapnFirebase also reports through, and sets
     * userId. The token is passed on as received, without decoding.
     */
    public void fetchToken(String gapn, String user, final MessageListener callback) {
        tokenCallback = callback;
        userId = user;
        String strUrl = baseUrl + "b64gapn/?service=gct&gapn=" + gapn;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String token = response.getString("token");
                            tokenCallback.onTokenReceived(token);
                        } catch (JSONException e) {
                            tokenCallback.onTokenFailed();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tokenCallback.onTokenFailed();
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }



    /**
     * Sends two independent requests whose replies can arrive in either order. The route reply
     * goes to onResult, and the stop summary goes to onResults as a list sorted by "ent". Only the
     * summary's errors reach onError.
     */
    public void getVehicleStops(String strVehicle_id, String strDate, final String strType, final ResultListener callback) {

        // Route of the vehicle
        int int_type = (strType.compareTo("d") == 0) ? 1 : 0;
        String strRouteUrl = SolraVexConnector.serviceBaseUrl + "routes/?gapn=" + this.agencyId + "&id=" + strVehicle_id + "&type=" + int_type;
        JsonObjectRequest jsArrayRequestRoute = new JsonObjectRequest(strRouteUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Stop summary of the vehicle
        String strUrl = SolraVexConnector.serviceBaseUrl + "vees/?id=" + strVehicle_id + "&type=" + strType + "&gapn=" + this.agencyId + "&date=" + strDate;
        JsonObjectRequest jsArrayRequest = new JsonObjectRequest(strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject stops = response.getJSONObject("stops");
                            ArrayList<JSONObject> results = new ArrayList<>();
                            Iterator<String> keyIterator = stops.keys();
                            while (keyIterator.hasNext()) {
                                String strKey = keyIterator.next();
                                Object data = stops.get(strKey);
                                if (data instanceof JSONObject) {
                                    JSONObject vehicleStop = stops.getJSONObject(strKey);
                                    // A stop with no entry time sorts by its exit time instead.
                                    // For example, a stop with only ext 600 comes before one with
                                    // ent 900. A stop with neither throws, so the whole list is
                                    // dropped and no callback runs.
                                    if (!vehicleStop.has("ent")) {
                                        vehicleStop.put("ent", vehicleStop.getLong("ext"));
                                    }
                                    results.add(vehicleStop);
                                }
                            }
                            // Sorts in ascending order of "ent".
                            Collections.sort(results, new Comparator<JSONObject>() {
                                private long compareEntries(JSONObject entry1, JSONObject entry2) {
                                    long diff = 0;
                                    try {
                                        diff = entry1.getLong("ent") - entry2.getLong("ent");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return diff;
                                }

                                @Override
                                public int compare(JSONObject object1, JSONObject object2) {
                                    return (int) compareEntries(object1, object2);
                                }
                            });
                            callback.onResults(results);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.getMessage());
            }
        });
        TheApp.getRequests().add(jsArrayRequestRoute);
        TheApp.getRequests().add(jsArrayRequest);
    }

    /**
     * Passes the reply's "stops" array to the callback. A reply without it is only logged, so
     * neither callback method runs.
     */
    public void getRouteStops(String strRouteID, String strDate, String strType, final StringOrArrayListener callback) {
        String strUrl = SolraVexConnector.serviceBaseUrl + "rbsl/?id=" + strRouteID + "&type=" + strType + "&gapn=" + this.agencyId
                + "&date=" + strDate;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jArrayStops = response.getJSONArray("stops");
                            callback.onJsonArray(jArrayStops);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.getMessage());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Adds "pwd" and "gapn" to the caller's own object before sending. With a non-null body, this
     * JsonObjectRequest constructor sends a POST. The result is only logged.
     */
    public void postAlert(String gapn, JSONObject joPost) {
        try {
            joPost.put("pwd", "YOUR_SERVICE_PASSWORD");
            joPost.put("gapn", gapn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String strUrl = SolraVexConnector.serviceBaseUrl + "alert/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, joPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(TAG, "Alerts posting successful  " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v(TAG, "Alerts posting failed  " + error.toString());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * PATCH merges the given fields into the parent's node. An empty or null key becomes "-", so
     * the write goes to a child named "-" and never to the whole Parents node.
     */
    public void postParent(String key, JSONObject joPost, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        if ((SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty() ||
                (this.agencyId == null) || this.agencyId.isEmpty()) {
            return;
        }

        if ((key == null) || key.isEmpty()) {
            key = "-";
        }
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/Parents/" + key + ".json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, strUrl, joPost,
                listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * PATCH replaces only the "asc" and "als" children of the device config and keeps its other
     * children. org.json drops a key when put is given null, so a null schedule or alert object
     * leaves that child as it is. A failed guard returns without calling the callback.
     */
    public void postLocationConfig(final String strDevice, JSONObject joSchedule, JSONObject joAlerts, StateListener callback) {
        if ((strDevice == null) || strDevice.isEmpty() ||
                (this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DCnf/" + strDevice + ".json";
        JSONObject joPost = new JSONObject();
        try {
            joPost.put("asc", joSchedule);
            joPost.put("als", joAlerts);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, strUrl, joPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure();
                Log.v(TAG, "Loc post failed  " + error.toString());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Runs as a transaction, so Firebase retries it when another client changes the value at the
     * same time. If the stored value is missing or already equals the request, it becomes 4;
     * otherwise it becomes the request. Example: asking for true (1) turns 0 into 1, 1 into 4, and
     * 4 into 1.
     */
    public void setGpsState(String vehicle, boolean blnState) {
        final long vlngState = blnState ? 1 : 0;
        rootRef.child("DCmd").child(vehicle).child("gps").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(4);
                } else {
                    // The stored value must be a Long for this cast to succeed.
                    if ((long) mutableData.getValue() == vlngState) {
                        mutableData.setValue(4);
                    } else {
                        mutableData.setValue(vlngState);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Reads "DMac" when the device is given by MAC address and "DRsp" otherwise; the id goes into
     * the path as given.
     */
    public void getResponse(String strDevice, boolean isMacAddress, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String strUrl = "";
        if (isMacAddress) {
            strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DMac/" + strDevice + ".json";
        } else {
            strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DRsp/" + strDevice + ".json";
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null, listener, errorListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Writes state 2 for a plain login and 3 for a provisioning login to the code's "DReg" entry.
     * The body is built before the guard, but a failed guard returns without any callback.
     */
    public void setLoginState(String strCodeResult, boolean blnIsProvision, final StateListener listener) {
        JSONObject jsRegStatus = new JSONObject();
        try {
            if (!blnIsProvision) {
                jsRegStatus.put("state", 2);
            } else {
                jsRegStatus.put("state", 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((strCodeResult == null) || strCodeResult.isEmpty() ||
                (this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DReg/" + strCodeResult + ".json/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, strUrl, jsRegStatus,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure();
                Log.v(TAG, " " + error.toString());
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Adds "pwd" and this connection's agency to the caller's object, then POSTs it to the
     * service's "send2vt/" endpoint.
     */
    public void sendAnnouncement(JSONObject jObjPost, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {

        try {
            jObjPost.put("pwd", "YOUR_SERVICE_PASSWORD");
            jObjPost.put("gapn", this.agencyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Sending announceMessage");
        String strUrl = SolraVexConnector.serviceBaseUrl + "send2vt/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, jObjPost, listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * REST read of the whole "DGcm" node. Errors are dropped, so callback runs only on success.
     */
    public void getGcmTokens(Response.Listener<JSONObject> calback) {
        if ((SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty() ||
                (this.agencyId == null) || this.agencyId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DGcm.json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null,
                calback, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Reads the same "Data/Admin/API" node that postApi replaces.
     */
    public void getApiData(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if ((this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/Admin/API.json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null, listener, errorListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Uses the company id passed in rather than agencyId, so it can fetch a report for any gapn.
     */
    public void getExcelReport(String strCompanyid, Response.Listener<JSONObject> excelListener, Response.ErrorListener errorListener) {
        final String strUrl = apiBaseUrl + "excel/?gapn=" + strCompanyid;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null, excelListener, errorListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    public void removeResponseListener(String dev_key, ChildEventListener lsnEventListener) {
        if ((rootRef == null) || (lsnEventListener == null) || (dev_key == null) || dev_key.isEmpty()) {
            return;
        }
        rootRef.child("DRsp").child(dev_key).removeEventListener(lsnEventListener);
    }

    /**
     * PATCH merges fields into one card's node under "Data/NFC"; strCardID is not checked, so an
     * empty id puts the merge on "Data/NFC" itself.
     */
    public void postNfc(String strCardID, JSONObject joPost, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        if ((this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }
        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/NFC/" + strCardID + ".json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, strUrl, joPost,
                listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }



    /**
     * Adds this connection's gapn to the caller's object and POSTs it to the same "routes/" path
     * that getVehicleRoute reads with GET.
     */
    public void uploadRoutes(JSONObject jObjParam, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            jObjParam.put("gapn", this.agencyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Uploading Routes  " + jObjParam.toString());
        String strUrl = SolraVexConnector.serviceBaseUrl + "routes/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, jObjParam, listener, errorListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * True only when both ids are non-null and identical. For strings, compareTo returning 0 means
     * the same as equals.
     */
    public boolean isAdmin() {
        return ((this.userId != null) && (this.adminId != null) && (this.userId.compareTo(this.adminId) == 0));
    }

    /**
     * Clears firebaseId, apiBaseUrl and agencyId, so the guarded REST methods return early
     * afterwards. rootRef, serviceBaseUrl, userId and adminId keep their values.
     */
    public void logout() {
        firebaseId = null;
        apiBaseUrl = null;
        agencyId = null;
    }

    /**
     * Asks the admin service (service=gut) for this user's type; initializeConnection reads
     * "usertype" and "abca" from the reply.
     */
    public void getUserType(Response.Listener<JSONObject> response, Response.ErrorListener error) {
        String strUrl = apiBaseUrl + "/admin/?service=gut&gapn=" + this.agencyId + "&id=" + this.userId;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, null, response, error);
        TheApp.getRequests().add(jsObjRequest);

    }

    /**
     * Uses AppPrefs rather than the prefs field; the local variable hides the field. A null
     * agencyId is filled from "pref_gapn" and may become "". The target URL is stored per agency
     * under "pref_api_students_list_import_url".
     */
    public void getStudentList(final String route_id, Response.Listener<String> response, Response.ErrorListener error) {
        AppPrefs prefs = TheApp.getPrefs();

        if (agencyId == null)
            agencyId = prefs.load("pref_gapn", "");

        String strUrl = prefs.load("pref_api_students_list_import_url" + agencyId, "");
        final Map<String, String> params = new HashMap<>();
        params.put("route_id", route_id);
        params.put("gapn",agencyId);


        Log.v(TAG, "getStudentList strUrl " + strUrl);

        // Form-encoded POST carrying the route and agency
        StringRequest sr = new StringRequest(Request.Method.POST, strUrl, response, error) {
            // Volley form-encodes these pairs into the POST body, giving route_id and gapn fields.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded";
            }
        };
        // With 5000 ms, 2 retries and backoff 2.0, Volley grows the timeout by the timeout times
        // the multiplier: 5000, then 15000, then 45000 ms, over three attempts in all.
        sr.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));

        TheApp.getRequests().add(sr);
    }

    /**
     * PUT replaces the whole "DBct/Config/ARI" node that getAriConfig reads, so fields missing
     * from the new object are removed.
     */
    public void postArConfig(JSONObject jsonObjectConfig, Response.Listener<JSONObject> response, Response.ErrorListener error) {

        final String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/DBct/Config/ARI.json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, strUrl, jsonObjectConfig,
                response, error);

        TheApp.getRequests().add(jsObjRequest);


    }


    /**
     * Reads every card under "Data/NFC", the node that postNfc merges into.
     */
    public void getNfc(Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        if ((this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/NFC.json";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,strUrl, null,
                listener,errListener);
        TheApp.getRequests().add(jsObjRequest);
    }


    /**
     * PUT replaces "Data/Admin/API" as a whole, unlike the PATCH writes elsewhere, so the object
     * must be complete.
     */
    public void postApi(JSONObject jsonObjectApi, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        if ((this.agencyId == null) || this.agencyId.isEmpty() ||
                (SolraVexConnector.firebaseId == null) || SolraVexConnector.firebaseId.isEmpty()) {
            return;
        }

        String strUrl = "https://" + SolraVexConnector.firebaseId + ".firebaseio.com/" + this.agencyId + "/Data/Admin/API.json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT,strUrl,jsonObjectApi,
                responseListener,errorListener);
        TheApp.getRequests().add(jsObjRequest);


    }


    /**
     * Adds a fixed "pwd" field to the caller's object and POSTs it to the admin service root.
     */
    public void uploadVehicles(JSONObject jObjParam, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        try {
            jObjParam.put("pwd", "YOUR_SERVICE_PASSWORD");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "Uploading Vehicles List");
        String strUrl = SolraVexConnector.apiBaseUrl + "admin/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(strUrl, jObjParam, listener, errorListener);
        TheApp.getRequests().add(jsObjRequest);
    }

    /**
     * Uses the constructor's baseUrl, not the token-derived URLs, so it works before
     * initializeConnection.
     */
    public void postGcs(JSONObject joPost, Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
        String strUri = SolraVexConnector.baseUrl + "/gcs/";
        JsonObjectRequest  jsObjRequest = new JsonObjectRequest(strUri, joPost, listener, errListener);
        TheApp.getRequests().add(jsObjRequest);
    }
}
