/*
 * Keeps one map marker per vehicle id and moves it as location updates arrive, each vehicle with
 * its own queue of updates played one at a time. addVehicle creates the marker, its accuracy
 * circle and a VehicleAnimationContext. updateVehicle renames an update's keys, stores it as the
 * latest location and enqueues it on that context, whose playNext glides, jumps or snaps the
 * marker by distance and drops the entry when done. The selected marker drives two TextViews
 * showing the reading's time, tinted by age, and its speed in km/h, and the camera follows it
 * during gliding moves. setMap, setVehicleInfo and setInfoViews are needed before vehicles are
 * added or updated, since those paths use the map, the JSON and the views without null checks.
 */
package com.solravex.vtlib;

import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class VehicleMarkersManager {
    /**
     * Two-way index between vehicle id and marker; addVehicle fills both, so selectMarker can map
     * a tapped marker back to its id.
     */
    private HashMap<String, Marker> markersById = new HashMap<String, Marker>();
    private HashMap<Marker, String> idsByMarker = new HashMap<Marker, String>();
    /**
     * One animation context per vehicle id, created in addVehicle or lazily in updateVehicle once
     * a marker exists.
     */
    private HashMap<String, VehicleAnimationContext> animators = new HashMap<String, VehicleAnimationContext>();

    /**
     * Marker whose details fill the info views and that the camera follows; null until a vehicle
     * is selected or focused.
     */
    private Marker selectedMarker = null;
    /**
     * Indexed by the vehicle type from vehicleInfo; getIcon falls back to slot 0 for any type
     * outside 0 to 9.
     */
    private BitmapDescriptor[] icons = new BitmapDescriptor[10];

    private GoogleMap map;

    /**
     * Latest update map per vehicle id, read by showInfo when a vehicle is selected.
     */
    private HashMap<String, Map<String, Object>> locations = new HashMap<String, Map<String, Object>>();
    private TextView speedView;
    private TextView timeView;

    /**
     * True while focusMarker's first camera flight runs; enqueue then only queues updates without
     * starting playback.
     */
    private boolean animatingCamera = false;

    private JSONObject vehicleInfo;

    VehicleMarkersManager(){
        loadIcons();
    }

    /**
     * Example: a type of 12 or -1 is clamped to 0 and gets the default marker icon.
     */
    private BitmapDescriptor getIcon(int id) {
        if (id < 0 || id >= icons.length) {
            id = 0;
        }
        return icons[id];
    }

    private Float getFloat(Map<String, Object> params, String key) {
        if (params.containsKey(key)) {
            Object val = params.get(key);
            // Only boxed Float, Integer, Long and Double values are converted. Any other type
            // yields null as if the key were missing.
            if (Float.class == val.getClass())
                return (Float) val;
            else if (Integer.class == val.getClass())
                return ((Integer) val).floatValue();
            else if (Long.class == val.getClass())
                return ((Long) val).floatValue();
            else if (Double.class == val.getClass())
                return ((Double) val).floatValue();
        }
        return null;
    }

    /**
     * Formats epoch milliseconds as day, short month and a 12-hour clock with seconds and AM/PM,
     * in the device's default time zone; a new formatter is built on each call.
     */
    private String formatTime(long time){
        Date date = new Date(time);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM, hh:mm:ss a");
        TimeZone timeZone = TimeZone.getDefault();
        dateFormatter.setTimeZone(timeZone);
        return dateFormatter.format(date);
    }

    private void loadIcons(){
        icons[0] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.default_vehicle_marker);
        icons[1] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.car_top_view_48);
        icons[2] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.auto_yelow_black);
        icons[3] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bus_yellow_56);
        icons[4] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bus_blue_56);
        icons[5] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bus_grey_56);
        icons[6] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.truck_grey_56);
        icons[7] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.van_grey);
        icons[8] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bike_top_view_56);
        icons[9] = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.person_walking);
    }

    /**
     * Flies the camera to latlng at the given zoom, then from onFinish to the selected marker's
     * position at zoom 17, and opens its info window delay ms later. That target is read from
     * selectedMarker at call time, so callers set selectedMarker first.
     */
    private void focusMarker(LatLng latlng, final float zoom, final long delay){
        final LatLng prevCenter = selectedMarker.getPosition();
        animatingCamera = true;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(prevCenter, 17));
                animatingCamera = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedMarker.showInfoWindow();
                    }
                }, delay);
            }

            @Override
            public void onCancel() {
                // A cancelled first leg clears the flag but skips the zoom-in and the info window.
                animatingCamera = false;
            }
        });
    }

    /**
     * Fills the time and speed views from an update map, hiding each view whose key is missing.
     */
    private void updateInfoViews(Map<String, Object> hmLoc, Runnable bgClbk) {
        if(hmLoc.containsKey("t")){
            long ts = ((Long) hmLoc.get("t"));
            timeView.setText(formatTime(ts));
            timeView.setVisibility(View.VISIBLE);
            // The reading's age picks the background: under 60 s the default shape, under 15 min
            // light blue, otherwise gray. Example: a reading 30 s old gets the default shape and,
            // when bgClbk is given, it is rescheduled to turn both views light blue 60 s later;
            // one 5 min old is light blue at once.
            final long diff = Calendar.getInstance().getTimeInMillis() - ts;
            if(diff < 60000) {
                timeView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br);
                speedView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br);
                if(bgClbk != null) {
                    // Removing before posting keeps only one pending reset per callback when
                    // updates arrive more often than every 60 s.
                    handler.removeCallbacks(bgClbk);
                    handler.postDelayed(bgClbk, 60000);
                }
            } else if(diff < 900000) {
                timeView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue);
                speedView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue);
            } else {
                timeView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_gray);
                speedView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_gray);
            }
        } else {
            timeView.setVisibility(View.GONE);
        }
        if(hmLoc.containsKey("s")) {
            speedView.setVisibility(View.VISIBLE);
            // m/s to km/h
            Double speed = getDouble(hmLoc,"s") * 3.6;
            // Example: 5 m/s gives 18.0 and shows "18 km/h"; 0.1234 m/s gives 0.44424, rounded to
            // two decimals and shown as "0.44 km/h".
            if(speed >= 1) {
                speedView.setText(Math.round(speed) + " km/h");
            } else {
                speed = ((double) Math.round(speed * 100) / 100);
                speedView.setText(speed + " km/h");
            }
        } else {
            speedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same type rules as getFloat but widening to Double; used for the speed value.
     */
    private Double getDouble(Map<String, Object> params, String key) {
        if (params.containsKey(key)) {
            Object val = params.get(key);
            if (Float.class == val.getClass())
                return ((Float) val).doubleValue();
            else if (Integer.class == val.getClass())
                return ((Integer) val).doubleValue();
            else if (Long.class == val.getClass())
                return ((Long) val).doubleValue();
            else if (Double.class == val.getClass())
                return ((Double) val).doubleValue();
        }
        return null;
    }

    /**
     * Does nothing for an id without a stored update, including a null id from an unknown marker.
     */
    private void showInfo(String strId) {
        if(locations != null) {
            Map<String, Object> hmLoc = locations.get(strId);
            if(hmLoc != null) {
                updateInfoViews(hmLoc,null);
            }
        }
    }

    /**
     * Returns the vehicle id for the marker, or null if the marker was not added through
     * addVehicle.
     */
    String selectMarker(Marker marker) {
        String strId = idsByMarker.get(marker);
        selectedMarker = marker;
        showInfo(strId);
        return strId;
    }

    /**
     * Records why each camera move started, so moveRunnable can stop trailing the vehicle after a
     * user gesture.
     */
    void setMap(GoogleMap _map) {
        this.map = _map;
        this.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                cameraReason = i;
            }
        });
    }

    /**
     * Stops the vehicle's running move and rotation, selects it and flies the camera there. With
     * nothing selected, the first leg pulls out to zoom 4 over the current view centre and the
     * info window waits 3000 ms; otherwise the first leg passes over the previously selected
     * vehicle at zoom 10 and it waits 100 ms. Unknown ids are ignored.
     */
    public void focusVehicle(String strID){
        if (markersById.containsKey(strID)) {
            if (animators.containsKey(strID))
                animators.get(strID).cancelAnimation();
            if (selectedMarker == null) {
                selectedMarker = markersById.get(strID);
                focusMarker(map.getCameraPosition().target, 4, 3000);
            } else {
                LatLng prevCenter = selectedMarker.getPosition();
                selectedMarker = markersById.get(strID);
                focusMarker(prevCenter, 10, 100);
            }
        }
    }

    public void setInfoViews(TextView speedView, TextView timeView) {
        this.speedView = speedView;
        this.timeView = timeView;
    }

    /**
     * Per-vehicle player holding the marker, its accuracy circle and a first-in first-out list of
     * pending update maps, with the move and rotation runnables posted on its own Handler. The
     * head of pending stays in place until its move ends, and each finished entry starts the next
     * through playNext.
     */
    private class VehicleAnimationContext {
        Map<String, Object> currentData;
        private final GoogleMap map;
        private Marker marker;
        private Circle circle;
        CircleOptions circleOptions;

        private ArrayList<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();

        /**
         * A no-arg Handler binds to the Looper of the thread creating the context, so both
         * runnables run on that thread.
         */
        private Handler handler = new Handler();

        /**
         * Posted by updateInfoViews 60 s after a fresh reading to turn both views light blue.
         */
        private Runnable resetBackground = new Runnable() {
            @Override
            public void run() {
                timeView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue);
                speedView.setBackgroundResource(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue);
            }
        };

        private PositionAnimation moveRunnable = new PositionAnimation() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float)elapsed / getDuration());
                // startPosition holds the new location and endPosition the old one, so t = 0
                // places the marker at the old point and t = 1 at the new; t = 0.25 puts it a
                // quarter of the way along.
                double lng = t * startPosition.longitude + (1 - t) * endPosition.longitude;
                double lat = t * startPosition.latitude + (1 - t) * endPosition.latitude;
                LatLng asset = new LatLng(lat, lng);
                marker.setPosition(asset);
                circle.setCenter(asset);
                // follow the selected vehicle unless the user moved the camera by gesture
                if( marker.equals(selectedMarker) &&
                        map.getCameraPosition().zoom > 8.0f && cameraReason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    // Zoom eases from the level captured when the move began toward 15.5 at t = 1;
                    // starting from 12, at t = 0.5 it is 13.75.
                    float newZoom = 15.5f * t + zoom * (1-t);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(asset, newZoom));
                }
                // Frames repeat every 50 ms until the interpolated value reaches 1.
                if (t < 1.0) {
                    handler.postDelayed(this, 50);
                } else {
                    // startPosition is the new location, so this lands exactly on it.
                    marker.setPosition(startPosition);
                    if (currentData.get("t") != null)
                        lastTimestamp = (long) currentData.get("t");
                    // Only now is the head entry dropped; playNext then starts the next queued
                    // update, if any.
                    pending.remove(0);
                    playNext();
                }
            }
        };

        private RotationAnimation rotateRunnable = new RotationAnimation() {

            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation(((float) elapsed) / duration);
                // Blends from startRotation at t = 0 to targetRotation at t = 1, both set by
                // startRotate in playNext.
                float rot = t * targetRotation + (1 - t) * startRotation;
                marker.setRotation(rot);
                if (t < 1.0) {
                    // Post again 20ms later.
                    handler.postDelayed(this, 20);
                } else {
                    // Sets the exact bearing so interpolator rounding leaves no offset.
                    marker.setRotation(targetRotation);
                }
            }
        };

        /**
         * Creates the accuracy circle at the marker's position with a faint blue fill (alpha 20 of
         * 255) and no outline, its radius the accuracy in metres when given.
         */
        public VehicleAnimationContext(GoogleMap gmap, Marker marker, Float accuracy){
            map = gmap;
            this.marker = marker;
            circleOptions = new CircleOptions();
            circleOptions.fillColor(Color.argb(20, 0, 0, 255));
            circleOptions.strokeWidth(0.0F);
            if(accuracy != null) circleOptions.radius(accuracy.floatValue());
            circleOptions.center(this.marker.getPosition());
            circle = map.addCircle(circleOptions);
        }

        /**
         * Distance in metres between the two points via Location.distanceTo.
         */
        private float distanceBetween(LatLng p1, LatLng p2) {
            Location locationA = new Location("A");

            locationA.setLatitude(p1.latitude);
            locationA.setLongitude(p1.longitude);

            Location locationB = new Location("B");
            locationB.setLatitude(p2.latitude);
            locationB.setLongitude(p2.longitude);

            return (locationA.distanceTo(locationB));
        }

        /**
         * Plays the head of pending; an entry without both "a" and "o" is dropped and the next one
         * tried. Otherwise the distance from the marker picks the mode: over 10 m up to 400 m it
         * rotates and glides, over 400 m it jumps and turns to the bearing at once, and at 10 m or
         * less it snaps without turning. Example: 250 m glides, 1 km jumps, 6 m snaps.
         */
        private void playNext(){
            Log.v("VehicleAnimationContext" , "playAnimation  " + pending);
            if(pending.size() != 0) {
                currentData = pending.get(0);
                Double objLatitude = ((Double) currentData.get("a")) ;
                Double objLongitude = ((Double) currentData.get("o")) ;
                Log.v("VehicleAnimationContext" , " dblLattitude " + objLatitude + " , dblLongitude " + objLongitude);

                if(objLatitude != null && objLongitude != null) {
                    double dblLatitude, dblLongitude;

                    dblLatitude = objLatitude.doubleValue();
                    dblLongitude = objLongitude.doubleValue();

                    LatLng latlngNewLocation = new LatLng(dblLatitude, dblLongitude);
                    Log.v("VehicleAnimationContext" , " latlngNewLocation " + latlngNewLocation);
                    // Stops move frames still queued so two moves never run on the same marker.
                    handler.removeCallbacks(moveRunnable);
                    moveRunnable.startTime = SystemClock.uptimeMillis();
                    LatLng oldPos = marker.getPosition();
                    // The circle is recentred at the old position here; the move frames then carry
                    // it along to the new one.
                    Float accuracy = getFloat(currentData, "y");
                    if(accuracy != null) {
                        if(circle == null) {
                            circleOptions.center(oldPos);
                            circleOptions.radius(accuracy.floatValue());
                            circle = map.addCircle(circleOptions);
                        } else {
                            circle.setCenter(oldPos);
                            circle.setRadius(accuracy.floatValue());
                        }
                    }
                    final float movDist = distanceBetween(oldPos, latlngNewLocation);
                    final float bearing = bearingBetween(oldPos, latlngNewLocation);
                    // animate short moves, jump on long ones
                    if (movDist > 10 && movDist <= 400) {
                        rotateRunnable.startRotate(marker.getRotation(), bearing, true);
                        handler.post(rotateRunnable);
                        moveRunnable.endPosition = oldPos;
                        moveRunnable.startPosition = latlngNewLocation;
                        // When entries are backing up, each move gets a fixed 3000 ms, as does a
                        // lone entry without "t". Any other lone entry gets its duration from its
                        // own "t" through updateDuration.
                        if(pending.size() > 1 || currentData.get("t") == null) {
                            moveRunnable.setDuration(3000);
                        } else {
                            moveRunnable.updateDuration((long) currentData.get("t"));
                        }
                        // Captured before the move so every frame's zoom interpolates from one
                        // fixed level.
                        moveRunnable.zoom = map.getCameraPosition().zoom;
                        // Clears the last camera-move reason so only a gesture made during this
                        // move stops the camera following.
                        cameraReason = -1;
                        handler.post(moveRunnable);
                        if (marker.equals(selectedMarker)) {
                            updateInfoViews(currentData,resetBackground);
                        }
                    } else if(movDist > 400){
                        marker.setPosition(latlngNewLocation);
                        marker.setRotation(bearing);
                        circle.setCenter(latlngNewLocation);
                        if (marker.equals(selectedMarker)) {
                            map.animateCamera(CameraUpdateFactory.newLatLng(latlngNewLocation));
                            updateInfoViews(currentData,resetBackground);
                        }
                        // Jumps end at once, so the entry is removed and the next one played
                        // straight away; a run of jumps or snaps recurses through the queue.
                        pending.remove(0);
                        playNext();
                    } else
                    {
                        marker.setPosition(latlngNewLocation);
                        circle.setCenter(latlngNewLocation);
                        if (marker.equals(selectedMarker)) {
                            map.animateCamera(CameraUpdateFactory.newLatLng(latlngNewLocation));
                            updateInfoViews(currentData,resetBackground);
                        }
                        pending.remove(0);
                        playNext();
                    }
                } else
                {
                    pending.remove(0);
                    playNext();
                }
            }
        }

        /**
         * Initial bearing in degrees east of true north from p1 to p2, used as the marker's
         * rotation.
         */
        private float bearingBetween(LatLng p1, LatLng p2) {
            Location locationA = new Location("A");

            locationA.setLatitude(p1.latitude);
            locationA.setLongitude(p1.longitude);

            Location locationB = new Location("B");
            locationB.setLatitude(p2.latitude);
            locationB.setLongitude(p2.longitude);

            return (locationA.bearingTo(locationB));
        }

        /**
         * Removes queued frames only; the marker stays where the last frame left it and the head
         * entry stays in pending.
         */
        private void cancelAnimation() {
            handler.removeCallbacks(moveRunnable);
            handler.removeCallbacks(rotateRunnable);
        }

        /**
         * Updates for a hidden marker are discarded rather than queued. While focusMarker's camera
         * flight runs, entries accumulate until a later enqueue calls playNext.
         */
        public void enqueue(Map<String, Object> hmLoc){
            if(marker.isVisible()) {
                pending.add(hmLoc);
                if (!animatingCamera)
                    playNext();
            }
        }

    }

    /**
     * -1 means no camera move has been recorded since the last glide began; otherwise it holds the
     * reason code passed to onCameraMoveStarted.
     */
    private int cameraReason = -1;
    /**
     * Shared by focusMarker and updateInfoViews; bound to the Looper of the thread that constructs
     * this manager.
     */
    Handler handler = new Handler();

    /**
     * Creates the marker, both indexes and the animation context for a new id; repeated ids are
     * ignored. The icon comes from the "type" field of this id's entry in vehicleInfo, and a
     * JSONException leaves type 0. Without both "a" and "o" nothing is added or stored.
     */
    void addVehicle(String strId, String name, Map<String, Object> hmLoc) {
        if (!markersById.containsKey(strId)) {
            Double objLatitude = ((Double) hmLoc.get("a"));
            Double objLongitude = ((Double) hmLoc.get("o"));
            Float direct = getFloat(hmLoc, "d");
            int type = 0;
            try {
                JSONObject jObj = vehicleInfo.getJSONObject(strId);
                type = jObj.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            double dblLatitude, dblLongitude;
            if (objLatitude != null && objLongitude != null) {
                dblLatitude = objLatitude;
                dblLongitude = objLongitude;
                LatLng latlngNewLocation = new LatLng(dblLatitude, dblLongitude);
                BitmapDescriptor bmpMarker = getIcon(type);
                locations.put(strId, hmLoc);
                // Flat markers turn with the map, so the rotation set below reads as heading; the
                // anchor sits 30% down from the icon's top.
                Marker gmark = map.addMarker(
                        new MarkerOptions().position(latlngNewLocation).flat(true).anchor(0.5f, 0.3f).icon(bmpMarker)
                                .title(name));

                if (direct != null) gmark.setRotation(direct);
                idsByMarker.put(gmark, strId);
                markersById.put(strId, gmark);
                if (!animators.containsKey(strId)) {
                    Float accuracy = getFloat(hmLoc, "y");
                    VehicleAnimationContext vac = new VehicleAnimationContext(map, gmark, accuracy);
                    animators.put(strId, vac);
                }
            }
        }
    }

    /**
     * Renames long keys to the short ones inside the caller's map itself, stores it as the latest
     * location and queues it on the vehicle's context. Example: keys lat, lng and tim become a, o
     * and t. For an id never added with addVehicle there is no marker, so the update is stored but
     * not animated.
     */
    void updateVehicle(String imei, Map<String, Object> hmLoc) {
        VehicleAnimationContext vac;
        Log.v("VehicleMarkersManager" , "sendtoAnimationQ Id " +imei + " hmLoc " + hmLoc);
        // map long keys to the short ones used internally
        if (hmLoc.containsKey("lat"))
            hmLoc.put("a", hmLoc.remove("lat"));
        if (hmLoc.containsKey("lng"))
            hmLoc.put("o", hmLoc.remove("lng"));
        if (hmLoc.containsKey("dir"))
            hmLoc.put("d", hmLoc.remove("dir"));
        if (hmLoc.containsKey("spd"))
            hmLoc.put("s", hmLoc.remove("spd"));
        if (hmLoc.containsKey("acy"))
            hmLoc.put("y", hmLoc.remove("acy"));
        if (hmLoc.containsKey("tim"))
            hmLoc.put("t", hmLoc.remove("tim"));
        locations.put(imei, hmLoc);
        if (animators.containsKey(imei))
            vac = animators.get(imei);
        else {
            vac = null;
            Marker gmark = markersById.get(imei);
            // Creates the missing context lazily, but only when the id already has a marker.
            if (gmark != null) {
                Float accuracy = getFloat(hmLoc, "y");

                vac = new VehicleAnimationContext(map, gmark, accuracy);
                animators.put(imei, vac);
            }
        }

        if (vac != null) {
            vac.enqueue(hmLoc);
        }
    }

    /**
     * Hides or shows both the marker and its accuracy circle; while hidden, enqueue drops the
     * vehicle's updates.
     */
    public void setVehicleVisible(String imei, boolean visible){
        VehicleAnimationContext vac = animators.get(imei);
        if(vac != null) {
            Marker marker = vac.marker;
            Circle circle = vac.circle;
            if(circle != null) circle.setVisible(visible);
            if(marker != null) marker.setVisible(visible);
        }
    }

    public void setVehicleInfo(JSONObject vehicleInfobject) {
        this.vehicleInfo = vehicleInfobject;
    }

    /**
     * Unlike setVehicleVisible this touches only the marker, not the circle, and returns whether
     * the id has a marker.
     */
    boolean trySetMarkerVisible(String strId, Boolean visible) {
        Marker gmark = markersById.get(strId);
        Log.v("VehicleMarkersManager" , "marker " + gmark  + "strId " + strId );
        if(gmark != null) {
            if (visible) {
                if (!gmark.isVisible()) gmark.setVisible(true);
            } else {
                gmark.setVisible(false);
            }
            return true;
        } else
            return false;
    }

    /**
     * Selects by id without moving the camera; an unknown id sets the selection to null.
     */
    void selectVehicle(String strId) {
        selectedMarker = markersById.get(strId);
        showInfo(strId);
    }
}
