/*
 * Drives the daily trip report screen under Robolectric: a test opens it from the home screen's
 * reports popup, picks a vehicle in its grid, and reads the stop rows of the current tab's page
 * once its load has finished. It then steps days, swipes or taps tabs, or sends the report to the
 * mailer screen. openReport and pick are package-visible because MovementTraceTest opens its
 * screen the same way. Calls must run in order: open, then pick, then shownStops. shownStops reads
 * the page that the pick loaded and waits on that page's loading dialog.
 */
package com.solravex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.fragments.TripReportFragment;
import com.solravex.stubs.Backends;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyTripReportTest extends AppTestCase {

    /** Opens a report screen from the home screen's reports popup. */
    static <T extends Activity> T openReport(Class<T> screen, int item) {
        MainActivity main = home();
        main.findViewById(R.id.btnReports).performClick();
        // The listener is taken from the field and called directly with a fake item that carries
        // only the menu id, so no real popup has to be shown or tapped.
        PopupMenu.OnMenuItemClickListener popup = ReflectionHelpers.getField(main, "reportsMenuListener");
        popup.onMenuItemClick(new RoboMenuItem(item));
        // The click above queues an intent. next turns it into the requested screen, typed by the
        // class passed in.
        return next(main, screen);
    }

    /** Picks a vehicle from the drawer, as the user taps it. */
    static void pick(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gridBusList);
        // The wait is met only when exactly three vehicles are listed. If the seeded data had
        // another count, pick would never get past this line.
        await("vehicle list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // A null view and an id of 0 are enough here, because the grid's listener is given only
        // the position to tell which vehicle was tapped.
        grid.performItemClick(null, position, 0);
    }

    private static ListAdapter shownStops(DailyTripReportActivity trip) {
        TripReportFragment page = ReflectionHelpers.getField(trip, "currentFragment");
        // loadingDialog is a static field shared by every page. Waiting for it to be null means no
        // load is in flight, so the adapter read next holds the finished rows.
        await("trip report", () -> ReflectionHelpers.getStaticField(TripReportFragment.class, "loadingDialog") == null);
        return ((GridView) page.getView().findViewById(R.id.gridBusStops)).getAdapter();
    }

    private static String row(ListAdapter stops, int i) {
        // Passing null for both the recycled view and the parent builds a fresh row on each call.
        // So row can be called any number of times, independent of what is on screen.
        android.view.View row = stops.getView(i, null, null);
        // Only the stop name is trimmed. The schedule text keeps its trailing space, which is why
        // the patterns below end with a space after "Min".
        return ((TextView) row.findViewById(R.id.txtStopName)).getText().toString().trim() + " | "
                + ((TextView) row.findViewById(R.id.txtSchedule)).getText();
    }


    @Test
    public void dailyTripReportOfAVehicleIsMailed() {
        DailyTripReportActivity trip = openReport(DailyTripReportActivity.class, R.id.mnuMain_ReportVehicleDailyTrip);
        pick(trip, 0);
        assertEquals("Route 1", trip.getTitle().toString());
        ListAdapter stops = shownStops(trip);
        assertEquals(4, stops.getCount());
        assertTrue(row(stops, 0), row(stops, 0).startsWith("Depot | Started at 07:00 AM"));
        // The regex pins the stop, the arrival time and the halt text. It leaves the middle field
        // free, so only those parts are checked.
        assertTrue(row(stops, 1), row(stops, 1).matches("Park Street \\| Arrived at 07:08 AM, .*, Halt: 2Min "));
        // [^,]* allows at most one more field after the arrival time, so the last stop must show
        // no halt.
        assertTrue(row(stops, 3), row(stops, 3).matches("School \\| Arrived at 07:25 AM, [^,]*"));

        // the day before has no trip; the picker brings today back
        shadowOf(trip).clickMenuItem(R.id.action_prev);
        // After stepping back one day, the page reloads and shows no rows.
        assertEquals(0, shownStops(trip).getCount());
        // The date button is a static field of the activity, reached by reflection because the
        // test has no other handle on it.
        Button date = ReflectionHelpers.getStaticField(DailyTripReportActivity.class, "dateButton");
        date.performClick();
        await("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Setting the picker to today's year, month and day and confirming it reloads the day that
        // first showed four stops.
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(4, shownStops(trip).getCount());

        shadowOf(trip).clickMenuItem(R.id.action_send_report);
        // peek leaves the intent queued, so next can still build the mailer from it while the test
        // keeps the intent to read its extras.
        Intent mail = shadowOf(trip).peekNextStartedActivity();
        ReportMailerActivity mailer = next(trip, ReportMailerActivity.class);
        assertEquals("Pickup Route 1 trip report : ", ((TextView) mailer.findViewById(R.id.edtSubject)).getText().toString());
        String body = mail.getStringExtra("report_body");
        // The mail body is an HTML table with one row per stop, holding the index, the name, the
        // arrival time and the halt.
        assertTrue(body, body.contains("<td>2</td><td>Park Street</td><td>07:08 AM</td><td>2Min </td>"));
        // The fourth stop has an empty halt cell, matching the row on screen, which showed no
        // halt.
        assertTrue(body, body.contains("<td>4</td><td>School</td><td>07:25 AM</td><td></td>"));
    }

    @Test
    public void searchAfterTheVehicleListFailedToLoad() {
        home();
        Backends.reset();
        // home runs first, then Backends.reset clears the stubs. The screen is then built
        // directly, and its vehicle list request fails.
        DailyTripReportActivity trip = Robolectric.buildActivity(DailyTripReportActivity.class).setup().get();
        awaitAlert("Failed to retrieve the vehicle list.");
        ((SearchView) trip.findViewById(R.id.widSearchBox)).setQuery("lake", false);
        // Searching a list that never loaded leaves an empty adapter instead of throwing.
        assertEquals(0, ((GridView) trip.findViewById(R.id.gridBusList)).getAdapter().getCount());
    }

    /** Swiping to the drop page loads that page for the chosen vehicle. */
    @Test
    public void swipeToTheDropPageLoadsIt() throws Exception {
        // One drop event for bus2 at 15:00 gives the drop page a single stop to show.
        Backends.addEvent(GAPN, "bus2", "d", new JSONObject().put("si", "z").put("ti", today(15, 0)).put("tt", 1));
        DailyTripReportActivity trip = openReport(DailyTripReportActivity.class, R.id.mnuMain_ReportVehicleDailyTrip);
        pick(trip, 1);
        // Waiting for the pickup page's load first keeps it from overlapping the drop page's load
        // started by the swipe.
        shownStops(trip);
        ViewPager pager = trip.findViewById(R.id.container);
        pager.beginFakeDrag();
        // A leftward drag of 80% of the width passes the halfway point, so endFakeDrag settles on
        // the second page.
        pager.fakeDragBy(-0.8f * pager.getWidth());
        pager.endFakeDrag();
        // Index 1 of the fragments array is the drop page; index 0 is pickup.
        TripReportFragment drop = (TripReportFragment) ReflectionHelpers.<Fragment[]>getField(trip, "fragments")[1];
        await("drop page", () -> ((GridView) drop.getView().findViewById(R.id.gridBusStops)).getAdapter().getCount() == 1);
    }

    @Test
    public void stopsFollowArrivalOnEachTab() throws Exception {
        // x is reported first by the server (two exits, no arrival) but reached after y
        Backends.addEvent(GAPN, "bus2", "p", new JSONObject().put("si", "x").put("ti", today(6, 50)).put("tt", 2));
        // Stop y's single event at 07:00 falls between x's two events at 06:50 and 07:30.
        Backends.addEvent(GAPN, "bus2", "p", new JSONObject().put("si", "y").put("ti", today(7, 0)).put("tt", 1));
        Backends.addEvent(GAPN, "bus2", "p", new JSONObject().put("si", "x").put("ti", today(7, 30)).put("tt", 2));
        Backends.addEvent(GAPN, "bus2", "d", new JSONObject().put("si", "z").put("ti", today(15, 0)).put("tt", 1));
        Backends.addEvent(GAPN, "bus2", "d", new JSONObject().put("si", "z").put("ti", today(15, 3)).put("tt", 2));
        DailyTripReportActivity trip = openReport(DailyTripReportActivity.class, R.id.mnuMain_ReportVehicleDailyTrip);
        pick(trip, 1);
        ListAdapter pickup = shownStops(trip);
        // Only two rows come from three events, because x's two events merge into one row.
        assertEquals(2, pickup.getCount());
        assertTrue(row(pickup, 0), row(pickup, 0).matches("y \\| Arrived at 07:00 AM, [^,]*"));
        // x shows "Started at" with its later time, 07:30, and is listed after y, whose 07:00
        // arrival comes first.
        assertTrue(row(pickup, 1), row(pickup, 1).startsWith("x | Started at 07:30 AM"));

        ((TabLayout) trip.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the tab swaps currentFragment asynchronously. The wait holds until it reports
        // route type "d", so shownStops reads the drop page and not the old pickup page.
        await("drop page", () -> "d".equals(((TripReportFragment) ReflectionHelpers.getField(trip, "currentFragment")).getRouteType()));
        ListAdapter drop = shownStops(trip);
        assertEquals(1, drop.getCount());
        // The halt of 3Min is the gap from the 15:00 event to the 15:03 event at z.
        assertTrue(row(drop, 0), row(drop, 0).matches("z \\| Arrived at 03:00 PM, .*, Halt: 3Min "));
    }

    /** Send report on a day with no trip still opens the mailer. */
    @Test
    public void aDayWithNoTripIsSent() {
        DailyTripReportActivity trip = openReport(DailyTripReportActivity.class, R.id.mnuMain_ReportVehicleDailyTrip);
        pick(trip, 0);
        shownStops(trip);
        // Stepping back to a day with no events leaves the page empty before the send.
        shadowOf(trip).clickMenuItem(R.id.action_prev);
        assertEquals(0, shownStops(trip).getCount());
        shadowOf(trip).clickMenuItem(R.id.action_send_report);
        // Even an empty report starts the mailer screen; only its class is checked.
        assertEquals(ReportMailerActivity.class.getName(), shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
    }
}
