/*
 * Lets the user pick a vehicle from a searchable drawer list, load its recorded positions for one
 * day and replay them on a map. onCreate wires the views and requests the vehicle list, which
 * busesCallback puts in the drawer. A grid click, or a vehicle id passed in the intent once the
 * map is ready, calls loadTraces, and traceCallback then stores the entries, sets the inclusive
 * startIndex..endIndex window and places the vehicle marker. The inner VehicleAnimationContext
 * owns that marker and its circle and plays a queue of entries on a Handler, advancing the seek
 * bar. The range bar, seek bar, menu items and play/pause buttons all read and write the shared
 * traceEntries, startIndex and endIndex.
 */
package com.solravex.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solravex.adapters.RouteAdapter;
import com.solravex.vtlib.PositionAnimation;
import com.solravex.adminconsole.R;
import com.solravex.vtlib.RotationAnimation;
import com.solravex.app.TheApp;
import com.solravex.connector.JsonCallback;
import com.solravex.connector.ListCallback;
import com.solravex.connector.MapListener;
import com.solravex.customviews.RangeSeekBar;
import com.solravex.fragments.DatePickerFragment;
import com.solravex.location.LocationData;
import com.solravex.dialog.DialogUtils;
import com.solravex.util.geo.GeoUtils;
import com.solravex.text.TextHighlighter;
import com.solravex.utils.ui.ActivityHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementTraceActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Item order matches the switch in showMapTypeDialog, and the dialog preselects getMapType() -
     * 1, which relies on the map library's normal, satellite, terrain and hybrid constants running
     * 1 to 4 in this order.
     */
    private static final CharSequence[] MAP_TYPES = { "Road Map", "Satellite", "Terrain", "Hybrid" };
    /**
     * Static, so one dialog reference is shared by every instance of this activity; onCreate shows
     * a new loading dialog only when none is held. dismissProgressDialog nulls it after
     * dismissing, while dismissProgress leaves it set.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Vehicles from the server that carry an "id"; filteredVehicles is the subset shown in the
     * grid, and grid positions index into it.
     */
    JSONArray vehicles;
    JSONArray filteredVehicles;
    /**
     * Null until placeVehicleMarker builds it from the first entry of a loaded trace, so every
     * playback call checks it first.
     */
    VehicleAnimationContext animationContext;
    private BitmapDescriptor lowSpeedIcon;
    private DrawerLayout drawerLayout;
    private TextView timeView;
    private TextView endTimeView;
    private TextView startTimeView;
    private TextView speedView;
    private TextView distanceView;
    private LinearLayout controlPanel;
    private RelativeLayout timeRangeLayout;
    private SeekBar seekBar;
    private RangeSeekBar timeRangeBar;
    private Button playButton;
    private Button pauseButton;
    private Button dateButton;
    /**
     * Kept between callbacks so the highlight in the grid survives when the vehicle list arrives
     * after the user has typed.
     */
    private String searchQuery = "";
    private GoogleMap googleMap;
    private JSONObject emptyJson = new JSONObject();
    /**
     * routePoints is rebuilt by drawRouteLine for the current window; the polyline and marker
     * lists hold the map objects so drawRoute can remove them before drawing again.
     */
    private ArrayList<LocationData> routePoints = new ArrayList<LocationData>();
    private ArrayList<Polyline> routePolylines = new ArrayList<Polyline>();
    private ArrayList<Marker> routeMarkers = new ArrayList<Marker>();
    /**
     * Formats the time label of the point being played; onCreate sets it to the device's default
     * time zone.
     */
    DateFormat timeFormat = new SimpleDateFormat("dd MMM hh:mm:ss a" );
    private Marker startMarker = null;
    private Marker destinationMarker = null;
    JSONArray busesArray = null;
    /**
     * Entries for the selected day as Maps; this code reads "a" and "o" as latitude and longitude,
     * "t" as a millisecond timestamp, and the optional "d" heading, "s" speed and "y" circle
     * radius.
     */
    private List<Map> traceEntries;
    private RouteAdapter busAdapter = null;
    private String vehicleId;
    private Handler handler = new Handler();
    /**
     * Bounds compared in syncRangeToTimes with each entry's time of day in milliseconds; the
     * defaults cover the whole day, 0 to 86,400,000 (24 × 60 × 60 × 1000). refreshTimeRange
     * overwrites them with the "t" values of the window's two ends.
     */
    private long rangeStartMillis = 0;
    private long rangeEndMillis = 86400000;
    /**
     * Inclusive window into traceEntries; seek bar progress counts entries from startIndex, so
     * progress p names entry startIndex + p.
     */
    private int startIndex, endIndex;
    /**
     * The day to load; onCreate starts it at the current time and the date picker and the
     * previous/next menu items move it.
     */
    private long selectedDateMillis;
    private DatePickerFragment datePickerFragment;

    /**
     * Handles the three boxed number types that reach this code; anything else, including an
     * Integer or null, gives 0. For example a Long 90 gives 90f, while an Integer 90 gives 0.
     */
    private float toFloat(Object value) {
        if (value instanceof Long)
            return (float)(long)((Long)value);

        if (value instanceof Double)
            return (float)(double)((Double)value);

        if (value instanceof Float)
            return (float)value;

        return 0;
    }

    /**
     * Any exception from dismiss is swallowed, for example when the dialog's window is already
     * gone.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) { }
        }
    }

    /**
     * draws the route polylines, starting a new line wherever two consecutive points are far apart
     */
    private void drawRoute(float width, int color) {
        // Old lines and low-speed markers come off the map first, so each call replaces the
        // drawing rather than adding to it.
        for (int i=0; i < routePolylines.size(); i++)
            routePolylines.get(i).remove();

        routePolylines = new ArrayList<Polyline>();


        for (int i=0; i < routeMarkers.size(); i++)
            routeMarkers.get(i).remove();

        routeMarkers = new ArrayList<Marker>();

        // With fewer than two points the old drawing is already cleared and nothing new is drawn.
        if (routePoints.size() < 2)
            return;

        ArrayList<LatLng> points = new ArrayList<LatLng>();
        LocationData locFirst, locNext = null;
        // loop through all the points and add their line segments
        for (int i=0; i < routePoints.size()-1; i++) {
            // Point i joins the current segment, and point i + 1 is checked for a low-speed
            // marker, so entry 0 never gets one.
            locFirst = routePoints.get(i);
            points.add(locFirst.position);

            locNext = routePoints.get(i + 1);
            addLowSpeedMarker(locNext);

            // A gap over 600 m closes the current segment so no line spans it. With A, B, C where
            // B to C is 800 m, a line A–B is drawn and C starts a fresh segment; a segment can
            // hold a single point when two gaps come in a row.
            float distance = GeoUtils.distanceBetween(locFirst.position, locNext.position);
            if (distance > 600.0f) {
                PolylineOptions newPolyline = new PolylineOptions();
                newPolyline.addAll(points);
                newPolyline.width(width);
                newPolyline.color(color);
                Polyline gLine = googleMap.addPolyline(newPolyline);
                routePolylines.add(gLine);
                points = new ArrayList<LatLng>();
            }
        }
        // The loop only adds points 0 to n-2 to segments, so the last point is appended here to
        // complete the final segment.
        if (locNext != null)
            points.add(locNext.position);

        // add the last line in case there are leftover points
        PolylineOptions newPolyline = new PolylineOptions();
        newPolyline.addAll(points);
        newPolyline.width(width);
        newPolyline.color(color);
        Polyline gLine = googleMap.addPolyline(newPolyline);
        routePolylines.add(gLine);
    }

    /**
     * Sums the straight-line distance between each consecutive pair of entries from startIndex to
     * end inclusive; end is an absolute index into traceEntries, as passed by showPosition.
     */
    private void updateDistance(int end) {
        Map entry = traceEntries.get(startIndex);
        double lastLat = (Double)entry.get("a");
        double lastLng = (Double)entry.get("o");
        float distance = 0;
        for (int i = startIndex+1; i <= end; ++i) {
            entry = traceEntries.get(i);
            double lat = (Double)entry.get("a");
            double lng = (Double)entry.get("o");

            distance += GeoUtils.distanceBetween(lastLat, lastLng, lat, lng);
            lastLat = lat;
            lastLng = lng;
        }

        this.distanceView.setVisibility(View.VISIBLE);
        // Under 1000 m the total is shown in whole metres; otherwise in kilometres to two
        // decimals, so 1234.5 m becomes round(123.45) / 100 = 1.23 km.
        if (distance < 1000) {
            this.distanceView.setText(Math.round(distance) + " m");
        }
        else {
            distanceView.setText(Math.round(distance / 1000 * 100.0d) / 100.0d + " km");
        }
    }

    /**
     * add low speed marker
     * @param locationData the point to mark
     */
   private void addLowSpeedMarker(LocationData locationData) {
       // A marker is added only for speeds from 0 up to but not including 0.1; negative values and
       // anything at or above 0.1 return early.
       double speedMph = locationData.speed;
       // ignore unknown speeds
       if (speedMph < 0 || !(speedMph < 0.1))
           return;

       // Anchor 0.5, 0.5 centres the icon on the point.
       MarkerOptions newMarker = new MarkerOptions();
       newMarker.position(locationData.position);
       newMarker.anchor(0.5f, 0.5f);
       newMarker.icon(lowSpeedIcon);
       Marker gMarker = googleMap.addMarker(newMarker);

       // update the list of markers used
       routeMarkers.add(gMarker);
   }


    // filter vehicle list by search query
    private void filterVehicles(String query) {
        // A vehicle is kept when its route, busno or desc contains every word of the query, tested
        // in that order and added at most once. A vehicle missing any of those three string fields
        // throws, is logged and dropped, even for an empty query.
        filteredVehicles = new JSONArray();
        for(int i = 0; i < vehicles.length(); i++)
        {
            try {
                JSONObject vehicle = vehicles.getJSONObject(i);
                String route = vehicle.getString("route");
                String busno = vehicle.getString("busno");
                String desc = vehicle.getString("desc");
                if (query.length() > 0) {
                    if (TextHighlighter.containsAllWords(route, query))
                        filteredVehicles.put(vehicle);
                    else if (TextHighlighter.containsAllWords(busno, query))
                        filteredVehicles.put(vehicle);
                    else if (TextHighlighter.containsAllWords(desc, query))
                        filteredVehicles.put(vehicle);
                }
                else {
                    filteredVehicles.put(vehicle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a queue of trace entries on one marker. advanceQueue takes the queue head and either
     * animates a move with moveRunnable or jumps; when a move ends, rotateRunnable may turn the
     * marker to the point's heading. Whichever step finishes removes the head and calls
     * advanceQueue again, so the queue drains one entry at a time. index tracks seek bar progress.
     */
    private class VehicleAnimationContext {

        /**
         * The queue head being played; moveRunnable reads its "t" and "d" once the marker arrives.
         */
        Map latestPoint;

        private final GoogleMap map;
        private Marker marker;
        private Circle circle;
        /**
         * Kept so a circle with the same fill and stroke can be added again if circle is null.
         */
        CircleOptions trail;
        private int index;

        /**
         * Both animations post on this handler, so removeCallbacks here drops a pending frame of
         * either.
         */
        private Handler handler = new Handler();
        private ArrayList<Map> pointQueue = new ArrayList<>();
        // set while the marker rotates towards a new heading
        private boolean stopped;
        // is the marker moving
        private boolean moving;

        /**
         * Redraws about every 50 ms; t comes from elapsed time over the duration through the
         * interpolator, and the camera follows the marker on each frame.
         */
        private PositionAnimation moveRunnable = new PositionAnimation() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed
                        / getDuration());
                // startPosition holds the target and endPosition the start (see advanceQueue), so t
                // = 0 leaves the marker where it was and t = 1 reaches the new point. The circle
                // is moved along with the marker on every frame.
                double lng = t * startPosition.longitude + (1-t) * endPosition.longitude;
                double lat = t * startPosition.latitude + (1-t) * endPosition.latitude;
                LatLng newLatLng = new LatLng(lat, lng);
                marker.setPosition(newLatLng);
                circle.setCenter(newLatLng);
                map.moveCamera(CameraUpdateFactory.newLatLng(newLatLng));

                // Frames continue until t reaches 1 unless the animation is halted, in which case
                // the chain simply stops posting.
                if (t < 1.0) {
                    // Post again 50ms later.
                    if (!halted)
                        handler.postDelayed(this, 50);
                } else  {
                    // ensure we end up at the exact position we're animating to
                    marker.setPosition(startPosition);
                    // Arrival: the move is over, and the heading stored for the point decides
                    // whether a turn follows.
                    moving = false;

                    // Stores the reached point's timestamp in the animation's lastTimestamp.
                    // Without "d" the target heading is 0.
                    lastTimestamp = (Long)latestPoint.get("t");
                    float newdirection = 0;
                    if (latestPoint.containsKey("d"))
                        newdirection = toFloat(latestPoint.get("d"));
                    // if the angles are different, rotate the marker
                    if (newdirection != marker.getRotation()) {
                        // While turning, the head stays in the queue; rotateRunnable removes it
                        // when the turn ends, so it is not removed twice. The last argument tells
                        // the rotation whether more points follow.
                        stopped = true;
                        handler.removeCallbacks(rotateRunnable);
                        rotateRunnable.startRotate(marker.getRotation(), newdirection, pointQueue.size() > 1);
                        handler.post(rotateRunnable);
                    }
                    else {
                        // No turn needed, so the head is dropped and the next point starts at
                        // once.
                        pointQueue.remove(0);
                        advanceQueue();
                    }

                    // Progress set from code arrives with fromUser false, so the seek bar listener
                    // does not move the marker again.
                    seekBar.setProgress(++index);
                }
            }
        };

        /**
         * Blends linearly from startRotation to targetRotation over the duration, in the same 50
         * ms frames as the move.
         */
        private RotationAnimation rotateRunnable = new RotationAnimation() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float rot = t * targetRotation + (1-t) * startRotation;
                marker.setRotation(rot);

                if (t < 1.0) {
                    // Post again 50ms later.
                    if (!halted)
                        handler.postDelayed(this, 50);
                } else  {
                    // ensure we end up at the exact angle we're animating to
                    marker.setRotation(targetRotation);
                    // Turn finished: the head point is dropped and playback moves to the next
                    // entry.
                    stopped = false;
                    pointQueue.remove(0);
                    advanceQueue();
                }
            }
        };

        /**
         * Creates the circle at once around the marker's position, filled translucent blue with no
         * outline.
         */
        public VehicleAnimationContext(GoogleMap googleMap, Marker marker, float radius) {
            this.map = googleMap;
            this.marker = marker;

            trail = new CircleOptions();
            trail.fillColor(Color.argb(20, 0, 0, 255));
            trail.strokeWidth(0.0f);
            trail.radius(radius);
            trail.center(marker.getPosition());
            this.circle = googleMap.addCircle(trail);
        }

        /**
         * An empty queue ends playback without further calls.
         */
        private void advanceQueue(){

            if (pointQueue.size() == 0)
                return;

            latestPoint = pointQueue.get(0);
            // The time and speed labels show the point being headed for as soon as the move
            // starts.
            updateTimeAndSpeed(latestPoint);
            Double dblLattitude = (Double)latestPoint.get("a");
            Double dblLongitude = (Double)latestPoint.get("o");

            Log.v("VehicleAnimationContext", " dblLattitude "+dblLattitude+" , dblLongitude "+dblLongitude);

            // An entry without latitude or longitude is dropped and the next is tried; runs of
            // such entries, or of short jumps, recurse once per entry.
            if (dblLattitude != null&& dblLongitude!=null) {

                LatLng latlngNewLocation = new LatLng(dblLattitude, dblLongitude);

                Log.v("VehicleAnimationContext", " latlngNewLocation "+latlngNewLocation);

                // Any pending frame is removed before startTime is reset, so two frame chains
                // never run at once on this handler.
                handler.removeCallbacks(moveRunnable);
                moveRunnable.startTime = SystemClock.uptimeMillis();
                LatLng current = marker.getPosition();

                // Without "y" the circle keeps its radius and position here; moveRunnable moves it
                // during the animation.
                Float radius = null;
                // update the effective radius
                if (latestPoint.containsKey("y")) {
                    radius = toFloat(latestPoint.get("y"));
                }


                // circle is set in the constructor; this branch adds one again from trail if it is
                // null.
                if (radius != null) {
                    if (circle == null) {
                        trail.center(current);
                        trail.radius(radius.floatValue());
                        circle = map.addCircle(trail);
                    }
                    else {
                        circle.setCenter(current);
                        circle.setRadius(radius.floatValue());
                    }
                }
                // The marker faces the bearing from its current position to the target before
                // moving; a finished move may then turn it to the point's "d".
                float direction = GeoUtils.bearingBetween(current, latlngNewLocation);
                // in case marker never moves, always set the direction
                marker.setRotation(direction);
                float distanceMoved = GeoUtils.distanceBetween(current, latlngNewLocation);
                // Moves over 5 m are animated; a shorter one jumps straight there. With more
                // points queued the move takes 3000 ms; for the last point, updateDuration works
                // it out from the point's "t".
                if (distanceMoved > 5.0f) {
                    moveRunnable.endPosition = current;
                    moveRunnable.startPosition = latlngNewLocation;
                    // The target goes in startPosition and the current position in endPosition,
                    // matching the blend in moveRunnable.
                    if (pointQueue.size() > 1)
                        moveRunnable.setDuration(3000);
                    else
                        moveRunnable.updateDuration((Long)latestPoint.get("t"));
                    moving = true;
                    handler.post(moveRunnable);
                }
                else {
                    // short moves jump straight to the new position
                    marker.setPosition(latlngNewLocation);
                    // A jump takes no heading from "d"; the point is consumed, progress advances
                    // and the next entry plays.
                    pointQueue.remove(0);
                    seekBar.setProgress(++index);
                    advanceQueue();
                }
            }
            else {
                // Entries without coordinates are consumed without advancing the seek bar.
                pointQueue.remove(0);
                advanceQueue();
            }
        }
        /**
         * Centres the camera on the vehicle marker at zoom level 17.
         */
        public void zoomToMarker() {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17));
        }
        /**
         * progress counts from startIndex, as the seek bar does. The queue takes the entries from
         * startIndex + progress up to endIndex. index starts at progress and is pushed to the seek
         * bar as points are consumed.
         */
        public void resetQueue(List<Map> entries, int progress) {
            // empty the queue
            this.pointQueue.clear();
            // this is the index position of the first point to be played
            this.index = progress;
            // fill the queue with points starting from the current index
            for (int i = startIndex + progress; i <= endIndex; ++i)
                this.pointQueue.add(entries.get(i));
        }
        /**
         * Places the marker, camera, heading and circle at one entry with no animation; seek bar
         * drags reach it through showPosition.
         */
        public void moveTo(Map locationData) {
            Double dblLattitude = (Double) locationData.get("a");
            Double dblLongitude = (Double)locationData.get("o");
            if (dblLattitude != null && dblLongitude != null) {
                LatLng latlngNewLocation = new LatLng(dblLattitude, dblLongitude);
                marker.setPosition(latlngNewLocation);
                map.moveCamera(CameraUpdateFactory.newLatLng(latlngNewLocation));

                if (locationData.containsKey("d")) {
                    float direction = toFloat(locationData.get("d"));
                    marker.setRotation(direction);
                }

                // A missing "y" gives null, which toFloat turns into radius 0.
                float radius = toFloat(locationData.get("y"));

                if (circle == null) {
                    trail.center(latlngNewLocation);
                    trail.radius(radius);
                    circle = map.addCircle(trail);
                }
                else {
                    circle.setCenter(latlngNewLocation);
                    circle.setRadius(radius);
                }
            }
        }
        // stop the route animation
        public void stop() {
            // Clearing the queue means resume plays nothing until resetQueue refills it, which
            // startPlayback does first.
            pointQueue.clear();
            moveRunnable.stop();
            rotateRunnable.stop();
        }
        // start the route animation
        public void resume() {
            // Both animations are re-armed after a stop before the queue head starts.
            moveRunnable.setReady();
            rotateRunnable.setReady();
            advanceQueue();
        }
    }

    // handle input with the search box
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextChange(String newText) {
            searchQuery = newText;
            // An empty query shows vehicles as-is, including entries that filterVehicles would
            // drop. Before the vehicle list has come there is nothing to filter.
            if (newText.length() > 0 && vehicles != null)
                filterVehicles(newText);
            else
                filteredVehicles = vehicles;

            // Before the vehicle list arrives both arrays can be null, and the adapter is left
            // alone.
            if (filteredVehicles != null) {
                // refresh the adapter
                busAdapter.setRoutes(filteredVehicles);
                busAdapter.setHighlight(searchQuery);
                busAdapter.notifyDataSetChanged();
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Turns the server's map into JSON and keeps each vehicle that has an "id". A JSONException
     * outside the per-vehicle loop, such as a missing "buses" array, shows the network error alert
     * instead.
     */
    private MapListener busesCallback = new MapListener() {
        @Override
        public void onMap(HashMap<String, Object> map) {
            try {
                dismissProgress();
                JSONObject jo = new JSONObject(map);

                busesArray = jo.getJSONArray("buses");
                vehicles = new JSONArray();
                // keep only the vehicles that have an id
                for(int i = 0; i < busesArray.length(); i++)
                {
                    try {
                        JSONObject vehicle = busesArray.getJSONObject(i);
                        // The value is ignored; getString throws when "id" is absent, so that
                        // vehicle is skipped.
                        vehicle.getString("id");
                        vehicles.put(vehicle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Rebuilds the full list with an empty query; the typed searchQuery is only used
                // for highlighting here.
                filterVehicles("");

                busAdapter.setRoutes(filteredVehicles);
                busAdapter.setHighlight(searchQuery);
                busAdapter.notifyDataSetChanged();

                // open the drawer to show the user the vehicle list
                drawerLayout.openDrawer(Gravity.START);
            } catch (JSONException error) {
                // dismissProgress ran at the top of the try; it is called again here, which has no
                // further effect once the dialog is dismissed.
                DialogUtils.showAlertDialog(MovementTraceActivity.this,
                        getString(R.string.NetworkError),
                        getString(R.string.FailedToRetreiveVehicleList),
                        0, null);
                dismissProgress();
                error.printStackTrace();
            }
        }

    };

    /**
     * startPoint is progress relative to startIndex; nothing happens until a vehicle marker
     * exists.
     */
    private void startPlayback(List entries, int startPoint) {
        if (animationContext != null) {
            animationContext.resetQueue(entries, startPoint);
            animationContext.resume();
        }
    }

    /**
     * Shows the entry's "t" with timeFormat, and its speed when "s" is present; otherwise the
     * speed label is hidden.
     */
    private void updateTimeAndSpeed(Map locationData) {
        long  timestamp = (Long)locationData.get("t");
        timeView.setText(timeFormat.format(new Date(timestamp)));
        timeView.setVisibility(View.VISIBLE);
        // show the speed
        if (locationData.containsKey("s")) {
            speedView.setVisibility(View.VISIBLE);
            // As a worked case, "s" of 10 becomes 36 km/h and "s" of 0.1 becomes 0.36.
            double speed = toFloat(locationData.get("s"));
            // convert to km/h from m/s
            speed *= 3.6;
            // From 1 km/h up the speed is a whole number; below that it keeps two decimals, so
            // 0.36 shows as 0.36 km/h.
            if (speed >= 1)
                speedView.setText(Math.round(speed) + " km/h");
            else
                speedView.setText(Math.round(speed * 100) / 100.0 + " km/h");
        }
        else
            speedView.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless more than two entries are loaded.
     */
    private void refreshTimeRange() {
        // Refreshing stops playback because the queued points belong to the old range. The seek
        // bar spans the range: its progress counts entries from startIndex and is put at 0.
        if (traceEntries != null && traceEntries.size() > 2) {
            // This local format shadows the field and shows only hour and minute for the range
            // ends.
            DateFormat timeFormat = new SimpleDateFormat("hh:mm a");

            Map start = traceEntries.get(startIndex);
            rangeStartMillis = (Long)start.get("t");
            startTimeView.setText(timeFormat.format(new Date(rangeStartMillis)));
            startTimeView.setVisibility(View.VISIBLE);

            Map end = traceEntries.get(endIndex);
            rangeEndMillis = (Long)end.get("t");
            endTimeView.setText(timeFormat.format(new Date(rangeEndMillis)));
            endTimeView.setVisibility(View.VISIBLE);


            // With startIndex 10 and endIndex 40 the seek bar runs 0 to 30, and progress 30 names
            // entry 40.
            seekBar.setMax(endIndex - startIndex);
            seekBar.setProgress(0);
            if (animationContext != null)
                animationContext.stop();

            drawRouteLine();
        }
    }

    /**
     * Shows the text as the activity title at 60% of the normal size.
     */
    private void setRouteSubtitle(String subTitle) {
        SpannableString subTitileSpannable = new SpannableString(subTitle);
        subTitileSpannable.setSpan(new RelativeSizeSpan(0.6f), 0, subTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(subTitileSpannable);
    }

    /**
     * Moves startIndex and endIndex to the entries whose time of day falls within
     * rangeStartMillis..rangeEndMillis, then moves the range bar thumbs to match.
     */
    private void syncRangeToTimes() {
        boolean foundMin = false, foundMax = false;
        for (int i = 0; i < traceEntries.size(); ++i) {
            Map map = traceEntries.get(i);
            long  timestamp = (Long)map.get("t");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);

            // Only hour and minute count, so 06:30:45 gives 6 × 3,600,000 + 30 × 60,000 =
            // 23,400,000, the same as 06:30:00.
            long milli = (calendar.get(Calendar.HOUR_OF_DAY) * 60* 60*1000);

            milli+= calendar.get(Calendar.MINUTE)* 60*1000;

            // Both bounds are inclusive. With entries at 06:00, 07:00, 08:00 and 09:00 and a
            // 06:30–08:30 range, index 1 is the first at or past the start, so startIndex becomes 1.
            // Index 3 is the first past the end, so endIndex becomes 2.
            if (milli >= rangeStartMillis && !foundMin) {
                if (i > 0)
                    startIndex = i;
                else
                    startIndex = 0;
                foundMin = true;
            }
            // If no entry passes a bound, or the first entry already lies past the end, that bound's
            // index keeps its previous value. This is why traceCallback resets both indices before
            // syncing.
            if (milli > rangeEndMillis && !foundMax) {
                if (i > 0)
                    endIndex = i - 1;
                foundMax = true;
            }
        }
        // The range bar is set from indices, not from times.
        timeRangeBar.setSelectedMinValue(startIndex);
        timeRangeBar.setSelectedMaxValue(endIndex);
    }

    /**
     * onCreate posts this 100 ms after the last range bar change, removing earlier posts, so a
     * drag ends in a single refresh.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            syncRangeToTimes();
            refreshTimeRange();
        }
    };

    /**
     * Only year, month and day are set, so the selected millis keep the current time of day.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DAY_OF_MONTH,day);
            // The label updates and the traces for the new day are requested.
            selectedDateMillis = selectedDate.getTimeInMillis();

            updateDateLabel();
            loadTraces();
        }
    };

    /**
     * Formats the selected day for the menu's date button in the default time zone, with day and
     * month on one line and year on the next.
     */
    private void updateDateLabel() {
        Date date = new Date(selectedDateMillis);
        SimpleDateFormat sdf = new SimpleDateFormat(" ddMMM\nyyyy");
        TimeZone tz = TimeZone.getDefault();
        sdf.setTimeZone(tz);
        dateButton.setText( sdf.format(date));
    }

    /**
     * Receives the day's entries, shows the playback controls and either warns when there are two
     * entries or fewer, or draws the window and places the vehicle marker at the first entry.
     */
    private ListCallback traceCallback = new ListCallback() {
        @Override
        public void onResult(List entries) {
            traceEntries = entries;

            dismissProgressDialog();

            // make the control panel visible since data was downloaded successfully
            controlPanel.setVisibility(View.VISIBLE);
            timeRangeLayout.setVisibility(View.VISIBLE);
            // The window is reset to the whole list before syncing, so a bound no entry passes
            // keeps the first or last index.
            startIndex = 0;
            endIndex = traceEntries.size() - 1;
            // The range bar's limits are entry indices, 0 to size - 1.
            timeRangeBar.setAbsoluteRange(startIndex, endIndex);

            syncRangeToTimes();

            // show the trace, or warn when there is none
            if (traceEntries == null || traceEntries.size() <= 2) {
                // Clearing the map removes every drawn object, the vehicle marker and route lines
                // included.
                googleMap.clear();
                DialogUtils.showAlertDialog(MovementTraceActivity.this,
                        getString(R.string.Warning),
                        getString(R.string.NoTracesAvailableForSelectedDate),
                        0, null);
            }
            else {
                // Draws the window; the vehicle marker then starts at entry 0 of the whole list
                // and the camera zooms to it.
                refreshTimeRange();

                // add the first point as the vehicle marker
                placeVehicleMarker(vehicleId, traceEntries.get(0));
                if (animationContext != null)
                    animationContext.zoomToMarker();
            }

        }
    };

    /**
     * Replaces any open dialog with a cancelable loading dialog, then requests the traces and the
     * pickup and drop schedule; traceCallback closes the dialog.
     */
    private void loadTraces() {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                getString(R.string.LoadingVehiclesTrace), true);
        // let the user dismiss the dialog
        progressDialog.setCancelable( true);

        TheApp.getServerApi().getTraces(vehicleId, selectedDateMillis, traceCallback);

        loadRouteTimes();
    }

    /**
     * Time-of-day windows in milliseconds from loadRouteTimes, applied by the pickup and drop menu
     * items.
     */
    private long pickupStartMillis;
    private long pickupEndMillis;
    private long dropStartMillis;
    private long dropEndMillis;

    /**
     * Fetches the vehicle's schedule; nothing is requested without a vehicle id.
     */
    private void loadRouteTimes() {

        if (vehicleId != null) {

            TheApp.getServerApi().getAlertSchedule(vehicleId, new JsonCallback() {
                @Override
                public void onResult(JSONObject json) {
                    // Without "proute" the pickup window is midnight to noon.
                    if (!json.has("proute")) {
                        // default to: 12am to 12pm
                        pickupStartMillis = 0;
                        pickupEndMillis  =  12 * 60 * 60 * 1000;
                    } else {
                        try {
                            JSONObject proute = json.getJSONObject("proute");
                            int pickupStart =  proute.getInt("h");
                            int pickupStartMin = proute.getInt("m");
                            // hours to milli + min to milli
                            pickupStartMillis = pickupStart * 60 * 60 * 1000 + pickupStartMin * 60 * 1000;
                            // "h" and "m" give the start and "d" the length in minutes: h 7, m 15,
                            // d 90 gives 25,200,000 + 900,000 = 26,100,000 and an end of
                            // 26,100,000 + 5,400,000 = 31,500,000, that is 07:15 to 08:45. A parse
                            // error leaves the previous values.
                            pickupEndMillis = pickupStartMillis + proute.getInt("d") * 60 * 1000;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Without "droute" the drop window is noon to midnight, 43,200,000 to
                    // 86,400,000.
                    if (!json.has("droute")) {
                        // default to: 12pm to 12am
                        dropStartMillis = 12 * 60 * 60 * 1000;
                        dropEndMillis = 24 * 60 * 60 * 1000;
                    } else {
                        try {
                            JSONObject droute = json.getJSONObject("droute");
                            int dropStart = droute.getInt("h");
                            int dropStartMin = droute.getInt("m");
                            dropStartMillis = dropStart * 60 * 60 * 1000 + dropStartMin * 60 * 1000;
                            dropEndMillis = dropStartMillis + droute.getInt("d") * 60 * 1000;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Plays from the current seek bar position and swaps the play button for the pause button.
     */
    private void startPlayback() {
        startPlayback(traceEntries, seekBar.getProgress());
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the animation, which also empties its queue, and swaps the buttons back.
     */
    private void pausePlayback() {
        stopAnimation();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Nulling the field lets onCreate and loadTraces see that no dialog is held.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * updates the polyline from the list of route points
     */

    private void drawRouteLine() {
        // Rebuilds the points for startIndex..endIndex inclusive, marks the window's first and
        // last entries, then redraws the line.
        routePoints.clear();
        Map entry;
        LatLng first = null, end = null;
        for (int i = startIndex; i <= endIndex; i++) {
            entry = traceEntries.get(i);
            LocationData locationData = new LocationData(entry);
            if (i == startIndex)
                first = locationData.position;

            if (i == endIndex)
                end = locationData.position;
            routePoints.add(locationData);
        }

        if(first != null && end != null) {
            drawEndpoints(first, end);
        }

        // Width 8 in translucent blue.
        drawRoute(8, Color.parseColor("#550000FF"));


    }

    /**
     * Lets the user switch the base map type; the choice applies at once and closes the dialog.
     */
    private void showMapTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Map Type");

        // A map type of none, 0, gives -1, so no item is preselected.
        int selectedItem = googleMap.getMapType() - 1;

        builder.setSingleChoiceItems(MAP_TYPES, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

               // Index 0 and any other value fall to the normal road map.
               switch (which) {
                   case 1:
                       googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                       break;
                   case 2:
                       googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                       break;
                   case 3:
                       googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                       break;
                   default:

                       googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                       break;
               }
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without changing the type.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * No effect before a vehicle marker exists.
     */
    private void stopAnimation() {
        if (animationContext != null)
            animationContext.stop();
    }

    private Button.OnClickListener playButtonListener = new Button.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            startPlayback();
        }
    };

    private Button.OnClickListener pauseButtonListener = new Button.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    };

    /**
     * The dialog is dismissed before leaving so it does not stay tied to a finishing activity.
     */
    @Override
    public void onBackPressed() {
        dismissProgressDialog();
        super.onBackPressed();
    }

    /**
     * Sets up the map, views, listeners and drawer, reads the intent extras, then shows a loading
     * dialog and requests the vehicle list for the drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_movement);
        MapsInitializer.initialize(getApplicationContext());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        ActivityHelper.init(this);
        // The map arrives later in onMapReady, so googleMap is null until then and intent-driven
        // trace loading waits for it.
        mapFragment.getMapAsync( this);

        timeFormat.setTimeZone(TimeZone.getDefault());

        timeView = (TextView)findViewById(R.id.txtTime);
        startTimeView = (TextView)findViewById(R.id.txtStartTime);
        endTimeView = (TextView)findViewById(R.id.txtEndTime);
        speedView = (TextView)findViewById(R.id.txtSpeed);
        distanceView = (TextView)findViewById(R.id.txtDistance);
        playButton = (Button)findViewById(R.id.btnPlay);
        pauseButton = (Button)findViewById(R.id.btnPause);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        timeRangeBar = (RangeSeekBar)findViewById(R.id.seekBarTimeRange);
        timeRangeLayout = (RelativeLayout)findViewById(R.id.layoutTraceTimeRange);
        controlPanel = (LinearLayout)findViewById(R.id.layoutTraceMovementControlPanel);
        lowSpeedIcon = BitmapDescriptorFactory.fromResource(R.drawable.low_speed_point);


        // Thumb values are entry indices; the refresh is debounced by 100 ms so dragging does not
        // redraw on every move.
        timeRangeBar.setOnRangeSeekBarChangeListener( new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                startIndex = (Integer)minValue;
                endIndex = (Integer)maxValue;
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 100);
            }
        });
        // Changes are reported during a drag, not only on release.
        timeRangeBar.setNotifyWhileDragging(true);

        playButton.setOnClickListener(playButtonListener);
        pauseButton.setOnClickListener(pauseButtonListener);
        // listener for the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the marker. progress counts from startIndex, and the entry
                // it names must fall inside startIndex..endIndex.
                if (fromUser) {
                    Log.v("MovementTraceActivity", "Changing seekbar's progress "+progress);
                    // progress counts from startIndex, and the check keeps the entry inside
                    // startIndex..endIndex.
                    if (traceEntries != null && startIndex + progress <= endIndex) {
                        Map map = traceEntries.get(startIndex + progress);
                        showPosition(startIndex + progress, map);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("MovementTraceActivity","Started tracking seekbar");
                // Touching the seek bar pauses playback; releasing it restarts from the new
                // position.
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("MovementTraceActivity", "Stopped tracking seekbar");
                startPlayback();
            }
        });

        // do we need to show details for a specific route
        Intent intent = getIntent();

        // A vehicle JSON extra supplies the id and the route title; a JSON error leaves both
        // unset.
        if (intent.hasExtra("extra_vehicel_detail")) {
            String vehicleDetail = intent.getStringExtra("extra_vehicel_detail");
            try {
                JSONObject vehicle = new JSONObject(vehicleDetail);
                String route = vehicle.getString("route");
                vehicleId = vehicle.getString("id");

                setRouteSubtitle(route);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Read after the vehicle extra, so this name wins the title when both are present.
        if(intent.hasExtra("ExtraRouteName")) {
            setRouteSubtitle(intent.getStringExtra("ExtraRouteName"));
        }

        // Read last, so this id replaces one taken from the vehicle extra.
        if (intent.hasExtra("ExtraDriverId")) {
            vehicleId = intent.getStringExtra("ExtraDriverId");
        }

        // Makes the Done menu item visible, which hands the chosen window back to the caller.
        if (intent.hasExtra("ExtraTraceRequest")) {
            traceRequested = true;
        }

        // One picker fragment is reused; each time it is shown it is set to selectedDateMillis.
        datePickerFragment = new DatePickerFragment();
        datePickerFragment.setOnDateSetListener(dateSetListener);

        // The selected day starts as today.
        selectedDateMillis = Calendar.getInstance().getTimeInMillis();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setup the slide-out bus selector
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* toolbar hosting the drawer indicator */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                // Closing the drawer with no vehicle chosen finishes the activity.
                super.onDrawerClosed(view);
                // if they close the drawer with no bus selected, finish the activity
                if (vehicleId == null || vehicleId.isEmpty())
                    finish();

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Syncs the drawer indicator with the drawer's current state.
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        // Both views live inside the drawer.
        SearchView searchBox = (SearchView)drawerLayout.findViewById(R.id.widSearchBox);
        GridView grid = (GridView)drawerLayout.findViewById(R.id.gridBusList);

        // setup the search box behavior
        searchBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchBox.setOnQueryTextListener(searchListener);

        // initialize the adapter
        busAdapter = new RouteAdapter(getApplicationContext());
        // Adapter setup errors are logged and the activity continues.
        try {
            grid.setAdapter(busAdapter);

        } catch (Exception error) {
            error.printStackTrace();
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // position indexes filteredVehicles, the list the adapter shows.
                    JSONObject busObject  = filteredVehicles.getJSONObject(position);

                    vehicleId = busObject.getString("id");
                    final String routeTitle = busObject.getString("route");

                    setRouteSubtitle(routeTitle);
                    // Closing the drawer here fires onDrawerClosed after vehicleId is set, so the
                    // activity is not finished.
                    drawerLayout.closeDrawer(Gravity.START);

                    // load tracking data
                    loadTraces();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A dialog already held in the static field is reused rather than stacked.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                    getString(R.string.LoadingVehiclesDetail), true);
            // let the user dismiss the dialog
            progressDialog.setCancelable(true);
        }

        // The result arrives in busesCallback.
        TheApp.getServerApi().getVehicles(this.busesCallback);
    }

    /**
     * Set in onCreate before the options menu is built, where it shows the Done item.
     */
    private boolean traceRequested = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_vehicle_trace, menu);
        MenuItem datePickerItem = menu.findItem(R.id.btnSelectDate);
        MenuItem doneMenuItem = menu.findItem(R.id.action_done);

        // dateButton exists only once the menu is built; updateDateLabel then fills it with the
        // selected day.
        dateButton = (Button)MenuItemCompat.getActionView(datePickerItem);
        updateDateLabel();
        dateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendar, 0, 0, 0);
        dateButton.setBackgroundColor(Color.TRANSPARENT);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the day currently shown.
                datePickerFragment.setDate(selectedDateMillis);
                datePickerFragment.show(getSupportFragmentManager(), "Select Date");
            }
        });

        if (traceRequested)
            doneMenuItem.setVisible(true);

        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Done returns the window; previous and next move the day by one and reload; the pickup and
     * drop items set the window from the schedule times.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_done:
                Intent data = new Intent();
                // return the result of this activity call
                JSONArray jsonArray = new JSONArray();
                // Returns only the entries inside the chosen range, inclusive; none before a trace has come.
                for (int i = startIndex; traceEntries != null && i <= endIndex; i++) {
                    // Each entry Map becomes a JSONObject, and the array goes back as a string
                    // under "ExtraBusTrace" with RESULT_OK.
                    JSONObject obj = new JSONObject(traceEntries.get(i));
                    jsonArray.put(obj);
                }
                data.putExtra("ExtraBusTrace",jsonArray.toString());
                setResult(RESULT_OK, data);
                // finish activity
                finish();
                break;
            case R.id.action_prev:
                // Adding -1 day through Calendar handles month and year boundaries and keeps the
                // time of day.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.setTimeInMillis(selectedDateMillis);
                selectedDate.add(Calendar.DAY_OF_MONTH, -1);
                selectedDateMillis = selectedDate.getTimeInMillis();
                updateDateLabel();
                loadTraces();
                break;
            case R.id.action_next:
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(selectedDateMillis);
                date.add(Calendar.DAY_OF_MONTH, 1);
                selectedDateMillis = date.getTimeInMillis();
                updateDateLabel();
                loadTraces();
                break;
            case R.id.action_set_pickup_time:
                if (traceEntries == null)
                    break;
                // Ignored until a trace is loaded; the window is rebuilt from the pickup times and
                // the view refreshed.
                rangeStartMillis = pickupStartMillis;
                rangeEndMillis = pickupEndMillis;
                // as in traceCallback, a bound that no entry passes keeps the first or last index
                startIndex = 0;
                endIndex = traceEntries.size() - 1;

                syncRangeToTimes();
                refreshTimeRange();

                break;
            case R.id.action_set_drop_time:
                if (traceEntries == null)
                    break;
                // Same as pickup, using the drop window.
                rangeStartMillis = dropStartMillis;
                rangeEndMillis = dropEndMillis;
                // as in traceCallback, a bound that no entry passes keeps the first or last index
                startIndex = 0;
                endIndex = traceEntries.size() - 1;
                syncRangeToTimes();
                refreshTimeRange();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * progress here is an absolute entry index, as the seek bar listener passes startIndex +
     * progress; distance counts from startIndex up to it.
     */
    public void showPosition(int progress, Map locationData) {
        updateDistance(progress);
        // The marker and the time and speed labels move only once a vehicle marker exists.
        if (animationContext != null) {
            animationContext.moveTo(locationData);
            updateTimeAndSpeed(locationData);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Every map click opens the map type dialog; marker clicks keep the map's default
        // handling.
        googleMap = map;

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                showMapTypeDialog();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // let the map handle marker clicks as usual
                return false;
            }
        });

        // a vehicle handed over by the caller (the route editor) loads once the map is ready
        if (vehicleId != null)
            loadTraces();
    }

    /**
     * Replaces the previous start and destination markers, each centred on its point.
     */
    public void drawEndpoints(LatLng first, LatLng end) {
        if (startMarker != null)
            startMarker.remove();

        if (destinationMarker != null)
            destinationMarker.remove();

        MarkerOptions markerDestOptions = new MarkerOptions();
        markerDestOptions.position(end);
        markerDestOptions.anchor(0.5f, 0.5f);
        // set custom icon
        markerDestOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_dest));

        MarkerOptions markerSourceOptions = new MarkerOptions();
        markerSourceOptions.position(first);
        markerSourceOptions.anchor(0.5f, 0.5f);

        markerSourceOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_start));

        destinationMarker = googleMap.addMarker(markerDestOptions);
        startMarker = googleMap.addMarker(markerSourceOptions);
    }

    /**
     * Stops any earlier vehicle context, removes its marker and hides its circle, then builds a
     * new flat marker and context at this entry. When the entry has no coordinates nothing
     * changes, and the old context stays in place.
     */
    public void placeVehicleMarker(String vehicleId, Map locationData) {

        Double dblLattitude = (Double)locationData.get("a");
        Double dblLongitude = (Double)locationData.get("o");

        if (dblLattitude != null && dblLongitude != null) {
            LatLng latlngNewLocation = new LatLng(dblLattitude, dblLongitude);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.default_vehicle_marker);


            // show the first position
            updateTimeAndSpeed(locationData);

            // the vehicle marker of an earlier day goes and its circle is hidden
            if (animationContext != null) {
                animationContext.stop();
                animationContext.marker.remove();
                animationContext.circle.setVisible(false);
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latlngNewLocation);
            // A flat marker turns with the map; the anchor sits at the icon's top centre.
            markerOptions.flat(true);
            // provide an anchor point since the bus is a vector image
            markerOptions.anchor(0.5f, 0);

            markerOptions.icon(markerIcon);
            Marker marker = googleMap.addMarker(markerOptions);

            if (locationData.containsKey("d")) {
                float orientation = toFloat(locationData.get("d"));
                marker.setRotation(orientation);
            }

            // Without "y" the circle radius is 10.
            float radius = 10;
            if (locationData.containsKey("y")) {
                radius = toFloat(locationData.get("y"));
            }

            animationContext = new VehicleAnimationContext(googleMap, marker, radius);
        }
    }

}
