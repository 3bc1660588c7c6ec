/*
 * Tests the alert-settings screen under Robolectric. Each test reaches SetAlertsActivity either
 * from the home screen or through an intent carrying a route name and a vehicle id. It waits
 * through the base class's await for the screen's asynchronous loads, then drives time pickers,
 * check boxes and toolbar actions. Finally it reads back what was written under the vehicle's DCnf
 * node in the stubbed Database. home() is always called before any screen is built, and
 * published() relies on FB matching the root the screen writes under.
 */
package com.solravex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.GridView;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.stubs.Backends;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetAlertsTest extends AppTestCase {
    /**
     * Root prefix for every read in published(), which appends "DCnf/" and a vehicle path such as
     * "bus1/asc".
     */
    private static final String FB = "https://solravex-demo.firebaseio.com/DEMO/";

    /** Alert settings of bus1 as the health screen's Show schedule opens them, once the times and vehicles are loaded. */
    private static ActivityController<SetAlertsActivity> openBus1() {
        // The home screen runs first, as in every test here, so the app is in the state it leaves
        // before this screen is built directly.
        home();
        // setup() runs create, start and resume in order; the extras give the route name used in
        // the title and the vehicle id whose settings load.
        ActivityController<SetAlertsActivity> c = Robolectric.buildActivity(SetAlertsActivity.class,
                new Intent().putExtra("routename", "Route 1").putExtra("ExtraDriverId", "bus1")).setup();
        // Waits until the loaded 07:00 pickup start is shown, so later picks are checked against
        // the stored schedule rather than an empty one.
        await("schedule", () -> text(c.get(), R.id.btnPickupStartTime).equals("Start\n 07:00 Hrs"));
        GridView vehicles = c.get().findViewById(R.id.gridBusList);
        // The seeded list holds three vehicles; waiting for all of them keeps copy-to-all from
        // running against a half-loaded list.
        await("vehicles", () -> vehicles.getAdapter().getCount() == 3);
        return c;
    }

    /**
     * Clicks the Done action's own view taken from the toolbar menu; callers then wait for the
     * "Published." snackbar before reading the database.
     */
    private static void publish(Activity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnDone).getActionView().performClick();
    }

    /** Picks a time in the picker that the button opens. */
    private static void pick(Activity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        // Idling lets the click's posted work show the picker before getLatestDialog reads it;
        // without it the previous dialog could be returned.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker's widgets; the positive button is what delivers these
        // values to the screen's time-set handler.
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the time-set handler, and any refusal alert it raises, has run before the
        // caller asserts on button text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object published(String path) {
        // Numbers come back as Long and nested objects as Map, which is why the expectations use
        // 7L and Map.of.
        return Database.get(FB + "DCnf/" + path);
    }

    @Test
    public void alertSettingsPickedFromTheHomeScreenArePublished() {
        MainActivity main = home();
        main.findViewById(R.id.btnAlerts).performClick();
        // next() picks up the activity that the Alerts button started from the home screen.
        SetAlertsActivity alerts = next(main, SetAlertsActivity.class);
        GridView vehicles = alerts.findViewById(R.id.gridBusList);
        await("vehicles", () -> vehicles.getAdapter().getCount() == 3);
        // Position 0 is bus1 on Route 1; tapping it loads that vehicle's routes, schedule and
        // flags into the same screen.
        vehicles.performItemClick(null, 0, 0);
        await("routes", () -> text(alerts, R.id.txtPickupRoute).equals("Depot to School")
                && text(alerts, R.id.txtDropRoute).equals("School to Depot"));
        assertEquals("Route 1 alerts", alerts.getTitle().toString());
        // The drop stop is waited for because it is the last schedule value checked; once it
        // shows, the other three are asserted directly.
        await("schedule", () -> text(alerts, R.id.btnDropStopTime).equals("Stop\n 15:30 Hrs"));
        assertEquals("Start\n 07:00 Hrs", text(alerts, R.id.btnPickupStartTime));
        assertEquals("Stop\n 08:00 Hrs", text(alerts, R.id.btnPickupStopTime));
        assertEquals("Start\n 14:30 Hrs", text(alerts, R.id.btnDropStartTime));

        // Both boxes start unchecked, so after these clicks exactly VehicleNotResponding and
        // VehicleOverSpeeds publish as true and the other four as false.
        alerts.findViewById(R.id.chkVehicleNotResponding).performClick();
        alerts.findViewById(R.id.chkVehicleOverSpeeds).performClick();
        publish(alerts);
        await("published", () -> snackbar(alerts).equals("Published."));
        assertEquals(Map.of("BatteryLevelGoesBelow15", false, "ChargerUnplugged", false, "VehicleDeviatesFromDefinedRoute", false,
                "VehicleNotResponding", true, "VehicleOverSpeeds", true, "VehicleStopsAtUndesignatedPlace", false), published("bus1/als"));
        // d is the window in minutes: pickup 07:00 to 08:00 gives 60, drop 14:30 to 15:30 gives
        // 60.
        assertEquals(Map.of("proute", Map.of("h", 7L, "m", 0L, "d", 60L), "droute", Map.of("h", 14L, "m", 30L, "d", 60L)),
                published("bus1/asc"));

        // the published flags show again when the vehicle is opened next time
        SetAlertsActivity again = Robolectric.buildActivity(SetAlertsActivity.class,
                new Intent().putExtra("routename", "Route 1").putExtra("ExtraDriverId", "bus1")).setup().get();
        // A new screen for the same vehicle reads the flags back from the database, so a checked
        // box here proves the round trip.
        assertTrue(((CheckBox) again.findViewById(R.id.chkVehicleOverSpeeds)).isChecked());
        assertTrue(!((CheckBox) again.findViewById(R.id.chkBatteryLevelGoesBelow15)).isChecked());

        // a vehicle with no stored flags shows none of the last vehicle's
        vehicles.performItemClick(null, 1, 1);
        // Switching to position 1 (Route 2) on the same screen must clear the boxes that bus1 had
        // checked, since that vehicle has no stored flags.
        assertEquals("Route 2 alerts", alerts.getTitle().toString());
        assertTrue(!((CheckBox) alerts.findViewById(R.id.chkVehicleOverSpeeds)).isChecked());
        assertTrue(!((CheckBox) alerts.findViewById(R.id.chkVehicleNotResponding)).isChecked());
    }

    @Test
    public void stopBeforeStartIsRefused() {
        SetAlertsActivity alerts = openBus1().get();
        // A 06:30 stop falls before the 07:00 pickup start, so it is refused with an "Invalid
        // input" alert and the button keeps 08:00.
        pick(alerts, R.id.btnPickupStopTime, 6, 30);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The stop time is before the start time.", shadowOf(refused).getMessage().toString());
        assertEquals("Invalid input", shadowOf(refused).getTitle().toString());
        assertEquals("Stop\n 08:00 Hrs", text(alerts, R.id.btnPickupStopTime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // a stop equal to the start, picked later
        // Equal to the start is refused as well: the stop stays at 08:00.
        pick(alerts, R.id.btnPickupStopTime, 7, 0);
        assertEquals("Stop\n 08:00 Hrs", text(alerts, R.id.btnPickupStopTime));
        // A 16:00 drop start would come after the 15:30 drop stop, so it is also refused and 14:30
        // stays.
        pick(alerts, R.id.btnDropStartTime, 16, 0);
        assertEquals("Start\n 14:30 Hrs", text(alerts, R.id.btnDropStartTime));

        // 15:00 precedes the 15:30 stop and is accepted.
        pick(alerts, R.id.btnDropStartTime, 15, 0);
        assertEquals("Start\n 15:00 Hrs", text(alerts, R.id.btnDropStartTime));
        publish(alerts);
        await("published", () -> snackbar(alerts).equals("Published."));
        // The stop stays fixed and d is recomputed from the new start: 15:30 minus 15:00 gives 30;
        // proute keeps 60 because every pickup pick was refused.
        assertEquals(Map.of("proute", Map.of("h", 7L, "m", 0L, "d", 60L), "droute", Map.of("h", 15L, "m", 0L, "d", 30L)),
                published("bus1/asc"));
    }

    @Test
    public void copyToAllPublishesToEveryVehicle() {
        SetAlertsActivity alerts = openBus1().get();
        // Only bus1's ChargerUnplugged box is changed before copying, so that flag turning true on
        // bus2 and bus3 can only come from the copy.
        alerts.findViewById(R.id.chkChargerUnplugged).performClick();
        shadowOf(alerts).clickMenuItem(R.id.action_copy_to_all);
        // The snackbar names Route 3, the last vehicle in the list, once the copy has gone through
        // all three.
        await("copied", () -> snackbar(alerts).equals("Copied to Route 3"));
        for (String bus : new String[] {"bus1", "bus2", "bus3"}) {
            // The bus id is the assertion message, so a failure names the vehicle that did not
            // receive the copy.
            assertEquals(bus, Map.of("h", 7L, "m", 0L, "d", 60L), published(bus + "/asc/proute"));
            assertEquals(bus, true, published(bus + "/als/ChargerUnplugged"));
        }
    }

    /** Opened for bus1 when the vehicle list fails to load: a search and Copy to all find no vehicles. */
    @Test
    public void searchAndCopyToAllWithoutTheVehicleList() {
        home();
        // Resetting the stubs after the home screen makes this screen's vehicle list request fail.
        Backends.reset();
        SetAlertsActivity alerts = Robolectric.buildActivity(SetAlertsActivity.class,
                new Intent().putExtra("routename", "Route 1").putExtra("ExtraDriverId", "bus1")).setup().get();
        awaitAlert("Failed to retrieve the vehicle list.");
        ((SearchView) alerts.findViewById(R.id.widSearchBox)).setQuery("lake", false);
        shadowOf(alerts).clickMenuItem(R.id.action_copy_to_all);
        assertEquals(0, ((GridView) alerts.findViewById(R.id.gridBusList)).getAdapter().getCount());
    }

    @Test
    public void routeEditorGetsTheRouteAndHandsBackTitleAndSchedule() throws Exception {
        ActivityController<SetAlertsActivity> c = openBus1();
        SetAlertsActivity alerts = c.get();
        await("route", () -> text(alerts, R.id.txtPickupRoute).equals("Depot to School"));
        alerts.findViewById(R.id.btnDefinePickupRoute).performClick();
        // Taking the intent here removes it from the started queue; the same intent is kept so the
        // result can be handed back to it later.
        Intent editor = shadowOf(alerts).getNextStartedActivityForResult().intent;
        assertEquals(RouteViewerActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("bus1", editor.getStringExtra("ExtraDriverId"));
        assertEquals("Route 1", editor.getStringExtra("ExtraRouteName"));
        // The pickup button sends route type 0.
        assertEquals(0, editor.getIntExtra("ExtraRouteType", -1));
        // The bus1 pickup route is expected to hold five points and two alerts, passed as JSON
        // strings together with the 07:00, 60-minute schedule.
        assertEquals(5, new JSONArray(editor.getStringExtra("ExtraRouteJSON")).length());
        assertEquals(2, new JSONArray(editor.getStringExtra("ExtraAlertsJSON")).length());
        JSONObject schedule = new JSONObject(editor.getStringExtra("ExtraAlertSchedule"));
        assertEquals("7 0 60", schedule.getInt("h") + " " + schedule.getInt("m") + " " + schedule.getInt("d"));

        // the editor published a new route and returns its title with the schedule it was given or imported
        Backends.seed("{\"routes\":[{\"gapn\":\"DEMO\",\"id\":\"bus1\",\"type\":0,\"alerts\":[],\"route\":["
                + "{\"id\":\"p0\",\"type\":1,\"tag\":\"Depot\",\"lat\":12.96,\"lng\":77.58},"
                + "{\"id\":\"p1\",\"type\":5,\"tag\":\"Gate\",\"lat\":12.97,\"lng\":77.59}]}]}");
        // The stub now returns a two-point route titled "Depot to Gate"; pausing and stopping
        // before the result arrives matches a screen hidden behind the editor.
        c.pause().stop();
        shadowOf(alerts).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("ExtraRouteTitle", "Depot to Gate")
                .putExtra("ExtraAlertSchedule", "{\"h\":6,\"m\":45,\"d\":90}"));
        // Restarting lets the screen reload the route from the newly seeded stub.
        c.restart().resume();
        await("route reloaded", () -> text(alerts, R.id.txtPickupRoute).equals("Depot to Gate"));
        assertEquals("Start\n 06:45 Hrs", text(alerts, R.id.btnPickupStartTime));
        // The stop is start plus duration: 06:45 plus 90 minutes gives 08:15.
        assertEquals("Stop\n 08:15 Hrs", text(alerts, R.id.btnPickupStopTime));
        publish(alerts);
        await("published", () -> snackbar(alerts).equals("Published."));
        // The schedule returned by the editor is what gets published, replacing the loaded 07:00,
        // 60-minute one.
        assertEquals(Map.of("h", 6L, "m", 45L, "d", 90L), published("bus1/asc/proute"));
    }
}
