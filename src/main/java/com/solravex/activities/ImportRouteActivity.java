/*
 * Loads a route's stops from the server's stop times for a driver, from a POST to a URL the user
 * types, or from a JSON array passed in the intent. It walks the stops in order through
 * RoutePlanner, and asks the user to place each stop that lacks lat and lng by moving the map
 * under a fixed pin and tapping it. For each pair of consecutive located stops, DirectionsLoader
 * returns alternative paths, which are kept in segments and drawn as one blue and several gray
 * polylines. Tapping a line records its alternative in defaultSegments. The Done button puts
 * stops, segments, schedule and chosen alternatives into TheApp.values and finishes with
 * RESULT_OK.
 */
package com.solravex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solravex.adminconsole.DirectionsLoader;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.ListListener;
import com.solravex.dialog.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity that imports a route's stops and lets the user place the missing ones on the map
 *
 */
public class ImportRouteActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady. Drawing, pin taps and place search all dereference it, so every load
     * is deferred until it is set.
     */
    private GoogleMap map;
    private GoogleApiClient apiClient;

    /**
     * Markers of the stops currently drawn; drawStops clears and rebuilds this list.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Maps a segment number as a string key ("0", "1", ...) to the chosen alternative within that
     * segment. A missing key reads as 0 through optInt, so the first alternative is blue until the
     * user taps another.
     */
    private JSONObject defaultSegments = new JSONObject();
    /**
     * Outer list indexed by segment (stop i to stop i+1), middle list holds the alternative paths,
     * inner list holds points as objects with lat and lng.
     */
    private List<List<List<JSONObject>>> segments = new ArrayList<List<List<JSONObject>>>();
    /**
     * Raw "schedule" object from a server response; forwarded on Done only when non-empty.
     */
    private String scheduleJson;
    MenuItem computingRouteItem;
    private TextView computingText;
    MenuItem progressItem;
    private AppPrefs prefs;
    private String driverId;
    private String gapn;
    private ProgressDialog progressDialog;
    private BitmapDescriptor startIcon;
    private BitmapDescriptor pickupIcon;
    private BitmapDescriptor destIcon;
    private BitmapDescriptor turnIcon;
    /**
     * Stays -1 when the intent has no ExtraRouteType. Each use compares it only to 0 or 1, so -1
     * takes the fallback branch of each.
     */
    private int routeType = -1;
    private StopListener planListener;
    private TextView instructionsText;
    private ImageView pinImage;
    /**
     * Set from a place search result and used only to move the camera there.
     */
    private LatLng pickedLatLng;
    private RoutePlanner planner;
    DirectionsLoader router = new DirectionsLoader();
    private int counter = 0;
    /**
     * Created with the activity on the main thread; used to delay loads until the map exists and
     * to run each planner step after the current callback returns.
     */
    private Handler handler = new Handler();
    /**
     * A load that found no map yet; onMapReady runs it.
     */
    private Runnable loadWhenMapReady;
    /**
     * Lets the polyline click listener find the segment number of a tapped line.
     */
    private HashMap<Polyline, Integer> segmentByLine = new HashMap<Polyline, Integer>();
    /**
     * Per segment, the array of its alternative polylines, used to gray out the siblings of a
     * tapped line.
     */
    private ArrayList<Polyline[]> segmentLines = new ArrayList<Polyline[]>();
    private Button doneButton;


    /**
     * onStopNeeded receives the tag of the next stop without coordinates; onRouteReady follows the
     * last computed segment.
     */
    private interface StopListener {
        void onStopNeeded(String stopTag);

        void onRouteReady();
    }

    /**
     * Type 1 is the start icon anchored at its bottom center; type 2 is a centered turn icon;
     * types 3 and 4 use the pickup icon with a title, or the turn icon when label is null; type 5
     * is the destination icon. Any other type adds nothing and returns null.
     */
    private Marker createMarker(int type, String label,
                                       LatLng latLng) {
        MarkerOptions options;
        Marker marker = null;
        switch (type) {
            case 1:
                options = new MarkerOptions();
                if (label != null) {
                    options.position(latLng).anchor(0.5f, 1.0f).icon(startIcon).title(label);
                } else {
                    options.position(latLng).anchor(0.5f, 1.0f).icon(startIcon);
                }
                marker = map.addMarker(options);
                break;
            case 2:
                options = new MarkerOptions();
                options.position(latLng).anchor(0.5f, 0.5f).icon(turnIcon);
                marker = map.addMarker(options);
                break;
            case 3:
            case 4:
                options = new MarkerOptions();

                if (label != null) {
                    options.position(latLng).anchor(0.5f, 0.5f).icon(pickupIcon).title(label);
                } else {
                    options.position(latLng).anchor(0.5f, 0.5f).icon(turnIcon);
                }
                marker = map.addMarker(options);
                break;
            case 5:
                options = new MarkerOptions();
                if (label != null) {
                    options.position(latLng).anchor(0.5f, 0.5f).icon(destIcon).title(label);
                } else {
                    options.position(latLng).anchor(0.5f, 0.5f).icon(destIcon);
                }
                marker = map.addMarker(options);
                break;
        }
        return marker;
    }

    /**
     * A point missing lat or lng is skipped with a logged trace, so the line joins the remaining
     * points. The line is made clickable so the map's polyline click listener receives taps on it.
     */
    private Polyline createPolyline(List<JSONObject> points, float width, int color) {
        PolylineOptions line = new PolylineOptions();
        ArrayList<LatLng> pointList = new ArrayList<LatLng>();
        for (int i = 0; i < points.size(); i++) {
            JSONObject point = points.get(i);
            try {
                double lat = point.getDouble("lat");
                double lng = point.getDouble("lng");
                pointList.add(new LatLng(lat, lng));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        line.addAll(pointList);
        line.width(width);
        line.color(color);
        Polyline polyline = map.addPolyline(line);
        polyline.setClickable(true);
        return polyline;
    }

    /**
     * computingRouteItem and progressItem are set in onCreateOptionsMenu, so the menu must exist
     * before the first path computation starts or finishes.
     */
    private void hideComputing() {
        computingRouteItem.setVisible(false);
        progressItem.setVisible(false);
    }

    /**
     * msg is a string resource id, shown next to the spinner in the action bar.
     */
    private void showComputing(int msg) {
        computingRouteItem.setVisible(true);
        progressItem.setVisible(true);
        computingText.setText(msg);
    }

    /**
     * The chosen path is drawn blue; the others are drawn gray. Each line is registered
     * in segmentByLine under the segment number.
     */
    private void addSegmentLines(int index, List<List<JSONObject>> pathList) {
        // A null path list draws nothing for this segment.
        if (null != pathList) {
            Polyline[] lineGroup = new Polyline[pathList.size()];
            for (int m = 0; m < pathList.size(); m++) {
                // Example: with defaultSegments {"2":1} and three alternatives for segment 2, m=1
                // is drawn blue at z-index 100 above m=0 and m=2 in gray.
                if (m == defaultSegments.optInt("" + index)) {
                    lineGroup[m] = createPolyline(pathList.get(m), 8, Color.BLUE);
                    lineGroup[m].setZIndex(100.0f);
                } else {
                    lineGroup[m] = createPolyline(pathList.get(m), 8, Color.GRAY);
                }
                segmentByLine.put(lineGroup[m], index);
                segmentLines.add(index, lineGroup);
            }
        }
    }

    /**
     * Shows a cancelable progress dialog, then POSTs form params route, vehicle and gapn. The
     * response must be an object with a "route" array and an optional "schedule" object; the
     * dialog is dismissed on success and on failure.
     */
    private void fetchRouteFromUrl(String url) {
        progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                getString(R.string.LoadingRoute), true);
        progressDialog.setCancelable(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Throws when "route" is missing or not an array, which ends in the DataError
                    // alert instead of loading stops.
                    JSONArray stops = jsonObj.getJSONArray("route");
                    if (jsonObj.has("schedule")) {
                        scheduleJson = jsonObj.getJSONObject("schedule").toString();
                    }
                    planner.loadStops(stops, planListener);
                } catch (JSONException e) {
                    DialogUtils.showAlertDialog(ImportRouteActivity.this,
                            getString(R.string.DataError),
                            getString(R.string.ReceivedInvalidData), 0, null);
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                DialogUtils.showAlertDialog(ImportRouteActivity.this,
                        getString(R.string.NetworkError),
                        getString(R.string.FailedToLoad), 0, null);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // "d" only when routeType is 1; 0 and -1 both send "p".
                params.put("route", routeType == 1 ? "d" : "p");
                params.put("vehicle", driverId);
                params.put("gapn", gapn);
                return params;
            }

        };
        // Queued on the app's shared Volley queue, which delivers both listeners on the main
        // thread where drawing is allowed.
        TheApp.getRequests().add(request);
    }

    /**
     * map.clear removes every marker and polyline, so this redraws all of them. The first stop
     * gets the start marker, the last the destination marker, the rest pickup markers. Segment
     * lines are drawn for each index below segments.size(): with 3 stops and 2 segments, segments
     * 0 and 1 are drawn at i=0 and i=1, and none at i=2.
     */
    private void drawStops(JSONArray stops) {
        map.clear();
        markers.clear();

        for (int i = 0; i < stops.length(); i++) {
            try {
                JSONObject stop = stops.getJSONObject(i);
                String tag = stop.getString("tag");
                double lat = stop.getDouble("lat");
                double lng = stop.getDouble("lng");

                Marker marker = null;
                // With a single stop, i is both first and last, and this branch gives it the start
                // marker.
                if (i == 0) {
                    marker = createMarker(1, tag,
                            new LatLng(lat, lng));
                } else if (i == stops.length() - 1) {
                    marker = createMarker(5, tag,
                            new LatLng(lat, lng));
                } else {
                    marker = createMarker(3, tag,
                            new LatLng(lat, lng));
                }
                if (marker != null) {
                    markers.add(marker);
                    marker.showInfoWindow();
                }
            } catch (JSONException e) {
                // A stop missing tag, lat or lng gets no marker, but its segment is still drawn
                // because the check below is outside the try.
                e.printStackTrace();
            }

            if (i < segments.size()) {
                addSegmentLines(i, segments.get(i));
            }
        }
    }

    /**
     * progressDialog is null when no load has been started, for instance when onDestroy runs
     * first.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * type 0 reads the "pickup" array of the response; any other value, including -1, reads
     * "drop".
     */
    private void loadRouteForDriver(final int type) {
        progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                getString(R.string.LoadingRoute), true);
        progressDialog.setCancelable(true);
        TheApp.getServerApi().getStopTimes(driverId,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgress();
                        try {
                            JSONArray stops = response.getJSONArray(type == 0 ? "pickup"
                                    : "drop");
                            if (response.has("schedule")) {
                                scheduleJson = response.getJSONObject("schedule").toString();
                            }
                            planner.loadStops(stops, planListener);
                        } catch (JSONException e) {
                            DialogUtils.showAlertDialog(
                                    ImportRouteActivity.this,
                                    getString(R.string.DataError),
                                    getString(R.string.ReceivedInvalidData), 0,
                                    null);
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        DialogUtils.showAlertDialog(ImportRouteActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToLoad), 0, null);
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (loadWhenMapReady != null) {
            handler.post(loadWhenMapReady);
        }
        this.map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                // Highlight the tapped path and remember it as the default for its segment
                if (!(segmentByLine.size() == 0)) {
                    // Example: tapping alternative 2 of segment 1 turns it blue above the others,
                    // grays alternatives 0 and 1, and sets defaultSegments["1"] to 2.
                    int index = segmentByLine.get(polyline);
                    Polyline[] groupLines = segmentLines.get(index);
                    polyline.setColor(Color.BLUE);
                    polyline.setZIndex(100.0f);
                    for (int x = 0; x < groupLines.length; x++) {
                        if (polyline.equals(groupLines[x])) {
                            try {
                                defaultSegments.put("" + index, x);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            groupLines[x].setColor(Color.GRAY);
                            groupLines[x].setZIndex(0.0f);
                        }
                    }
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(this, data);
                    pickedLatLng = place.getLatLng();
                    map.moveCamera(CameraUpdateFactory.newLatLng(pickedLatLng));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pickedLatLng, 17));
                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    PlaceAutocomplete.getStatus(this, data);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_import_route);

        instructionsText = (TextView) findViewById(R.id.txtInstructions);
        pinImage = (ImageView) findViewById(R.id.imgPin);

        startIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_start);
        pickupIcon = BitmapDescriptorFactory.fromResource(R.drawable.pickup_drop_pin);
        destIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_dest);
        turnIcon = BitmapDescriptorFactory.fromResource(R.drawable.turn_pin);

        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(this);

        prefs = TheApp.getPrefs();

        Intent intent = getIntent();

        // routeType keeps -1 when this extra is absent.
        if (intent.hasExtra("ExtraRouteType")) {
            routeType = intent.getIntExtra("ExtraRouteType", 1);
        }

        // gapn is read from preferences only when a driver id is given, and both are sent with the
        // URL request.
        if (intent.hasExtra("ExtraDriverId")) {
            driverId = intent.getStringExtra("ExtraDriverId");
            gapn = prefs.load("pref_gapn", "");
        }

        planner = new RoutePlanner();
        planListener = new StopListener() {

            @Override
            public void onRouteReady() {
                instructionsText.setVisibility(View.GONE);
                pinImage.setVisibility(View.GONE);

                // Null when the last stop has no coordinates, in which case the camera stays where
                // it is.
                LatLng lastLatLng = planner.getLastLocation();
                if (lastLatLng != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 14));
                }
            }

            @Override
            public void onStopNeeded(String tag) {
                // Shows the tag in bold and underlined, followed by the instructions on dragging
                // or searching and tapping the pin head.
                instructionsText.setText(Html.fromHtml("<span>" + getString(R.string.PointThePinTo) + "&nbsp;" +
                        "<font size=\"22px\"><u><b>" + tag + "&nbsp;" + "</font></b></u><br>"
                        + getString(R.string.ByDragingMapOrSearching) + "<br>"
                        + getString(R.string.AndTapThePinHead) + "</span>"));
                instructionsText.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.VISIBLE);

            }
        };

        // The pin image sits over the map, so the camera target is the point under it; that point
        // becomes the location of the stop at editIndex.
        pinImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CameraPosition pos = map.getCameraPosition();
                LatLng latLng = pos.target;
                planner.setStopLocation(latLng.latitude, latLng.longitude);
            }
        });

        // The spreadsheet and URL sources exclude each other through else-if, but the JSON array
        // check below is separate and can also start a load.
        if (intent.hasExtra("ExtraLoadFromExcel")) {
            if (intent.getBooleanExtra("ExtraLoadFromExcel", false)) {
                // If the map is still missing after 200 ms, this runnable stores itself for
                // onMapReady to post later.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (map == null) {
                            loadWhenMapReady = this;
                            return;
                        }
                        loadRouteForDriver(routeType);
                    }
                }, 200);
            }
        } else if (intent.hasExtra("ExtraLoadFromURL")) {

            final EditText urlInput = new EditText(this);
            // This local gapn shadows the field; it only picks the saved URL key, e.g. the base
            // key followed by the gapn value.
            final String gapn = prefs.load("pref_gapn", "");
            String initialUrl = prefs.load("pref_api_int_route_import_url" + gapn, "");
            urlInput.setText(initialUrl);
            DialogUtils.showViewDialog(this, getString(R.string.EnterUrl),
                    urlInput, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // map is assigned only in onMapReady, and drawing needs it. The delay
                            // gives getMapAsync time to deliver the map; a load still without it
                            // waits for onMapReady.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (map == null) {
                                        loadWhenMapReady = this;
                                        return;
                                    }
                                    String url = urlInput.getText().toString();
                                    fetchRouteFromUrl(url);
                                }
                            }, 200);

                        }
                    }, getString(R.string.load));
        }

        // The extra holds stops as a JSON array string, parsed only once the map exists.
        if (intent.hasExtra("ExtraLoadFromJSONArray")) {
            final String jsonArrayString = intent.getStringExtra("ExtraLoadFromJSONArray");

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (map == null) {
                        loadWhenMapReady = this;
                        return;
                    }
                    try {
                        JSONArray stops = new JSONArray(jsonArrayString);
                        planner.loadStops(stops, planListener);
                    } catch (JSONException e) {
                        // A parse failure is only logged, so no stops load and no dialog appears.
                        e.printStackTrace();
                    }

                }
            }, 200);
        }

        // Built here, connected in onStart and disconnected in onStop for app indexing.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API).build();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_import_route, menu);

        MenuItem doneMenuItem = menu.findItem(R.id.btnDone);
        computingRouteItem = menu.findItem(R.id.txtComputingRoute);
        progressItem = menu.findItem(R.id.progressCircle);

        computingText = (TextView) MenuItemCompat.getActionView(computingRouteItem);
        computingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

        doneButton = (Button) MenuItemCompat.getActionView(doneMenuItem);
        doneButton.setTextColor(Color.WHITE);
        doneButton.setText(getString(R.string.Done));
        doneButton.setBackgroundResource(R.drawable.btn_background);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The result travels through TheApp.values; the returned intent carries no extras.
                JSONArray segs = new JSONArray(segments);
                Intent returnIntent = new Intent();
                TheApp.values.put("ExtraRouteStops", planner.getStopsJson());
                TheApp.values.put("ExtraRouteSegments", segs.toString());
                // The schedule key is written only when a response supplied a non-empty schedule.
                if ((scheduleJson != null) && (scheduleJson.length() > 0)) {
                    TheApp.values.put("ExtraRouteSchedule", scheduleJson);
                }
                TheApp.values.put("ExtraDefaultRouteSegments", defaultSegments.toString());
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // A request still in flight would otherwise leave its progress dialog showing as the
        // activity goes away.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Opens place autocomplete as an overlay; the result returns through onActivityResult
            // with request code 1. When Play services is missing or needs repair, nothing opens.
            case R.id.action_search:
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(ImportRouteActivity.this);
                    startActivityForResult(intent, 1);
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {

                } catch (GooglePlayServicesNotAvailableException e) {

                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * currentIndex is the first stop of the next segment to compute, and editIndex is the stop
     * waiting for a pin. loadStops either prompts for a stop or computes the first segment.
     * setStopLocation posts advanceTask, which computes the next segment or prompts again. Each
     * non-empty result advances currentIndex until onRouteReady.
     */
    private class RoutePlanner {

        private JSONArray stops = new JSONArray();
        /**
         * Receives the onStopNeeded prompts; computeNextSegment calls planListener.onRouteReady
         * directly.
         */
        private StopListener listener;
        private int currentIndex = 0;
        private int editIndex;

        /**
         * Example: routeType 0 and index 3 give "p3"; any other routeType gives "d3".
         */
        private String buildStopId(int index) {
            return (routeType == 0 ? "p" : "d") + index;
        }

        /**
         * Only the presence of both keys is checked, not their values.
         */
        private boolean hasCoordinates(JSONObject stop) {
            return (stop != null) && (stop.has("lat")) && (stop.has("lng"));
        }

        /**
         * Requires the stops at currentIndex and currentIndex + 1 to both have coordinates; a
         * missing one throws and is only logged.
         */
        private void computeNextSegment() {
            try {
                JSONObject srcStop = stops.getJSONObject(currentIndex);
                JSONObject destStop = stops.getJSONObject(currentIndex + 1);

                double srcLat = srcStop.getDouble("lat");
                double srcLng = srcStop.getDouble("lng");
                double destLat = destStop.getDouble("lat");
                double destLng = destStop.getDouble("lng");

                LatLng destLocation = new LatLng(destLat, destLng);
                showComputing(R.string.ComputingPath);
                router.loadRoute(srcLat, srcLng, destLocation, new ListListener() {

                    @Override
                    public void onResults(List<List<JSONObject>> segmentArray) {
                        hideComputing();
                        // Segments are filled in order, so currentIndex equals segments.size() and
                        // this appends. A null or empty result is stored too, but the walk then
                        // stops without advancing.
                        segments.add(currentIndex, segmentArray);
                        if ((segmentArray != null) && (segmentArray.size() > 0)) {
                            drawStops(collectValidStops());
                            currentIndex++;
                            // Example: with 4 stops, after segment 2 currentIndex becomes 3, and 3
                            // < 3 is false, so the route is reported ready.
                            if (currentIndex < stops.length() - 1) {
                                handler.post(advanceTask);
                            } else {
                                planListener.onRouteReady();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // After a failed path computation the walk stops; the stop keeps its
                        // location, but nothing here retries.
                        DialogUtils.showAlertDialog(
                                ImportRouteActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToComputePath), 0, null);
                        hideComputing();
                    }

                });
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Posted rather than called, so each step starts after the callback that finished the
         * previous one has returned.
         */
        private Runnable advanceTask = new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject destStop = stops.getJSONObject(currentIndex + 1);
                    if (hasCoordinates(destStop)) {
                        computeNextSegment();
                    } else {
                        String tag = destStop.getString("tag");
                        // The prompted stop is the one after currentIndex, and setStopLocation
                        // writes to it.
                        editIndex = currentIndex + 1;
                        listener.onStopNeeded(tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        /**
         * Returns the leading run of stops that have coordinates, stopping at the first one
         * without. Example: A and B located, C not, D located gives [A, B]. A stop that cannot be
         * read is skipped and does not stop the run.
         */
        private JSONArray collectValidStops() {
            JSONArray validStops = new JSONArray();
            for (int x = 0; x < stops.length(); x++) {
                try {
                    JSONObject stop = stops.getJSONObject(x);
                    if (!hasCoordinates(stop)) {
                        break;
                    }
                    validStops.put(stop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return validStops;
        }

        public String getStopsJson() {
            return stops.toString();
        }

        /**
         * Writes into the same JSON object held in stops, so getStopsJson later includes the
         * placed location.
         */
        public void setStopLocation(double lat, double lng) {
            try {
                JSONObject stop = stops.getJSONObject(editIndex);
                stop.put("lat", lat);
                stop.put("lng", lng);

                JSONArray validStops = collectValidStops();
                // A length of 1 means the first stop was just placed, so it is drawn at once.
                // Later stops appear when the segment ending at them has been computed.
                if (validStops.length() == 1) {
                    drawStops(validStops);
                }

                handler.post(advanceTask);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the stop array and listener, gives every stop without an id one built from its
         * index, then starts the walk from stop 0.
         */
        public void loadStops(JSONArray inStops, StopListener listener) {
            this.stops = inStops;
            this.listener = listener;

            for (int x = 0; x < stops.length(); x++) {
                try {
                    JSONObject stop = stops.getJSONObject(x);
                    if (!stop.has("id")) {
                        // Example: stop 0 of a route with routeType 0 gets id "p0".
                        stop.put("id", buildStopId(x));
                    }
                } catch (Exception e) {
                }
            }

            currentIndex = 0;

            // An empty array, or a single stop that already has coordinates, makes one of these
            // reads throw. No prompt and no onRouteReady follow, so the data is reported invalid.
            try {
                JSONObject startStop = stops.getJSONObject(currentIndex);
                // A located first stop is drawn right away; the next stop then decides between
                // computing a path and prompting.
                if (hasCoordinates(startStop)) {
                    drawStops(collectValidStops());
                    JSONObject destStop = stops.getJSONObject(currentIndex + 1);
                    if (hasCoordinates(destStop)) {
                        computeNextSegment();
                    } else {
                        String tag = destStop.getString("tag");
                        editIndex = 1;
                        this.listener.onStopNeeded(tag);
                    }
                } else {
                    String tag = startStop.getString("tag");
                    // Once this stop is placed, setStopLocation posts advanceTask, which checks
                    // stop 1 next.
                    editIndex = 0;
                    this.listener.onStopNeeded(tag);
                }
            } catch (Exception ex) {
                DialogUtils.showAlertDialog(ImportRouteActivity.this, getString(R.string.DataError),
                        getString(R.string.ReceivedInvalidData), 0, null);
            }

        }

        /**
         * Returns null when the last stop lacks coordinates or the array is empty; for an empty
         * array, index -1 makes getJSONObject throw.
         */
        public LatLng getLastLocation() {
            try {
                JSONObject lastStop = stops.getJSONObject(stops.length() - 1);
                double lat = lastStop.getDouble("lat");
                double lng = lastStop.getDouble("lng");
                return new LatLng(lat, lng);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        apiClient.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                getString(R.string.app_name),
                Uri.parse("http://host/path"),
                Uri.parse(
                        "android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.start(apiClient, viewAction);

    }

    @Override
    public void onStop() {
        super.onStop();


        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                getString(R.string.app_name),
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

}
