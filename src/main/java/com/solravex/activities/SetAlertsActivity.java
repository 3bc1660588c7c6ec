/*
 * Lets the user pick one vehicle entry from a searchable drawer grid, then view and edit its six
 * alert flags, its pickup and drop time windows and its route titles, and send them to the server.
 * onCreate wires the views, shows a progress dialog and registers busListCallback, which fills
 * busList, filters it and opens the drawer. A grid tap sets selectedDriverId, loads the flags from
 * prefs and loads the schedule and routes from the server. Times are kept as millisecond fields
 * and collectAlertSettings turns them into hour, minute and duration before Publish posts one
 * entry or Copy to all walks busList through copyCallback.
 */
package com.solravex.activities;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solravex.adapters.RouteAdapter;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.util.date.DateFormatter;
import com.solravex.callbacks.StateListener;
import com.solravex.connector.JsonCallback;
import com.solravex.connector.ResponseListener;
import com.solravex.connector.StatusListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.fragments.TimePickerFragment;
import com.solravex.text.TextHighlighter;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets various alerts for a given driver
 */
public class SetAlertsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Root drawer that holds the searchable vehicle grid. busListCallback opens it once the list
     * arrives, and a grid tap closes it.
     */
    private DrawerLayout drawerLayout;
    private CheckBox batteryLevelBox;
    private CheckBox chargerUnpluggedBox;
    private CheckBox deviatesRouteBox;
    private CheckBox notRespondingBox;
    private CheckBox overSpeedBox;
    private CheckBox stopsUndesignatedBox;
    /**
     * Id of the chosen entry. It is null until a grid tap or the ExtraDriverId extra sets it.
     * While it is null, the loaders and both define buttons do nothing, and closing the drawer
     * finishes the activity.
     */
    private String selectedDriverId;
    /**
     * Last text typed in the search box, handed to the adapter's setHighlight on each refresh.
     */
    private String searchQuery = "";
    private ProgressDialog progressDialog;
    /**
     * busList holds every server entry whose id could be read, and it is the list that Copy to all
     * walks. filteredBusList is the subset given to the grid adapter, so grid positions index into
     * it. allBuses is the raw array from the last reply.
     */
    JSONArray busList = new JSONArray(), filteredBusList, allBuses=null;
    /**
     * The six alert booleans last built by collectAlertSettings. Both publish paths send this
     * object and store it in prefs after a success.
     */
    JSONObject alertFlags;
    private RouteAdapter busAdapter = null;
    private GridView busGrid = null;
    private TextView pickupRouteText;
    private TextView dropRouteText;
    private Button dropStartButton;
    private Button dropStopButton;
    private Button pickupStartButton;
    private Button pickupStopButton;
    /**
     * Window bounds as epoch milliseconds, 0 until first assigned and built on the current date
     * whenever assigned. Only their hour and minute reach the server. The picker handlers accept
     * an edit only when it keeps stop after start.
     */
    private long pickupStartMillis;
    private long pickupStopMillis;
    private long dropStartMillis;
    private long dropStopMillis;
    private AppPrefs prefs;
    /**
     * Read from the pref_gapn entry in loadAlertSettings and used as part of every per-driver
     * prefs key. It stays null until a driver has been loaded.
     */
    private String userKey;
    /**
     * Route point and alert arrays from the last getVehicleRoute replies, type 0 for pickup and 1
     * for drop. The define buttons pass them to RouteViewerActivity as JSON text when they are not
     * null.
     */
    private JSONArray pickupRoute = null;
    private JSONArray dropRoute = null;
    private JSONArray pickupAlerts = null;
    private JSONArray dropAlerts = null;
    /**
     * Position in busList of the Copy to all post currently in flight.
     */
    private int copyIndex = 0;
    /**
     * The proute and droute windows last built by collectAlertSettings, sent together with
     * alertFlags.
     */
    JSONObject scheduleSettings;
    /**
     * Route label shown in the title and passed to RouteViewerActivity. It comes from the tapped
     * entry or from the routename extra.
     */
    private String routeName;

    /**
     * Publish-result callback that walks busList one entry at a time. onSuccess means the previous
     * publish succeeded and onFailure means it failed. Either way the chain moves on to the next
     * index. It stops when getJSONObject runs past the end of busList and throws JSONException,
     * which is caught. Every entry gets the same scheduleSettings and alertFlags, collected once
     * before the chain began.
     */
    private StateListener copyCallback = new StateListener() {
        @Override
        public void onSuccess() {
            String routeLabel = "";
            try {
                // Stores the flags for the entry just published, under the same key
                // loadAlertSettings reads, so picking that entry later shows them. If reading the
                // id throws, the label below stays empty.
                prefs.save("pref_alerts_settings"+userKey+busList.getJSONObject(copyIndex).getString("id"), alertFlags.toString());
                routeLabel = busList.getJSONObject(copyIndex).getString("route");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Snackbar.make(batteryLevelBox, getString(R.string.CopiedTo)+" "+routeLabel, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            try {
                // Example with three entries: onOptionsItemSelected posts index 0, and the replies
                // post index 1 and then 2. After the third reply, index 3 is out of range,
                // getJSONObject throws and no further post is made.
                copyIndex++;
                final String id = busList.getJSONObject(copyIndex).getString("id");
                TheApp.getServerApi().postLocationConfig(id, scheduleSettings, alertFlags, copyCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure() {
            // Nothing is saved to prefs for a failed entry. The error dialog names that entry's
            // route, and the chain still moves on to the next index.
            dismissProgress();
            String routeLabel = "";
            try {
                routeLabel = busList.getJSONObject(copyIndex).getString("route");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                    getString(R.string.NetworkError), getString(R.string.FailedToCopyTo) + " " + routeLabel, 0, null);

            try {
                copyIndex++;
                final String id = busList.getJSONObject(copyIndex).getString("id");
                TheApp.getServerApi().postLocationConfig(id, scheduleSettings, alertFlags, copyCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Snapshots the six checkboxes into alertFlags and the two windows into scheduleSettings,
     * replacing both objects. Both publish paths call it first because they send these fields.
     * Each window becomes the h and m of its start plus d, the stop minus the start in minutes of
     * the day. For example, 07:30 to 09:15 gives h 7, m 30 and d 555 minus 450, which is 105.
     */
    private void collectAlertSettings() {
        alertFlags = new JSONObject();
        try {
            // These key names are the ones loadAlertSettings reads back, so a stored snapshot
            // restores the same six boxes.
            alertFlags.put("BatteryLevelGoesBelow15", batteryLevelBox.isChecked());
            alertFlags.put("ChargerUnplugged", chargerUnpluggedBox.isChecked());
            alertFlags.put("VehicleDeviatesFromDefinedRoute", deviatesRouteBox.isChecked());
            alertFlags.put("VehicleNotResponding", notRespondingBox.isChecked());
            alertFlags.put("VehicleOverSpeeds", overSpeedBox.isChecked());
            alertFlags.put("VehicleStopsAtUndesignatedPlace", stopsUndesignatedBox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        scheduleSettings = new JSONObject();
        // pickup schedule
        Calendar startCal = Calendar.getInstance();
        Calendar stopCal = Calendar.getInstance();
        startCal.setTimeInMillis(pickupStartMillis);
        stopCal.setTimeInMillis(pickupStopMillis);

        JSONObject scheduleTime = new JSONObject();
        try {
            scheduleTime.put("h", startCal.get(Calendar.HOUR_OF_DAY));
            scheduleTime.put("m", startCal.get(Calendar.MINUTE));
            // The date part and seconds of the millis are dropped. The default pickup window,
            // 00:00 to 12:00, gives d = 720 - 0 = 720.
            scheduleTime.put("d", (stopCal.get(Calendar.HOUR_OF_DAY)*60+stopCal.get(Calendar.MINUTE)) -
            (startCal.get(Calendar.HOUR_OF_DAY)*60+startCal.get(Calendar.MINUTE)));
            scheduleSettings.put("proute", scheduleTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // drop schedule
        startCal = Calendar.getInstance();
        stopCal = Calendar.getInstance();
        startCal.setTimeInMillis(dropStartMillis);
        stopCal.setTimeInMillis(dropStopMillis);

        scheduleTime = new JSONObject();
        try {
            scheduleTime.put("h", startCal.get(Calendar.HOUR_OF_DAY));
            scheduleTime.put("m", startCal.get(Calendar.MINUTE));
            // The default drop window, 12:00:01 to 23:59:59, gives d = 1439 - 720 = 719, because
            // seconds do not count.
            scheduleTime.put("d", (stopCal.get(Calendar.HOUR_OF_DAY)*60+stopCal.get(Calendar.MINUTE)) -
                    (startCal.get(Calendar.HOUR_OF_DAY)*60+startCal.get(Calendar.MINUTE)));
            scheduleSettings.put("droute", scheduleTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bus-list callback: onSetupLoaded carries the server's JSON text on success, and onSetupFailed reports a
     * failure.
     */
    private StatusListener busListCallback = new StatusListener() {
        @Override
        public void onSetupLoaded(String text) {
            try {
                // The progress dialog shown in onCreate is closed as soon as any reply arrives.
                dismissProgress();
                JSONObject jsonObject = new JSONObject(text);
                // A reply without a buses array throws here and ends in the error dialog below.
                // busList then keeps its earlier contents.
                allBuses = jsonObject.getJSONArray("buses");
                busList = new JSONArray();
                // allBuses keeps every entry, while busList keeps only those whose id getString
                // can read. This way grid taps and Copy to all find an id for every row.
                for (int i=0; i<allBuses.length(); ++i) {
                    try {
                        JSONObject busElement = allBuses.getJSONObject(i);
                        // entries without an id are skipped
                        busElement.getString("id");
                        busList.put(busElement);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The filter is rebuilt with an empty query, so every entry that has route, busno
                // and desc is given to the grid.
                filterBusList("");
                busAdapter.setRoutes(filteredBusList);
                busAdapter.setHighlight(searchQuery);
                busAdapter.notifyDataSetChanged();
                // The drawer is opened so an entry can be picked. Closing it without a pick
                // finishes the activity through onDrawerClosed.
                drawerLayout.openDrawer(GravityCompat.START);
            } catch (JSONException e) {
                DialogUtils.showAlertDialog(SetAlertsActivity.this,
                        getString(R.string.NetworkError),
                        getString(R.string.FailedToRetreiveVehicleList), 0, null);
                dismissProgress();
                e.printStackTrace();
            }
        }

        @Override
        public void onSetupFailed(String text) {
            // On failure, busList and the grid keep what they held before.
            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                    getString(R.string.NetworkError),
                    getString(R.string.FailedToRetreiveVehicleList), 0, null);
            dismissProgress();
        }
    };

    /**
     * Filters on every keystroke. Submitting does nothing extra, and both methods return false.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            searchQuery = newText;
            // An empty query shows every entry that has route, busno and desc, as the list shows
            // when it arrives.
            if (newText.length() > 0) 
                filterBusList(newText);
            else 
                filterBusList("");
            // The adapter is refreshed even when nothing matches, so no stale row can be tapped.
            if (filteredBusList != null) {
                busAdapter.setRoutes(filteredBusList);
                busAdapter.setHighlight(searchQuery);
                busAdapter.notifyDataSetChanged();
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Rebuilds filteredBusList from busList, keeping busList's order. An entry missing route,
     * busno or desc throws at its getString and is left out, even for an empty query. With a
     * query, an entry is kept when TextHighlighter.containsAllWords accepts its route, busno or
     * desc, checked in that order. The else-if chain adds each entry at most once.
     */
    private void filterBusList(String query) {
        filteredBusList = new JSONArray();
        for (int i=0; i<busList.length(); ++i) {
            try {
                JSONObject busElement = busList.getJSONObject(i);
                String route = busElement.getString("route");
                String busno = busElement.getString("busno");
                String desc = busElement.getString("desc");
                if (query.length() > 0) {
                    if (TextHighlighter.containsAllWords(route, query)) {
                        filteredBusList.put(busElement);
                    } else if (TextHighlighter.containsAllWords(busno, query)) {
                        filteredBusList.put(busElement);
                    } else if (TextHighlighter.containsAllWords(desc, query)) {
                        filteredBusList.put(busElement);
                    }
                } else {
                    filteredBusList.put(busElement);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whatever item is chosen, this only closes the start drawer and reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Does nothing when no dialog was ever shown. Any exception from dismiss is dropped, so every
     * path can call it, including after the dialog is already gone.
     */
    private void dismissProgress() {
        if (progressDialog!= null) try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Restores the six checkboxes and the route titles from prefs, under a key made of the user
     * key and the driver id; a successful Publish or Copy to all stores the flags it sent there.
     * A missing flag unchecks its box, and a driver with no stored flags reads as an empty object,
     * so all six uncheck. If the stored value does not parse as a JSON object, every box keeps its
     * current state. userKey is set here and later reused by onBackPressed.
     */
    private void loadAlertSettings(String driverId) {
        // Refreshed on each driver load. onBackPressed and the publish callbacks build their prefs
        // keys from this value.
        userKey = prefs.load("pref_gapn", "");
        String alertSettings = prefs.load("pref_alerts_settings"+userKey+driverId, "{}");
        try {
            JSONObject jsonObj = new JSONObject(alertSettings);
            if (jsonObj.has("VehicleStopsAtUndesignatedPlace"))
                stopsUndesignatedBox.setChecked(jsonObj.getBoolean("VehicleStopsAtUndesignatedPlace"));
            else
                stopsUndesignatedBox.setChecked(false);

            if (jsonObj.has("BatteryLevelGoesBelow15"))
                batteryLevelBox.setChecked(jsonObj.getBoolean("BatteryLevelGoesBelow15"));
            else
                batteryLevelBox.setChecked(false);

            if (jsonObj.has("ChargerUnplugged"))
                chargerUnpluggedBox.setChecked(jsonObj.getBoolean("ChargerUnplugged"));
            else
                chargerUnpluggedBox.setChecked(false);

            if (jsonObj.has("VehicleOverSpeeds"))
                overSpeedBox.setChecked(jsonObj.getBoolean("VehicleOverSpeeds"));
            else
                overSpeedBox.setChecked(false);

            if (jsonObj.has("VehicleDeviatesFromDefinedRoute"))
                deviatesRouteBox.setChecked(jsonObj.getBoolean("VehicleDeviatesFromDefinedRoute"));
            else
                deviatesRouteBox.setChecked(false);

            if (jsonObj.has("VehicleNotResponding"))
                notRespondingBox.setChecked(jsonObj.getBoolean("VehicleNotResponding"));
            else
                notRespondingBox.setChecked(false);

            // Titles are set only when stored. On a grid tap, loadRouteDetails runs right after
            // this and clears and replaces them from the server.
            if (jsonObj.has("PickupRoute"))
                pickupRouteText.setText(jsonObj.getString("PickupRoute"));

            if (jsonObj.has("DropRoute"))
                dropRouteText.setText(jsonObj.getString("DropRoute"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two getVehicleRoute requests, type 0 for pickup and 1 for drop, and fills the route
     * fields and titles from each reply on its own, so either may finish first. Does nothing until
     * a driver is chosen. onResume calls it each time the screen comes back.
     */
    private void loadRouteDetails() {
        if (selectedDriverId != null) {
            // Cleared first, so an earlier driver's title is not left showing. On error or on an
            // unreadable reply, the title stays blank.
            pickupRouteText.setText("");
            TheApp.getServerApi().getVehicleRoute(selectedDriverId, 0, new ResponseListener() {
                @Override
                public void onResponse(String extra, int rc, JSONObject respObj) {
                    try {
                        pickupRoute = respObj.getJSONArray("route");
                        if (respObj.has("alerts"))
                            pickupAlerts = respObj.getJSONArray("alerts");
                        // The title joins the tags of the first and last points. Points tagged A,
                        // B and C give "A to C", and a single point gives "A to A". An empty route
                        // throws at index 0, so the title stays blank even though pickupRoute was
                        // already stored.
                        JSONObject start = pickupRoute.getJSONObject(0);
                        JSONObject end = pickupRoute.getJSONObject(pickupRoute.length()-1);
                        String title = start.getString("tag")+" to "+end.getString("tag");
                        pickupRouteText.setText(title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String extra) {

                }
            });

            // Drop request, handled the same way as pickup but filling the drop fields and title.
            dropRouteText.setText("");
            TheApp.getServerApi().getVehicleRoute(selectedDriverId, 1, new ResponseListener() {
                @Override
                public void onResponse(String extra, int rc, JSONObject respObj) {
                    try {
                        dropRoute = respObj.getJSONArray("route");
                        if (respObj.has("alerts"))
                            dropAlerts = respObj.getJSONArray("alerts");
                        JSONObject start = dropRoute.getJSONObject(0);
                        JSONObject end = dropRoute.getJSONObject(dropRoute.length()-1);
                        String title = start.getString("tag")+" to "+end.getString("tag");
                        dropRouteText.setText(title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String extra) {

                }
            });

        }
    }

    /**
     * Asks the server for the saved windows and rebuilds the four millis on today's date from h
     * and m, with stop at start plus d minutes. For example, h 7, m 30 and d 105 give 07:30 to
     * 09:15. A window absent from the reply falls back to its default. A window present but
     * unreadable can leave earlier millis in place, which the buttons then show.
     */
    private void loadScheduleTimes() {
        if (selectedDriverId != null) {
            TheApp.getServerApi().getAlertSchedule(selectedDriverId, new JsonCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (result.has("proute")) {
                        try {
                            JSONObject scheduleTime = result.getJSONObject("proute");
                            Calendar tempCal = Calendar.getInstance();
                            tempCal.set(Calendar.HOUR_OF_DAY, scheduleTime.getInt("h"));
                            tempCal.set(Calendar.MINUTE, scheduleTime.getInt("m"));
                            tempCal.set(Calendar.SECOND, 0);
                            tempCal.set(Calendar.MILLISECOND, 0);
                            pickupStartMillis = tempCal.getTimeInMillis();
                            pickupStopMillis = pickupStartMillis + scheduleTime.getInt("d")*60000;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Pickup default runs from midnight to noon: start at 00:00, stop 12 hours
                        // later.
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        pickupStartMillis = tempCal.getTimeInMillis();
                        pickupStopMillis = pickupStartMillis + 12*60*60*1000;
                    }
                    // Button labels show only hours and minutes.
                    pickupStartButton.setText("Start\n" + DateFormatter.format(pickupStartMillis, " HH:mm") + " Hrs");
                    pickupStopButton.setText("Stop\n" + DateFormatter.format(pickupStopMillis, " HH:mm") + " Hrs");


                    if (result.has("droute")) {
                        try {
                            JSONObject scheduleTime = result.getJSONObject("droute");
                            Calendar tempCal = Calendar.getInstance();
                            tempCal.set(Calendar.HOUR_OF_DAY, scheduleTime.getInt("h"));
                            tempCal.set(Calendar.MINUTE, scheduleTime.getInt("m"));
                            tempCal.set(Calendar.SECOND, 0);
                            tempCal.set(Calendar.MILLISECOND, 0);
                            dropStartMillis = tempCal.getTimeInMillis();
                            dropStopMillis = dropStartMillis + scheduleTime.getInt("d")*60000;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Drop default starts one second after noon and ends 12 hours minus 2
                        // seconds later, at 23:59:59, so it stays on the same day. The buttons
                        // show 12:00 and 23:59.
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, 12);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 1);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        dropStartMillis = tempCal.getTimeInMillis();
                        dropStopMillis = dropStartMillis + 12*60*60*1000 - 2000;
                    }
                    dropStartButton.setText("Start\n" + DateFormatter.format(dropStartMillis, " HH:mm") + " Hrs");
                    dropStopButton.setText("Stop\n" + DateFormatter.format(dropStopMillis, " HH:mm") + " Hrs");

                }
            });
        }
    }

    /**
     * Request code 0 is pickup and 1 is drop, matching startActivityForResult in onCreate.
     * onResume runs after this method and requests the route data from the server again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    // The returned title replaces the pickup title. onResume then reloads the
                    // route, which blanks the title and sets it again from the first and last tags
                    // when the reply arrives.
                    if (data != null && data.hasExtra("ExtraRouteTitle")) {
                        String newRouteTitle = data.getStringExtra("ExtraRouteTitle");
                        pickupRouteText.setText(newRouteTitle);
                    }

                    // The schedule extra has the same h, m, d shape that formatSchedule sends, and
                    // it is applied like a server reply, on today's date. All three values are
                    // read before any field changes, so a missing key leaves the pickup times as
                    // they were.
                    if (data != null && data.hasExtra("ExtraAlertSchedule")) {
                        String scheduleTime = data.getStringExtra("ExtraAlertSchedule");
                        try {
                            JSONObject jObject = new JSONObject(scheduleTime);
                            int minute = jObject.getInt("m");
                            int hour = jObject.getInt("h");
                            int duration = jObject.getInt("d");
                            Calendar tempCal = Calendar.getInstance();
                            tempCal.set(Calendar.HOUR_OF_DAY, hour);
                            tempCal.set(Calendar.MINUTE, minute);
                            tempCal.set(Calendar.SECOND, 0);
                            tempCal.set(Calendar.MILLISECOND, 0);
                            pickupStartMillis = tempCal.getTimeInMillis();
                            pickupStopMillis = pickupStartMillis + duration * 60000;
                            pickupStartButton.setText("Start\n" + DateFormatter.format(pickupStartMillis, " HH:mm") + " Hrs");
                            pickupStopButton.setText("Stop\n" + DateFormatter.format(pickupStopMillis, " HH:mm") + " Hrs");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    if (data != null && data.hasExtra("ExtraRouteTitle")) {
                        String newRouteTitle = data.getStringExtra("ExtraRouteTitle");
                        dropRouteText.setText(newRouteTitle);
                    }
                        // Same handling for the drop window and its buttons.
                        if (data != null && data.hasExtra("ExtraAlertSchedule")) {
                            String scheduleTime = data.getStringExtra("ExtraAlertSchedule");
                            try {
                                JSONObject jObject = new JSONObject(scheduleTime);
                                int minute = jObject.getInt("m");
                                int hour = jObject.getInt("h");
                                int duration = jObject.getInt("d");
                                Calendar tempCal = Calendar.getInstance();
                                tempCal.set(Calendar.HOUR_OF_DAY, hour);
                                tempCal.set(Calendar.MINUTE, minute);
                                tempCal.set(Calendar.SECOND, 0);
                                tempCal.set(Calendar.MILLISECOND, 0);
                                dropStartMillis = tempCal.getTimeInMillis();
                                dropStopMillis = dropStartMillis + duration * 60000;
                                dropStartButton.setText("Start\n" + DateFormatter.format(dropStartMillis, " HH:mm") + " Hrs");
                                dropStopButton.setText("Stop\n" + DateFormatter.format(dropStopMillis, " HH:mm") + " Hrs");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                break;
        }
    }

    /**
     * Builds the h, m, d text for one window the same way collectAlertSettings does. The define
     * buttons send it to RouteViewerActivity, and onActivityResult reads the same shape back.
     * Example: 12:00:01 to 23:59:59 gives h 12, m 0, d 719.
     */
    private String formatSchedule(long startMillis, long stopMillis) {
        Calendar startCal = Calendar.getInstance();
        Calendar stopCal = Calendar.getInstance();
        startCal.setTimeInMillis(startMillis);
        stopCal.setTimeInMillis(stopMillis);

        JSONObject scheduleTime = new JSONObject();
        try {
            scheduleTime.put("h", startCal.get(Calendar.HOUR_OF_DAY));
            scheduleTime.put("m", startCal.get(Calendar.MINUTE));
            scheduleTime.put("d", (stopCal.get(Calendar.HOUR_OF_DAY)*60+stopCal.get(Calendar.MINUTE)) -
                    (startCal.get(Calendar.HOUR_OF_DAY)*60+startCal.get(Calendar.MINUTE)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scheduleTime.toString();
    }

    /**
     * With the drawer open, Back only closes the drawer, unless no driver is chosen, in which case
     * it also leaves the screen. With the drawer closed, it blanks the two stored route-and-alert
     * entries for the current user and driver before leaving.
     */
    @Override
    public void onBackPressed() {
        dismissProgress();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            if (selectedDriverId == null || selectedDriverId.isEmpty())
                super.onBackPressed();
        } else {
            // Both entries are overwritten with empty strings under the user key and the driver
            // id.
            prefs.save("pref_drop_route_n_alerts"+userKey+selectedDriverId, "");
            prefs.save("pref_pickup_route_n_alerts"+userKey+selectedDriverId, "");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_setting);

        batteryLevelBox = (CheckBox)findViewById(R.id.chkBatteryLevelGoesBelow15);
        chargerUnpluggedBox = (CheckBox)findViewById(R.id.chkChargerUnplugged);
        deviatesRouteBox = (CheckBox)findViewById(R.id.chkVehicleDeviatesFromDefinedRoute);
        notRespondingBox = (CheckBox)findViewById(R.id.chkVehicleNotResponding);
        overSpeedBox = (CheckBox)findViewById(R.id.chkVehicleOverSpeeds);
        stopsUndesignatedBox = (CheckBox)findViewById(R.id.chkVehicleStopsAtUndesignatedPlace);

        pickupRouteText = (TextView)findViewById(R.id.txtPickupRoute);
        dropRouteText = (TextView)findViewById(R.id.txtDropRoute);

        Button dropDefineButton = (Button)findViewById(R.id.btnDefineDropRoute);
        Button pickupDefineButton = (Button)findViewById(R.id.btnDefinePickupRoute);

        dropStartButton = (Button)findViewById(R.id.btnDropStartTime);
        dropStopButton = (Button)findViewById(R.id.btnDropStopTime);
        pickupStartButton = (Button)findViewById(R.id.btnPickupStartTime);
        pickupStopButton = (Button)findViewById(R.id.btnPickupStopTime);

        // Assigned before anything below can use it, since loadAlertSettings, further down in this
        // method, reads it.
        prefs = TheApp.getPrefs();

        // All four time buttons share the one timePicker fragment. Each click first installs its
        // own OnTimeSetListener, so the picker reports to the button that last opened it. It then
        // presets the picker with that button's current time.
        dropStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, hour);
                        tempCal.set(Calendar.MINUTE, minute);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        // Stop must be strictly later than start; equal times are rejected and not kept.
                        if (dropStopMillis > tempCal.getTimeInMillis()) {
                            dropStartMillis = tempCal.getTimeInMillis();
                            dropStartButton.setText("Start\n" + DateFormatter.format(tempCal, " HH:mm") + " Hrs");
                        } else {
                            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                                    getString(R.string.InvalidInput), getString(R.string.StopTimeIsBeforeStartTime),
                                    0, null);
                        }
                    }
                });
                timePicker.setTime(dropStartMillis);
                timePicker.show(getSupportFragmentManager(), "");
            }
        });

        dropStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, hour);
                        tempCal.set(Calendar.MINUTE, minute);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        // A stop time is kept only when it is later than the current start. With
                        // start at 12:00, picking 11:30 shows the error dialog and keeps the old
                        // stop.
                        if (tempCal.getTimeInMillis() > dropStartMillis) {
                            dropStopMillis = tempCal.getTimeInMillis();
                            dropStopButton.setText("Stop\n" + DateFormatter.format(tempCal, " HH:mm") + " Hrs");
                        } else {
                            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                                    getString(R.string.InvalidInput), getString(R.string.StopTimeIsBeforeStartTime),
                                    0, null);
                        }
                    }
                });
                timePicker.setTime(dropStopMillis);
                timePicker.show(getSupportFragmentManager(), "");
            }
        });

        // Pickup start and stop follow the same rules as the drop buttons, checked against the
        // pickup fields.
        pickupStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, hour);
                        tempCal.set(Calendar.MINUTE, minute);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        if (pickupStopMillis > tempCal.getTimeInMillis()) {
                            pickupStartMillis = tempCal.getTimeInMillis();
                            pickupStartButton.setText("Start\n" + DateFormatter.format(tempCal, " HH:mm") + " Hrs");
                        } else {
                            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                                    getString(R.string.InvalidInput), getString(R.string.StopTimeIsBeforeStartTime),
                                    0, null);
                        }
                    }
                });
                timePicker.setTime(pickupStartMillis);
                timePicker.show(getSupportFragmentManager(), "");
            }
        });

        pickupStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.set(Calendar.HOUR_OF_DAY, hour);
                        tempCal.set(Calendar.MINUTE, minute);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.set(Calendar.MILLISECOND, 0);
                        if (tempCal.getTimeInMillis() > pickupStartMillis) {
                            pickupStopMillis = tempCal.getTimeInMillis();
                            pickupStopButton.setText("Stop\n" + DateFormatter.format(tempCal, " HH:mm") + " Hrs");
                        } else {
                            DialogUtils.showAlertDialog(SetAlertsActivity.this,
                                    getString(R.string.InvalidInput), getString(R.string.StopTimeIsBeforeStartTime),
                                    0, null);
                        }
                    }
                });
                timePicker.setTime(pickupStopMillis);
                timePicker.show(getSupportFragmentManager(), "");
            }
        });

        // Opens RouteViewerActivity for the pickup route with request code 0. It passes the
        // driver, the route name, type 0, any loaded route and alerts, and the current window as
        // text. onActivityResult handles the reply.
        pickupDefineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(SetAlertsActivity.this, RouteViewerActivity.class);
                if (selectedDriverId != null) {
                    activityIntent.putExtra("ExtraDriverId", selectedDriverId);
                    activityIntent.putExtra("ExtraRouteName", routeName);
                    activityIntent.putExtra("ExtraRouteType", 0);
                    if (pickupRoute != null)
                        activityIntent.putExtra("ExtraRouteJSON", pickupRoute.toString());
                    if (pickupAlerts != null)
                        activityIntent.putExtra("ExtraAlertsJSON", pickupAlerts.toString());
                    activityIntent.putExtra("ExtraAlertSchedule",
                            formatSchedule(pickupStartMillis, pickupStopMillis));
                    startActivityForResult(activityIntent, 0);
                }
            }
        });

        // Drop counterpart of the pickup button, using type 1 and request code 1.
        dropDefineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDriverId != null) {
                    Intent activityIntent = new Intent(SetAlertsActivity.this, RouteViewerActivity.class);
                    activityIntent.putExtra("ExtraDriverId", selectedDriverId);
                    activityIntent.putExtra("ExtraRouteName", routeName);
                    activityIntent.putExtra("ExtraRouteType", 1);
                    if (dropRoute != null)
                        activityIntent.putExtra("ExtraRouteJSON", dropRoute.toString());
                    if (dropAlerts != null)
                        activityIntent.putExtra("ExtraAlertsJSON", dropAlerts.toString());

                    activityIntent.putExtra("ExtraAlertSchedule",
                            formatSchedule(dropStartMillis, dropStopMillis));
                    startActivityForResult(activityIntent, 1);
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // onDrawerClosed finishes the activity when no driver has been chosen, so closing the
        // drawer without a pick leaves the screen.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (selectedDriverId == null || selectedDriverId.isEmpty())
                    finish();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Makes the toolbar's drawer icon match the drawer's current state.
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);

        SearchView searchWidget = (SearchView)drawerLayout.findViewById(R.id.widSearchBox);
        busGrid = (GridView)drawerLayout.findViewById(R.id.gridBusList);

        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen text editor,
        // so the grid stays in view while typing.
        searchWidget.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchWidget.setOnQueryTextListener(searchListener);

        busAdapter = new RouteAdapter(getApplicationContext());
        try {
            busGrid.setAdapter(busAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // position indexes filteredBusList because that is the array last given to the adapter.
        // loadAlertSettings runs before the two server loads and also sets userKey for later prefs
        // keys.
        busGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject selectedRouteElement = filteredBusList.getJSONObject(position);
                    selectedDriverId = selectedRouteElement.getString("id");
                    routeName = selectedRouteElement.getString("route");
                    setTitle(routeName+" "+getString(R.string.alerts));
                    loadAlertSettings(selectedDriverId);
                    drawerLayout.closeDrawer(GravityCompat.START);
                    loadScheduleTimes();
                    loadRouteDetails();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog stays up until busListCallback gets a reply, and it can be cancelled.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this,
                    getString(R.string.PleaseWait),
                    getString(R.string.LoadingVehiclesDetail), true);
            progressDialog.setCancelable(true);
        }
        // busListCallback receives the vehicle list through this listener, and onDestroy removes
        // it again.
        TheApp.getServerApi().setSetupListener(busListCallback);

        Intent intent = getIntent();
        // An ExtraDriverId extra preselects a driver and loads it at once, without a grid tap. In
        // that case routeName comes only from the routename extra.
        if (intent.hasExtra("ExtraDriverId")) {
            selectedDriverId = intent.getStringExtra("ExtraDriverId");
            loadAlertSettings(selectedDriverId);
            loadScheduleTimes();
            loadRouteDetails();
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (intent.hasExtra("routename")) {
            routeName = intent.getStringExtra("routename");
            setTitle(routeName+" "+getString(R.string.alerts));
        }
    }

    /**
     * One picker fragment shared by the four time buttons. It is created as a field initializer,
     * before onCreate runs.
     */
    TimePickerFragment timePicker = new TimePickerFragment();

    /**
     * Turns the done item into a Publish button. A click snapshots the form, shows a progress
     * dialog and posts the snapshot for selectedDriverId. On success the flags are stored under
     * the prefs key loadAlertSettings reads. On failure an error dialog is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_set_alert, menu);
        MenuItem doneMenuItem = menu.findItem(R.id.btnDone);

        final Button publishButton = (Button) MenuItemCompat.getActionView(doneMenuItem);
        publishButton.setText(R.string.Publish);
        publishButton.setBackgroundResource(R.drawable.btn_background_inv);
        publishButton.setTextColor(Color.WHITE);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectAlertSettings();
                progressDialog = ProgressDialog.show(SetAlertsActivity.this,
                        getString(R.string.PleaseWait),
                        getString(R.string.Publishing), true);
                progressDialog.setCancelable(true);
                // onSuccess reports a successful publish and onFailure a failure.
                TheApp.getServerApi().postLocationConfig(selectedDriverId, scheduleSettings, alertFlags, new StateListener() {
                    @Override
                    public void onSuccess() {
                        prefs.save("pref_alerts_settings"+userKey+selectedDriverId, alertFlags.toString());
                        Snackbar.make(publishButton, getString(R.string.PublishingDone), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        dismissProgress();
                    }

                    @Override
                    public void onFailure() {
                        dismissProgress();
                        DialogUtils.showAlertDialog(SetAlertsActivity.this,
                                getString(R.string.NetworkError),
                                getString(R.string.FailedToPublish), 0, null);
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // Copy to all starts the copyCallback chain at index 0 of busList, the full list
            // rather than the filtered grid, and sends one snapshot to every entry. An empty
            // busList throws at index 0, so nothing is posted.
            case R.id.action_copy_to_all:
                collectAlertSettings();
                try {
                    copyIndex = 0;
                    final String busId = busList.getJSONObject(copyIndex).getString("id");
                    TheApp.getServerApi().postLocationConfig(busId, scheduleSettings, alertFlags, copyCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // This also runs right after onCreate and on return from RouteViewerActivity. The route
        // loader does nothing while selectedDriverId is null. The schedule is not reloaded here, so
        // times edited here or returned by RouteViewerActivity stay until published.
        super.onResume();
        loadRouteDetails();
    }

    @Override
    protected void onDestroy() {
        // Pairs with setSetupListener in onCreate, so busListCallback is no longer registered once
        // the activity is gone.
        TheApp.getServerApi().removeSetupListener(busListCallback);
        super.onDestroy();
    }
}
