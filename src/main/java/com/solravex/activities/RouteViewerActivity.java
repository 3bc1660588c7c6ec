/*
 * Lets a user build and edit a vehicle route on a map, where the route is a list of JSON points
 * with "lat", "lng", "type", "tag", "id" and optional "ald", kept in a RouteEditor with alerts
 * alongside it. onCreate reads intent extras, creates routeData and fills it from the intent, from
 * locally saved preferences or from the server, and onMapReady draws whatever routeData holds at
 * that point. Editing is driven by the mode field: marker taps open popup menus that set a mode,
 * and a later press on the centered pin image or the Save button carries the action out, often
 * after DirectionsLoader returns candidate paths, followed by refreshRoute and refreshAlertMarkers
 * to redraw. Done stores the route in preferences; Publish sends it to the server and to an
 * optional export URL, then finishes with a result. Menu actions start other activities whose
 * results come back through onActivityResult under request codes 1 to 5.
 */
package com.solravex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solravex.adminconsole.DirectionsLoader;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.ListListener;
import com.solravex.connector.ResponseListener;
import com.solravex.location.LocationData;
import com.solravex.dialog.DialogUtils;
import com.solravex.util.geo.GeoUtils;
import com.solravex.route.RouteEditor;
import com.solravex.vtlib.LocationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteViewerActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Created in onCreate with the connection callbacks below; once connected it requests updates,
     * and its listener stores each fix in currentLocation and myLocation.
     */
    LocationTracker locationHelper;
    /**
     * The marker last tapped on the map, set by markerClickListener for every marker, whether it
     * is a stop, an alert or neither. The pin, Save and menu handlers read it to know which stop
     * or alert to act on, and cameraListener drags it while a move mode is active. refreshRoute
     * sets it back to null because it removes every stop marker, so the old reference would point
     * at a marker that is no longer on the map.
     */
    private com.google.android.gms.maps.model.Marker clickedMarker;
    /**
     * Assigned in onCreateOptionsMenu and made visible whenever a mode that uses the pin begins,
     * so a place search can move the camera to the target.
     */
    MenuItem searchItem;
    /**
     * Taken from ExtraRouteName; used for the title and passed on to the trace activity.
     */
    private String routeName = "";
    private GoogleMap map;
    /**
     * Computes paths between two or three positions; its results arrive as a list of alternatives,
     * each a list of JSON points with "lat" and "lng".
     */
    DirectionsLoader pathRouter = new DirectionsLoader();
    private EditText stopNameEdit;

    Location currentLocation;
    private LinearLayout saveStopLayout;
    private TextView instructionText;
    private ImageView pinImage;
    private ImageView stopNameHint;
    private PopupMenu contextMenu;
    /**
     * The vehicle trace most recently loaded through request code 4; loadTrace replaces it and
     * redrawSegments draws it.
     */
    private ArrayList<LocationData> tracePoints = new ArrayList<>();
    /**
     * Polylines drawn for the trace; redrawSegments removes every one of them before drawing
     * again, so this list owns those map objects.
     */
    private ArrayList<Polyline> traceSegments = new ArrayList<>();
    /**
     * Low-speed markers drawn along the trace, removed and rebuilt together with traceSegments.
     */
    private ArrayList<com.google.android.gms.maps.model.Marker> segmentMarkers = new ArrayList<>();
    /**
     * At most one dialog at a time: showProgress does nothing while this is non-null, and
     * hideProgress dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Stops returned by getStopTimes, from "pickup" if present, else from "drop"; it stays null
     * until that reply arrives and is read when the hint icon is tapped.
     */
    private JSONArray suggestedStops = null;
    /**
     * Alert distance written as "ald" into new named stops after the first one. It starts at 1000
     * and takes the "ald" of a stop picked from the suggestion list, or 1000 again if that stop
     * has none. The first stop of an empty route always gets 300 instead.
     */
    private int alertRadius = 1000;
    /**
     * Set by the stop menu's Edit item; while true, Save in GENERIC_MODE renames clickedMarker's
     * stop, and a successful save clears it.
     */
    private boolean editingStop = false;
    /**
     * Marker icons created once in onCreate; lowSpeedIcon is the exception and is created in
     * loadTrace just before the trace is drawn.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor pickupIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor destIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor turnIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor alertIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor busStartIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor lowSpeedIcon;

    /* Alternative paths between two stops */
    private Polyline[] segmentPolylines;

    /* Candidate paths returned by the path router */
    private List<List<JSONObject>> candidatePaths = null;
    /* Currently selected candidate path */
    private List<JSONObject> pathStops = null;

    /**
     * One polyline through every route point, replaced on each refreshRoute.
     */
    private Polyline routePolyline;
    /**
     * Stop markers from createStopMarkers, removed and rebuilt by refreshRoute.
     */
    private List<com.google.android.gms.maps.model.Marker> nodeMarkers = null;
    /**
     * Alert markers from createAlertMarkers, removed and rebuilt by refreshAlertMarkers.
     */
    private List<com.google.android.gms.maps.model.Marker> alertMarkers = null;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity; geocodeTask runs there after the current handler returns.
     */
    private Handler handler = new Handler();
    /* Fills the stop name with the address of the map center */
    private Runnable geocodeTask = new Runnable() {
        @Override
        public void run() {
            // geocodeLocation only returns a non-null list after it has read the list's first
            // element, so get(0) below has an element to return. It returns null for a (0,0)
            // center, for a null center or on any failure, and then nothing is written.
            List<Address> addresses = geocodeLocation(mapCenter);
            if(addresses != null) {
                Address address = addresses.get(0);
                if (address != null) {
                    String addressStr = "";
                    String selAddress = address.getAddressLine(0);
                    // Only the first address line is used; if it is null, the field is set to the
                    // empty string.
                    if (selAddress != null) {
                        addressStr = addressStr + selAddress;
                    }
                    stopNameEdit.setText(addressStr);
                }
            }
        }
    };
    /**
     * Taken from ExtraDriverId; it is the vehicle id in the preference keys, in the server calls
     * and in the export parameters.
     */
    private String driverId;
    private String gapName;
    /**
     * Stays -1 unless ExtraRouteType is given. A value of 1 selects the drop preference keys, stop
     * type 4 and the "Drop" title; 0 selects the pickup keys and stop type 3. uploadRoute does
     * nothing while it is -1.
     */
    private int routeType = -1;
    /**
     * Always one of the editing-mode constants declared further down.
     */
    private int mode = GENERIC_MODE;
    private RouteEditor routeData;
    /**
     * Keeps mapCenter equal to the camera target on every camera move. In MOVE_EXISTING and
     * MOVE_ALERT it also moves clickedMarker to that center, so the marker follows the pin as the
     * map is dragged. In PICK_NEW only the center is tracked.
     */
    private GoogleMap.OnCameraMoveListener cameraListener = new GoogleMap.OnCameraMoveListener() {

        @Override
        public void onCameraMove() {

            mapCenter = map.getCameraPosition().target;
            switch (mode) {
                case PICK_NEW:
                    break;
                case MOVE_EXISTING:
                    clickedMarker.setPosition(mapCenter);

                    break;
                case MOVE_ALERT:
                    clickedMarker.setPosition(mapCenter);
                    break;
            }
        }
    };

    /**
     * Request codes are assigned by the menu handlers: 1 place search, 2 vehicle selection, 3
     * recorded stops, 4 vehicle trace and 5 route import. Any result other than RESULT_OK is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1:
                if (resultCode == RESULT_OK) {
                    // The chosen place recenters the map at zoom 17 and its name becomes the stop
                    // name, so the next pin press starts from that spot.
                    com.google.android.gms.location.places.Place place =
                            PlaceAutocomplete.getPlace(this, data);
                    mapCenter = place.getLatLng();
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(mapCenter));
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(mapCenter, 17));
                    stopNameEdit.setText(place.getName());
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The extra is a JSON object, and only its "id" is used. The route is
                        // loaded for that vehicle with this screen's routeType, so copying from
                        // another vehicle takes its route of the same kind.
                        if(data.hasExtra("ExtraSelectedVehicle")) {
                            String strVehicle  = data.getStringExtra("ExtraSelectedVehicle");
                            try {
                                JSONObject joVehicle = new JSONObject(strVehicle);
                                String vehicleId  = joVehicle.getString("id");
                                showProgress(getString(R.string.Loading));
                                // loadRoute may call back before it returns, when a saved copy
                                // exists in preferences; otherwise the server answers later. The
                                // progress dialog is hidden in both callbacks.
                                loadRoute(vehicleId, new ResponseListener() {
                                    @Override
                                    public void onError(String error) {
                                        DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                getString(R.string.NetworkError),
                                                getString(R.string.FailedToRetreiveData),
                                                0, null);
                                        hideProgress();
                                    }

                                    @Override
                                    public void onResponse(String vehicleId, int intRouteType, JSONObject joRouteAndAlerts) {
                                        try {
                                            // The route is drawn before the alerts are read. A
                                            // reply without "alerts" therefore still shows the
                                            // route, but it skips the alert refresh and leaves the
                                            // Done item as it was.
                                            JSONArray jaRoute = joRouteAndAlerts.getJSONArray("route");
                                            routeData.loadPoints(jaRoute);
                                            refreshRoute(true);
                                            // Load the alerts as well.
                                            JSONArray jaAlerts=joRouteAndAlerts.getJSONArray("alerts");
                                            routeData.loadAlerts(jaAlerts);
                                            refreshAlertMarkers();
                                            doneItem.setVisible(true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        hideProgress();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if(data.hasExtra("ExtraBusStops")) {
                            String strStops  = data.getStringExtra("ExtraBusStops");
                            try {
                                // Recorded stops are only drawn as plain markers. They are not
                                // added to routeData or nodeMarkers, so a later refreshRoute does
                                // not remove them.
                                JSONArray jaStops = new JSONArray(strStops);
                                for(int i =0 ; i < jaStops.length(); i++) {
                                    try {
                                        JSONObject joStop = jaStops.getJSONObject(i);
                                        double stopLat = joStop.getDouble("lat");
                                        double stopLng = joStop.getDouble("lng");
                                        LatLng markPos = new LatLng(stopLat, stopLng);
                                        MarkerOptions mmo = new MarkerOptions();
                                        mmo.position(markPos);
                                        mmo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.source_pin_32));
                                        map.addMarker(mmo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if(data.hasExtra("ExtraBusTrace")) {
                            String traceData  = data.getStringExtra("ExtraBusTrace");
                            try {
                                // Trace items are read by LocationData; the camera only needs the
                                // first item's "a" and "o" values as a position, shown at zoom 12.
                                JSONArray trace = new JSONArray(traceData);
                                loadTrace(trace);
                                if(trace.length() > 0) {
                                    JSONObject firstObj = trace.getJSONObject(0);
                                    double stopLat = firstObj.getDouble("a");
                                    double stopLng = firstObj.getDouble("o");
                                    LatLng firstPos = new LatLng(stopLat, stopLng);
                                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(firstPos, 12));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    // ImportRouteActivity returns its data through the shared TheApp.values map
                    // rather than the intent. Each import launch clears that map, so only keys
                    // from this run are found here.
                    RouteDraft draft = new RouteDraft();

                    if(TheApp.values.containsKey("ExtraRouteSchedule")) {
                        // A returned schedule replaces the current one; it is later exported as
                        // "schedule" and returned by publishRoute.
                        alertSchedule = TheApp.values.get("ExtraRouteSchedule");
                    }
                    if(TheApp.values.containsKey("ExtraRouteStops")) {
                        String strRouteStops = TheApp.values.get("ExtraRouteStops");
                        JSONArray jaRouteStops;
                        try {
                            jaRouteStops = new JSONArray(strRouteStops);
                            draft.setStops(jaRouteStops);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(TheApp.values.containsKey("ExtraDefaultRouteSegments")) {
                        String strSegments = TheApp.values.get("ExtraDefaultRouteSegments");
                        JSONObject joSegs;
                        try {
                            joSegs = new JSONObject(strSegments);
                            draft.setChoices(joSegs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(TheApp.values.containsKey("ExtraRouteSegments")) {
                        String strSegments = TheApp.values.get("ExtraRouteSegments");
                        JSONArray jaSegments;
                        try {
                            jaSegments = new JSONArray(strSegments);
                            draft.setLegs(jaSegments);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The order matters: applyToRoute writes the merged points into routeData, and
                    // restoreRoute reads those points to place the start alert and sync the alerts
                    // of each leg.
                    draft.applyToRoute();
                    draft.restoreRoute();
                    refreshRoute(true);
                    refreshAlertMarkers();
                    doneItem.setVisible(true);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Updated by cameraListener, by the pin handlers and by a place search. A new stop is placed
     * here and a moved alert is moved here. It stays null until one of these runs.
     */
    private LatLng mapCenter;
    /**
     * Alert data captured by the alert menu's Move item and read when the pin is pressed in
     * MOVE_ALERT; its "id" and "aid" identify the alert to move.
     */
    private JSONObject pendingAlert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Every view looked up below comes from this layout, so it must be set first.
        setContentView(R.layout.activity_create_route);

        stopNameEdit = (EditText) findViewById(R.id.edtStopName);
        edtStopId = (EditText) findViewById(R.id.edtStopId);
        instructionText = (TextView)findViewById(R.id.txtInstructions);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        saveStopLayout =(LinearLayout) findViewById(R.id.layoutSaveStop);
        pinImage =(ImageView)findViewById(R.id.imgPin);
        ImageView locateMe =(ImageView)findViewById(R.id.imgLocateMe);
        stopNameHint = (ImageView) findViewById(R.id.imgStopNameHint);

        stopNameEdit.setSelectAllOnFocus(true);
        busStartIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.bus_start);
        pickupIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.pickup_drop_pin);
        destIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.bus_dest);
        turnIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.turn_pin);
        alertIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.alert_pin);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady and map stays null until then. The intent-loading
        // code below therefore draws only if map is already set, and onMapReady draws whatever
        // routeData holds by then.
        mapFragment.getMapAsync(this);


        // create pop up instance
        contextMenu = new PopupMenu(this, pinImage);

        prefs = TheApp.getPrefs();

        // gapName is part of every route preference key and of the export request, so routes are
        // stored separately for each value.
        gapName = prefs.load("pref_gapn", "");
        Intent intent = getIntent();
        if (intent.hasExtra("ExtraAlertSchedule")) {
            alertSchedule = intent.getStringExtra("ExtraAlertSchedule");
        }

        if (intent.hasExtra("ExtraRouteType")) {
            // routeData is created only here, and later code uses it without a null check, so this
            // extra must be present.
            routeType = intent.getIntExtra("ExtraRouteType", 1);
            routeData = new RouteEditor(routeType);

        }


        if (intent.hasExtra("ExtraRouteName")) {
            routeName = intent.getStringExtra("ExtraRouteName");
            String strTitle;
            // The suffix, including its two leading spaces, is drawn at half size. For example,
            // routeName "North" with type 1 gives "North  (Drop)", and the span covers characters
            // 5 to 13.
            if(routeType == 1) {
                strTitle = routeName + "  (" + getString(R.string.Drop) + ")";
            } else {
                strTitle = routeName + "  (" + getString(R.string.Pickup) + ")";
            }
            Spannable spanTitle = new SpannableString(strTitle);
            spanTitle.setSpan(new RelativeSizeSpan(0.50f), routeName.length(), strTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTitle(spanTitle);
        }

        // Alerts are loaded before the route points; an empty string in either extra leaves
        // routeData as it is.
        if (intent.hasExtra("ExtraAlertsJSON")) {
            String jsonStr = intent.getStringExtra("ExtraAlertsJSON");
            if (jsonStr.length() > 0) {
                try {
                    JSONArray	alertsJSON = new JSONArray(jsonStr);
                    routeData.loadAlerts(alertsJSON);
                    if (map != null) {
                        refreshAlertMarkers();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (intent.hasExtra("ExtraRouteJSON")) {
            String jsonStr = intent.getStringExtra("ExtraRouteJSON");
            if (jsonStr.length() > 0) {
                try {
                    JSONArray jaRoute = new JSONArray(jsonStr);
                    routeData.loadPoints(jaRoute);
                    if (map != null) {
                        refreshRoute(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The route is fetched only when neither the intent nor anything earlier filled routeData.
        // If a saved copy exists, loadRoute answers before returning, so routeData is filled
        // during onCreate.
        if (intent.hasExtra("ExtraDriverId")) {
            driverId = intent.getStringExtra("ExtraDriverId");

            List<JSONObject> route = routeData.getPoints();

            if(route == null || route.size() == 0) {
                showProgress(getString(R.string.Loading));
                loadRoute(driverId, new ResponseListener() {
                    @Override
                    public void onError(String error) {
                        DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToRetreiveData),
                                0, null);
                        hideProgress();
                    }

                    @Override
                    public void onResponse(String vehicleId, int intRouteType, JSONObject joRouteAndAlerts) {
                        // The dialog is hidden before parsing, so a malformed reply still removes
                        // it. A missing "alerts" key is allowed here, unlike the vehicle-copy path
                        // in onActivityResult.
                        hideProgress();
                        try {
                            JSONArray jaRoute = joRouteAndAlerts.getJSONArray("route");
                            routeData.loadPoints(jaRoute);

                            if(joRouteAndAlerts.has("alerts")) {
                                JSONArray alerts = joRouteAndAlerts.getJSONArray("alerts");
                                routeData.loadAlerts(alerts);
                            }

                            if (map != null) {
                                refreshRoute(true);
                                refreshAlertMarkers();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }
        // Does nothing until both the map and a first location fix exist.
        locateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(map != null && myLocation != null) {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(myLocation, 17));
                }
            }
        });

        // Sent even when ExtraDriverId was absent, in which case driverId is null. Failures are
        // ignored, so suggestedStops stays null and the hint icon is not shown.
        TheApp.getServerApi().getStopTimes(driverId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject joData) {
                        // If the reply has both keys, "pickup" wins.
                        if(joData.has("pickup")) {
                            try {
                                suggestedStops = joData.getJSONArray("pickup");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if(joData.has("drop")) {

                            try {
                                suggestedStops = joData.getJSONArray("drop");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (suggestedStops != null && suggestedStops.length() > 0) {
                            stopNameHint.setVisibility(View.VISIBLE);
                        } else {
                            stopNameHint.setVisibility(View.GONE);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });


        // Lists every suggested stop that has a "tag". Picking one fills the name and id fields,
        // moves the camera to the stop and sets alertRadius, but nothing is added to the route
        // until the pin and Save are pressed.
        stopNameHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(RouteViewerActivity.this);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(RouteViewerActivity.this, android.R.layout.simple_list_item_1);
                // the stops listed, in list order: a stop without a tag is not listed
                final JSONArray listedStops = new JSONArray();
                for(int i = 0; i <  suggestedStops.length(); i++) {

                    try {
                        JSONObject joStop = suggestedStops.getJSONObject(i);
                        if(joStop.has("tag")) {
                            String strStopName = joStop.getString("tag");
                            arrayAdapter.add(strStopName);
                            listedStops.put(joStop);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject joStop = listedStops.getJSONObject(which);
                            try {
                                String strStopName = joStop.getString("tag");
                                stopNameEdit.setText(strStopName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The camera animates to the stop at zoom 17; the stop is added at the
                            // map center once the pin is pressed, so it ends up where the camera
                            // settles.
                            if(joStop.has("lat")&& joStop.has("lng")) {
                                try {
                                    double stopLat = joStop.getDouble("lat");
                                    double stopLng = joStop.getDouble("lng");
                                    LatLng stopPos = new LatLng(stopLat, stopLng);
                                    if (map != null) {
                                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stopPos, 17));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A stop without "ald", or with one that does not read as an int,
                            // resets the radius to 1000 rather than keeping the last picked value.
                            if(joStop.has("ald")) {
                                try {
                                    alertRadius = joStop.getInt("ald");
                                } catch (JSONException e) {
                                    alertRadius = 1000;
                                    e.printStackTrace();
                                }
                            } else {
                                alertRadius = 1000;
                            }

                            if(joStop.has("id")) {
                                try {
                                    String stopId = joStop.getString("id");
                                    edtStopId.setText(stopId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });



                builderSingle.create().show();
            }
        });
        // Pressing the pin completes whatever the current mode has started; in GENERIC_MODE it
        // does nothing.
        pinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case PICK_NEW:
                        if (stopNameEdit.getText().toString().length() == 0) {
                            // The runnable is removed before it is posted, so at most one lookup
                            // is pending. It is posted before mapCenter is set below, but it runs
                            // after this handler returns and so reads the updated center.
                            handler.removeCallbacks(geocodeTask);
                            handler.post(geocodeTask);
                        }

                        mapCenter = map.getCameraPosition().target;

                        // Every stop lookup below runs after this call.
                        routeData.rebuildStops();

                        // The first stop needs no path: its id defaults to "p0" when routeType is
                        // 0 and "d0" otherwise, and the save panel opens at once.
                        if (routeData.isRouteEmpty()) {
                            edtStopId.setText((routeType == 0) ? "p0" : "d0");
                            saveStopLayout.setVisibility(View.VISIBLE);
                        } else {

                            JSONObject joLastStop;
                            // If a stop marker was tapped, the new path starts from that stop so
                            // the new stop can be inserted after it; otherwise it starts from the
                            // last point of the route.
                            if (routeData.isIndexed(clickedMarker)) {
                                joLastStop = routeData.getPointFor(clickedMarker);
                            } else {
                                joLastStop = routeData.getLastPoint();
                            }

                            try {
                                double fromLat = joLastStop.getDouble("lat");
                                double fromLng =joLastStop.getDouble("lng");
                                showProgress(getString(R.string.CalculatingPossibleRoutes));

                                pathRouter.loadRoute(fromLat, fromLng,
                                        mapCenter,
                                        new ListListener() {
                                            @Override
                                            public void onResults(List<List<JSONObject>> alternativeRoutes) {
                                                candidatePaths = alternativeRoutes;
                                                drawCandidatePaths();
                                                hideProgress();
                                                String stopId = routeData.generateStopId();
                                                edtStopId.setText(stopId);
                                                saveStopLayout.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onError(String error) {
                                                hideProgress();
                                                DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                        getString(R.string.NetworkError),
                                                        getString(R.string.FailedToComputePath),
                                                        0, null);
                                            }
                                      });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case MOVE_EXISTING:

                        // The mode goes back to GENERIC_MODE at once, so further camera moves no
                        // longer drag the marker while the path request is pending.
                        pinImage.setVisibility(View.GONE);

                        mode = GENERIC_MODE;
                        // Captured now and used by the callbacks, so the stop moves to where the
                        // pin was when it was pressed, even if the map moves before the reply.
                        LatLng posNew = map.getCameraPosition().target;
                        showProgress(getString(R.string.ComputingPath));

                        routeData.rebuildStops();
                        JSONObject joPrevStop = routeData.getPreviousStop(clickedMarker);
                        JSONObject joNextStop = routeData.getNextStop(clickedMarker);

                        // With no previous stop the moved stop is the first one, so one path runs
                        // from the new position to the next stop.
                        if(joPrevStop == null) {
                            try {
                                double destLat = joNextStop.getDouble("lat");
                                double destLng = joNextStop.getDouble("lng");
                                LatLng posNext = new LatLng(destLat, destLng);
                                pathRouter.loadRoute(posNew.latitude,
                                        posNew.longitude, posNext, new ListListener() {
                                            @Override
                                            public void onResults(List<List<JSONObject>> lstResult) {
                                                routeData.moveStopWithPath(clickedMarker, posNew, lstResult);
                                                refreshRoute(false);
                                                refreshAlertMarkers();
                                                hideProgress();
                                            }

                                            @Override
                                            public void onError(String error) {
                                                hideProgress();
                                                DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                        getString(R.string.NetworkError),
                                                        getString(R.string.FailedToComputePath),
                                                        0, null);
                                            }
                                        });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if(joNextStop == null) {
                            try {
                                double destLat = joPrevStop.getDouble("lat");
                                double destLng = joPrevStop.getDouble("lng");
                                pathRouter.loadRoute(destLat,
                                        destLng,
                                        posNew,
                                        new ListListener() {
                                            @Override
                                            public void onResults(List<List<JSONObject>> lstResult) {
                                                routeData.moveStopWithPath(clickedMarker, posNew, lstResult);
                                                refreshRoute(false);
                                                refreshAlertMarkers();
                                                hideProgress();
                                            }

                                            @Override
                                            public void onError(String error) {
                                                hideProgress();
                                                DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                        getString(R.string.NetworkError),
                                                        getString(R.string.FailedToComputePath),
                                                        0, null);

                                            }
                                        });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // A stop in the middle needs two legs, so loadRoutes asks for
                            // previous, then new position, then next, and the whole result goes to
                            // moveStopWithPath.
                            try {

                                double prevLat = joPrevStop.getDouble("lat");
                                double prevLon = joPrevStop.getDouble("lng");
                                double nextLat = joNextStop.getDouble("lat");
                                double nextLon = joNextStop.getDouble("lng");

                                pathRouter.loadRoutes(prevLat, prevLon, posNew, nextLat, nextLon, new ListListener() {
                                    @Override
                                    public void onResults(List<List<JSONObject>> lstResult) {
                                        routeData.moveStopWithPath(clickedMarker, posNew, lstResult);
                                        refreshRoute(false);
                                        refreshAlertMarkers();
                                        hideProgress();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        hideProgress();
                                        DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                getString(R.string.NetworkError),
                                                getString(R.string.FailedToComputePath),
                                                0, null);

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                        // Done is shown as soon as the request is sent, before the path returns.
                        doneItem.setVisible(true);
                        break;

                    // The alert marker has already been dragged to mapCenter by cameraListener, so
                    // only routeData is updated here and the alert markers are not redrawn.
                    case MOVE_ALERT:
                        try {
                            pinImage.setVisibility(View.GONE);
                            mode = GENERIC_MODE;

                            String stopId = pendingAlert.getString("id");
                            String alertId = pendingAlert.getString("aid");
                            routeData.moveAlert(stopId, alertId, mapCenter);
                            doneItem.setVisible(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // An alert is added only when clickedMarker is a stop marker, at the current
                    // camera target; otherwise the mode simply ends.
                    case ADD_ALERT:
                        mode = GENERIC_MODE;
                        pinImage.setVisibility(View.GONE);
                        if (routeData.isIndexed(clickedMarker)) {
                            routeData.addAlert(clickedMarker, map.getCameraPosition().target);
                            refreshAlertMarkers();
                        }
                        doneItem.setVisible(true);
                        break;
                    default:
                        break;

                }

            }


        });

        // Handles the save panel. Besides the per-mode work it always hides the soft keyboard, and
        // a duplicate-id warning returns early and leaves the panel open.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case GENERIC_MODE:
                        // Save in GENERIC_MODE only changes anything while a stop is being edited;
                        // in every case clickedMarker is cleared afterwards.
                        if (editingStop) {
                            routeData.rebuildStops();
                            String newId = edtStopId.getText().toString();
                            String newName = stopNameEdit.getText().toString();

                            String stopId = routeData.getStopId(clickedMarker);
                            // The duplicate check runs only when the id changes. For example,
                            // renaming "p3" to "p2" while another stop is already "p2" shows a
                            // warning and keeps both stops unchanged.
                            if (stopId.compareTo(newId) != 0) {
                                String strStopName = routeData.getStopTag(newId);
                                if (strStopName != null) {
                                    String strMsg = newId + " " + getString(R.string.IsAlreadyAssignedToTheStop) + "\n" + "\""+ strStopName  + "\"";
                                    DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                            getString(R.string.Warning),
                                            strMsg, 0, null);
                                    return;
                                }
                            }

                            routeData.renameStop(clickedMarker, newName, newId);

                            refreshAlertMarkers();
                            refreshRoute(false);
                            editingStop = false;
                            doneItem.setVisible(true);
                            saveStopLayout.setVisibility(View.GONE);
                        }

                        clickedMarker = null;
                        break;

                    case PICK_NEW:

                        // Rebuild the route before checking for duplicate stop ids
                        routeData.rebuildStops();

                        String stopId = edtStopId.getText().toString();
                        String stopTag = stopNameEdit.getText().toString();

                        // The new stop starts at mapCenter; for every stop after the first, this
                        // position is replaced below by the end of the chosen path.
                        JSONObject joStop = new JSONObject();
                        try {
                            joStop.put("lng" , mapCenter.longitude);
                            joStop.put("lat" , mapCenter.latitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The first stop always gets type 1 and "ald" 300, whatever the tag and id
                        // fields hold.
                        if(routeData.isRouteEmpty()) {
                            try {
                                joStop.put("tag", stopTag);
                                joStop.put("id", stopId);
                                joStop.put("ald", 300);
                                joStop.put("type", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            routeData.addPoint(joStop);
                            refreshRoute(false);
                        } else {
                            // getStopTag returning a name means the id is already taken, so
                            // nothing is added.
                            String strStopName = routeData.getStopTag(stopId);
                            if(strStopName != null) {
                                String strMsg = stopId + " " + getString(R.string.IsAlreadyAssignedToTheStop) + "\n" + "\""+ strStopName  + "\"";
                                DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                        getString(R.string.Warning),
                                        strMsg, 0, null);
                                return;
                            }

                            // The stop is put at the last point of the chosen path, so stop and
                            // path meet even if the router ended away from the pin.
                            JSONObject nextPos = pathStops.get(pathStops.size()-1);
                            try {
                                joStop.put("lng" , nextPos.getDouble("lng"));
                                joStop.put("lat" , nextPos.getDouble("lat"));
                                // A stop is named only if both tag and id are non-empty; it then
                                // gets alertRadius and type 3 for routeType 0 or type 4 for
                                // routeType 1. Otherwise it gets type 2 and no tag, id or "ald".
                                if(stopTag.length() > 0 && stopId.length() > 0) {
                                    joStop.put("tag", stopTag);
                                    joStop.put("id", stopId);
                                    joStop.put("ald", alertRadius);
                                    if(routeType == 0) {
                                        joStop.put("type", 3);
                                    } else if(routeType == 1) {
                                        joStop.put("type", 4);
                                    }
                                }
                                else {
                                    joStop.put("type", 2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The type of the tapped marker decides between appending and
                            // inserting. For 2 or -1 the path and stop go at the end; for 0 or 1
                            // they go after the tapped stop; for any other value neither branch
                            // runs.
                            int stopType = routeData.getStopType(clickedMarker);

                            if(stopType  == 2 || stopType == -1) {
                                routeData.appendStop(pathStops, joStop);
                                refreshRoute(false);
                                refreshAlertMarkers();

                            } if(stopType == 0 || stopType == 1) {
                                // Inserting needs a second leg from the new stop to the stop after
                                // it. The chosen path and the router's first alternative are
                                // passed together as two legs.
                                JSONObject next = routeData.getNextStop(clickedMarker);
                                try {
                                    double destLat = next.getDouble("lat");
                                    double destLng = next.getDouble("lng");

                                    LatLng dest = new LatLng(destLat, destLng);
                                    showProgress(getString(R.string.ComputingPath));
                                    pathRouter.loadRoute(mapCenter.latitude,
                                            mapCenter.longitude, dest, new ListListener() {
                                                @Override
                                                public void onResults(List<List<JSONObject>> lstResult) {
                                                    List<List<JSONObject>> combinedPath = new ArrayList<List<JSONObject>>();
                                                    combinedPath.add(pathStops);
                                                    combinedPath.add(lstResult.get(0));
                                                    routeData.insertStop(clickedMarker, combinedPath, joStop);
                                                    refreshRoute(false);
                                                    refreshAlertMarkers();
                                                    hideProgress();
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    hideProgress();
                                                    DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                            getString(R.string.NetworkError),
                                                            getString(R.string.FailedToComputePath),
                                                            0, null);
                                                }
                                            });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }



                        }

                        // Runs right after the request above is sent, so the candidate lines
                        // disappear and the fields clear without waiting for the insert path.
                        clearSegments();
                        stopNameEdit.setText("");
                        saveStopLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(stopNameEdit.getWindowToken(), 0);

            }

        });
        // A long press in PICK_NEW skips the router and makes a straight two-point path from the
        // route's last point to the map center. This path becomes the only candidate and is
        // preselected. On an empty route no path is drawn, but the save panel still opens.
        pinImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mode == PICK_NEW) {
                    mapCenter = map.getCameraPosition().target;
                    JSONObject joLastStop = routeData.getLastPoint();
                    if(joLastStop != null) {
                        try {
                            pathStops = new ArrayList<JSONObject>();
                            pathStops.add(joLastStop);
                            JSONObject joLoc = new JSONObject();
                            joLoc.put("lat", mapCenter.latitude);
                            joLoc.put("lng", mapCenter.longitude);
                            pathStops.add(joLoc);
                            candidatePaths = new ArrayList<List<JSONObject>>();
                            candidatePaths.add(pathStops);
                            drawCandidatePaths();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    saveStopLayout.setVisibility(View.VISIBLE);
                }
                return  true;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Redrawing rebuilds the markers from the stored points, which puts a dragged stop
                // marker back where it was; in other modes only the candidate lines are removed.
                if(mode == MOVE_EXISTING) {
                    refreshRoute(false);
                    mode = GENERIC_MODE;
                } else {
                    clearSegments();
                }
                saveStopLayout.setVisibility(View.GONE);

            }

        });

        // Location fixes are used only by the locate-me button; updates are requested once the
        // client reports it is connected.
        locationHelper = new LocationTracker(this, connectionCallbacks,
                connectionFailedListener);

        locationHelper.buildClient(new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                currentLocation=location;
                myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }

        });

        locationHelper.connect();

        // Used only by onStart and onStop for app indexing.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.appindexing.AppIndex.API)
                .build();

    }



    /**
     * Editing modes, the values that mode takes.
     */
    private static final int GENERIC_MODE = -1;
    /**
     * PICK_NEW is entered by startAddingStop and stays active after each save, so several stops
     * can be added in a row. MOVE_EXISTING, MOVE_ALERT and ADD_ALERT are entered from the popup
     * menus and return to GENERIC_MODE when the pin is pressed.
     */
    private static final int PICK_NEW = 0;
    private static final int MOVE_EXISTING = 1;
    private static final int MOVE_ALERT = 2;
    private static final int ADD_ALERT = 3;

    /*
     * Service connection listener
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        // Location updates can only be requested after the client has connected, so the request is
        // made here rather than right after connect().
        @Override
        public void onConnected(Bundle bundle) {
            locationHelper.requestUpdates();

        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    /*
     * Service connection failure listener
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

        }
    };

    /**
     * Looks up at most one address, synchronously. It returns null for (0,0), and also on any
     * exception, which includes an empty result, since the first element is read inside the try. A
     * null location throws inside the try as well and also yields null. The first three address
     * lines are printed to standard output.
     */
    public List<Address> geocodeLocation(LatLng location){
        List<Address> gcLocation = null;
        try {
            Geocoder gcd = new Geocoder(this);

            if(location.latitude == 0.0  && location.longitude == 0.0) return gcLocation;
            gcLocation =  gcd.getFromLocation(location.latitude, location.longitude, 1);
            String address = gcLocation.get(0).getAddressLine(0);
            String neighbourhood = gcLocation.get(0).getAddressLine(1);
            String locality = (gcLocation.get(0).getAddressLine(2));

            System.out.println(address+" - "+neighbourhood+" - "+locality);
        }catch (Exception e) {
            e.printStackTrace();
            gcLocation = null;
        }
        return gcLocation;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Only once map is set can the drawing helpers run, since each of them adds shapes to it.
        map = googleMap;
        map.setOnCameraMoveListener(cameraListener);

        // Tapping a candidate line turns it blue, raises it and makes its path the chosen
        // pathStops, while the others turn gray and drop back. The route polyline is clickable
        // too; tapping it grays every candidate and leaves pathStops unchanged.
        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {

            @Override
            public void onPolylineClick(Polyline selectedPolyline) {
                if (segmentPolylines == null || segmentPolylines.length == 0) return;
                selectedPolyline.setColor(Color.BLUE);
                selectedPolyline.setZIndex(100.0F);
                for (int i = 0; i < segmentPolylines.length; i++) {
                    if (selectedPolyline.equals(segmentPolylines[i])) {
                        pathStops = candidatePaths.get(i);
                        continue;
                    }
                    segmentPolylines[i].setColor(Color.GRAY);
                    segmentPolylines[i].setZIndex(0.0F);

                }
            }
        });

        map.setOnMarkerClickListener(markerClickListener);
        // An empty route only reconnects the location client; otherwise the route is drawn and
        // zoomed to its last point.
        if (routeData.isPointsEmpty()) {
            locationHelper.connect();
        } else {
            refreshRoute(true);
            refreshAlertMarkers();
        }
    }

    private LatLng myLocation;


    @Override
    protected void  onDestroy() {
        // Dismisses a dialog a pending request may have left open, before the window goes away.
        hideProgress();
        super.onDestroy();

    }

    /**
     * Splits the trace into separate polylines wherever two neighbouring points are more than 600
     * apart by GeoUtils.distanceBetween. For points A, B, C, D with only the B to C gap too large:
     * A and B are collected, the gap closes [A,B], then C is collected and D is appended after the
     * loop, giving [C,D]. Speed markers are placed for every point after the first, since each
     * step marks only the next point. Fewer than two points leaves only the clearing done.
     */
    private void redrawSegments(float width, int color) {
        for(int i = 0; i < traceSegments.size();i++)
            traceSegments.get(i).remove();
        traceSegments = new ArrayList<Polyline>();

        for(int i = 0; i < segmentMarkers.size();i++)
            segmentMarkers.get(i).remove();

        segmentMarkers = new ArrayList<>();


        if (tracePoints.size() < 2) {
            return;
        }
        List<LatLng> polyPoints = new ArrayList<LatLng>();
        LocationData locNext = null;
        for(int i = 0; i < tracePoints.size() -1; i++) {
            LocationData loc = tracePoints.get(i);
            polyPoints.add(loc.position);

            locNext = tracePoints.get(i+1);
            addSegmentMarker(locNext);
            // Start a new polyline where two points are far apart
            if(GeoUtils.distanceBetween(loc.position, locNext.position) > 600) {
                PolylineOptions segLine = new PolylineOptions();
                segLine.addAll(polyPoints);
                segLine.width(width);
                segLine.color(color);
                Polyline segPolyline = map.addPolyline(segLine);
                traceSegments.add(segPolyline);
                polyPoints = new ArrayList<>();
            }
        }
        if(locNext != null) {
            polyPoints.add(locNext.position);
        }

        PolylineOptions segLine = new PolylineOptions();
        segLine.addAll(polyPoints);
        segLine.width(width);
        segLine.color(color);

        Polyline segPolyline = map.addPolyline(segLine);
        traceSegments.add(segPolyline);
    }

    /**
     * Codes 0 to 4 pick a message; any other code makes the text visible without changing it.
     */
    private  void showInstruction(int instruct) {
        instructionText.setVisibility(View.VISIBLE);
        switch (instruct) {
            case 0:
                instructionText.setText(R.string.DragMapToPointPinToStartingPointOfRoute);
                break;
            case 1:
                instructionText.setText(R.string.DragMapToPointPinToNextPointOfRoute);
                break;
            case 2:
                instructionText.setText(R.string.TapPublishButton);
                break;
            case 3:
                instructionText.setText(R.string.DragMapToPointPinToDesiredAlertPoint);
                break;
            case 4:
                instructionText.setText(R.string.TapAlertOrStopMarker);
                break;
            default:
                break;
        }
    }
    /**
     * A negative speed gets no marker. A speed from 0 up to below 0.1 gets a low-speed marker
     * centered on the point, using the icon that loadTrace creates before drawing.
     */
    private void addSegmentMarker(LocationData loc) {
        double speed = loc.speed;
        if(0.0 > speed) return;

        if(speed < 0.100000) {
            MarkerOptions mmo = new MarkerOptions();
            mmo.position(loc.position).anchor(0.5f,0.5f);

            mmo.icon(lowSpeedIcon);
            com.google.android.gms.maps.model.Marker speedNode = map.addMarker(mmo);
            segmentMarkers.add(speedNode);

        }
    }

    /**
     * Stop markers, recognised by isIndexed, open the stop menu; alert markers, recognised by
     * hasMarker, open the alert menu; any other marker only becomes clickedMarker. Returning false
     * keeps the map's default marker behaviour of centering the camera and showing the info
     * window.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            clickedMarker = marker;
            Menu menu = contextMenu.getMenu();
            menu.clear();
            if(routeData.isIndexed(marker)) {
                MenuInflater inflater = contextMenu.getMenuInflater();
                inflater.inflate(R.menu.context_menu_stop_marker_click, menu);

                contextMenu.setOnMenuItemClickListener(stopMenuListener);
                contextMenu.show();
            } else if(routeData.hasMarker(marker)){
                MenuInflater inflater = contextMenu.getMenuInflater();
                inflater.inflate(R.menu.context_menu_alert_marker_click, menu);

                contextMenu.setOnMenuItemClickListener(alertMenuListener);
                contextMenu.show();
            }
            return false;
        }
    };

    /**
     * Each item either starts a mode that the next pin press completes or acts at once after a
     * confirmation. Every item is reported as handled.
     */
    private PopupMenu.OnMenuItemClickListener stopMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mnu_Move:
                    // The pin switches to the holder image, and cameraListener now drags
                    // clickedMarker until the pin is pressed.
                    mode = MOVE_EXISTING;
                    pinImage.setImageResource(R.drawable.marker_holder);
                    pinImage.setVisibility(View.VISIBLE);
                    searchItem.setVisible(true);
                    return true;
                case R.id.mnu_AddNewStop:
                    startAddingStop();
                    return true;

                case R.id.mnu_Delete:
                    // After confirmation, a stop of type 0 or 2 is removed without a new path.
                    // Type 1 needs a path from the previous stop to the next one, and the router's
                    // first alternative replaces the removed stop's legs. If either neighbour is
                    // missing, nothing is removed.
                    DialogUtils.showConfirmDialog(RouteViewerActivity.this,
                            getString(R.string.Confirmation),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    pinImage.setVisibility(View.GONE);
                                    doneItem.setVisible(true);
                                    int stopType = routeData.getStopType(clickedMarker);
                                    if(stopType == 0 || stopType == 2) {
                                        routeData.removeStop(clickedMarker, null);
                                        refreshRoute(false);
                                        refreshAlertMarkers();
                                    } else if(stopType == 1) {
                                        routeData.rebuildStops();
                                        try {
                                            JSONObject joPrevStop = routeData.getPreviousStop(clickedMarker);
                                            if(joPrevStop != null) {

                                                double prevLat  = joPrevStop.getDouble("lat");
                                                double prevLon  = joPrevStop.getDouble("lng");
                                                JSONObject  joNextStop = routeData.getNextStop(clickedMarker);
                                                if(joNextStop != null) {

                                                    double nextLat  = joNextStop.getDouble("lat");
                                                    double nextLon  = joNextStop.getDouble("lng");

                                                    showProgress(getString(R.string.ComputingPath));
                                                    pathRouter.loadRoute(prevLat, prevLon,
                                                            new LatLng(nextLat, nextLon), new ListListener() {
                                                                @Override
                                                                public void onError(String error) {
                                                                    hideProgress();
                                                                    DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                                                            getString(R.string.NetworkError),
                                                                            getString(R.string.FailedToComputePath),
                                                                            0, null);
                                                                }
                                                                @Override
                                                                public void onResults(List<List<JSONObject>> alternativeRoutes) {
                                                                    candidatePaths = alternativeRoutes;
                                                                    routeData.removeStop(clickedMarker, candidatePaths.get(0));
                                                                    refreshRoute(false);
                                                                    refreshAlertMarkers();
                                                                    hideProgress();

                                                                }

                                                            });


                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                }
                            });
                    return true;
                case R.id.mnu_Edit:
                    // The fields are filled from the stop and the save panel opens; Save in
                    // GENERIC_MODE with editingStop set then applies the change.
                    mode = GENERIC_MODE;
                    if (routeData.isIndexed(clickedMarker)) {
                        JSONObject stopPoint = routeData.getPointFor(clickedMarker);
                        editingStop = true;
                        try {
                            String strTag = stopPoint.getString("tag");
                            stopNameEdit.setText(strTag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String strId = stopPoint.getString("id");
                            edtStopId.setText(strId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pinImage.setVisibility(View.GONE);
                        saveStopLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                case R.id.mnu_AddAlert:
                    // The alert is placed where the pin points when it is next pressed, attached
                    // to clickedMarker's stop.
                    mode = ADD_ALERT;
                    showInstruction(3);
                    pinImage.setImageResource(R.drawable.pin);
                    pinImage.setVisibility(View.VISIBLE);
                    searchItem.setVisible(true);
                    return true;
                default:
                    return true;
            }

        }
    };
    /**
     * Alert menu. Move captures the alert's data in pendingAlert for the pin press that follows.
     * Delete unsyncs the alert and redraws the alert markers.
     */
    private PopupMenu.OnMenuItemClickListener alertMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mnu_Move:
                    mode = MOVE_ALERT;
                    if(routeData.hasMarker(clickedMarker)) {
                        // If the marker is not known as an alert, pendingAlert keeps its previous
                        // value.
                        pendingAlert = routeData.getMarkerData(clickedMarker);
                    }
                    pinImage.setImageResource(R.drawable.marker_holder);
                    pinImage.setVisibility(View.VISIBLE);
                    searchItem.setVisible(true);
                    return true;
                case R.id.mnu_Delete:
                    DialogUtils.showConfirmDialog(RouteViewerActivity.this,
                            getString(R.string.Confirmation),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    pinImage.setVisibility(View.GONE);
                                    routeData.unsyncStop(clickedMarker);
                                    refreshAlertMarkers();
                                }
                            });
                    return true;

                default:
                    return true;
            }

        }
    };

    /**
     * Enters PICK_NEW, and hides Publish until Done is pressed again. It uses the menu items, so
     * it can only run once onCreateOptionsMenu has set them. The instruction asks for a starting
     * point on an empty route and for the next point otherwise.
     */
    private void startAddingStop() {
        pinImage.setVisibility(View.VISIBLE);
        pinImage.setImageResource(R.drawable.pin);
        mode = PICK_NEW;
        doneItem.setVisible(true);
        publishItem.setVisible(false);
        searchItem.setVisible(true);
        List<JSONObject> route = routeData.getPoints();
        if(route != null && route.size() > 0) {
            showInstruction(1);
        } else {
            showInstruction(0);
        }
        Log.v("RouteSelectionActivity", "mClickedMarker " + clickedMarker);

    }

    /**
     * Points that lack "lat" or "lng" are skipped rather than ending the line. The line is made
     * clickable so the polyline click listener can select candidate paths.
     */
    private Polyline createPolyline(List<JSONObject> path, float thickness, int color) {

        PolylineOptions segLine = new PolylineOptions();
        List<LatLng> polyPoints = new ArrayList<LatLng>();
        for(int i = 0; i < path.size(); i++ ) {
            JSONObject stop = path.get(i);

            try {
                double locLat = stop.getDouble("lat");
                double locLng = stop.getDouble("lng");
                polyPoints.add(new LatLng(locLat, locLng));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Polyline segPolyline;
        segLine.addAll(polyPoints);
        segLine.width(thickness);
        segLine.color(color);

        segPolyline = map.addPolyline(segLine);
        segPolyline.setClickable(true);
        return segPolyline;
    }

    /**
     * A null array is ignored. Otherwise the previous trace is replaced by a new list and the icon
     * used for low-speed points is created before drawing.
     */
    private void loadTrace(JSONArray jaTrace) {
        if(jaTrace != null) {
            lowSpeedIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.low_speed_point);
            tracePoints = new ArrayList<>();
            tracePoints.clear();
            // Each trace item becomes a LocationData in tracePoints; after the array is read, the
            // whole trace is redrawn in one pass with a translucent purple (alpha 80 of 255) at
            // width 18.
            for (int i = 0; i <= jaTrace.length(); i++) {
                try {
                    JSONObject joItem = jaTrace.getJSONObject(i);
                    LocationData loc = new LocationData(joItem);
                    tracePoints.add(loc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            redrawSegments(18, Color.argb(80, 120, 0, 250));
        }
    }

    /**
     * If a dialog is already showing, the new message is ignored. The dialog is indeterminate and
     * cannot be dismissed by the user, so every path that shows it must reach hideProgress.
     */
    private void showProgress(String message) {
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(RouteViewerActivity.this, getString(R.string.PleaseWait), message, true);
            progressDialog.setCancelable(false);

        }
    }

    private void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Prefers the route and alerts saved in preferences under a key of route kind, gapName and
     * vehicle id, and asks the server only when nothing is saved. A saved string is parsed and
     * passed to the listener before this method returns, so callers may get onResponse
     * synchronously. A routeType other than 0 or 1 returns without any callback.
     */
    private void loadRoute(String vehicleId, ResponseListener respListener) {
        String strRoute = "";

        if (routeType == 1) {
            strRoute = prefs.load("pref_drop_route_n_alerts" + gapName  + vehicleId, "");
            Log.v("RouteSelectionActivity", "Drop strRoute and alerts" + strRoute);
        } else if (routeType == 0) {
            strRoute = prefs.load("pref_pickup_route_n_alerts" + gapName + vehicleId, "");
            Log.v("RouteSelectionActivity", "Pickup strRoute and alerts" + strRoute);
        } else {
            return;
        }

        if (strRoute.length() == 0) {
            TheApp.getServerApi().getVehicleRoute(vehicleId, routeType, respListener);
        } else {
            try {
                JSONObject joRouteAndAlerts = new JSONObject(strRoute);
                respListener.onResponse(vehicleId, routeType, joRouteAndAlerts);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the route to an optional export URL read from preferences, and does nothing when that
     * URL is empty or routeType is -1. Only points of type 1, 3, 4 or 5 are exported; turn points
     * and any other type are dropped. A point missing "tag", "id", "lat" or "lng" is skipped,
     * while "ald" is optional. The request is a form POST whose "route" parameter is "d" for type
     * 1 and "p" otherwise, with the JSON in "data".
     */
    private void uploadRoute(JSONArray jaAlerts){

        String exportURL = prefs.load("pref_api_int_route_export_url" + gapName, "");
        if (exportURL.length() == 0 || routeType == -1) {
            return;
        }

        JSONObject joAlertNRoute = new JSONObject();

        JSONArray jaPoints = new JSONArray();
        int type;
        List<JSONObject> points = routeData.getPoints();
        for (int i = 0; i < points.size(); i++) {
            JSONObject joStop = points.get(i);
            try {
                type = joStop.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
                type = 0;
            }

            if(type == 4 || type == 3
                    || type == 5 || type == 1) {
                JSONObject joPoint = new JSONObject();
                try {
                    String name = joStop.getString("tag");
                    String stId = joStop.getString("id");
                    double lat = joStop.getDouble("lat");
                    double lng = joStop.getDouble("lng");
                    joPoint.put("id", stId);
                    joPoint.put("type", type);
                    joPoint.put("tag", name);
                    joPoint.put("lat", lat);
                    joPoint.put("lng", lng);
                    if (joStop.has("ald")) {
                        joPoint.put("ald", joStop.getInt("ald"));
                    }
                    jaPoints.put(joPoint);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            joAlertNRoute.put("route", jaPoints);
            joAlertNRoute.put("alerts", jaAlerts);
            // alertSchedule must be a JSON object string; if it fails to parse, the route and
            // alerts already put are still sent.
            if (alertSchedule != null && alertSchedule.length() > 0) {
                JSONObject joSchedule = new JSONObject(alertSchedule);
                joAlertNRoute.put("schedule", joSchedule);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v("RouteSelectionActivity", "Uploading Routes  " + joAlertNRoute.toString());

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                exportURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToSubmit)+" to " + exportURL,
                                0, null);

                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("route", (routeType==1)? "d" : "p");
                params.put("vehicle",driverId);
                params.put("gapn",gapName);
                params.put("data", joAlertNRoute.toString());
                return params;
            }
        };
        TheApp.getRequests().add(stringRequest);

    }

    /**
     * Removes the old route line and every stop marker, then draws the current points again: the
     * line is blue, width 16, z-index 100 so it sits above candidate lines. createStopMarkers also
     * rebuilds the marker-to-index map in routeData. With zoom set, the camera goes to the last
     * point at zoom 12.
     */
    private void refreshRoute(boolean zoom) {


        List<JSONObject> points = routeData.getPoints();

        if(routePolyline != null) routePolyline.remove();
        if(nodeMarkers != null) {
            for(int i = 0; i < nodeMarkers.size(); i++)
                nodeMarkers.get(i).remove();
            nodeMarkers.clear();
        }

        if(points != null && points.size() > 0) {
            routePolyline = createPolyline(points, 16, Color.BLUE);
            routePolyline.setZIndex(100.0F);
            nodeMarkers = createStopMarkers(points);

            if(zoom) {
                JSONObject lastStop = points.get(points.size()-1);

                try {
                    double lastLat = lastStop.getDouble("lat");
                    double lastLng = lastStop.getDouble("lng");
                    LatLng lastLoc = new LatLng(lastLat, lastLng);
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(lastLoc, 12));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        clickedMarker = null;

    }

    /**
     * Each alert marker is mapped to its JSON object, and that map replaces the one in routeData.
     * This lets the alert menu find the alert through hasMarker and getMarkerData. Alerts without
     * "lat" or "lng" get no marker; alerts without "tag" get a marker with no title.
     */
    private List<com.google.android.gms.maps.model.Marker> createAlertMarkers(List<JSONObject> alerts) {

        List<com.google.android.gms.maps.model.Marker> allNodes = new ArrayList<com.google.android.gms.maps.model.Marker>();

        HashMap<com.google.android.gms.maps.model.Marker, JSONObject> markerData=new HashMap<>();

        for(int i = 0; i < alerts.size(); i++ ) {
            try {
                com.google.android.gms.maps.model.Marker mNode = null;
                JSONObject joAlert = alerts.get(i);
                double alertLat = joAlert.getDouble("lat");
                double alertLng = joAlert.getDouble("lng");
                LatLng alertLoc = new LatLng(alertLat, alertLng);
                String tagName = null;
                if(joAlert.has("tag")) {
                  tagName = joAlert.getString("tag");
                }

                if(tagName != null) {
                    MarkerOptions mmo = new MarkerOptions();
                    mmo.position(alertLoc).anchor(0.5f,0.5f);
                    mmo.icon(alertIcon).title(tagName);
                    mNode = map.addMarker(mmo);


                } else {
                    MarkerOptions mmo = new MarkerOptions();
                    mmo.position(alertLoc).anchor(0.5f,0.5f);
                    mmo.icon(alertIcon);
                    mNode = map.addMarker(mmo);
                }

                if(mNode != null) {
                    markerData.put(mNode, joAlert);
                    allNodes.add(mNode);
                    mNode.showInfoWindow();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        routeData.setMarkerData(markerData);

        return allNodes;
    }
    /**
     * Maps each marker to the index of its point in the full point list, turn points included, so
     * RouteEditor can go from a tapped marker back to its point. Type 1 uses the start icon
     * anchored at its bottom center, type 2 the turn icon, 3 and 4 the pickup icon (the turn icon
     * when untagged) and 5 the destination icon. A missing or unknown type gets no marker, but its
     * index is still counted. For example, types [1, 2, 3] give markers for indexes 0, 1 and 2,
     * and [1, 7, 3] gives markers for 0 and 2.
     */
    private List<com.google.android.gms.maps.model.Marker> createStopMarkers(List<JSONObject> points) {

        List<com.google.android.gms.maps.model.Marker> allNodes = new ArrayList<com.google.android.gms.maps.model.Marker>();

        Log.v("RouteSelectionActivity", "renderNodes path " + points.toString());
        HashMap<com.google.android.gms.maps.model.Marker, Integer> indexByMarker=new HashMap<>();


        for(int i = 0; i < points.size(); i++ ) {

            JSONObject locationPoint = points.get(i);
            try {
                com.google.android.gms.maps.model.Marker mNode = null;
                double locLat = locationPoint.getDouble("lat");
                double locLng = locationPoint.getDouble("lng");
                int stopType= 0;
                if(locationPoint.has("type")) {
                    stopType = locationPoint.getInt("type");
                }

                LatLng markPos=new LatLng(locLat,locLng);
                String tagName = null;
                if(locationPoint.has("tag")) {
                    tagName = locationPoint.getString("tag");
                }
                switch(stopType) {
                    case 1: {
                        MarkerOptions mmo = new MarkerOptions();
                        if(tagName != null) {
                            mmo.position(markPos).anchor(0.5f,1.0f);
                            mmo.icon(busStartIcon).title(tagName);
                        } else {
                            mmo.position(markPos).anchor(0.5f,1.0f);
                            mmo.icon(busStartIcon);
                        }
                        mNode = map.addMarker(mmo);
                        break;
                    }
                    case 2: {
                        MarkerOptions mmo = new MarkerOptions();
                        mmo.position(markPos).anchor(0.5f,0.5f);
                        mmo.icon(turnIcon);
                        mNode = map.addMarker(mmo);
                        break;
                    }
                    case 3:
                    case 4: {
                        MarkerOptions mmo = new MarkerOptions();
                        if(tagName != null) {
                            mmo.position(markPos).anchor(0.5f,0.5f);
                            mmo.icon(pickupIcon).title(tagName);
                        } else {
                            mmo.position(markPos).anchor(0.5f,0.5f);
                            mmo.icon(turnIcon);
                        }
                        mNode = map.addMarker(mmo);
                        break;
                    }
                    case 5: {
                        MarkerOptions mmo = new MarkerOptions();
                        if(tagName != null) {
                            mmo.position(markPos).anchor(0.5f,0.5f);
                            mmo.icon(destIcon).title(tagName);
                        } else {
                            mmo.position(markPos).anchor(0.5f,0.5f);
                            mmo.icon(destIcon);
                        }
                        mNode = map.addMarker(mmo);
                        break;
                    }
                    default:
                        mNode = null;
                        break;
                }
                if(mNode != null) {
                    indexByMarker.put(mNode, i);
                    allNodes.add(mNode);
                    mNode.showInfoWindow();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Called after every point with the same growing map, so once the loop ends routeData
            // holds the full mapping.
            routeData.setIndexByMarker(indexByMarker);

        }
        return allNodes;

    }

    /**
     * Builds the publish request from every route point and the synced alerts, and starts the
     * export upload alongside it. On success the reply's timestamp is recorded for this vehicle
     * and route kind and the vehicle route is cleared. The activity then finishes with a title and
     * the schedule. Failures show a dialog and keep the activity open.
     */
    private void publishRoute() {

        showProgress(getString(R.string.Publishing));
        JSONObject publishReq = new JSONObject();
        List<JSONObject> route=routeData.getPoints();
        try {
            JSONArray jaRoute = new JSONArray(route);

            // Add Route Id & Stops
            publishReq.put("id",driverId);
            publishReq.put("type", routeType);
            publishReq.put("route", jaRoute);

            List<JSONObject> alerts=routeData.getSyncedPoints();
            JSONArray jaAlerts = new JSONArray(alerts);
            publishReq.put("alerts", jaAlerts);
            publishReq.put("places", new JSONArray());
            uploadRoute(jaAlerts);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TheApp.getServerApi().uploadRoutes(publishReq,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject joResponse) {
                        try {
                            long timestamp = joResponse.getLong("timestamp");
                            TheApp.getServerApi().setRoute(driverId, routeType,timestamp);
                            TheApp.getServerApi().clearVehicleRoute(driverId, routeType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String routeName = "";

                        if(route.size() > 1) {
                            JSONObject joFirstPt = route.get(0);
                            JSONObject joLastPt = route.get(route.size() -1);
                            String routeStart = "";
                            String routeEnd = "";
                            try {
                                routeStart = joFirstPt.getString("tag");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                routeEnd = joLastPt.getString("tag");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            routeName = routeStart + " to " + routeEnd;
                        }
                        Intent intent = new Intent();

                        intent.putExtra("ExtraRouteTitle", routeName);
                        if (alertSchedule != null && alertSchedule.length() > 0) {
                            intent.putExtra("ExtraAlertSchedule", alertSchedule);
                        }

                        hideProgress();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        DialogUtils.showAlertDialog(RouteViewerActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToRetreiveData),
                                0, null);
                        hideProgress();
                    }
                });

    }
    /**
     * doneItem and publishItem exist only after onCreateOptionsMenu, and the edit handlers call
     * setVisible on them.
     */
    MenuItem doneItem;
    MenuItem publishItem;
    private EditText edtStopId;

    /**
     * Sets up the action bar: the copy item shows only for the other route kind, and Publish and
     * Done are buttons in action views. A route with fewer than two points starts stop adding at
     * once; otherwise the user is asked to tap a marker.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_create_route, menu);

        searchItem = menu.findItem(R.id.action_search);


        publishItem = menu.findItem(R.id.btnPublish);

        doneItem = menu.findItem(R.id.btnDone);


        MenuItem copyFromProute =  menu.findItem(R.id.action_copy_from_proute);
        MenuItem copyFromDroute =  menu.findItem(R.id.action_copy_from_droute);

        if(routeType == 1) {
            copyFromProute.setVisible(true);
            copyFromDroute.setVisible(false);
        } else {
            copyFromProute.setVisible(false);
            copyFromDroute.setVisible(true);
        }


        Button btnPublish = (Button)MenuItemCompat.getActionView(publishItem);
        btnPublish.setTextColor(Color.WHITE);
        btnPublish.setText(getString(R.string.Publish));
        btnPublish.setBackgroundResource(R.drawable.btn_background);
        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing happens only after confirmation.
                DialogUtils.showConfirmDialog(RouteViewerActivity.this,
                        getString(R.string.Confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                publishRoute();
                            }
                        });
            }
        });


        Button btnDone = (Button)MenuItemCompat.getActionView(doneItem);
        btnDone.setTextColor(Color.WHITE);
        btnDone.setText(getString(R.string.Done));
        btnDone.setBackgroundResource(R.drawable.btn_background);
        // Done ends editing for now: it hides the pin and search, swaps Done for Publish and saves
        // the route to preferences. It does not change mode.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pinImage.setVisibility(View.GONE);
                instructionText.setText(R.string.TapPublishButton);
                doneItem.setVisible(false);
                publishItem.setVisible(true);

                searchItem.setVisible(false);
                saveRouteLocally();

            }
        });

        List<JSONObject> route = routeData.getPoints();
        if(route == null || route.size() < 2) {
            startAddingStop();
        } else {
            showInstruction(4);
        }


        return true;
    }
    /**
     * Each item either acts on routeData at once or starts an activity whose result
     * onActivityResult handles; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                // Play services errors are caught and ignored, so the search just does not open.
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(this);
                    startActivityForResult(intent, 1);
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {

                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {

                }

                break;
            case R.id.action_copy_from_proute: {
                // Copies this vehicle's pickup route, from preferences or else from the server
                // with type 0, into the route being edited. The copied points keep their saved
                // types. Only the server path shows a progress dialog.
                String strRoute = prefs.load("pref_pickup_route_n_alerts" + gapName +driverId, "");
                if(strRoute.length() > 0) {

                    try {
                        JSONObject joRouteAndAlert = new JSONObject(strRoute);
                        JSONArray jaRoute = joRouteAndAlert.getJSONArray("route");
                        routeData.loadPoints(jaRoute);

                        JSONArray jaAlerts=joRouteAndAlert.getJSONArray("alerts");
                        routeData.loadAlerts(jaAlerts);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    refreshRoute(true);
                    refreshAlertMarkers();

                } else {
                    showProgress(getString(R.string.Loading));
                    TheApp.getServerApi().getVehicleRoute(driverId, 0,new ResponseListener(){
                        @Override
                        public void onError(String error) {
                            hideProgress();
                        }

                        @Override
                        public void onResponse(String vehicleId, int intRouteType, JSONObject joRouteAndAlert) {
                            hideProgress();
                            try {
                            JSONArray jaRoute = joRouteAndAlert.getJSONArray("route");
                                routeData.loadPoints(jaRoute);

                                JSONArray jaAlerts=joRouteAndAlert.getJSONArray("alerts");
                                routeData.loadAlerts(jaAlerts);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            refreshRoute(true);
                            refreshAlertMarkers();
                        }
                    });
                }



            }
            break;
            case R.id.action_copy_from_droute: {
                // The same copy for the drop route, using type 1 on the server.
                String strRoute = prefs.load("pref_drop_route_n_alerts" + gapName +driverId, "");
                if(strRoute.length() > 0) {
                    try {
                        JSONObject joRouteAndAlert = new JSONObject(strRoute);
                        JSONArray jaRoute = joRouteAndAlert.getJSONArray("route");
                        routeData.loadPoints(jaRoute);

                        JSONArray jaAlerts=joRouteAndAlert.getJSONArray("alerts");
                        routeData.loadAlerts(jaAlerts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    refreshRoute(true);
                    refreshAlertMarkers();


                } else {
                    showProgress(getString(R.string.Loading));

                    TheApp.getServerApi().getVehicleRoute(driverId, 1,new ResponseListener(){
                        @Override
                        public void onError(String error) {
                            hideProgress();
                        }

                        @Override
                        public void onResponse(String vehicleId, int intRouteType, JSONObject joRouteAndAlert) {
                            hideProgress();
                            try {
                                routeData.loadPoints(joRouteAndAlert.getJSONArray("route"));

                                JSONArray jaAlerts=joRouteAndAlert.getJSONArray("alerts");
                                routeData.loadAlerts(jaAlerts);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            refreshRoute(true);
                            refreshAlertMarkers();
                        }
                    });


                }
            }
            break;

            case R.id.action_copy_from:
                startActivityForResult(new Intent(this, SelectVehiclesActivity.class), 2);
                break;

            case R.id.action_delete:
                DialogUtils.showConfirmDialog(RouteViewerActivity.this,
                        getString(R.string.Confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // After confirmation, all points and synced alerts are cleared,
                                // every marker is removed and stop adding starts again from an
                                // empty route.
                                routeData.clearPoints();
                                routeData.clearSyncer();
                                refreshRoute(false);
                                clearAlertMarkers();
                                doneItem.setVisible(true);
                                startAddingStop();

                            }
                        });


                break;

            case R.id.action_migrate: {
                // Fetches the route with a GET whose query carries gapName, driverId and
                // routeType. Here "alerts" is read as an object and passed to setAlerts, not as an
                // array to loadAlerts as the other loaders do.
                String strURL = "http://route-server.example/routes/";
                strURL += "?gapn=" + gapName + "&id="+ driverId + "&type=" + routeType;
                JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
                        strURL,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject joRouteAndAlerts) {
                                hideProgress();
                                try {
                                    JSONArray jaRoute = joRouteAndAlerts.getJSONArray("route");
                                    routeData.loadPoints(jaRoute);

                                    JSONObject joAlerts=joRouteAndAlerts.getJSONObject("alerts");
                                    routeData.setAlerts(joAlerts);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                refreshRoute(true);
                                refreshAlertMarkers();

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgress();
                            }
                        }
                );
                TheApp.getRequests().add(jsonObjRequest);
            }
            break;

            case R.id.action_reverse_route: {
                // The shared map is cleared before each import, so onActivityResult only sees keys
                // written by this run. The current stops go along as a JSON array string.
                TheApp.values.clear();
                JSONArray stopsJSON = routeData.buildStopsJson();
                Intent importRIntent = new Intent(this, ImportRouteActivity.class);
                importRIntent.putExtra("ExtraRouteType", routeType);
                importRIntent.putExtra("ExtraDriverId", driverId);
                importRIntent.putExtra("ExtraLoadFromJSONArray", stopsJSON.toString());
                startActivityForResult(importRIntent, 5);
                break;
            }

            // The same import, started in Excel mode.
            case R.id.action_load_from_excel:{
                TheApp.values.clear();
                Intent importRIntent = new Intent(this, ImportRouteActivity.class);
                importRIntent.putExtra("ExtraRouteType", routeType);
                importRIntent.putExtra("ExtraDriverId", driverId);
                importRIntent.putExtra("ExtraLoadFromExcel", true);
                startActivityForResult(importRIntent, 5);

                break;
            }

            // The same import, started in URL mode.
            case R.id.action_load_from_url:
                TheApp.values.clear();
                Intent importRIntent = new Intent(this, ImportRouteActivity.class);
                importRIntent.putExtra("ExtraRouteType", routeType);
                importRIntent.putExtra("ExtraDriverId", driverId);
                importRIntent.putExtra("ExtraLoadFromURL", true);
                startActivityForResult(importRIntent, 5);

                break;
            // The returned stops are only drawn as markers; see request code 3.
            case R.id.action_load_recorded_stops: {
                Intent stopIntent = new Intent(this, RecordedBusStopsActivity.class);
                stopIntent.putExtra("ExtraRouteType", routeType);
                stopIntent.putExtra("ExtraDriverId", driverId);
                startActivityForResult(stopIntent, 3);
            }
            break;

            // The returned trace is drawn over the route; see request code 4.
            case R.id.action_load_vehicle_trace:{

                Intent traceIntent = new Intent(this, MovementTraceActivity.class);
                traceIntent.putExtra("ExtraRouteName", routeName);
                traceIntent.putExtra("ExtraDriverId", driverId);
                traceIntent.putExtra("ExtraTraceRequest", true);

                startActivityForResult(traceIntent, 4);

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Holds an imported route. stops is the ordered stop list; legs holds one entry per gap
     * between stops, each an array of alternative paths, and each path is an array of points;
     * choices maps a leg index, as a string, to the alternative to use. Its setters must be called
     * before applyToRoute and restoreRoute, which read all three.
     */
    private class RouteDraft {
        JSONArray stops;
        JSONObject choices;
        JSONArray legs;

        void setStops(JSONArray stops) {
            this.stops = stops;
        }

        void setChoices(JSONObject choices) {
            this.choices = choices;
        }

        void setLegs(JSONArray legs) {
            this.legs = legs;
        }

        /**
         * Clears the synced alerts and places the start alert from the merged points. Then, for
         * each stop after the first, every alternative of the leg leading to it is synced to that
         * stop, not just the chosen one. Must run after applyToRoute.
         */
        void restoreRoute() {

            routeData.clearSyncer();
            List<JSONObject> drfPoints= routeData.getPoints();
            routeData.placeStartAlert(drfPoints, routeType);

            for(int i = 1; i < stops.length() ; i++ ) {
                try {
                    JSONObject joStop = stops.getJSONObject(i);
                    // Sync alerts.
                    try {
                        JSONArray jaLeg =  legs.getJSONArray(i-1);
                        for(int j = 0; j< jaLeg.length(); j++) {
                            JSONArray jaAdditionalStops =  jaLeg.getJSONArray(j);
                            routeData.syncRoute(jaAdditionalStops,
                                    joStop);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Interleaves stops and chosen paths into one point list. For three stops with choices
         * {"1": 2}, the result is stop 0, leg 0 alternative 0 (the default), stop 1, leg 1
         * alternative 2, then stop 2. The first stop gets type 1, the last type 5, and the ones
         * between type 3 for routeType 0 or type 4 otherwise. With a single stop, the first-stop
         * rule wins and it gets type 1. The type is written into the stop objects held in stops.
         */
        void applyToRoute() {
            // Merge the stops with the chosen path of each leg.
            List<JSONObject> mergedRouteAndAlerts = new ArrayList<JSONObject>();

            for(int i = 0; i< stops.length(); i++) {
                try {
                    JSONObject objStop = stops.getJSONObject(i);
                    if (i == 0) {
                        objStop.put("type", 1);
                    } else if (i == stops.length() -1) {
                        objStop.put("type", 5);

                    } else {
                        if(routeType == 0) {
                            objStop.put("type", 3);
                        } else {
                            objStop.put("type", 4);

                        }
                    }

                    mergedRouteAndAlerts.add(objStop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if(i < stops.length() -1 ) {
                    try {
                        // A leg that is missing or cannot be read is skipped, so the two stops
                        // around it end up next to each other.
                        JSONArray jaSegment = legs.getJSONArray(i);
                        JSONArray jaRoute = jaSegment.getJSONArray(choices.has(""+ i) ? choices.getInt(""+ i) : 0);

                        for(int j =0; j < jaRoute.length(); j++) {
                            mergedRouteAndAlerts.add(jaRoute.getJSONObject(j));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            routeData.setPoints(mergedRouteAndAlerts);

        }

    }

    private AppPrefs	prefs;

    /**
     * Saves the route and synced alerts under the preference key for this route kind, gapName and
     * driverId. Before saving, the first point is set to type 1, and the last to type 5 when there
     * are at least two. An empty route is saved as "{}", which is non-empty, so loadRoute then
     * uses that entry instead of asking the server.
     */
    private void saveRouteLocally() {

        List<JSONObject> route = routeData.getPoints();
        int	routeSize = route.size();
        if (routeSize > 0) {
            JSONObject joPoint = route.get(0);
            try {
                joPoint.put("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (routeSize > 1) {
                joPoint = route.get(route.size()-1);
                try {
                    joPoint.put("type", 5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray jaRoute = new JSONArray(route);

            List<JSONObject> alerts=routeData.getSyncedPoints();
            JSONArray jaAlerts = new JSONArray(alerts);
            JSONObject joRouteAndAlerts = new JSONObject();
            try {
                joRouteAndAlerts.put("route", jaRoute);
                joRouteAndAlerts.put("alerts", jaAlerts);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.v("RouteSelectionActivity", "joRouteAndAlerts " + joRouteAndAlerts.toString());
            if(routeType == 1) {
                prefs.save("pref_drop_route_n_alerts" + gapName + driverId, joRouteAndAlerts.toString());
            } else {
                prefs.save("pref_pickup_route_n_alerts" + gapName + driverId, joRouteAndAlerts.toString());
            }
        } else {
            if(routeType == 1) {
                prefs.save("pref_drop_route_n_alerts" + gapName + driverId, "{}");
            } else {
                prefs.save("pref_pickup_route_n_alerts" + gapName + driverId, "{}");
            }
        }

    }

    /**
     * Removes the candidate lines from the map; the array itself is kept.
     */
    private void clearSegments() {
        if(segmentPolylines != null) {
            for (Polyline segpoly : segmentPolylines)
                segpoly.remove();
        }
    }

    /**
     * The first alternative is drawn translucent blue and raised, and becomes pathStops, so Save
     * works without a tap. Later alternatives are gray and only become pathStops when tapped.
     */
    private void drawCandidatePaths() {
        if (candidatePaths != null) {
            segmentPolylines = new Polyline[candidatePaths.size()];
            for (int i = 0; i < candidatePaths.size(); i++) {
                if(i == 0) {
                    segmentPolylines[i] = createPolyline(candidatePaths.get(i), 8, Color.argb(80, 0, 0, 255));
                    segmentPolylines[i].setZIndex(100.0F);
                    pathStops = candidatePaths.get(i);
                } else {
                    segmentPolylines[i] = createPolyline(candidatePaths.get(i), 8, Color.GRAY);
                }
            }
        }
    }

    private void clearAlertMarkers(){
        if(alertMarkers != null) {
            for(int i = 0; i< alertMarkers.size();i++){
                alertMarkers.get(i).remove();
            }
            alertMarkers.clear();
        }
    }

    /**
     * Alerts are taken from routeData's synced points, and all of their markers are rebuilt.
     */
    private void refreshAlertMarkers() {
        clearAlertMarkers();
        List<JSONObject> alerts = routeData.getSyncedPoints();
        alertMarkers = createAlertMarkers(alerts);


    }

    private GoogleApiClient apiClient;

    /**
     * Starts an app indexing view action for this screen; onStop ends the same action and
     * disconnects the client connected here.
     */
    @Override
    public void onStart() {
        super.onStart();

        apiClient.connect();


        com.google.android.gms.appindexing.Action viewAction =
                com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction",
                        getString(R.string.app_name),

                        Uri.parse("http://host/path"),
                        Uri.parse("android-app://" + getPackageName() + "/http/host/path")
                );


        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.android.gms.appindexing.Action viewAction =
                com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction",
                        getString(R.string.app_name),
                        Uri.parse("http://host/path"),
                        Uri.parse("android-app://" + getPackageName() + "/http/host/path")
                );

        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

    /**
     * Taken from ExtraAlertSchedule, or from an import result; it is exported as "schedule" and
     * returned as ExtraAlertSchedule when publishing succeeds.
     */
    private String alertSchedule;

}
