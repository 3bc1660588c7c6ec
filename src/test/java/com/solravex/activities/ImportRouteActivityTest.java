/*
 * Checks the route import screen, which the route editor starts for a menu item: stored driver
 * stops, an import URL, or reversing the current route. The import screen returns its route as an
 * activity result, and the test hands that result to the editor by hand. Then it checks the
 * editor's stops, path points, alerts, and the title and schedule returned when publishing. start
 * records the request intent in the field asked, and done replies with it. So each import must go
 * through start before done, and one import must finish before the next begins.
 */
package com.solravex.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.internal.LocalPolyline;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.solravex.activities.RouteViewerActivityTest.alertsOf;
import static com.solravex.activities.RouteViewerActivityTest.button;
import static com.solravex.activities.RouteViewerActivityTest.confirm;
import static com.solravex.activities.RouteViewerActivityTest.map;
import static com.solravex.activities.RouteViewerActivityTest.open;
import static com.solravex.activities.RouteViewerActivityTest.points;
import static com.solravex.activities.RouteViewerActivityTest.stops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportRouteActivityTest extends AppTestCase {

    /** The driver's stops (DStp): a stop with no position is pinned, a tapped path is the one kept. */
    @Test
    public void importsTheDriversStops() throws Exception {
        // Gate has no lat or lng, so it is the stop that must be placed with the pin.
        Backends.seed("{firebase: {'solravex-demo': {DEMO: {DStp: {bus2: {pickup: ["
                + "{id: 'p1', tag: 'Market', lat: 12.956, lng: 77.601, ald: 300},"
                + "{id: 'p2', tag: 'Temple', lat: 12.961, lng: 77.606, ald: 300},"
                + "{id: 'p3', tag: 'Gate', ald: 300}]}}}}}}");
        home();
        RouteViewerActivity editor = open("bus2", 0);
        ImportRouteActivity imp = start(editor, R.id.action_load_from_excel);
        // Idling 200 ms runs the work the screen posts before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await("the stop with no position", () -> imp.findViewById(R.id.imgPin).getVisibility() == View.VISIBLE);
        // The instructions name the stop that still needs a position.
        assertTrue(((TextView) imp.findViewById(R.id.txtInstructions)).getText().toString().contains("Gate"));
        GoogleMap map = map(imp);
        List<LocalPolyline> firstLeg = map.getPolylines();
        // The first leg is drawn as three alternative paths.
        assertEquals(3, firstLeg.size());
        // Tapping the second path makes it the one kept for that leg.
        map.clickPolyline(new Polyline(firstLeg.get(1)));
        // The camera is moved, then the pin is tapped, so Gate gets its position from the map.
        map.dragCamera(new LatLng(12.966, 77.603));
        imp.findViewById(R.id.imgPin).performClick();
        await("the route", () -> imp.findViewById(R.id.imgPin).getVisibility() == View.GONE);
        // redrawn with the second leg, the first leg still shows the path that was tapped
        for (LocalPolyline line : map.getPolylines()) {
            // Any path through the turn point, at Market's latitude and Temple's longitude, must
            // be blue, the color of the tapped path.
            if (line.points.contains(new LatLng(12.956, 77.606))) assertEquals(Color.BLUE, line.color);
        }
        done(editor, imp);

        assertEquals(Arrays.asList("Market", "Temple", "Gate"), stops(editor));
        // the chosen path turns at (Market lat, Temple lng); Temple and Gate get an alert on each alternative
        assertTrue(points(editor).subList(0, points(editor).indexOf(RouteViewerActivityTest.stop(editor, "p2"))).stream()
                .anyMatch(p -> p.optDouble("lat") == 12.956 && p.optDouble("lng") == 77.606));
        assertEquals(3, alertsOf(editor, "p2").size());
        assertEquals(3, alertsOf(editor, "p3").size());
        assertEquals(1, alertsOf(editor, "p1").size());
    }

    /** Stops from the import URL (with a schedule), then the route reversed; Publish returns the schedule. */
    @Test
    public void importsFromAUrlAndReverses() throws Exception {
        // The seeded import answer for DEMO, bus2 and route "p" holds two stops and a schedule
        // with d of 45, which comes back after publishing.
        Backends.seed("{exchange: {route: [{gapn: 'DEMO', vehicle: 'bus2', route: 'p', data: {route: ["
                + "{tag: 'North Gate', lat: 12.95, lng: 77.6}, {tag: 'Mall', lat: 12.955, lng: 77.6}],"
                + "schedule: {h: 6, m: 30, d: 45}}}]}}");
        home();
        // The import URL is saved per GAPN. This screen reads it and fetches the seeded route from
        // it.
        TheApp.getPrefs().save("pref_api_int_route_import_url" + GAPN, "https://exchange.example/route");
        RouteViewerActivity editor = open("bus2", 0);
        ImportRouteActivity fromUrl = start(editor, R.id.action_load_from_url);
        // A confirmation dialog appears before the fetch; tapping its positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A drawn polyline is taken as the sign that the fetched route has loaded.
        await("the route", () -> map(fromUrl).getPolylines().size() > 0);
        done(editor, fromUrl);
        assertEquals(Arrays.asList("North Gate", "Mall"), stops(editor));

        // Reversing uses the same import screen, loaded with the editor's current route in reverse
        // order.
        ImportRouteActivity reversed = start(editor, R.id.action_reverse_route);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await("the route", () -> map(reversed).getPolylines().size() > 0);
        done(editor, reversed);
        assertEquals(Arrays.asList("Mall", "North Gate"), stops(editor));

        button(editor.publishItem).performClick();
        confirm();
        await("publish", editor::isFinishing);
        // The returned title runs from the first stop to the last stop of the reversed route.
        assertEquals("Mall to North Gate", shadowOf(editor).getResultIntent().getStringExtra("ExtraRouteTitle"));
        // The schedule's d of 45 from the seed passes through both imports unchanged.
        assertEquals(45, new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("ExtraAlertSchedule")).getInt("d"));
    }

    /**
     * The request intent of the most recent start. done uses it so the editor's result matches its
     * pending request; a second start overwrites it.
     */
    private Intent asked;

    private ImportRouteActivity start(RouteViewerActivity editor, int item) {
        shadowOf(editor).clickMenuItem(item);
        // peek keeps the intent queued for next and keeps its request for the result below.
        asked = shadowOf(editor).peekNextStartedActivityForResult().intent;
        ImportRouteActivity imp = next(editor, ImportRouteActivity.class);
        // The map must be ready before a test draws on it or reads its polylines.
        await("map", () -> map(imp) != null);
        return imp;
    }

    /** Done on the import screen, and its result handed to the editor. */
    private void done(RouteViewerActivity editor, ImportRouteActivity imp) {
        ReflectionHelpers.<Button>getField(imp, "doneButton").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
        // The result is handed back with the same request intent, so the editor matches it to its
        // pending request.
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, shadowOf(imp).getResultIntent());
    }
}
