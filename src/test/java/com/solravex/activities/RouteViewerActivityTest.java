/*
 * Robolectric tests for the route editor, together with static helpers that the other activity
 * tests also import. The helpers read private fields by reflection (map, routeData,
 * progressDialog, contextMenu, alertMarkers), so renaming any of those fields breaks every test
 * that uses them. open() fetches the vehicle's stored route and starts the editor with it; pin,
 * popup, save and confirm drive the screen, and settle waits for the pending request to finish.
 * The tests cover building and publishing a route, inserting, moving and deleting stops, keeping
 * alert points with their stops, copying and migrating routes, locating and searching, and a path
 * that cannot be computed.
 */
package com.solravex.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.firebase.client.Database;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.internal.LocalMarker;
import com.google.android.gms.maps.model.internal.LocalPolyline;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.route.RouteEditor;
import com.solravex.stubs.Backends;
import com.solravex.util.geo.GeoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RouteViewerActivityTest extends AppTestCase {
    /**
     * The two points differ by 0.01 degrees in both latitude and longitude, so a path with one
     * turn passes through (12.96, 77.59) or (12.97, 77.58).
     */
    static final LatLng DEPOT = new LatLng(12.96, 77.58), SCHOOL = new LatLng(12.97, 77.59);

    /** A new route: stops added with a chosen Directions path, published, stamped and titled. */
    @Test
    public void publishesANewRoute() throws Exception {
        home();
        // With an export URL set, publishing also posts the route to the exchange stub, which is
        // checked at the end.
        TheApp.getPrefs().save("pref_api_int_route_export_url" + GAPN, "https://exchange.example/route");
        RouteViewerActivity a = open("bus3", 0);
        GoogleMap map = map(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgPin).getVisibility());
        pin(a, DEPOT);
        // A stop pinned on an empty route is given id p0.
        assertEquals("p0", text(a, R.id.edtStopId));
        save(a, "Depot");
        pin(a, SCHOOL);
        // The second stop needs a Directions request, so candidate paths exist only after the
        // progress dialog clears.
        settle(a);
        // the route line and three candidates: straight, and one turn at each corner
        List<LocalPolyline> lines = map.getPolylines();
        // Index 0 is the route line; indexes 1 to 3 are the candidates.
        assertEquals(4, lines.size());
        LocalPolyline straight = lines.get(1), viaCorner = lines.get(2);
        assertEquals(DEPOT, straight.points.get(0));
        assertEquals(SCHOOL, straight.points.get(straight.points.size() - 1));
        assertTrue(viaCorner.points.contains(new LatLng(12.96, 77.59)));
        // Every step along the chosen path is between 30 and 60 m, so the corner's two long legs
        // were cut into points about 50 m apart.
        for (int i = 1; i < viaCorner.points.size(); i++) {
            float d = GeoUtils.distanceBetween(viaCorner.points.get(i - 1), viaCorner.points.get(i));
            assertTrue(d > 30 && d < 60);
        }
        // Clicking a candidate selects it: the chosen path turns blue and the others turn gray.
        map.clickPolyline(new Polyline(viaCorner));
        assertEquals(Color.BLUE, viaCorner.color);
        assertEquals(Color.GRAY, straight.color);
        assertEquals("p1", text(a, R.id.edtStopId));
        save(a, "School");
        List<JSONObject> points = points(a);
        // The saved route holds exactly the chosen path's points; the first has type 1 and the
        // last has type 5 and carries the stop's tag.
        assertEquals(viaCorner.points.size(), points.size());
        assertEquals(1, points.get(0).getInt("type"));
        assertEquals(5, points.get(points.size() - 1).getInt("type"));
        assertEquals("School", points.get(points.size() - 1).getString("tag"));
        // the alert point of School, 1000 m round it, on the chosen path's last leg
        JSONObject alert = alertsOf(a, "p1").get(0);
        LatLng at = new LatLng(alert.getDouble("lat"), alert.getDouble("lng"));
        // The alert lies 1000 m (within 2 m) before School on longitude 77.59, which is the leg
        // running north from the corner up to School.
        assertEquals(1000, GeoUtils.distanceBetween(at, SCHOOL), 2);
        assertEquals(77.59, at.longitude, 1e-6);
        // a stop added in this visit is renamed from its menu
        popup(a, "School", R.id.mnu_Edit);
        save(a, "High School");
        assertEquals(Arrays.asList("Depot", "High School"), stops(a));

        // Publish and Done are action views, so the button itself is clicked rather than the menu
        // item.
        button(a.publishItem).performClick();
        confirm();
        await("publish", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The returned title joins the first and last stop names.
        assertEquals("Depot to High School", shadowOf(a).getResultIntent().getStringExtra("ExtraRouteTitle"));
        JSONObject stored = get("https://solravex-data.appspot.com/routes/?gapn=DEMO&id=bus3&type=0");
        assertEquals(points.size(), stored.getJSONArray("route").length());
        assertEquals(alerts(a).size(), stored.getJSONArray("alerts").length());
        // The timestamp stored with the route is also written at two database paths, so the two
        // stores agree.
        assertEquals(stored.getLong("timestamp"), Database.get("https://solravex-demo.firebaseio.com/DEMO/UBct/update/proute/bus3"));
        assertEquals(stored.getLong("timestamp"), Database.get("https://solravex-demo.firebaseio.com/DEMO/DCnf/bus3/rut/proute"));
        // the export form carries the stops alone, with the schedule
        await("export", () -> Backends.exchanged("route|DEMO|bus3|p") != null);
        JSONObject export = new JSONObject(Backends.exchanged("route|DEMO|bus3|p"));
        // The export has 2 entries, one for each stop and none for path points. Its duration d of
        // 60 comes from the schedule passed in open().
        assertEquals(2, export.getJSONArray("route").length());
        assertEquals(60, export.getJSONObject("schedule").getInt("d"));
    }

    /** A stop named from the driver's suggested stops (DStp) takes its id and place; a suggestion with no name is not listed. */
    @Test
    public void namesAStopFromTheSuggestions() throws Exception {
        // bus2 gets three suggestions, but the first has no tag. Only Market and Temple are
        // listed, so list position 1 is Temple.
        Backends.seed("{firebase: {'solravex-demo': {DEMO: {DStp: {bus2: {pickup: [{id: 'p9', lat: 12.95, lng: 77.6, ald: 500},"
                + " {id: 'p1', tag: 'Market', lat: 12.956, lng: 77.601, ald: 300}, {id: 'p2', tag: 'Temple', lat: 12.961, lng: 77.606, ald: 300}]}}}}}}");
        home();
        RouteViewerActivity a = open("bus2", 0);
        pin(a, DEPOT);
        View hint = a.findViewById(R.id.imgStopNameHint);
        await("suggestions", () -> hint.getVisibility() == View.VISIBLE);
        hint.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Temple", text(a, R.id.edtStopName));
        assertEquals("p2", text(a, R.id.edtStopId));
        a.findViewById(R.id.btnSave).performClick();
        // The saved stop takes the suggestion's position, not the DEPOT point where it was pinned.
        assertEquals(new LatLng(12.961, 77.606), position(stop(a, "p2")));
    }

    /** Insert after a stop, move it and delete it: each time the paths round it are Directions paths. */
    @Test
    public void insertsMovesAndDeletesAStop() throws Exception {
        home();
        RouteViewerActivity a = open("bus1", 0);
        // The stored bus1 route has stops Depot, Park Street (p1), Lake Road (p2) and School (p3).
        LatLng market = new LatLng(12.972, 77.592), moved = new LatLng(12.973, 77.588);
        popup(a, "Park Street", R.id.mnu_AddNewStop);
        pin(a, market);
        settle(a);
        assertEquals("p5", text(a, R.id.edtStopId));
        save(a, "Market");
        assertEquals(Arrays.asList("Depot", "Park Street", "Market", "Lake Road", "School"), stops(a));
        JSONObject stop = stop(a, "p5");
        // The inserted stop is stored with type 3, which stops() counts as a stop.
        assertEquals(3, stop.getInt("type"));
        assertEquals(market, new LatLng(stop.getDouble("lat"), stop.getDouble("lng")));
        // Saving the stop also created its alert point.
        assertEquals(1, alertsOf(a, "p5").size());

        popup(a, "Market", R.id.mnu_Move);
        pin(a, moved);
        settle(a);
        stop = stop(a, "p5");
        assertEquals(moved, new LatLng(stop.getDouble("lat"), stop.getDouble("lng")));
        assertEquals(Arrays.asList("Depot", "Park Street", "Market", "Lake Road", "School"), stops(a));
        List<JSONObject> marketAlerts = alertsOf(a, "p5");
        assertEquals(1, marketAlerts.size());
        // After the move, the stop's alert is placed again 1000 m from the new position.
        assertEquals(1000, GeoUtils.distanceBetween(moved, position(marketAlerts.get(0))), 2);

        popup(a, "Market", R.id.mnu_Delete);
        confirm();
        settle(a);
        assertEquals(Arrays.asList("Depot", "Park Street", "Lake Road", "School"), stops(a));
        // Deleting a stop removes only its own alert; the alerts of its neighbours stay.
        assertEquals(0, alertsOf(a, "p5").size());
        assertEquals(1, alertsOf(a, "p1").size());
        assertEquals(1, alertsOf(a, "p2").size());
        // Park Street to Lake Road on the straight Directions path, about 50 m a step
        int gap = points(a).indexOf(stop(a, "p2")) - points(a).indexOf(stop(a, "p1"));
        assertEquals(Math.ceil(GeoUtils.distanceBetween(new LatLng(12.97, 77.585), new LatLng(12.975, 77.59)) / 50), gap, 1);
    }

    /** Alert points follow their stop's edits, and move, go or come from the alert and stop menus. */
    @Test
    public void keepsAlertsWithTheirStops() throws Exception {
        home();
        RouteViewerActivity a = open("bus1", 0);
        // The stop is given p1, an id Park Street already has, so saving is refused with a dialog
        // that names the stop holding it.
        popup(a, "Lake Road", R.id.mnu_Edit);
        ((EditText) a.findViewById(R.id.edtStopId)).setText("p1");
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Park Street"));
        ((EditText) a.findViewById(R.id.edtStopId)).setText("p7");
        save(a, "Lake Rd");
        assertEquals("Lake Rd", stop(a, "p7").getString("tag"));
        assertEquals("Lake Rd", alertsOf(a, "p7").get(0).getString("tag"));
        assertEquals(0, alertsOf(a, "p2").size());

        LatLng there = new LatLng(12.969, 77.584);
        // "Near Park Street" is the title of the marker for p1's alert.
        popup(a, "Near Park Street", R.id.mnu_Move);
        pin(a, there);
        // A moved alert stays exactly where it was pinned; it is not recomputed from its stop.
        assertEquals(there, position(alertsOf(a, "p1").get(0)));
        popup(a, "Near Park Street", R.id.mnu_Delete);
        confirm();
        assertEquals(0, alertsOf(a, "p1").size());
        popup(a, "School", R.id.mnu_AddAlert);
        pin(a, there);
        assertEquals(there, position(alertsOf(a, "p3").get(0)));
        // Two alerts remain, p7's and the new one for School, and there is one marker for each.
        assertEquals(2, alerts(a).size());
        assertEquals(2, alertMarkers(a));

        button(a.doneItem).performClick();
        // Done stores the route and alerts in prefs under a key made from GAPN and the vehicle id.
        JSONObject saved = new JSONObject(TheApp.getPrefs().load("pref_pickup_route_n_alerts" + GAPN + "bus1", ""));
        assertEquals(5, saved.getJSONArray("route").length());
        assertEquals(2, saved.getJSONArray("alerts").length());
    }

    /** Copy from the other route (saved alerts are an array), from another vehicle, delete all, migrate. */
    @Test
    public void copiesClearsAndMigrates() throws Exception {
        home();
        RouteViewerActivity pickup = open("bus1", 0);
        // Done saves the pickup route, and the drop route then copies it, including the saved
        // array of alerts.
        button(pickup.doneItem).performClick();
        RouteViewerActivity drop = open("bus1", 1);
        assertEquals(4, points(drop).size());
        shadowOf(drop).clickMenuItem(R.id.action_copy_from_proute);
        assertEquals(5, points(drop).size());
        assertEquals(2, alerts(drop).size());
        assertEquals(2, alertMarkers(drop));

        // Delete all clears the points and alert markers and shows the pin again, ready for a
        // first stop.
        shadowOf(pickup).clickMenuItem(R.id.action_delete);
        confirm();
        assertEquals(0, points(pickup).size());
        assertEquals(0, alertMarkers(pickup));
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.imgPin).getVisibility());
        shadowOf(pickup).clickMenuItem(R.id.action_migrate);
        // Migration loads the legacy route asynchronously, so the test waits for its five points.
        await("legacy route", () -> points(pickup).size() == 5);
        assertEquals(2, alerts(pickup).size());

        RouteViewerActivity other = open("bus3", 0);
        shadowOf(other).clickMenuItem(R.id.action_copy_from);
        Intent asked = shadowOf(other).peekNextStartedActivityForResult().intent;
        SelectVehiclesActivity select = next(other, SelectVehiclesActivity.class);
        GridView grid = select.findViewById(R.id.gridBusList);
        // The vehicle grid fills asynchronously; the first of its three vehicles is picked.
        await("vehicles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.performItemClick(null, 0, 0);
        shadowOf(other).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        settle(other);
        assertEquals(5, points(other).size());
        assertEquals(2, alerts(other).size());
    }

    /** Locate me shows the fused location; a searched place moves the map and names the stop; a trace is drawn. */
    @Test
    public void locatesSearchesAndShowsATrace() throws Exception {
        home();
        RouteViewerActivity a = open("bus1", 0);
        // The location client is private to locationHelper and must be connected before a mock
        // location can be set.
        GoogleApiClient client = ReflectionHelpers.getField(a.locationHelper, "apiClient");
        await("location client", client::isConnected);
        Location here = new Location("fused");
        here.setLatitude(12.9655);
        here.setLongitude(77.5811);
        LocationServices.FusedLocationApi.setMockMode(client, true);
        LocationServices.FusedLocationApi.setMockLocation(client, here);
        // The main looper is idled so the mock location is delivered before Locate me is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.imgLocateMe).performClick();
        assertEquals(new LatLng(12.9655, 77.5811), map(a).getCameraPosition().target);
        assertEquals(17, map(a).getCameraPosition().zoom, 0);

        shadowOf(a).clickMenuItem(R.id.action_search);
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        PlaceAutocompleteActivity place = next(a, PlaceAutocompleteActivity.class);
        // The place picker's form is the first child of its content view; its name, latitude and
        // longitude fields and its submit button are found by child index.
        ViewGroup form = (ViewGroup) ((ViewGroup) place.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Town Hall");
        ((EditText) form.getChildAt(1)).setText("12.9633");
        ((EditText) form.getChildAt(2)).setText("77.5855");
        form.getChildAt(3).performClick();
        shadowOf(a).receiveResult(asked, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals(new LatLng(12.9633, 77.5855), map(a).getCameraPosition().target);
        assertEquals("Town Hall", text(a, R.id.edtStopName));

        shadowOf(a).clickMenuItem(R.id.action_load_vehicle_trace);
        asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        MovementTraceActivity trace = next(a, MovementTraceActivity.class);
        await("trace", () -> ReflectionHelpers.<List<?>>getField(trace, "traceEntries") != null
                && ReflectionHelpers.<List<?>>getField(trace, "traceEntries").size() > 0);
        shadowOf(trace).clickMenuItem(R.id.action_done);
        // The line count is taken before the result arrives, so any increase shows that the trace
        // was drawn.
        int lines = map(a).getPolylines().size();
        shadowOf(a).receiveResult(asked, shadowOf(trace).getResultCode(), shadowOf(trace).getResultIntent());
        assertTrue(map(a).getPolylines().size() > lines);
        assertEquals(new LatLng(12.96, 77.58), map(a).getCameraPosition().target);
    }

    /** A stop moved where no road reaches: the editor says the path can't be computed and keeps the route. */
    @Test
    public void aStopMovedWhereNoRoadReaches() throws Exception {
        home();
        RouteViewerActivity a = open("bus1", 0);
        // No road reaches latitude 89, so every Directions request to this point fails.
        LatLng pole = new LatLng(89, 77.59);
        for (String stop : new String[] {"Lake Road", "School"}) { // a middle stop (two legs) and the last (one)
            popup(a, stop, R.id.mnu_Move);
            pin(a, pole);
            settle(a);
            android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.FailedToComputePath), shadowOf(error).getMessage().toString());
            // The error dialog is dismissed so that the next round's dialog is the one checked.
            error.dismiss();
        }
        // After both failures, Lake Road and School still have their stored positions.
        assertEquals(new LatLng(12.975, 77.59), position(stop(a, "p2")));
        assertEquals(new LatLng(12.98, 77.595), position(stop(a, "p3")));
    }

    /** The route editor as the alert settings open it: with the vehicle's stored route and alerts. */
    static RouteViewerActivity open(String vehicle, int type) throws Exception {
        // The stored route for the vehicle and type comes back as JSON with "route" and "alerts"
        // arrays, which are passed to the editor as strings.
        JSONObject route = get("https://solravex-data.appspot.com/routes/?gapn=DEMO&id=" + vehicle + "&type=" + type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteViewerActivity.class)
                .putExtra("ExtraDriverId", vehicle).putExtra("ExtraRouteName", "Route").putExtra("ExtraRouteType", type)
                .putExtra("ExtraRouteJSON", route.getJSONArray("route").toString())
                .putExtra("ExtraAlertsJSON", route.getJSONArray("alerts").toString())
                .putExtra("ExtraAlertSchedule", "{\"h\":7,\"m\":0,\"d\":60}");
        RouteViewerActivity a = Robolectric.buildActivity(RouteViewerActivity.class, intent).setup().get();
        // Both the map and the Done item appear asynchronously after setup(), so the test waits
        // for them before settling.
        await("map and menu", () -> map(a) != null && a.doneItem != null);
        settle(a);
        return a;
    }

    /** The tags of the stops, in route order. */
    static List<String> stops(Activity a) throws Exception {
        List<String> tags = new ArrayList<>();
        for (JSONObject p : points(a)) {
            // Points of type 1 or above 2 are stops; types 0 and 2 are path points. A point with
            // no type reads as 0 and is skipped.
            if (p.optInt("type") == 1 || p.optInt("type") > 2) tags.add(p.getString("tag"));
        }
        return tags;
    }

    static JSONObject stop(Activity a, String id) {
        for (JSONObject p : points(a)) {
            // Returns the first point with the id, or null when none has it; position() then fails
            // on null.
            if (id.equals(p.optString("id"))) return p;
        }
        return null;
    }

    static LatLng position(JSONObject point) throws Exception {
        return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
    }

    static int alertMarkers(Activity a) {
        return ReflectionHelpers.<List<?>>getField(a, "alertMarkers").size();
    }

    static void confirm() {
        // After the positive button is clicked, the main looper is idled so the work it posts runs
        // before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's progress dialog (shown for every server or Directions request) is gone. */
    static void settle(Activity a) {
        // This relies on the activity setting the field back to null, not merely dismissing the
        // dialog.
        await("answer", () -> ReflectionHelpers.getField(a, "progressDialog") == null);
    }

    static GoogleMap map(Activity a) {
        return ReflectionHelpers.getField(a, "map");
    }

    static List<JSONObject> points(Activity a) {
        // getPoints() returns the whole path, stops included; getSyncedPoints() below returns the
        // alert points.
        return ReflectionHelpers.<RouteEditor>getField(a, "routeData").getPoints();
    }

    static List<JSONObject> alerts(Activity a) {
        return ReflectionHelpers.<RouteEditor>getField(a, "routeData").getSyncedPoints();
    }

    static List<JSONObject> alertsOf(Activity a, String stopId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject alert : alerts(a)) {
            if (stopId.equals(alert.optString("id"))) list.add(alert);
        }
        return list;
    }

    static void pin(Activity a, LatLng at) {
        // The pin is placed at the centre of the camera, so the camera is dragged to the target
        // first.
        map(a).dragCamera(at);
        a.findViewById(R.id.imgPin).performClick();
    }

    static void save(Activity a, String name) {
        ((EditText) a.findViewById(R.id.edtStopName)).setText(name);
        a.findViewById(R.id.btnSave).performClick();
        // Saving may start a request, so the method waits before returning.
        settle(a);
    }

    static void popup(Activity a, String markerTitle, int item) {
        // Clicking the first marker with the title opens the context menu, and the item is run on
        // it directly. The test fails if no marker has the title.
        for (LocalMarker m : map(a).getMarkers()) {
            if (markerTitle.equals(m.title)) {
                map(a).clickMarker(new Marker(m));
                ReflectionHelpers.<PopupMenu>getField(a, "contextMenu").getMenu().performIdentifierAction(item, 0);
                return;
            }
        }
        fail("no marker " + markerTitle);
    }

    static Button button(MenuItem item) {
        return (Button) MenuItemCompat.getActionView(item);
    }

    static JSONObject get(String url) throws Exception {
        // The whole body is read as UTF-8 and parsed as a JSON object; try-with-resources closes
        // the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
