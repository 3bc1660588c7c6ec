/*
 * Robolectric tests of the screen that shows a driver's recorded stops on a map and hands them
 * back to the route editor. The first test destroys the screen while it is still loading and
 * checks that its loading dialog does not outlive it. The second seeds two days of recorded stops,
 * opens the screen from the editor's menu, steps back one day, returns the result and places a
 * named stop on each recorded one. Both depend on helpers from RouteViewerActivityTest that read
 * the activities' private fields by reflection.
 */
package com.solravex.activities;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.LocalMarker;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.stubs.Backends;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.solravex.activities.RouteViewerActivityTest.map;
import static com.solravex.activities.RouteViewerActivityTest.open;
import static com.solravex.activities.RouteViewerActivityTest.save;
import static com.solravex.activities.RouteViewerActivityTest.settle;
import static com.solravex.activities.RouteViewerActivityTest.stops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordedBusStopsActivityTest extends AppTestCase {

    /** A screen closed while its stops load leaves no dialog showing, and the next one shows its own. */
    @Test
    public void closedWhileLoadingLeavesNoDialog() {
        home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordedBusStopsActivity.class).putExtra("ExtraDriverId", "bus3");
        ActivityController<RecordedBusStopsActivity> first = Robolectric.buildActivity(RecordedBusStopsActivity.class, intent).create();
        // The dialog is captured right after create() and before destroy(), so the same instance
        // can be checked once the screen is gone.
        Dialog loading = ShadowDialog.getLatestDialog();
        first.destroy();
        assertFalse(loading.isShowing());
        Robolectric.buildActivity(RecordedBusStopsActivity.class, intent).create();
        // Not being the same instance shows that the second screen built its own dialog instead of
        // reusing the destroyed screen's one.
        assertNotSame(loading, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Stops a driver recorded today and the day before, brought to a new route and used to place its stops. */
    @Test
    public void placesStopsOnRecordedOnes() throws Exception {
        // Both dates use the same day-month-year pattern, so the seeded records differ only in
        // day: today's has two stops and yesterday's has one.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat day = new SimpleDateFormat("ddMMMyyyy");
        // Today's record gives the first wait its 2 markers; stepping back a day adds one more for
        // 3, so the previous day's stops are added to today's rather than replacing them.
        Backends.seed("{recorded: [{gapn: 'DEMO', id: 'bus3', type: 'p', date: '" + day.format(Calendar.getInstance().getTime())
                + "', stops: [{lat: 12.96, lng: 77.58}, {lat: 12.965, lng: 77.585}]}, {gapn: 'DEMO', id: 'bus3', type: 'p', date: '"
                + day.format(yesterday.getTime()) + "', stops: [{lat: 12.97, lng: 77.59}]}]}");
        home();
        RouteViewerActivity editor = open("bus3", 0);
        shadowOf(editor).clickMenuItem(R.id.action_load_recorded_stops);
        // The request intent is peeked before next() takes the started activity, so receiveResult
        // can later match the result to this request.
        Intent asked = shadowOf(editor).peekNextStartedActivityForResult().intent;
        RecordedBusStopsActivity recorded = next(editor, RecordedBusStopsActivity.class);
        // Loading finishes asynchronously and the map field stays null until the map is ready,
        // hence the null check before counting markers.
        await("today's stops", () -> map(recorded) != null && map(recorded).getMarkers().size() == 2);
        map(recorded).clickMap(new LatLng(12.96, 77.59));
        MovementTraceTest.pickMapType("Hybrid");
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(recorded).getMapType());
        shadowOf(recorded).clickMenuItem(R.id.action_prev);
        // The map is held in a local so the lambda below has an effectively final reference.
        GoogleMap map = map(recorded);
        await("the day before", () -> map.getMarkers().size() == 3);
        recorded.findViewById(R.id.btnDone).performClick();
        // Robolectric does not pass results between activities, so the returned code and intent
        // are delivered to the editor by hand.
        shadowOf(editor).receiveResult(asked, shadowOf(recorded).getResultCode(), shadowOf(recorded).getResultIntent());

        // the recorded stops are the map's first three markers; a tap centres the map on one
        List<LocalMarker> pins = map(editor).getMarkers();
        // 3 = two stops from today plus one from the day before.
        assertEquals(3, pins.size());
        String[] names = {"Gate", "Corner", "Yard"};
        // Each pass selects one recorded pin, places a stop there, waits for any request, then
        // saves it under the next name, so the stop order must follow the marker order.
        for (int i = 0; i < 3; i++) {
            map(editor).clickMarker(new Marker(pins.get(i)));
            editor.findViewById(R.id.imgPin).performClick();
            settle(editor);
            save(editor, names[i]);
        }
        assertEquals(Arrays.asList(names), stops(editor));
    }
}
