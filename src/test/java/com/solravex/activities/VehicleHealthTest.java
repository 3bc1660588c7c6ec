/*
 * Exercises the vehicle health screen opened from the home screen button, once three rows show
 * device status and last location. Rows are found by the route name text ending in the vehicle id,
 * and command taps an item of a row's popup menu by its id. Pings go either as a number written to
 * DCmd/<id>/png in Database or as a GCM post recorded by Backends, and reply writes the driver's
 * answer to DRsp/<id>/png. Tests advance the main looper to check the 30 second no-response
 * timeout, the row colours for battery, RAM, charging and location age, and the other row
 * commands.
 */
package com.solravex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.stubs.Backends;
import com.solravex.vtlib.VehicleTrackerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleHealthTest extends AppTestCase {
    /**
     * Fixed base for the DEMO GAPN; the DCmd, DRsp, DDev, DLoc, DLog and DMac paths are built on
     * it.
     */
    private static final String FB = "https://solravex-demo.firebaseio.com/DEMO/";

    /** Vehicle health opened from the home screen, once its rows show the device status and last locations. */
    private static VehicleHealthActivity open() {
        MainActivity main = home();
        main.findViewById(R.id.btnVehicleRegister).performClick();
        VehicleHealthActivity health = next(main, VehicleHealthActivity.class);
        // Waiting for battery text and a location time not ending in N/A ensures both status and
        // location are applied before a test reads a row.
        await("rows", () -> rows(health) == 3 && text(row(health, "bus1"), R.id.txtBattery).length() > 0
                && !text(row(health, "bus1"), R.id.txtLastLocationUpdateTime).endsWith("N/A"));
        return health;
    }

    private static int rows(Activity a) {
        // Counts the rows laid out as children, so after a search filter it gives the number of
        // matches.
        return ((GridView) a.findViewById(R.id.gridBusList)).getChildCount();
    }

    private static View row(Activity a, String id) {
        GridView grid = a.findViewById(R.id.gridBusList);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Row titles look like ' Route 1, bus1', so matching ', ' plus the id picks the
            // vehicle whatever its route name.
            if (text(grid.getChildAt(i), R.id.txtRouteName).endsWith(", " + id)) return grid.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int background(View v) {
        // Returns 0 when there is no background and otherwise the ColorDrawable colour; any other
        // drawable type throws ClassCastException.
        return v.getBackground() == null ? 0 : ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int icon(View row) {
        // The resource id the info icon was created from, compared with info_normal, info_panic
        // and info_no_response.
        return shadowOf(((ImageView) row.findViewById(R.id.imgInfo)).getDrawable()).getCreatedFromResId();
    }

    /** Opens a row's popup menu and taps one of the items it shows. */
    private static void command(Activity a, String id, int item) {
        row(a, id).findViewById(R.id.btnPopupMenu).performClick();
        // The popup is the application's latest popup window, whose content is a ListView of menu
        // items; the item is clicked by position and the looper idled so its handler has run
        // before returning.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("item not offered");
    }

    /** The driver's phone answering a ping on DRsp/<id>/png. */
    private static void reply(String id, long ping, int gpsmode) {
        // The answer is a JSON string carrying the ping id it answers and the current time; in
        // these tests gpsmode 3 leads to the normal icon and 2 to the panic icon.
        Database.set(FB + "DRsp/" + id + "/png", "{\"id\":" + ping + ",\"time\":" + Calendar.getInstance().getTimeInMillis()
                + ",\"autotime\":1,\"autotimezone\":1,\"gpsmode\":" + gpsmode + ",\"psmode\":false}");
    }

    private static JSONObject gcm(int i) throws Exception {
        // The body of the i-th request posted to gcm, holding the to address and the data.
        return Backends.posts("gcm").get(i).getJSONObject("body");
    }

    @Test
    public void healthOfEveryVehicleFromTheHomeScreen() {
        VehicleHealthActivity health = open();
        View bus1 = row(health, "bus1");
        // Route name has a leading space, battery a percent sign, and RAM a leading space with an
        // MB suffix.
        assertEquals(" Route 1, bus1", text(bus1, R.id.txtRouteName));
        assertEquals("78%", text(bus1, R.id.txtBattery));
        assertEquals(" 512MB", text(bus1, R.id.txtRAM));
        assertTrue(text(bus1, R.id.txtLastLocationUpdateTime).startsWith("Last location received at "));
        assertEquals(View.VISIBLE, bus1.findViewById(R.id.txtGPS).getVisibility());

        // The search box is found by walking the decor view; each query change needs the main
        // looper idled before the rows reflect the filter.
        SearchView search = find(health.getWindow().getDecorView(), SearchView.class);
        search.setQuery("lake", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(health));
        row(health, "bus2");
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(health));

        command(health, "bus1", R.id.mnuVehicleRegister_Ping);
        assertEquals(View.VISIBLE, row(health, "bus1").findViewById(R.id.progressPinging).getVisibility());
        // The ping id stored under DCmd/bus1/png is what the reply must echo; a matching reply
        // hides the progress, shows a snackbar starting with the route and id, and sets the normal
        // icon.
        long ping = (Long) Database.get(FB + "DCmd/bus1/png");
        reply("bus1", ping, 3);
        await("reply", () -> snackbar(health).startsWith("Route 1 (bus1)\n"));
        assertEquals(View.GONE, row(health, "bus1").findViewById(R.id.progressPinging).getVisibility());
        assertEquals(R.drawable.info_normal, icon(row(health, "bus1")));
    }

    @Test
    public void statusAndLocationAgeColourTheRow() {
        long now = Calendar.getInstance().getTimeInMillis();
        // Location ages are 600000 ms (10 minutes), 8 hours and 30 hours, with bus3's time under
        // tim rather than t; bus3 also gets battery status 5 and 80MB free.
        Backends.seed("{\"firebase\":{\"solravex-demo\":{\"DEMO\":{\"DLoc\":{\"bus1\":{\"l1\":{\"t\":" + (now - 600000)
                + "}},\"bus2\":{\"l1\":{\"t\":" + (now - 8 * 3600000) + "}},\"bus3\":{\"l1\":{\"tim\":" + (now - 30 * 3600000L) + "}}}}}}}");
        Database.set(FB + "DDev/bus3", Map.of("bat", Map.of("level", 50, "plug", 1, "status", 5), "ram", Map.of("remain", 80)));
        VehicleHealthActivity health = open();
        await("bus3 status", () -> text(row(health, "bus3"), R.id.txtRAM).equals(" 80MB"));
        View bus1 = row(health, "bus1"), bus2 = row(health, "bus2"), bus3 = row(health, "bus3");
        // Low battery and low RAM paint their cells red, as for bus2's battery and bus3's 80MB,
        // while bus1's cells keep no background.
        assertEquals(0, background(bus1.findViewById(R.id.txtBattery)));
        assertEquals(Color.RED, background(bus2.findViewById(R.id.txtBattery)));
        assertEquals(0, background(bus1.findViewById(R.id.txtRAM)));
        assertEquals(Color.RED, background(bus3.findViewById(R.id.txtRAM)));
        // charging (status 2) and full (5) tint the row
        assertEquals(Color.WHITE, background(bus1));
        assertEquals(Color.rgb(150, 150, 225), background(bus2));
        assertEquals(Color.rgb(150, 150, 225), background(bus3));
        // The location time cell is coloured by age: #afff5e for 10 minutes, #ffa347 for 8 hours,
        // #ff3030 for 30 hours.
        assertEquals(Color.parseColor("#afff5e"), background(bus1.findViewById(R.id.txtLastLocationUpdateTime)));
        assertEquals(Color.parseColor("#ffa347"), background(bus2.findViewById(R.id.txtLastLocationUpdateTime)));
        assertEquals(Color.parseColor("#ff3030"), background(bus3.findViewById(R.id.txtLastLocationUpdateTime)));

        // Updating only the level under DDev/bus1/bat refreshes the row live: 9% turns the cell
        // red and the RAM text is left as it was.
        Database.update(FB + "DDev/bus1/bat", Collections.singletonMap("level", 9));
        await("battery change", () -> text(row(health, "bus1"), R.id.txtBattery).equals("9%"));
        assertEquals(Color.RED, background(row(health, "bus1").findViewById(R.id.txtBattery)));
        assertEquals(" 512MB", text(row(health, "bus1"), R.id.txtRAM));
    }

    @Test
    public void pingAllTakesGcmOrFirebaseAndTimesOutAfter30s() throws Exception {
        VehicleHealthActivity health = open();
        // Push ids load separately, and whether a vehicle is pinged through GCM or Firebase
        // depends on them, so the test waits until bus2 has one.
        await("push ids", () -> ((JSONObject) ReflectionHelpers.getField(health, "deviceIds")).has("bus2"));
        shadowOf(health).clickMenuItem(R.id.action_ping_all);
        await("gcm", () -> Backends.posts("gcm").size() == 1);
        JSONObject sent = gcm(0);
        // Only bus2 has a push id, so it gets a GCM post of type 0 with deid and a positive ping
        // id and nothing under DCmd, while bus1 and bus3 get ping ids written to DCmd.
        assertEquals("demo-push-bus2", sent.getString("to"));
        assertEquals("0", sent.getJSONObject("data").getString("type"));
        JSONObject info = new JSONObject(sent.getJSONObject("data").getString("info"));
        assertEquals("bus2", info.getString("deid"));
        assertNull(Database.get(FB + "DCmd/bus2"));
        long ping1 = (Long) Database.get(FB + "DCmd/bus1/png"), ping3 = (Long) Database.get(FB + "DCmd/bus3/png");
        assertTrue(info.getLong("id") > 0);

        reply("bus1", ping1 - 1, 3); // an answer to an earlier ping is ignored
        shadowOf(Looper.getMainLooper()).idle();
        // The stale reply is ignored, so bus1 is still pinging.
        assertEquals(View.VISIBLE, row(health, "bus1").findViewById(R.id.progressPinging).getVisibility());
        reply("bus1", ping1, 3);
        reply("bus3", ping3, 2); // GPS not in high accuracy
        await("replies", () -> icon(row(health, "bus3")) == R.drawable.info_panic);
        assertEquals(R.drawable.info_normal, icon(row(health, "bus1")));
        assertEquals(View.VISIBLE, row(health, "bus2").findViewById(R.id.progressPinging).getVisibility());
        // bus2 never answers, so 30 seconds in its icon becomes info_no_response and the progress
        // hides; a ping-all timeout shows no snackbar, unlike the single ping below, which reports
        // after exactly 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(R.drawable.info_no_response, icon(row(health, "bus2")));
        assertEquals(View.GONE, row(health, "bus2").findViewById(R.id.progressPinging).getVisibility());
        assertEquals("", snackbar(health));

        command(health, "bus2", R.id.mnuVehicleRegister_Ping);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("", snackbar(health));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Route 2 (bus2) is not responding.", snackbar(health));
    }

    @Test
    public void aPingAgainWaitsItsOwn30s() {
        VehicleHealthActivity health = open();
        command(health, "bus1", R.id.mnuVehicleRegister_Ping);
        // A second ping at 20 seconds restarts the wait: 10 seconds later it is still pending, and
        // the message comes at 50 seconds, 30 after the second ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        command(health, "bus1", R.id.mnuVehicleRegister_Ping);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, row(health, "bus1").findViewById(R.id.progressPinging).getVisibility());
        assertEquals("", snackbar(health));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Route 1 (bus1) is not responding.", snackbar(health));
    }

    @Test
    public void rowCommandsTakeGcmWhenTheVehicleHasPushIds() throws Exception {
        // A log entry for bus1 and a MAC for bus2 give Clear Log and the status snackbar something
        // to act on.
        Database.set(FB + "DLog/bus1", Collections.singletonMap("l1", "boot"));
        Database.set(FB + "DMac/bus2", Collections.singletonMap("mac", "02:00:00:00:00:02"));
        VehicleHealthActivity health = open();
        await("push ids", () -> ((JSONObject) ReflectionHelpers.getField(health, "deviceIds")).has("bus2"));

        command(health, "bus1", R.id.mnuVehicleRegister_RestartGPS);
        // Without a push id, bus1's Restart GPS writes 4 to DCmd/bus1/gps, Refresh Route is
        // refused with a dialog, and Clear Log removes DLog/bus1.
        await("gps", () -> Long.valueOf(4).equals(Database.get(FB + "DCmd/bus1/gps")));
        command(health, "bus1", R.id.mnuVehicleRegister_RefreshRoute);
        assertEquals("This command needs a newer version of the driver's app.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        command(health, "bus1", R.id.mnuVehicleRegister_ClearLog);
        await("log cleared", () -> Database.get(FB + "DLog/bus1") == null);

        command(health, "bus2", R.id.mnuVehicleRegister_RestartGPS);
        command(health, "bus2", R.id.mnuVehicleRegister_RefreshRoute);
        await("gcm", () -> Backends.posts("gcm").size() == 2);
        // The two GCM posts may arrive in either order, so each type is joined with its info and
        // checked by membership: 1 with false and 2 with an empty object.
        List<String> types = java.util.Arrays.asList(gcm(0).getJSONObject("data").getString("type") + gcm(0).getJSONObject("data").getString("info"),
                gcm(1).getJSONObject("data").getString("type") + gcm(1).getJSONObject("data").getString("info"));
        assertTrue(types.toString(), types.contains("1false") && types.contains("2{}"));
        assertNull(Database.get(FB + "DCmd/bus2"));

        // Tapping the info icon asks for status; bus1's snackbar follows its DRsp reply, while
        // bus2's includes the MAC from DMac.
        row(health, "bus1").findViewById(R.id.layoutInfoIcon).performClick();
        Database.set(FB + "DRsp/bus1/png", "{\"id\":1}");
        await("status of bus1", () -> snackbar(health).startsWith("Route 1 (bus1)\n"));
        row(health, "bus2").findViewById(R.id.layoutInfoIcon).performClick();
        await("status of bus2", () -> snackbar(health).contains("02:00:00:00:00:02"));

        command(health, "bus1", R.id.mnuVehicleRegister_Locate);
        // Locate opens VehicleTrackerActivity with ZOOMTO set to the id, Call Driver starts
        // ACTION_CALL to the driver's number, and Show Schedule opens SetAlertsActivity titled
        // with the route.
        Intent locate = shadowOf(health).getNextStartedActivity();
        assertEquals(VehicleTrackerActivity.class.getName(), locate.getComponent().getClassName());
        assertEquals("bus1", locate.getStringExtra("ZOOMTO"));
        command(health, "bus1", R.id.mnuVehicleRegister_CallDriver);
        Intent call = shadowOf(health).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100001", call.getDataString());
        command(health, "bus1", R.id.mnuVehicleRegister_ShowSchedule);
        SetAlertsActivity alerts = next(health, SetAlertsActivity.class);
        assertEquals("Route 1 alerts", alerts.getTitle().toString());
        assertFalse(alerts.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
