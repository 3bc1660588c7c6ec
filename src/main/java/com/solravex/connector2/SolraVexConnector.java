/*
 * Connects a device to a per-account Firebase tree and to several HTTP JSON services, and caches
 * their answers in local preferences. initializeConnection must run first: it decodes the key into
 * server ids and the account id, then connects at once when vehicleId equals the admin name, or
 * first asks the admin server whether access is allowed. Connecting opens the Firebase root,
 * watches its update branch so that a changed setup timestamp triggers a setup refetch, and loads
 * per-device config such as alert schedules and route timestamps. Routes, setup and arrival
 * reports are served from preferences while they are still current and fetched otherwise, and
 * results reach callers through the listener fields and handlers.
 */
package com.solravex.connector2;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.utils.crypto.XorCipher;
import com.solravex.vtlib.ResponseHandler;
import com.solravex.vtlib.VtlibHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolraVexConnector {

    /**
     * Static, so every instance shares it; it is set from the decoded key's fbid and builds both
     * the realtime root URL and the REST .json URLs.
     */
    private static String firebaseId;

    /**
     * Caches Firebase roots under firebaseId + "_" + accountId, so reconnecting to the same
     * account reuses a root whose update listener is already attached; disconnect clears it.
     */
    private HashMap<String, Firebase> firebases = new HashMap<>();

    private final PreferenceStore preferences;

    /**
     * The current root, which is static. It is null before connectFirebase and after disconnect,
     * and the add-listener methods check that before they use it.
     */
    private static Firebase firebase = null;

    private ConnectionListener connectionListener;
    private SetupListener setupListener;

    private RouteListener routeListener;

    private TokenListener tokenListener;
    private LoginStateListener loginStateListener;

    /**
     * Starts as the stored pref_gapn value and is replaced by the key's gapn in
     * initializeConnection; it goes into every URL and most preference keys, so cached entries are
     * kept per account.
     */
    private String accountId;

    private String webUrl;

    private static String adminServerUrl;
    private static String dataServerUrl;
    private String adminName;

    /**
     * Compared with adminName to decide whether the admin-server access check can be skipped.
     */
    private String vehicleId;

    /**
     * Static and overwritten by every constructor call, so the most recently constructed instance
     * decides where fetchToken sends its requests.
     */
    private static String tokenServerUrl;

    /**
     * Adds the pps path to the admin base URL so that an id can be appended; before
     * initializeConnection runs, the prefix is the text null.
     */
    public static String getPpsUrl() {
        return adminServerUrl + "pps/?id=";
    }

    /**
     * Firebase needs the Android context before any reference is created, so it is set here;
     * accountId is seeded from the shared preference so cached data can be read before a
     * connection exists.
     */
    public SolraVexConnector(Context context, String tokenServerUrl) {
        SolraVexConnector.tokenServerUrl = tokenServerUrl;
        Firebase.setAndroidContext(context);
        preferences = new PreferenceStore(context);
        accountId = VtlibHelper.getPreferenceHelper().getString("pref_gapn", "");
    }

    /**
     * Asks the admin server (service gut) about vehicleId for this account; the caller's listeners
     * handle the reply, and the request is queued through the shared cache manager.
     */
    private void requestVehicleInfo(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = adminServerUrl + "/admin/?service=gut&gapn=" + accountId + "&id=" + vehicleId;
        JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
        VtlibHelper.getCacheManager().addRequest(request);
    }

    /**
     * Attached to the account's UBct/update branch in connectFirebase; each child key is a command
     * name and its value the command data, so a new child and a changed child both run the
     * command.
     */
    private ChildEventListener updateListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Log.v("mUpdateEventListener","onChildAdded dataSnapshot " + dataSnapshot + ",s "+ s);
            String strCmd = dataSnapshot.getKey();
            executeUpdateCommand(strCmd, dataSnapshot.getValue());
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String strCmd = dataSnapshot.getKey();
            executeUpdateCommand(strCmd, dataSnapshot.getValue());
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Reacts only to changes under DLin, where each child key is a device id and its value a
     * Boolean login state; added children are ignored because subscribeLoginStates delivers the
     * initial values separately.
     */
    private ChildEventListener loginStateEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String strDevice = dataSnapshot.getKey();
            Boolean blnLoginState = dataSnapshot.getValue(Boolean.class);

            Log.v("SolraVexConnector", "mFirebaseVehiclesLoginStateListener onChildChanged " + strDevice +
                    " blnLoginState " + blnLoginState);

            if (loginStateListener != null) {
                loginStateListener.onLoginStateChanged(strDevice, blnLoginState);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Only the setup command is handled, and other keys do nothing. The pushed value is compared
     * with the stored setup timestamp, and any difference, newer or older, triggers
     * fetchSetupData. Example: stored "1500", pushed 1600 leads to a fetch; a stored value that is
     * empty or not numeric counts as 0, so any nonzero push leads to a fetch.
     */
    private void executeUpdateCommand(String strCmd, Object objData) {
        switch (strCmd) {

            case "setup":
                String setup_data_timestamp = preferences.getString("pref_setup_data_timestamp" + accountId, "");
                long lngCurrentTimestamp = 0;
                if (setup_data_timestamp.length() > 0) {
                    try {
                        lngCurrentTimestamp = Long.valueOf(setup_data_timestamp);
                    } catch (NumberFormatException ignored) {

                    }
                }
                Log.v("SolraVexConnector", "executeUpdateCommand lngTimeStamp  " + objData +
                        " lngCurrentTimestamp " + lngCurrentTimestamp);

                // The cast requires the Firebase value for setup to arrive as a Long.
                if ((long) objData != lngCurrentTimestamp) {
                    fetchSetupData();
                }

                break;
        }
    }

    /**
     * Stores the time under ext when the timing type is 2 and under ent for any other type. JSON
     * errors are only logged.
     */
    private static void putStopTime(JSONObject ojStopMap, long lngTI, long lngTT) {
        if (lngTT == 2) {
            try {
                ojStopMap.put("ext", lngTI);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ojStopMap.put("ent", lngTI);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the report's stops array into a map from Calendar weekday (1 = Sunday through 7 =
     * Saturday) to a JSON object keyed by stop id, where each entry holds ent and/or ext times.
     * The map goes to handler.onResponse; a missing stops array goes to handler.onError instead.
     */
    private void buildDaySchedule(JSONObject response, String deviceId, String strScheduleId, final ResponseHandler handler) {
        try {
            JSONArray ojStops = response.getJSONArray("stops");

            // One Calendar is reused for every stop, and weekdays follow the device's default time
            // zone.
            Calendar cal = Calendar.getInstance();
            //stops sorted by weekday. Map contains weekday number and corresponding Arraylist of stops
            HashMap<Integer, ArrayList<JSONObject>> weekdayStopList = new HashMap<>();

            for (int i = 0; i < ojStops.length(); i++) {
                JSONObject joStops = ojStops.getJSONObject(i);
                // Stops without ti are left out entirely, because there is no time to place them
                // on a day.
                if (joStops.has("ti")) {
                    cal.setTimeInMillis(joStops.getLong("ti"));
                } else {
                    continue;
                }
                int intWeekday = cal.get(Calendar.DAY_OF_WEEK);
                ArrayList<JSONObject> weekdayStop;
                // Lists are created lazily per weekday; putting an existing list back just stores
                // the same reference again.
                if (weekdayStopList.containsKey(intWeekday)) {
                    weekdayStop = weekdayStopList.get(intWeekday);
                } else {
                    weekdayStop = new ArrayList<>();
                }
                weekdayStop.add(joStops);
                weekdayStopList.put(intWeekday, weekdayStop);
            }

            HashMap<Integer, JSONObject> weekdayJsonList = new HashMap<>();
            // for loop to perform sorting of stops within each day
            Set<Map.Entry<Integer, ArrayList<JSONObject>>> entries = weekdayStopList.entrySet();
            for (Map.Entry<Integer, ArrayList<JSONObject>> entry : entries) {
                Integer weekday = entry.getKey();
                ArrayList<JSONObject> thisDayStopList = entry.getValue();
                // sort stops by time
                Collections.sort(thisDayStopList, new Comparator<JSONObject>() {

                    // Sorts by ti in ascending order; signum reduces the long difference to -1, 0
                    // or 1, so casting to int cannot overflow.
                    public int compareStopTimes(JSONObject ojStopOne, JSONObject ojStopTwo) {
                        long timeDifference = 0;
                        try {
                            timeDifference = ojStopOne.getLong("ti") - ojStopTwo.getLong("ti");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return Long.signum(timeDifference);
                    }

                    @Override
                    public int compare(JSONObject jsonObjectOne, JSONObject jsonObjectTwo) {
                        return compareStopTimes(jsonObjectOne, jsonObjectTwo);
                    }
                });

                JSONObject joStopMap = new JSONObject();

                // for loop for performing sorted list of stops into json
                for (int i = 0; i < thisDayStopList.size(); i++) {
                    JSONObject ojStopTiming = thisDayStopList.get(i);
                    try {
                        String strStopId = ojStopTiming.getString("si");
                        long lngTI = ojStopTiming.getLong("ti");
                        int intTT = ojStopTiming.getInt("tt");

                        // Stops are sorted, so a later timing of the same stop and type overwrites
                        // an earlier one and the last time of that day wins. Example: entries at
                        // 08:00 and 08:05 for stop A with tt 1 leave ent at the 08:05 value.
                        if (joStopMap.has(strStopId)) {
                            try {
                                putStopTime(joStopMap.getJSONObject(strStopId), lngTI, intTT);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JSONObject ojStopTime = new JSONObject();
                            try {
                                putStopTime(ojStopTime, lngTI, intTT);
                                joStopMap.put(strStopId, ojStopTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // A stop lacking si, ti or tt is skipped, and the rest of the day is still
                        // built.
                        continue;
                    }
                }

                weekdayJsonList.put(weekday, joStopMap);
            }

            // The map holds only weekdays that had at least one timed stop; an empty stops array
            // gives an empty map.
            handler.onResponse(deviceId, strScheduleId, weekdayJsonList);

        } catch (JSONException e) {
            e.printStackTrace();
            handler.onError(e.getMessage());
        }
    }

    /**
     * Fetches the report from the data server's vees path and saves it in preferences together
     * with today's day of year under fdoy, so getArrivalReport reuses it only on the same day; the
     * schedule is then built from the fresh response. A network error goes straight to
     * handler.onError.
     */
    private void requestArrivalReport(final String deviceId, final String strScheduleId, final ResponseHandler handler) {
        String url = dataServerUrl + "vees/?id=" + deviceId + "&type=" + strScheduleId + "&gapn=" + accountId;
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int intDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                        JSONObject ojRecieved = new JSONObject();
                        try {
                            ojRecieved.put("fdoy", intDayOfYear);
                            ojRecieved.put("report", response);
                            // If saving fails the error is only logged, and the schedule is still
                            // built from the response.
                            VtlibHelper.getPreferenceHelper().putString("pref_arival_dept_report" + deviceId + strScheduleId, ojRecieved.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        buildDaySchedule(response, deviceId, strScheduleId, handler);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onError(error.getMessage());
            }
        });
        VtlibHelper.getCacheManager().addRequest(request);
    }

    /**
     * Downloads a route and stores the whole response under the drop key when its own type is 1,
     * and under the pickup key otherwise. Network errors are ignored, so routeListener is never
     * called when a request fails.
     */
    private void fetchRoute(final String deviceId, final int type) {
        String url = dataServerUrl + "routes/?gapn=" + accountId + "&id=" + deviceId + "&type=" + type;
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // This type comes from the response and shadows the parameter, so the
                            // storage key and the type sent to the listener follow what the server
                            // returned.
                            int type = response.getInt("type");
                            if (type == 1) {
                                preferences.putString("pref_drop_route" + accountId + deviceId, response.toString());
                            } else {
                                preferences.putString("pref_pickup_route" + accountId + deviceId, response.toString());
                            }
                            if (routeListener != null) {
                                routeListener.onRouteLoaded(deviceId, type);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        VtlibHelper.getCacheManager().addRequest(request);
    }

    /**
     * Returns the asc JSON that loadConfig stored for this device, or an empty string if none has
     * been loaded for this account.
     */
    public String getAlertSchedule(String strDevice) {
        return preferences.getString("pref_alert_schedule" + accountId + strDevice, "");
    }

    /**
     * Returns the cached route's stop objects. When the route is missing, stale or unreadable it
     * returns null and starts fetchRoute, and the caller learns the result through routeListener.
     * Type 1 selects the drop keys; any other value selects the pickup keys.
     */
    public List<JSONObject> getRoute(String deviceId, int type) {
        List<JSONObject> routeArray = null;
        String route;
        if (type == 1) {
            route = preferences.getString("pref_drop_route" + accountId + deviceId, "");
        } else {
            route = preferences.getString("pref_pickup_route" + accountId + deviceId, "");
        }
        if (route != null && route.length() > 0) {
            try {
                JSONObject object = new JSONObject(route);
                JSONArray jsonArray = object.getJSONArray("route");
                // The cached route must carry a timestamp field, or parsing fails and null is
                // returned without a refetch.
                String remote_route_timestamp = object.getString("timestamp");
                String local_route_timestamp;
                if (type == 1) {
                    local_route_timestamp = preferences.getString("pref_droute_timestamp" + accountId + deviceId, "");
                } else {
                    local_route_timestamp = preferences.getString("pref_proute_timestamp" + accountId + deviceId, "");
                }
                if (local_route_timestamp != null) {
                    // When the config timestamp from loadConfig is empty, both values are 0 and
                    // the cached route is used. Otherwise the route's own timestamp is compared
                    // with the config's. Example: route 100 and config 120 gives 120 > 100, so a
                    // refetch; config 100 returns the cached list.
                    Long lngTimeStamp = local_route_timestamp.isEmpty() ? 0 :
                            Long.valueOf(remote_route_timestamp);
                    Long lngCurrentTimestamp = local_route_timestamp.isEmpty() ? 0 :
                            Long.valueOf(local_route_timestamp);
                    if (lngCurrentTimestamp > lngTimeStamp) {
                        fetchRoute(deviceId, type);
                    } else {
                        routeArray = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject stopData = jsonArray.getJSONObject(i);
                            routeArray.add(stopData);
                        }
                    }
                } else {
                    fetchRoute(deviceId, type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            fetchRoute(deviceId, type);
        }
        return routeArray;
    }

    public void setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**
     * The cached setup string is delivered at once, without a freshness check; the update listener
     * refetches later if the pushed timestamp differs. With no cache, the data is fetched from the
     * server.
     */
    public void setSetupListener(SetupListener setupListener) {
        this.setupListener = setupListener;

        String strData = preferences.getString("pref_setup_data" + accountId, "");
        if (strData.length() > 0) {
            this.setupListener.onSetupLoaded(strData);
        } else {
            fetchSetupData();
        }
    }

    /**
     * Reads the account's whole DLoc branch once through the REST .json endpoint, not the realtime
     * client. It therefore needs only firebaseId and accountId, not connectFirebase. Errors reach
     * the listener with an empty message.
     */
    public void loadLocation(final LocationListener listener) {
        String url = "https://" + firebaseId + ".firebaseio.com/" + accountId + "/DLoc.json";
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onLocationLoaded(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onLocationError("");
            }
        });
        VtlibHelper.getCacheManager().addRequest(request);
    }

    /**
     * Does nothing while not connected. A single-value read delivers every device's current state
     * from DLin once, and the child listener reports later changes.
     */
    public void subscribeLoginStates(LoginStateListener listener) {
        if (firebase != null) {
            loginStateListener = listener;
            firebase.child("DLin").addChildEventListener(loginStateEventListener);

            ValueEventListener getLoginStateListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // DLin is read as a map of device id to Boolean; an empty branch gives null
                    // and no callbacks.
                    HashMap<String, Boolean> deviceLoginStateMap = (HashMap<String, Boolean>) dataSnapshot.getValue(HashMap.class);

                    if (deviceLoginStateMap != null) {
                        Set<String> keys = deviceLoginStateMap.keySet();
                        Iterator iteratorKeys = keys.iterator();

                        while (iteratorKeys.hasNext()) {
                            String deviceId = (String) iteratorKeys.next();
                            Boolean blnLoginState = deviceLoginStateMap.get(deviceId);
                            if (loginStateListener != null) {
                                loginStateListener.onLoginStateChanged(deviceId, blnLoginState);
                            }
                        }
                    }
                    // Detaches itself after the first delivery, so this listener never reports
                    // again.
                    firebase.child("DLin").removeEventListener(this);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            };

            firebase.child("DLin").addListenerForSingleValueEvent(getLoginStateListener);
        }
    }

    /**
     * Acts only while a listener is registered, and subscribeLoginStates sets one only when
     * firebase was non-null.
     */
    public void unsubscribeLoginStates() {
        if (loginStateListener != null) {
            firebase.child("DLin").removeEventListener(loginStateEventListener);
            loginStateListener = null;
        }
    }

    /**
     * Detaches the login and update listeners before dropping the root. It then empties the root
     * cache, so the next connectFirebase builds a new root and attaches the update listener again.
     */
    public void disconnect() {
        unsubscribeLoginStates();
        if (firebase != null) {
            firebase.child("UBct").child("update").removeEventListener(updateListener);
            firebase = null;
        }
        firebases.clear();
        setupListener = null;
        routeListener = null;
    }

    /**
     * Removing before adding keeps the same listener from being registered twice on this device's
     * DLoc node, so repeated calls still deliver each change once. Does nothing while not
     * connected.
     */
    public void addLocationListener(String deviceId, ValueEventListener listener) {
        if (firebase != null) {
            firebase.child("DLoc").child(deviceId).removeEventListener(listener);
            firebase.child("DLoc").child(deviceId).addValueEventListener(listener);
        }
    }

    /**
     * Expects a live connection, because firebase is dereferenced directly.
     */
    public void removeLocationListener(String deviceId, ValueEventListener listener) {
        firebase.child("DLoc").child(deviceId).removeEventListener(listener);
    }

    /**
     * Uses the accountId argument, not the field. A token string in the reply goes to
     * onTokenReceived; a missing token field or a network error goes to onTokenFailed. The
     * listener field is replaced on every call, so a pending earlier request reports to the newest
     * listener.
     */
    public void fetchToken(String accountId, TokenListener listener) {
        tokenListener = listener;
        JsonObjectRequest request = new JsonObjectRequest(tokenServerUrl + "b64gapn/?service=gct&gapn=" + accountId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token = null;
                        try {
                            token = response.getString("token");
                            if (tokenListener != null) {
                                tokenListener.onTokenReceived(token);
                            }
                        } catch (JSONException e) {
                            if (tokenListener != null) {
                                tokenListener.onTokenFailed();
                            }
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (tokenListener != null) {
                    tokenListener.onTokenFailed();
                }
            }
        });
        VtlibHelper.getCacheManager().addRequest(request);
    }

    public void initializeConnection(String vehicleId, String key, ConnectionListener listener) {
        this.vehicleId = vehicleId;
        connectionListener = listener;

        // The decoded text must be a JSON object. It requires fbid, gapn and aeid, any of which
        // missing reports onError, and may also contain admin, web and asid.
        String strKeyResult = XorCipher.decodeWithKey(key, "YOUR_TOKEN_KEY");
        try {
            JSONObject jo = new JSONObject(strKeyResult);

            firebaseId = jo.getString("fbid");
            accountId = jo.getString("gapn");
            try {
                adminName = jo.getString("admin");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webUrl = "";
            if (jo.has("web")) {
                try {
                    webUrl = jo.getString("web");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Without asid, dataServerUrl keeps its earlier static value, which is null if it was
            // never set.
            if (jo.has("asid")) {
                try {
                    dataServerUrl = "https://" + jo.getString("asid") + ".appspot.com/";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adminServerUrl = "https://" + jo.getString("aeid") + ".appspot.com/";
            // The admin vehicle connects at once; any other vehicle waits for the admin server's
            // answer.
            if (isVehicleAdmin()) {
                connectFirebase();
            } else {
                requestVehicleInfo(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean blnAdmin = false;
                        int intUserType = 0;
                        try {
                            intUserType = response.getInt("usertype");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            blnAdmin = response.getBoolean("abct");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Access is granted when abct is true or usertype is at least 1. Missing
                        // fields default to false and 0. Example: usertype 0 with abct true
                        // connects, while a reply with neither field denies access.
                        if (blnAdmin || intUserType >= 1) {
                            connectFirebase();
                        } else {
                            connectionListener.onAccessDenied();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed admin request reports onError, not onAccessDenied.
                        connectionListener.onError();
                    }
                });
            }
        } catch (JSONException e) {
            connectionListener.onError();
            e.printStackTrace();
        }
    }

    /**
     * Reuses the cached root for this firebaseId and accountId pair, so the update listener is
     * attached only once per root. onConnected fires right after loadConfig is queued, before the
     * config has arrived.
     */
    private void connectFirebase() {
        firebase = firebases.get(firebaseId + "_" + accountId);
        if (firebase == null) {
            firebase = new Firebase("https://" + firebaseId + ".firebaseio.com/" + accountId + "/");

            firebase.child("UBct").child("update").addChildEventListener(updateListener);

            firebases.put(firebaseId + "_" + accountId, firebase);
        }
        loadConfig();
        connectionListener.onConnected();
    }

    private boolean isVehicleAdmin() {
        // True only when both values are set and equal as strings.
        return vehicleId != null && adminName != null && vehicleId.compareTo(adminName) == 0;
    }

    private void fetchSetupData() {
        // Does nothing until initializeConnection has set adminServerUrl, so setup cannot be
        // fetched before then.
        if (adminServerUrl != null) {
            String gsd_url = adminServerUrl + "/admin/?service=gsd&gapn=" + accountId + "&id=YOUR_SERVICE_ID";

            JsonObjectRequest request = new JsonObjectRequest(gsd_url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            long lngtimestamp = 0;
                            try {
                                lngtimestamp = response.getLong("timestamp");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A response is stored and delivered only if it contains buses; other
                            // responses are dropped without calling the listener. The timestamp, 0
                            // when absent, is saved so executeUpdateCommand can compare it with
                            // later pushes.
                            if (response.has("buses")) {
                                preferences.putString("pref_setup_data_timestamp" + accountId, "" + lngtimestamp);
                                preferences.putString("pref_setup_data" + accountId, response.toString());
                                if (setupListener != null) {
                                    setupListener.onSetupLoaded(response.toString());
                                }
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

            VtlibHelper.getCacheManager().addRequest(request);
        }
    }

    /* Arrival Departure Report */
    public void getArrivalReport(final String deviceId, final String strScheduleId, final ResponseHandler handler) {
        //build arrival departure report
        String strReport = VtlibHelper.getPreferenceHelper().getString("pref_arival_dept_report" + deviceId + strScheduleId, "");
        // The cached report is reused only if it was saved on the same day of year. Example: fdoy
        // 45 on day 45 is rebuilt from the cache, and on day 46 it is requested again. A missing
        // or unreadable cache entry also leads to a request.
        if (strReport.length() > 0) {
            try {
                JSONObject ojReport = new JSONObject(strReport);
                int intPrev = ojReport.getInt("fdoy");
                int intCur = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                if (intPrev == intCur) {
                    buildDaySchedule(ojReport.getJSONObject("report"), deviceId, strScheduleId, handler);
                } else {
                    requestArrivalReport(deviceId, strScheduleId, handler);
                }
            } catch (JSONException e) {
                requestArrivalReport(deviceId, strScheduleId, handler);
                e.printStackTrace();
            }
        } else {
            requestArrivalReport(deviceId, strScheduleId, handler);
        }
    }

    /**
     * Reads DCnf over REST, where each top-level key is a device label. A label's asc object
     * becomes its alert schedule, and its rut droute and proute values become the timestamps
     * getRoute checks. Network errors are ignored.
     */
    public void loadConfig() {
        String url = "https://" + firebaseId + ".firebaseio.com/" + accountId + "/DCnf.json";
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) {
                            String strLabel = keys.next();
                            try {
                                JSONObject ojCnf = response.getJSONObject(strLabel);
                                if (ojCnf.has("asc")) {
                                    try {
                                        JSONObject ascData = ojCnf.getJSONObject("asc");
                                        preferences.putString("pref_alert_schedule" + accountId + strLabel, ascData.toString());
                                        Log.v("SolraVexConnector", "joAsc " + ascData.toString());
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                if (ojCnf.has("rut")) {
                                    long lngRutTimeStemp = 0;
                                    JSONObject ojRut = ojCnf.getJSONObject("rut");
                                    if (ojRut.has("droute")) {
                                        try {
                                            lngRutTimeStemp = ojRut.getLong("droute");
                                            preferences.putString("pref_droute_timestamp" + accountId + strLabel, "" + lngRutTimeStemp);
                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    if (ojRut.has("proute")) {
                                        try {
                                            lngRutTimeStemp = ojRut.getLong("proute");
                                            preferences.putString("pref_proute_timestamp" + accountId + strLabel, "" + lngRutTimeStemp);
                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A label whose value is not an object, or whose rut is not an
                                // object, is logged and skipped, and the loop goes on to the next
                                // label.
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        VtlibHelper.getCacheManager().addRequest(request);
    }

    /**
     * By default, type 0 starts its window at midnight and any other type at noon, and both last
     * 720 minutes. The stored proute (type 0) or droute (other types) object can override the
     * start minute m, the hour h and the duration d.
     */
    public boolean isWithinScheduleWindow(String strDevice, int intType) {
        String alertPeriod = preferences.getString("pref_alert_schedule" + accountId + strDevice, "");

        int intTriggerMins = 0;
        int intTriggerHrs = 0;
        int intDuration = 720;
        if (intType == 0) {
            intTriggerHrs = 0;
        } else {
            intTriggerHrs = 12;
        }

        if (alertPeriod.length() > 0) {
            try {
                JSONObject alertPeriodObject = new JSONObject(alertPeriod);
                JSONObject rutObject = null;
                if (intType == 0) {
                    // The value is parsed again as JSON text to get its m, h and d fields; if
                    // parsing fails, any values read so far are kept.
                    String pRoute = alertPeriodObject.getString("proute");
                    rutObject = new JSONObject(pRoute);
                } else {
                    String dRoute = alertPeriodObject.getString("droute");
                    rutObject = new JSONObject(dRoute);
                }
                if(rutObject.has("m")) {
                   intTriggerMins = rutObject.getInt("m");
                }
                if(rutObject.has("h")) {
                    intTriggerHrs = rutObject.getInt("h");
                }
                if(rutObject.has("d")) {
                    intDuration = rutObject.getInt("d");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int currentTime = 0;
        int triggerHours = 0;
        Calendar calendar = Calendar.getInstance();
        currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        currentTime = currentTime + calendar.get(Calendar.MINUTE);
        // Start in minutes after midnight. Example: h 7 and m 30 give 450; at 08:00 (480) with d
        // 90 the result is true, but at exactly 07:30 it is false, because both bounds are
        // exclusive.
        triggerHours = intTriggerMins + intTriggerHrs * 60;

        // Minutes do not wrap at 1440, so a window that runs past midnight matches only the part
        // before midnight; the noon default covers 12:01 to 23:59.
        return currentTime > triggerHours && currentTime < triggerHours + intDuration;
    }


    /**
     * A null listener is ignored; any other listener needs a live connection, because firebase is
     * used directly.
     */
    public void removeAlertListener(String deviceId, ValueEventListener listener) {
        if (listener != null) {
            firebase.child("DAex").child(deviceId).removeEventListener(listener);
        }
    }

    /**
     * Removing before adding prevents a second registration on this device's DAex node. Does
     * nothing while not connected.
     */
    public void addAlertListener(String deviceId, ValueEventListener alertEventListener) {
        if (firebase != null) {
            firebase.child("DAex").child(deviceId).removeEventListener(alertEventListener);
            firebase.child("DAex").child(deviceId).addValueEventListener(alertEventListener);
        }
    }
}
