/*
 * Drives the vehicle tracker, route-info and stop-selection screens under Robolectric while
 * writing vehicle fixes, schedules and stop events into the in-memory Firebase Database, the way a
 * driver's phone and the backend would. Each test seeds data and signs in, or opens the screen
 * from home. It then waits with await until the map has its markers or routes, writes new data,
 * and advances the paused main looper so that posted listener callbacks and timed work run before
 * it asserts. Private screen state, such as the map and the selected vehicle, is read by
 * reflection through small helpers, and markers are looked up by title.
 */
package com.solravex.vtlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.Database;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.LocalCircle;
import com.google.android.gms.maps.model.internal.LocalMarker;
import com.google.android.gms.maps.model.internal.LocalPolyline;
import com.solravex.AppTestCase;
import com.solravex.activities.MainActivity;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live vehicle map, route info and alert stops, with the driver's phone writing Firebase. */
public class LiveTrackerTest extends AppTestCase {
    /**
     * Root of the DEMO account's tree; each write appends a path such as DLoc/<vehicle>, and
     * Database.parse lowercases the host and drops the empty segment left by the trailing slash.
     */
    private static final String FB = "https://solravex-demo.firebaseio.com/DEMO/";

    /** What the driver's phone writes: its latest fix under DLoc/<vehicle>. */
    private static void fix(String vehicle, double lat, double lng, long time, double speed) {
        // Replaces the whole l1 node, so no field of an earlier fix survives. Every fix carries y
        // 5.0, which is the radius vehiclesOnTheMap expects of the accuracy circle after its fix.
        Database.set(FB + "DLoc/" + vehicle, Map.of("l1", Map.of("a", lat, "o", lng, "t", time, "s", speed, "y", 5.0)));
    }

    /**
     * Schedule windows of bus1 (DCnf asc): start hour and length in minutes for pick-up and drop. A window runs
     * only after its first minute, so one running all day starts at hour -1 and lasts 25 hours.
     */
    private static void windows(int pickupHour, int pickupMinutes, int dropHour, int dropMinutes) {
        // Worked example: windows(7, 0, -1, 1500) gives a pick-up window of zero minutes at 7:00,
        // so no pick-up trip runs, and a drop window from hour -1 lasting 25 hours, so the drop
        // trip runs at any time of day; the minute field is always 0.
        Database.set(FB + "DCnf/bus1/asc", Map.of("proute", Map.of("h", pickupHour, "m", 0, "d", pickupMinutes),
                "droute", Map.of("h", dropHour, "m", 0, "d", dropMinutes)));
    }


