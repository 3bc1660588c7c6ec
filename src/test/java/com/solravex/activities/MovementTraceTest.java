/*
 * Checks the movement trace screen. It loads a vehicle's trace for a day from the Traces node,
 * draws it as polylines and markers, and plays it back with the seek bar. The trace can be trimmed
 * to the pickup or drop window or by the range bar, and when the route editor starts the screen,
 * Done hands the trace back. The helpers read private fields by reflection: awaitTrace is the
 * readiness gate every check waits on, and vehicle reads the playback marker. storeTrace writes an
 * extra day in the layout the screen reads, so tests step to earlier days with action_prev.
 */
package com.solravex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.firebase.client.Database;
import com.google.android.gms.maps.model.LatLng;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.customviews.RangeSeekBar;
import com.solravex.stubs.Backends;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MovementTraceTest extends AppTestCase {

    private static GoogleMap map(MovementTraceActivity trace) {
        // The map is a private field; the tests read its polylines, markers and map type through
        // it.
        return ReflectionHelpers.getField(trace, "googleMap");
    }

    private static void awaitTrace(MovementTraceActivity trace) {
        // All three conditions must hold. The control panel is visible, the shared static progress
        // dialog is gone, and dropEndMillis has been set, so the day's load has finished before
        // any check.
        await("trace", () -> trace.findViewById(R.id.layoutTraceMovementControlPanel).getVisibility() == View.VISIBLE
                && ReflectionHelpers.getStaticField(MovementTraceActivity.class, "progressDialog") == null
                && (long) ReflectionHelpers.getField(trace, "dropEndMillis") > 0);
    }

    private static LatLng vehicle(MovementTraceActivity trace) {
        // The playback marker is kept inside animationContext, and its position is where playback
        // or scrubbing last put the vehicle.
        Object context = ReflectionHelpers.getField(trace, "animationContext");
        return ((com.google.android.gms.maps.model.Marker) ReflectionHelpers.getField(context, "marker")).getPosition();
    }

    /** Three points of the vehicle's trace on that day, from its time on, step ms apart, going north. */
    private static void storeTrace(Calendar day, String vehicle, double lng, long step) {
        // A LinkedHashMap keeps t0, t1, t2 in insertion order in the written node.
        Map<String, Object> points = new LinkedHashMap<>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> point = new HashMap<>();
            // "a" grows by 0.003 each step, giving 12.95, 12.953 and 12.956, while "o" stays at
            // the given value.
            point.put("a", 12.95 + 0.003 * i);
            point.put("o", lng);
            // Times start at day's own time, not at midnight. With a step of 60000 ms the points
            // are one minute apart.
            point.put("t", day.getTimeInMillis() + step * i);
            points.put("t" + i, point);
        }
        // The path uses the day's date in MMddyyyy and the vehicle id, so the screen finds the
        // points when it steps to that date.
        Database.set("https://" + Backends.FBID + ".firebaseio.com/" + GAPN + "/Data/Traces/"
                + new SimpleDateFormat("MMddyyyy").format(day.getTime()) + "/" + vehicle, points);
    }

    private static void play(MovementTraceActivity trace) {
        trace.findViewById(R.id.btnPlay).performClick();
        // Play swaps its own button for Pause. The 90-second idle gives playback enough time to
        // reach the end of the range.
        assertEquals(View.VISIBLE, trace.findViewById(R.id.btnPause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    }

    /** Picks the row with this label in the map-type dialog that a tap on the map opened. */
    static void pickMapType(String label) {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItemAtPosition(i).toString())) {
                // The item is clicked by its index in the list, which is how the dialog's listener
                // learns which row was picked.
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the missing label if no row matches.
        fail("no row " + label);
    }

    @Test
    public void dayTraceOfAVehicleIsPlayed() {
        MovementTraceActivity trace = DailyTripReportTest.openReport(MovementTraceActivity.class,
                R.id.mnuMain_ReportVehicleMovementTrace);
        DailyTripReportTest.pick(trace, 0);
        awaitTrace(trace);
        assertEquals("Route 1", trace.getTitle().toString());
        assertEquals(1, map(trace).getPolylines().size());
        // Nine points are drawn; the final seek position of 8 below is the last index of those
        // nine.
        assertEquals(9, map(trace).getPolylines().get(0).points.size());
        // start, end, vehicle and the three stops at speed 0
        assertEquals(6, map(trace).getMarkers().size());
        assertTrue(text(trace, R.id.txtTime), text(trace, R.id.txtTime).endsWith("07:00:00 AM"));
        assertEquals("07:00 AM", text(trace, R.id.txtStartTime));
        assertEquals("07:25 AM", text(trace, R.id.txtEndTime));

        play(trace);
        assertEquals(8, ((SeekBar) trace.findViewById(R.id.seekBar)).getProgress());
        // After playback the vehicle sits on the last point.
        assertEquals(new LatLng(12.98, 77.595), vehicle(trace));
        assertTrue(text(trace, R.id.txtTime), text(trace, R.id.txtTime).endsWith("07:25:00 AM"));
        trace.findViewById(R.id.btnPause).performClick();
        assertEquals(View.VISIBLE, trace.findViewById(R.id.btnPlay).getVisibility());

        // A tap on the map opens the map-type dialog that pickMapType answers.
        map(trace).clickMap(new LatLng(12.97, 77.58));
        pickMapType("Satellite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(trace).getMapType());

        // the day before has a shorter trace and one vehicle marker; the day before that none
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's trace for bus1 has three points, one minute apart, starting at the current
        // time of day.
        storeTrace(day, "bus1", 77.58, 60000L);
        shadowOf(trace).clickMenuItem(R.id.action_prev);
        awaitTrace(trace);
        await("the day before", () -> map(trace).getPolylines().size() == 1 && map(trace).getPolylines().get(0).points.size() == 3);
        // Only the vehicle marker is drawn flat, so counting flat markers counts the vehicles.
        long vehicles = map(trace).getMarkers().stream().filter(m -> m.flat).count();
        assertEquals(1, vehicles);
        // Before playback the vehicle is on the first stored point.
        assertEquals(new LatLng(12.95, 77.58), vehicle(trace));

        shadowOf(trace).clickMenuItem(R.id.action_prev);
        await("no trace", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(trace.getString(R.string.NoTracesAvailableForSelectedDate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no trace for the date the old polyline is removed, not left on the map.
        assertEquals(0, map(trace).getPolylines().size());
    }

    @Test
    public void traceIsSplitAtGapsAndPlayedWithinItsRange() {
        // 333 m steps with a 2.3 km gap after 07:40; pickup 07:00-08:00, drop 14:30-15:30
        Backends.seed("{\"firebase\":{\"" + Backends.FBID + "\":{\"DEMO\":{"
                + "\"DCnf/bus2\":{\"asc\":{\"proute\":{\"h\":7,\"m\":0,\"d\":60},\"droute\":{\"h\":14,\"m\":30,\"d\":60}}},"
                + "\"Data/Traces/@D{MMddyyyy}/bus2\":{"
                + "\"t0\":{\"a\":12.900,\"o\":77.5,\"t\":\"@T06:50\",\"s\":0.0},\"t1\":{\"a\":12.903,\"o\":77.5,\"t\":\"@T07:05\",\"s\":5.0},"
                + "\"t2\":{\"a\":12.906,\"o\":77.5,\"t\":\"@T07:20\",\"s\":5.0},\"t3\":{\"a\":12.909,\"o\":77.5,\"t\":\"@T07:40\",\"s\":5.0},"
                + "\"t4\":{\"a\":12.930,\"o\":77.5,\"t\":\"@T08:10\",\"s\":5.0},\"t5\":{\"a\":12.933,\"o\":77.5,\"t\":\"@T08:20\",\"s\":5.0},"
                + "\"t6\":{\"a\":12.936,\"o\":77.5,\"t\":\"@T14:40\",\"s\":5.0},\"t7\":{\"a\":12.939,\"o\":77.5,\"t\":\"@T15:00\",\"s\":5.0}}}}}}");
        MovementTraceActivity trace = DailyTripReportTest.openReport(MovementTraceActivity.class,
                R.id.mnuMain_ReportVehicleMovementTrace);
        // a window chosen before any trace is loaded changes nothing
        shadowOf(trace).clickMenuItem(R.id.action_set_pickup_time);
        // a search that matches no vehicle empties the list
        await("vehicle list", () -> ReflectionHelpers.getField(trace, "vehicles") != null);
        SearchView search = trace.findViewById(R.id.widSearchBox);
        search.setQuery("zzz", false);
        assertEquals(0, ((GridView) trace.findViewById(R.id.gridBusList)).getAdapter().getCount());
        // Clearing the query brings back the full list, so pick can take index 1.
        search.setQuery("", false);
        DailyTripReportTest.pick(trace, 1);
        awaitTrace(trace);
        // The jump from 12.909 to 12.930 splits the day into two polylines: t0 to t3 and t4 to t7,
        // four points each.
        assertEquals(2, map(trace).getPolylines().size());
        assertEquals(4, map(trace).getPolylines().get(0).points.size());
        assertEquals(4, map(trace).getPolylines().get(1).points.size());

        // the pickup window takes the points from 07:05 to 07:40; playback stops at its end
        shadowOf(trace).clickMenuItem(R.id.action_set_pickup_time);
        // The pickup window, 07:00 to 08:00 in the seeded config, keeps t1 at 07:05, t2 and t3 at
        // 07:40. t0 at 06:50 and t4 at 08:10 fall outside.
        assertEquals("07:05 AM", text(trace, R.id.txtStartTime));
        assertEquals("07:40 AM", text(trace, R.id.txtEndTime));
        assertEquals(1, map(trace).getPolylines().size());
        assertEquals(3, map(trace).getPolylines().get(0).points.size());
        // the seek bar spans the range's three points
        SeekBar seek = trace.findViewById(R.id.seekBar);
        // The seek bar's max is the point count minus one: three points give 0 to 2.
        assertEquals(2, seek.getMax());
        assertEquals(0, seek.getProgress());
        play(trace);
        assertEquals(2, seek.getProgress());
        // Playback stops on the range's last point, t3.
        assertEquals(new LatLng(12.909, 77.5), vehicle(trace));

        // scrubbing moves the vehicle and measures from the range's start; released at the start,
        // playback goes on from the range's first point to its second
        SeekBar.OnSeekBarChangeListener scrub = shadowOf(seek).getOnSeekBarChangeListener();
        scrub.onStartTrackingTouch(seek);
        seek.setProgress(1);
        // The listener is called by hand with fromUser true, as a drag would call it, so the
        // marker, time and distance update.
        scrub.onProgressChanged(seek, 1, true);
        assertEquals(new LatLng(12.906, 77.5), vehicle(trace));
        assertTrue(text(trace, R.id.txtTime), text(trace, R.id.txtTime).endsWith("07:20:00 AM"));
        // The distance is measured from the range's first point, 12.903, to 12.906: one step of
        // 0.003 in "a", shown as 332 m.
        assertEquals("332 m", text(trace, R.id.txtDistance));
        seek.setProgress(0);
        scrub.onProgressChanged(seek, 0, true);
        assertEquals(new LatLng(12.903, 77.5), vehicle(trace));
        scrub.onStopTrackingTouch(seek);
        assertTrue(text(trace, R.id.txtTime), text(trace, R.id.txtTime).endsWith("07:20:00 AM"));
        trace.findViewById(R.id.btnPause).performClick();

        // the range bar picks points 4..7, then the drop window 14:40 to the day's end
        RangeSeekBar.OnRangeSeekBarChangeListener<Integer> range =
                ReflectionHelpers.getField(trace.findViewById(R.id.seekBarTimeRange), "listener");
        // The range bar's 4 and 7 index the whole day's points, t4 at 08:10 to t7 at 15:00,
        // ignoring the pickup window chosen before.
        range.onRangeSeekBarChanged(trace.findViewById(R.id.seekBarTimeRange), 4, 7);
        // The range change is applied after a post, so a short idle lets it take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("08:10 AM", text(trace, R.id.txtStartTime));
        assertEquals("03:00 PM", text(trace, R.id.txtEndTime));
        assertEquals(4, map(trace).getPolylines().get(0).points.size());
        shadowOf(trace).clickMenuItem(R.id.action_set_drop_time);
        // The drop window, 14:30 to 15:30 in the seeded config, holds t6 at 14:40 and t7 at 15:00.
        assertEquals("02:40 PM", text(trace, R.id.txtStartTime));
        assertEquals("03:00 PM", text(trace, R.id.txtEndTime));

        // the day before has only afternoon points: none lies in the pickup window, so all stay
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 14);
        // Three points, twenty minutes apart, from 14:00 plus the current minute: all of them lie
        // after the pickup window ends.
        storeTrace(day, "bus2", 77.5, 1200000L);
        shadowOf(trace).clickMenuItem(R.id.action_prev);
        await("the day before", () -> map(trace).getPolylines().size() == 1 && map(trace).getPolylines().get(0).points.size() == 3);
        shadowOf(trace).clickMenuItem(R.id.action_set_pickup_time);
        // When no point falls in the window the trace is left whole, not emptied.
        assertEquals(3, map(trace).getPolylines().get(0).points.size());
    }

    @Test
    public void routeEditorGetsTheTraceOfItsVehicle() throws Exception {
        home();
        RouteViewerActivity editor = RouteViewerActivityTest.open("bus1", 0);
        shadowOf(editor).clickMenuItem(R.id.action_load_vehicle_trace);
        // a search typed, or Done tapped, before the vehicles and the trace have come: Done hands
        // back an empty trace
        MovementTraceActivity early = Robolectric.buildActivity(MovementTraceActivity.class,
                shadowOf(editor).peekNextStartedActivity()).create().get();
        ((SearchView) early.findViewById(R.id.widSearchBox)).setQuery("bus", false);
        shadowOf(early).clickMenuItem(R.id.action_done);
        // Done before any data arrives hands back an empty JSON array instead of failing.
        assertEquals("[]", shadowOf(early).getResultIntent().getStringExtra("ExtraBusTrace"));

        MovementTraceActivity trace = next(editor, MovementTraceActivity.class);
        awaitTrace(trace);
        // Once the trace has loaded, none of the dialogs shown during the load is still open.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(1, map(trace).getPolylines().size());
        // The Done item is visible only when the screen was started for a result, as the route
        // editor starts it here.
        assertTrue(((Toolbar) trace.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done).isVisible());

        shadowOf(trace).clickMenuItem(R.id.action_set_pickup_time);
        shadowOf(trace).clickMenuItem(R.id.action_done);
        assertTrue(trace.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trace).getResultCode());
        JSONArray returned = new JSONArray(shadowOf(trace).getResultIntent().getStringExtra("ExtraBusTrace"));
        // the window opens at 07:00, the minute of the first point
        assertEquals(9, returned.length());
        assertEquals(12.96, returned.getJSONObject(0).getDouble("a"), 1e-9);
        // The returned points keep their order: the first "a" is 12.96 and the last is 12.98, the
        // end point that playback reached in the first test.
        assertEquals(12.98, returned.getJSONObject(8).getDouble("a"), 1e-9);
    }
}