    private static VehicleTrackerActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and the activity is handed
        // back only once loaded has seen bus1's marker.
        return loaded(Robolectric.buildActivity(VehicleTrackerActivity.class, intent).setup().get());
    }

    private static VehicleTrackerActivity loaded(VehicleTrackerActivity tracker) {
        // Waits for both the private map field and the Route 1 marker, so callers can look markers
        // up right away without null checks.
        await("vehicles on the map", () -> map(tracker) != null && marker(map(tracker), "Route 1") != null);
        return tracker;
    }

    private static void awaitRoutes(VehicleTrackerActivity tracker) {
        // pickupStops and dropStops are filled asynchronously; the route-info and stop-selection
        // screens are opened only after both are set.
        await("bus1's routes", () -> tracker.pickupStops != null && tracker.dropStops != null);
    }

    private static GoogleMap map(VehicleTrackerActivity tracker) {
        // The private map field stays null until the map is ready, which is why loaded polls it
        // before anything else.
        return ReflectionHelpers.getField(tracker, "map");
    }

    private static LocalMarker marker(GoogleMap map, String title) {
        // Linear scan by title over every marker, hidden ones included, so a hidden marker's
        // visible flag can still be checked; gives null when no title matches.
        for (LocalMarker m : map.getMarkers()) {
            if (title.equals(m.title)) {
                return m;
            }
        }
        return null;
    }

    private static int background(Activity screen, int id) {
        // Robolectric records the drawable resource a background was created from, so a label's
        // colour is checked as that resource id rather than as pixels.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void runFor(int seconds) {
        // The main looper stays paused in these tests: callbacks the Database posts there, and any
        // delayed work of the screens, run only while this advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String selected(VehicleTrackerActivity tracker) {
        // The vehicle id, such as bus1, that the tracker currently follows.
        return ReflectionHelpers.getField(tracker, "selectedVehicleId");
    }

    @Test
    public void vehiclesOnTheMap() {
        // A pick-up window of zero minutes and an all-day drop window, so bus1's drop route is the
        // one drawn in blue.
        windows(7, 0, -1, 1500); // drop trip running
        MainActivity main = home();
        main.findViewById(R.id.btnVehiclesOnMap).performClick();
        // next gives the tracker started by the home button, and loaded waits for its vehicles
        // before any assertion.
        VehicleTrackerActivity tracker = loaded(next(main, VehicleTrackerActivity.class));
        GoogleMap map = map(tracker);
        LocalMarker bus1 = marker(map, "Route 1");
        assertEquals(new LatLng(12.975, 77.59), bus1.position); // its last fix
        assertFalse(marker(map, "Route 2").visible); // logged out (DLin)
        // The spinner lists all three vehicles, the hidden one included.
        assertEquals(3, ((Spinner) tracker.findViewById(AppResources.IdRes.spnVehicles)).getCount());
        assertEquals("bus1", selected(tracker));
        await("drop route in blue", () -> map.getPolylines().size() == 1 && map.getPolylines().get(0).color == Color.BLUE);
        // The drop polyline has 4 points, and stop markers are titled with a number before the
        // stop name.
        assertEquals(4, map.getPolylines().get(0).points.size());
        assertNotNull(marker(map, "1. School"));

        long now = System.currentTimeMillis();
        // Worked numbers: 0.0009 degrees of latitude is about 100 m at roughly 111 km per degree,
        // and s 10.0 m/s times 3.6 gives the 36 km/h shown; the rotation is 0 within 1 degree
        // because the move is due north.
        fix("bus1", 12.9759, 77.59, now, 10.0); // 100 m north at 36 km/h
        runFor(11);
        assertEquals(new LatLng(12.9759, 77.59), bus1.position);
        assertEquals(0, bus1.rotation, 1);
        assertEquals(12.9759, map.getCameraPosition().target.latitude, 1e-5); // the camera follows
        assertEquals("36 km/h", text(tracker, AppResources.IdRes.txtSpeed));
        // The second circle is taken as the accuracy circle around bus1's fix; its radius of 5
        // matches the y 5.0 that every fix writes.
        LocalCircle accuracy = map.getCircles().get(1);
        assertEquals(12.9759, accuracy.center.latitude, 1e-5);
        assertEquals(5, accuracy.radius, 0);

        // Only the login flag is written: the marker shows again after one second of looper time
        // without any new fix.
        Database.set(FB + "DLin/bus2", true);
        runFor(1);
        assertTrue(marker(map, "Route 2").visible);

        tracker.onBackPressed(); // the map stops following the phones, and a setup commit reaches it no more
        assertTrue(tracker.isFinishing());
        // None of the three writes below may reach the finished tracker's map. awaitAnswers drains
        // the request queue, so any reload caused by the setup commit would already have landed.
        Database.set(FB + "UBct/update/setup", now);
        fix("bus1", 12.9765, 77.59, now + 5000, 10.0);
        Database.set(FB + "DLin/bus2", false);
        awaitAnswers(VtlibHelper.getCacheManager().getRequestQueue()); // the connector's requests
        runFor(11);
        // Still the position from before Back, so the fix at 12.9765 never moved it.
        assertEquals(new LatLng(12.9759, 77.59), marker(map, "Route 1").position);

        // opened again, the map shows the vehicles and follows them; the closed one stays as it was
        main.findViewById(R.id.btnVehiclesOnMap).performClick();
        GoogleMap again = map(loaded(next(main, VehicleTrackerActivity.class)));
        // The fix written while no tracker was open is read at start, so the new map begins at
        // 12.9765.
        assertEquals(new LatLng(12.9765, 77.59), marker(again, "Route 1").position);
        fix("bus1", 12.977, 77.59, now + 10000, 10.0);
        runFor(11);
        assertEquals(new LatLng(12.977, 77.59), marker(again, "Route 1").position);
        // The old map keeps its last state: Route 1 at 12.9759, and Route 2 still visible although
        // DLin/bus2 became false.
        assertEquals(new LatLng(12.9759, 77.59), marker(map, "Route 1").position);
        assertTrue(marker(map, "Route 2").visible);
    }

    @Test
    public void pickAVehicleAndMapControls() {
        // Granted up front, so the locate-me button can connect the location client without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn(GAPN, ADMIN);
        // ZOOMTO names the vehicle to select at start: after the 4 seconds below, bus2 is at
        // spinner position 1 and the camera sits on its position 12.955, 77.6.
        VehicleTrackerActivity tracker = open(new Intent().putExtra("ZOOMTO", "bus2"));
        GoogleMap map = map(tracker);
        Spinner spinner = tracker.findViewById(AppResources.IdRes.spnVehicles);
        runFor(4);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("bus2", selected(tracker));
        assertEquals(new LatLng(12.955, 77.6), map.getCameraPosition().target);

        // Tapping a vehicle's marker selects that vehicle in the spinner (position 0 for bus1) and
        // centres the camera on it.
        map.clickMarker(new Marker(marker(map, "Route 1")));
        runFor(1);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(new LatLng(12.975, 77.59), map.getCameraPosition().target);
        spinner.setSelection(2);
        runFor(1);
        assertEquals("bus3", selected(tracker));

        // A tap on the empty map opens the map-type list, where item 1 switches the map to
        // satellite.
        map.clickMap(new LatLng(12.97, 77.59));
        android.support.v7.app.AlertDialog types = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(types.getListView()).performItemClick(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        tracker.findViewById(AppResources.IdRes.btnLocateMe).performClick(); // no fix yet: connects
        runFor(1);
        Location here = new Location("gps");
        here.setLatitude(12.95);
        here.setLongitude(77.57);
        // Mock mode is set on the tracker's own client, so the second click finds a last location
        // at 12.95, 77.57.
        LocationServices.FusedLocationApi.setMockMode(tracker.locationHelper.apiClient, true);
        LocationServices.FusedLocationApi.setMockLocation(tracker.locationHelper.apiClient, here);
        runFor(1);
        tracker.findViewById(AppResources.IdRes.btnLocateMe).performClick();
        // With a location known, the click adds a marker titled with the YouAreHere string there
        // and zooms the camera to 15.
        LocalMarker me = marker(map, tracker.getString(AppResources.StringRes.YouAreHere));
        assertEquals(new LatLng(12.95, 77.57), me.position);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void oneVehicleIsPickedByItsRouteButton() {
        // A setup with a single vehicle: the spinner is then hidden, and a route button named
        // after the vehicle, padded with three spaces, takes its place.
        Backends.seed("{\"setup\":{\"DEMO\":{\"buses\":[{\"id\":\"bus1\",\"route\":\"Route 1\",\"type\":2}]}}}");
        signIn(GAPN, ADMIN);
        VehicleTrackerActivity tracker = open(new Intent());
        Button route = tracker.findViewById(AppResources.IdRes.btnRouteName);
        assertEquals(View.GONE, tracker.findViewById(AppResources.IdRes.spnVehicles).getVisibility());
        assertEquals(View.VISIBLE, route.getVisibility());
        assertEquals("   Route 1", route.getText().toString());
        assertEquals("bus1", selected(tracker));
        // The camera is dragged away first, so the check after the click shows that the route
        // button recentres on bus1's fix.
        map(tracker).dragCamera(new LatLng(13.1, 77.7));
        route.performClick();
        runFor(4);
        assertEquals(new LatLng(12.975, 77.59), map(tracker).getCameraPosition().target);
    }

    @Test
    public void etaFromArrivals() {
        // An all-day pick-up window and a zero-length drop window, so the pick-up route is drawn
        // in blue and the ETA counts along it.
        windows(-1, 1500, 0, 0); // pick-up trip running
        signIn(GAPN, ADMIN);
        // PICKUPDROPPOINTS names the user's own stops per vehicle: pick-up p2 is drawn with
        // my_pickup_drop_pin, while other stops keep the plain pin.
        VehicleTrackerActivity tracker = open(new Intent().putExtra("PICKUPDROPPOINTS", "{\"bus1\":{\"p\":\"p2\",\"d\":\"d1\"}}"));
        GoogleMap map = map(tracker);
        await("pick-up route in blue", () -> map.getPolylines().size() == 1 && map.getPolylines().get(0).color == Color.BLUE);
        assertEquals(AppResources.DrawableRes.my_pickup_drop_pin, marker(map, "4. Lake Road").icon);
        assertEquals(AppResources.DrawableRes.pickup_drop_pin, marker(map, "3. Park Street").icon);
        TextView eta = tracker.findViewById(AppResources.IdRes.txtETA);

        // averages of today's trip (vees/): Park Street 2 min at the stop, then 6 min to Lake Road
        Database.set(FB + "DAex/bus1", Map.of("si", "p1", "ti", today(7, 30), "rt", "p", "tt", 1));
        await("ETA", () -> eta.getVisibility() == View.VISIBLE);
        assertEquals("ETA: 07:38 AM", eta.getText().toString());
        // The same arrival dated 86400000 ms (one day) earlier is ignored and hides the ETA.
        Database.set(FB + "DAex/bus1", Map.of("si", "p1", "ti", today(7, 30) - 86400000L, "rt", "p", "tt", 1)); // yesterday's
        runFor(1);
        assertEquals(View.GONE, eta.getVisibility());
        // Leaving (tt 2) at 7:31 skips the 2 minutes spent at the stop: 7:31 plus 6 gives 07:37.
        Database.set(FB + "DAex/bus1", Map.of("si", "p1", "ti", today(7, 31), "rt", "p", "tt", 2)); // left Park Street
        runFor(1);
        assertEquals("ETA: 07:37 AM", eta.getText().toString());
        assertEquals(View.VISIBLE, eta.getVisibility());
        // An event at the user's own stop hides the ETA, since there is nothing left to count.
        Database.set(FB + "DAex/bus1", Map.of("si", "p2", "ti", today(7, 37), "rt", "p", "tt", 1)); // at my stop
        runFor(1);
        assertEquals(View.GONE, eta.getVisibility());
    }

    @Test
    public void iconsAndFixAgeColours() {
        windows(7, 0, 14, 0); // no trip running: both routes in gray
        // Vehicle types 2, 3 and 12 each give their own marker icon; type 12 ends on the default
        // marker.
        Backends.seed("{\"setup\":{\"DEMO\":{\"buses\":[{\"id\":\"bus1\",\"route\":\"Route 1\",\"type\":2},"
                + "{\"id\":\"bus2\",\"route\":\"Route 2\",\"type\":3},{\"id\":\"bus3\",\"route\":\"Route 3\",\"type\":12}]}}}");
        fix("bus3", 12.95, 77.61, System.currentTimeMillis(), 0.0);
        signIn(GAPN, ADMIN);
        VehicleTrackerActivity tracker = open(new Intent());
        GoogleMap map = map(tracker);
        await("both routes", () -> map.getPolylines().size() == 2);
        for (LocalPolyline line : map.getPolylines()) {
            assertEquals(Color.GRAY, line.color);
        }
        assertEquals(AppResources.DrawableRes.auto_yelow_black, marker(map, "Route 1").icon);
        assertEquals(AppResources.DrawableRes.bus_yellow_56, marker(map, "Route 2").icon);
        assertEquals(AppResources.DrawableRes.default_vehicle_marker, marker(map, "Route 3").icon);

        long now = System.currentTimeMillis();
        // A fix 3600000 ms (one hour) old turns the time label gray; s 0.2 m/s times 3.6 shows as
        // 0.72 km/h.
        fix("bus1", 12.975, 77.59, now - 3600000, 0.2);
        runFor(1);
        assertEquals(AppResources.DrawableRes.shape_roundcorner_bl_br_gray, background(tracker, AppResources.IdRes.txtTime));
        assertEquals("0.72 km/h", text(tracker, AppResources.IdRes.txtSpeed));
        // A fix 300000 ms (five minutes) old gives the light blue background, checked here on the
        // speed label.
        fix("bus1", 12.975, 77.59, now - 300000, 0.0);
        runFor(1);
        assertEquals(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue, background(tracker, AppResources.IdRes.txtSpeed));
        // A fresh fix restores the plain background, and 60 more seconds of looper time turn it
        // light blue again without any new write.
        fix("bus1", 12.975, 77.59, System.currentTimeMillis(), 0.0);
        runFor(1);
        assertEquals(AppResources.DrawableRes.shape_roundcorner_bl_br, background(tracker, AppResources.IdRes.txtTime));
        runFor(60);
        assertEquals(AppResources.DrawableRes.shape_roundcorner_bl_br_lightblue, background(tracker, AppResources.IdRes.txtTime));
    }

    @Test
    public void loginErrors() {
        TheApp.getPrefs().save("pref_gapn", "NOSUCH"); // no token stored, and the token service knows no such GAPN
        Robolectric.buildActivity(VehicleTrackerActivity.class).setup();
        awaitAlert(AppResources.StringRes.FailedToAuthenticate);

        signIn(GAPN, "stranger"); // neither a user, a vehicle nor an admin of DEMO
        Robolectric.buildActivity(VehicleTrackerActivity.class).setup();
        awaitAlert(AppResources.StringRes.AuthenticationFailed);
    }

    private static void awaitAlert(int message) {
        // Resolves the string resource, then waits through the text-based awaitAlert for an alert
        // with that message.
        awaitAlert(TheApp.appContext.getString(message));
    }

    @Test
    public void routeInfo() throws IOException {
        // A real 8x8 JPEG encoded with ImageIO and seeded as base64 for bus1, so the driver photo
        // decodes and imageLoaded turns true.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Backends.seed("{\"photos\":{\"bus1\":\"" + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\"}}");
        signIn(GAPN, ADMIN);
        VehicleTrackerActivity tracker = open(new Intent());
        awaitRoutes(tracker);
        tracker.findViewById(AppResources.IdRes.btnDriverDetail).performClick();
        RouteInfoActivity info = next(tracker, RouteInfoActivity.class);
        assertEquals("Kiran Rao", text(info, AppResources.IdRes.txtDriverName));
        assertEquals("KA-01-1001", text(info, AppResources.IdRes.txtVehicleNumber));
        // One numbered stop per line, and the last line ends with a newline too.
        assertEquals("1. Depot\n2. Park Street\n3. Lake Road\n4. School\n", text(info, AppResources.IdRes.txtPickupRouteStops));
        assertEquals("7:00 AM - 8:00 AM", text(info, AppResources.IdRes.txtPickupTime));
        assertEquals("2:30 PM - 3:30 PM", text(info, AppResources.IdRes.txtDropTime));
        await("the driver's photo", () -> ReflectionHelpers.<Boolean>getField(info, "imageLoaded"));
        View large = info.findViewById(AppResources.IdRes.imgProfilePictureLarge);
        info.findViewById(AppResources.IdRes.imgProfilePicture).performClick();
        assertEquals(View.VISIBLE, large.getVisibility());
        // While the large picture is open, Back only hides it and the screen stays open.
        info.onBackPressed();
        assertEquals(View.GONE, large.getVisibility());
        assertFalse(info.isFinishing());

        info.findViewById(AppResources.IdRes.btnCall).performClick();
        // The call button first asks for CALL_PHONE. Robolectric only records the request, so the
        // grant and the result callback are supplied by hand below.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        // Drops activities started earlier, so the next started activity read is the call.
        shadowOf(info).clearNextStartedActivities();
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.onRequestPermissionsResult(200, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the screen dials the driver's number straight away with
        // ACTION_CALL.
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100001", call.getDataString());
    }

    @Test
    public void alertStops() {
        signIn(GAPN, ADMIN);
        awaitRoutes(open(new Intent()));
        // ExtraRouteId and ExtraRouteName choose the vehicle whose stops are listed; the stops
        // screen is opened only after the tracker has loaded bus1's routes.
        Intent intent = new Intent().putExtra("ExtraRouteId", "bus1").putExtra("ExtraRouteName", "Route 1");
        SelectStopsActivity stops = Robolectric.buildActivity(SelectStopsActivity.class, intent).setup().get();
        LinearLayout pickup = stops.findViewById(AppResources.IdRes.layoutPickupRouteStops);
        assertEquals(4, pickup.getChildCount());
        assertEquals("Park Street", ((TextView) pickup.getChildAt(1).findViewById(AppResources.IdRes.txtName)).getText());
        ((CheckBox) pickup.getChildAt(1).findViewById(AppResources.IdRes.chkSelect)).setChecked(true);
        stops.findViewById(AppResources.IdRes.btnDone).performClick();
        assertTrue(stops.isFinishing());
        // The choice is saved as JSON keyed by stop id under the key ending in 0, while the key
        // ending in 1 is saved as an empty object.
        assertEquals("{\"p1\":{\"id\":\"p1\",\"tag\":\"Park Street\"}}",
                VtlibHelper.getPreferenceHelper().getString("pref_alert_stopsDEMObus10", ""));
        assertEquals("{}", VtlibHelper.getPreferenceHelper().getString("pref_alert_stopsDEMObus11", ""));

        // Opened again, the screen reads the saved choice back and shows Park Street checked.
        stops = Robolectric.buildActivity(SelectStopsActivity.class, intent).setup().get();
        pickup = stops.findViewById(AppResources.IdRes.layoutPickupRouteStops);
        assertTrue(((CheckBox) pickup.getChildAt(1).findViewById(AppResources.IdRes.chkSelect)).isChecked());
        assertEquals("Pickup route Route 1", text(stops, AppResources.IdRes.txtPickupRouteTitle));
    }

    @Test
    public void aFixWithoutATimeTurnsTheShorterWay() {
        // The first fix has bearing d 350 and no speed, and the marker takes that bearing.
        Database.set(FB + "DLoc/bus1", Map.of("l1", Map.of("a", 12.975, "o", 77.59, "t", System.currentTimeMillis(), "d", 350.0)));
        signIn(GAPN, ADMIN);
        VehicleTrackerActivity tracker = open(new Intent());
        LocalMarker bus1 = marker(map(tracker), "Route 1");
        runFor(4);
        assertEquals(350, bus1.rotation, 0);
        // Worked example: 0.0009 north and 0.0002 east at latitude 12.97, where a degree of
        // longitude is cos 12.97 ≈ 0.974 of a degree of latitude, gives atan(0.000195 / 0.0009) ≈
        // 12.2 degrees.
        Database.set(FB + "DLoc/bus1", Map.of("l1", Map.of("a", 12.9759, "o", 77.5902, "s", 10.0))); // 100 m on, bearing 12
        // 150 ms into the turn from 350 to 12.2. Going the short way, +22 degrees through north,
        // keeps the heading between 345 and 15; the long way, -338 degrees, would be near 180 at
        // this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The rotation can run past 360 or below 0 while turning, so it is folded into 0..360
        // first.
        float heading = (bus1.rotation % 360 + 360) % 360;
        assertTrue(String.valueOf(heading), heading > 345 || heading < 15); // half way across north
        runFor(4);
        assertEquals(new LatLng(12.9759, 77.5902), bus1.position);
        assertEquals(12.2, bus1.rotation % 360, 1);
    }

    @Test
    public void showOnlyVehiclesAfterASetupCommitAndLetGoAtDestroy() {
        signIn(GAPN, ADMIN);
        ActivityController<VehicleTrackerActivity> screen = Robolectric.buildActivity(VehicleTrackerActivity.class,
                new Intent().putExtra("SHOWONLY", "[\"bus1\",\"bus2\"]")).setup();
        VehicleTrackerActivity tracker = loaded(screen.get());
        Spinner spinner = tracker.findViewById(AppResources.IdRes.spnVehicles);
        assertEquals(2, spinner.getCount());
        Database.set(FB + "UBct/update/setup", System.currentTimeMillis()); // the vehicles and their locations load again
        // The reload's requests are drained, and one second of looper time lets the spinner
        // refill; the limit still holds.
        awaitAnswers(VtlibHelper.getCacheManager().getRequestQueue());
        runFor(1);
        assertEquals(2, spinner.getCount());

        screen.pause().stop().destroy(); // closed other than by Back
        // Destroy alone, without Back, disconnects the location client and stops following fixes,
        // so the marker stays at 12.975.
        assertFalse(tracker.locationHelper.apiClient.isConnected());
        fix("bus1", 12.9765, 77.59, System.currentTimeMillis(), 10.0);
        runFor(11);
        assertEquals(new LatLng(12.975, 77.59), marker(map(tracker), "Route 1").position);
    }

    @Test
    public void etaSkipsAStopOffTheRouteAndFollowsTheSelectedVehicle() {
        // Both buses get an all-day pick-up window, so the ETA follows whichever vehicle is
        // selected.
        windows(-1, 1500, 0, 0);
        Database.set(FB + "DCnf/bus2/asc", Map.of("proute", Map.of("h", -1, "m", 0, "d", 1500), "droute", Map.of("h", 0, "m", 0, "d", 0)));
        // bus2's stops carry bus1's ids; it stays 4 min at Market, then takes 10 min to Temple
        Backends.seed("{routes: [{gapn: 'DEMO', id: 'bus2', type: 0, alerts: [], route: ["
                + "{id: 'p0', type: 1, tag: 'Yard', lat: 12.95, lng: 77.6}, {id: 'p1', type: 3, tag: 'Market', lat: 12.956, lng: 77.601},"
                + "{id: 'p2', type: 3, tag: 'Temple', lat: 12.961, lng: 77.606}, {id: 'p3', type: 5, tag: 'College', lat: 12.965, lng: 77.61}]}],"
                + "events: [{gapn: 'DEMO', id: 'bus2', type: 'p', stops: [{si: 'p0', ti: \"@T07:00\", tt: 2},"
                + "{si: 'p1', ti: \"@T07:08\", tt: 1}, {si: 'p1', ti: \"@T07:12\", tt: 2}, {si: 'p2', ti: \"@T07:22\", tt: 1},"
                + "{si: 'p2', ti: \"@T07:24\", tt: 2}, {si: 'p3', ti: \"@T07:30\", tt: 1}]}]}");
        signIn(GAPN, ADMIN);
        VehicleTrackerActivity tracker = open(new Intent().putExtra("PICKUPDROPPOINTS",
                "{\"bus1\":{\"p\":\"p2\",\"d\":\"d1\"},\"bus2\":{\"p\":\"p2\",\"d\":\"d1\"}}"));
        TextView eta = tracker.findViewById(AppResources.IdRes.txtETA);
        // The same arithmetic as etaFromArrivals: 7:30 + 2 + 6 = 07:38.
        Database.set(FB + "DAex/bus1", Map.of("si", "p1", "ti", today(7, 30), "rt", "p", "tt", 1));
        await("ETA", () -> eta.getVisibility() == View.VISIBLE);
        assertEquals("ETA: 07:38 AM", eta.getText().toString());
        awaitAnswers(VtlibHelper.getCacheManager().getRequestQueue()); // bus1's other report request lands before the switch
        Database.set(FB + "DAex/bus1", Map.of("si", "x9", "ti", today(7, 31), "rt", "p", "tt", 1)); // a stop not on its route
        runFor(1);
        // An event at a stop id the route doesn't have hides the ETA rather than keeping the old
        // one.
        assertEquals(View.GONE, eta.getVisibility());

        ((Spinner) tracker.findViewById(AppResources.IdRes.spnVehicles)).setSelection(1);
        runFor(1);
        assertEquals("bus2", selected(tracker));
        // Worked example from bus2's seeded trip: arrived at Market at 7:08 and left at 7:12 (4
        // minutes), then reached Temple at 7:22 (10 minutes); an arrival at Market at 7:30 gives
        // 7:30 + 4 + 10 = 07:44.
        Database.set(FB + "DAex/bus2", Map.of("si", "p1", "ti", today(7, 30), "rt", "p", "tt", 1));
        await("ETA", () -> eta.getVisibility() == View.VISIBLE);
        assertEquals("ETA: 07:44 AM", eta.getText().toString());
    }

    @Test
    public void alertStopsWithoutARoute() {
        signIn(GAPN, ADMIN);
        // Without ExtraRouteId there are no stops to list, yet Done still closes the screen.
        SelectStopsActivity stops = Robolectric.buildActivity(SelectStopsActivity.class, new Intent()).setup().get();
        stops.findViewById(AppResources.IdRes.btnDone).performClick();
        assertTrue(stops.isFinishing());
    }
}
