/*
 * A screen for watching the health of a fleet's tracked devices and sending them commands. It
 * loads a vehicle list, search-filters it into a grid, and paints each row from live device-status
 * events and last-known locations. Each row's popup menu can open other screens, call the driver,
 * or ping a device, restart its GPS or refresh its route. Commands go out as GCM push messages
 * when the vehicle has push ids, and through the server connector otherwise. A ping is tracked as
 * a PingRequest keyed by vehicle id; it ends when a matching "png" reply arrives or a 30-second
 * timeout fires, and its outcome drives each row's icons and an on-screen snackbar.
 */
package com.solravex.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.adminconsole.R;
import com.solravex.adminconsole.VehicleIcons;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.DeviceStatus;
import com.solravex.connector.EventListener;
import com.solravex.connector.StatusListener;
import com.solravex.connector.SolraVexConnector;
import com.solravex.util.date.DateFormatter;
import com.solravex.dialog.DialogUtils;
import com.solravex.util.image.BitmapRotator;
import com.solravex.text.TextHighlighter;
import com.solravex.utils.ui.ActivityHelper;
import com.solravex.vtlib.VehicleTrackerActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for the health grid. vehiclesById is the master list, filteredVehicles is what
 * the grid shows, and statusByVehicle, lastLocations, pingRequests and deviceIds are per-vehicle
 * side tables that rows read whenever the adapter is notified.
 */
public class VehicleHealthActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Maps each vehicle id to its vehicle JSON object. storeVehicles rebuilds it, and the ping,
     * label, icon and filter code look vehicles up here by id.
     */
    JSONObject vehiclesById = new JSONObject();
    /**
     * The vehicles currently shown, in key order of vehiclesById. It starts empty, so the grid has
     * no rows until the vehicle list has loaded and been filtered.
     */
    JSONArray filteredVehicles = new JSONArray();
    private com.solravex.app.AppPrefs appHelper;
    /**
     * Last-location reply, keyed by vehicle id. It stays null until getLocations answers, and rows
     * show "N/A" until then.
     */
    private JSONObject lastLocations;

    private VehicleListAdapter adapter = null;
    private GridView gridView = null;
    /**
     * Current search text. getView uses it to highlight matches in each row's route label.
     */
    private String searchQuery = "";
    /**
     * Latest DeviceStatus per vehicle id, filled by statusListener. A row shows its status block
     * only if its vehicle has an entry here.
     */
    private Hashtable<String, DeviceStatus> statusByVehicle = new Hashtable<>();
    /**
     * At most one ping per vehicle id. pingVehicle replaces any earlier entry, and onDestroy walks
     * these entries to cancel timeouts and detach listeners.
     */
    private HashMap<String, PingRequest> pingRequests = new HashMap<>();

    /**
     * Clears the field after dismissing, so a second call does nothing instead of dismissing the
     * same dialog twice.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * One outstanding or finished ping. state is 0 when built, 1 while waiting and 2 once answered
     * or timed out. responseLevel (0, 1 or 2) picks the row's info icon in showPingState and the
     * snackbar form in showPingStatus.
     */
    private class PingRequest {
        int state;
        String vehicleId;
        String route;
        long pingTime;
        JSONObject response;
        boolean showStatusOnResponse;
        int responseLevel;
        ChildEventListener listener;
        private com.solravex.callbacks.StringListener callback;

        /**
         * Runs on handler after the 30-second delay unless cancelTimeout runs first. It passes the
         * vehicle id to the callback from pingVehicle, which marks the ping as done with level 0.
         */
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                callback.onString(vehicleId);
            }
        };
        /**
         * pingTime is the send timestamp and also the ping id. Only replies whose "id" equals it
         * are accepted in pingVehicle's listener.
         */
        public PingRequest(String vehicleId, long pingTime, com.solravex.callbacks.StringListener callback) {
            this.pingTime = pingTime;
            this.vehicleId = vehicleId;
            this.callback = callback;
            this.state = 0;
            this.responseLevel = 0;
            this.response = null;
            // The timeout starts as soon as the request is built, so it covers the time spent
            // registering the reply listener. 1000 * 30 gives 30,000 ms.
            handler.postDelayed(timeoutTask, 1000 * 30);

            try {
                // route is only kept for reference. If the vehicle is not in vehiclesById, the
                // exception is logged and route stays null.
                JSONObject vehicleObject = vehiclesById.getJSONObject(vehicleId);
                route = vehicleObject.getString("route");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        public void cancelTimeout() {
            handler.removeCallbacks(timeoutTask);
        }

        /**
         * Grades a reply. It starts at 2, and a "time" more than 60,000 ms in the past drops it to
         * 0. Then autotime or autotimezone not 1, gpsmode not 3, or psmode true each set it to 1.
         * Because these later checks run after the time check, a stale reply with autotime 0 ends
         * at 1, not 0. A missing key skips its check, and a key of the wrong type is logged and
         * skipped.
         */
        public void handleResponse(JSONObject response) {
            this.responseLevel = 2;
            this.response = response;
            if(response.has("time")) {
                try {
                    long ts = response.getLong("time");
                    // Example: a reply stamped 90 seconds ago gives ts + 60000 = now minus 30 s,
                    // which is earlier than now, so the level drops to 0.
                    if(ts + 60000 < Calendar.getInstance().getTimeInMillis())
                        responseLevel = 0;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(response.has("autotime")) {
                try {
                    int value = response.getInt("autotime");
                    if(value!= 1)
                        responseLevel = 1;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(response.has("autotimezone")) {
                try {
                    int value = response.getInt("autotimezone");
                    if(value!= 1)
                        responseLevel = 1;
                                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(response.has("gpsmode")) {
                try {
                    int value = response.getInt("gpsmode");
                    if(value!= 3)
                        responseLevel = 1;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(response.has("psmode")) {
                try {
                    boolean value = response.getBoolean("psmode");
                    if(value)
                        responseLevel = 1;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Handles the row popup. Every branch acts on selectedId, which the row's popup button sets
     * just before showing the menu. Returning true marks every item as handled, including unknown
     * ones.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mnuVehicleRegister_ShowSchedule: {
                    // If the vehicle or its "route" is missing, the exception is logged and the
                    // screen still opens, only without the "routename" extra.
                    Intent intent = new Intent(VehicleHealthActivity.this, SetAlertsActivity.class);
                    try {
                        intent.putExtra("routename", vehiclesById.getJSONObject(selectedId).getString("route"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("ExtraDriverId", selectedId);
                    startActivity(intent);
                    break;
                }
                case R.id.mnuVehicleRegister_Locate: {
                    Intent intent = new Intent(VehicleHealthActivity.this, VehicleTrackerActivity.class);
                    intent.putExtra("ZOOMTO", selectedId);
                    startActivity(intent);
                    break;
                }
                case R.id.mnuVehicleRegister_CallDriver: {
                    try {
                        // ACTION_CALL dials straight away instead of opening the dialer. A vehicle
                        // without "mobile" logs the exception and places no call.
                        String phoneNo = vehiclesById.getJSONObject(selectedId).getString("mobile");
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                        startActivity(callIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.mnuVehicleRegister_Ping: {
                    // true makes the result appear as a snackbar once the ping ends, unlike
                    // ping-all from the options menu.
                    pingVehicle(selectedId, true);
                    break;
                }
                case R.id.mnuVehicleRegister_RefreshRoute: {
                    refreshRoute(selectedId);
                    break;
                }
                case R.id.mnuVehicleRegister_StartGPS: {
                    // StartGPS and RestartGPS are never visible together (see the popup setup in
                    // VehicleItemView). Restart sends the value false.
                    setGpsEnabled(selectedId, true);
                    break;
                }
                case R.id.mnuVehicleRegister_RestartGPS: {
                    setGpsEnabled(selectedId, false);
                    break;
                }
                case R.id.mnuVehicleRegister_ClearLog: {
                    TheApp.getServerApi().clearLog(selectedId);
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Feeds filteredVehicles to the grid. getCount is the array length, and each position builds a
     * new VehicleItemView that reads the shared maps when it is bound.
     */
    private class VehicleListAdapter extends BaseAdapter {
        private Context context;

        public VehicleListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredVehicles == null? 0 : filteredVehicles.length();
        }

        @Override
        public Object getItem(int i) {
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is not reused. Each row is
            // therefore bound from current data with no state left over from another vehicle.
            VehicleItemView vehicleItemView = new VehicleItemView(context, null);
            try {
                JSONObject vehicleObject = filteredVehicles.getJSONObject(i);
                String vehicleId = vehicleObject.getString("id");
                String vehicleRouteName = vehicleObject.getString("route");
                // Shows " route, id", with background highlight on the parts that match the
                // current search text.
                TextHighlighter.setBackgroundHighlightedText(vehicleItemView.routeText, " " + vehicleRouteName + ", " + vehicleId, searchQuery);
                vehicleItemView.bindVehicle(vehicleId);
                vehicleItemView.showPingState(vehicleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return vehicleItemView;
        }
    }

    /**
     * One grid row. The constructor inflates the layout and wires the popup and info buttons.
     * bindVehicle fills the icon, photo and status block, and showPingState overlays the ping
     * spinner and result icon.
     */
    private class VehicleItemView extends LinearLayout {

        TextView batteryText = null;
        TextView networkText = null;
        TextView ramText = null;
        TextView gpsText = null;
        TextView routeText = null;
        ImageView driverPhoto = null;
        String vehicleId;
        ImageView vehicleIcon;
        SolraVexConnector serverApi;
        TextView lastUpdateText;
        LinearLayout deviceStatusLayout;
        private final RelativeLayout infoIconLayout;
        ImageView popupButton, infoIcon;
        private final ProgressBar pingProgress;

        public VehicleItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.list_item_vehicle_health, this);

            routeText = (TextView) findViewById(R.id.txtRouteName);
            lastUpdateText = (TextView) findViewById(R.id.txtLastLocationUpdateTime);
            batteryText = (TextView) findViewById(R.id.txtBattery);
            networkText = (TextView) findViewById(R.id.txtNetwork);
            ramText = (TextView) findViewById(R.id.txtRAM);
            gpsText = (TextView) findViewById(R.id.txtGPS);
            driverPhoto = (ImageView) findViewById(R.id.imgDriverProfilePic);
            deviceStatusLayout = (LinearLayout) findViewById(R.id.layoutDeviceStatus);
            infoIconLayout = (RelativeLayout) findViewById(R.id.layoutInfoIcon);
            vehicleIcon = (ImageView) findViewById(R.id.imgVehicleIcon);
            infoIcon = (ImageView) findViewById(R.id.imgInfo);
            pingProgress = (ProgressBar) findViewById(R.id.progressPinging);

            popupButton = (ImageView) findViewById(R.id.btnPopupMenu);

            // Records this row's vehicle as selectedId, which menuItemClickListener reads. It then
            // offers Start GPS when there is no status or gpsStatus is 0, and Restart GPS
            // otherwise.
            popupButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedId = vehicleId;
                    PopupMenu popup = new PopupMenu(VehicleHealthActivity.this, popupButton);

                    Menu menu = popup.getMenu();
                    popup.getMenuInflater().inflate(R.menu.context_menu_vehicle_health, menu);
                    DeviceStatus ds = statusByVehicle.get(selectedId);
                    if (ds == null || ds.gpsStatus == 0) {
                        menu.findItem(R.id.mnuVehicleRegister_StartGPS).setVisible(true);
                        menu.findItem(R.id.mnuVehicleRegister_RestartGPS).setVisible(false);
                    } else {
                        menu.findItem(R.id.mnuVehicleRegister_StartGPS).setVisible(false);
                        menu.findItem(R.id.mnuVehicleRegister_RestartGPS).setVisible(true);
                    }

                    popup.setOnMenuItemClickListener(menuItemClickListener);
                    popup.show();
                }
            });


            // Asks the server directly for the device's latest response, which is not tracked as a
            // PingRequest. The spinner shows until the reply or error comes back, and a reply is
            // shown raw in a snackbar.
            infoIconLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pingProgress.setVisibility(VISIBLE);
                    // deviceIds is empty until getGcmTokens answers, so before then every vehicle
                    // is queried as a non-GCM device.
                    boolean isGcmDevice = deviceIds.has(vehicleId);
                    serverApi.getResponse(vehicleId, isGcmDevice, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject pingResponse) {
                            showSnackbar(getVehicleLabel(vehicleId), pingResponse);
                            pingProgress.setVisibility(GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError requestError) {
                            pingProgress.setVisibility(GONE);
                        }
                    });
                }
            });

            // Assigned after the click listeners are set up. This is fine because they only read
            // serverApi when clicked, after the constructor has finished.
            serverApi = TheApp.getServerApi();
        }


        /**
         * Binds the row to a vehicle id. Icon and photo are always set. The status block, battery,
         * RAM, network, GPS and last-update line are filled only when statusByVehicle has an
         * entry, so vehicles with no status event keep the layout's defaults.
         */
        public void bindVehicle(String vehicleId) {
            this.vehicleId = vehicleId;
            // Stays 0 when the vehicle or its "type" key is missing, so getIconResource gets 0 in
            // those cases.
            int vehicleType = 0;
            try {
                JSONObject vehicleObject = vehiclesById.getJSONObject(vehicleId);
                if (vehicleObject.has("type")) {
                    vehicleType = vehicleObject.getInt("type");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            int vehicleIconId = VehicleIcons.getIconResource(vehicleType);
            Drawable rotatedDrawable = BitmapRotator.rotateDrawable(VehicleHealthActivity.this, vehicleIconId, 90);
            vehicleIcon.setImageDrawable(rotatedDrawable);

            // The driver photo URL is the connector's query URL with the vehicle id appended.
            // ImageLoader fetches it asynchronously into the view.
            String driverPic = SolraVexConnector.getPpsQueryUrl() + vehicleId;
            imageLoader.displayImage(driverPic, driverPhoto);

            if (statusByVehicle.containsKey(vehicleId)) {
                DeviceStatus status = statusByVehicle.get(vehicleId);

                deviceStatusLayout.setVisibility(VISIBLE);
                // A charging device tints the whole row; otherwise the row is reset to white.
                if (status.charging) {

                    setBackgroundColor(Color.rgb(150, 150, 225));
                } else {
                    setBackgroundColor(Color.WHITE);
                }
                // gpsStatus 0, 1 and 2 each pick their own icon. Any other value leaves gpsText as
                // inflated.
                switch (status.gpsStatus) {
                    case 0: {
                        gpsText.setVisibility(VISIBLE);
                        gpsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_none, 0, 0, 0);
                        break;
                    }
                    case 1: {
                        gpsText.setVisibility(VISIBLE);
                        gpsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_sattelite, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        gpsText.setVisibility(VISIBLE);
                        gpsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_network, 0, 0, 0);
                        break;
                    }
                }
                batteryText.setText(status.batteryLevel + "%");
                // Example: 14% turns the battery label's background red, while 15% does not. A
                // value at or above 15 sets no background here.
                if (status.batteryLevel < 15)
                    batteryText.setBackgroundColor(Color.RED);

                // plugged 0 and 1 get their own icons, and 2 to 4 share the USB icon. Other values
                // leave the icon as inflated.
                switch (status.plugged) {
                    case 0: {
                        batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bat_charging_none, 0, 0, 0);
                        break;
                    }
                    case 1: {
                        batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bat_charging_power, 0, 0, 0);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bat_charging_usb, 0, 0, 0);
                        break;
                    }
                }

                switch (status.networkType) {
                    case 0: {
                        networkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mobile_singnal, 0, 0, 0);
                        break;
                    }
                    case 1: {
                        networkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi, 0, 0, 0);
                        break;
                    }
                }
                ramText.setText(" " + status.ramRemaining + "MB");
                // Below 100 MB free is flagged red, so 99 MB is red and 100 MB is not.
                if (status.ramRemaining < 100)
                    ramText.setBackgroundColor(Color.RED);
                String lastUpdateTime = "N/A";

                // Reads lastLocations[vehicleId]["l1"] and prefers "t" over "tim"; the two are
                // formatted with slightly different patterns. If neither key exists, the text
                // stays "N/A" and its colour is not set.
                if (lastLocations != null && lastLocations.has(vehicleId)) {
                    try {
                        JSONObject vehicleLastLocations = lastLocations.getJSONObject(vehicleId);
                        JSONObject lastLocation = vehicleLastLocations.getJSONObject("l1");
                        long t = 0;
                        if (lastLocation.has("t")) {
                            t = lastLocation.getLong("t");
                            lastUpdateTime = DateFormatter.format(t, " ddMMM,HH:mm a");
                            updateLocationColor(t);
                        } else if (lastLocation.has("tim")) {
                            t = lastLocation.getLong("tim");
                            lastUpdateTime = DateFormatter.format(t, " ddMMM - HH:mm a");
                            updateLocationColor(t);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                lastUpdateText.setText(getString(R.string.LastLocationReceivedAt) + " " + lastUpdateTime);
            }
        }

        /**
         * Colours the last-update label by how far the timestamp is from now. The gap is absolute,
         * so a timestamp in the future is graded by its distance too.
         */
        private void updateLocationColor(long timestamp) {
            long timeFromLastUpdate = Math.abs(Calendar.getInstance().getTimeInMillis() - timestamp);

            // Bands are under 30 min (1,800,000 ms), 6 h, 12 h, 24 h, and over 24 h. Example: 45
            // minutes is 2,700,000 ms, so it falls in the second band. A gap of exactly 86,400,000
            // ms matches no branch and leaves the colour unchanged.
            if (timeFromLastUpdate < 1000 * 60 * 30)
                lastUpdateText.setBackgroundColor(Color.parseColor("#afff5e"));
            else if (timeFromLastUpdate < 1000 * 60 * 60 * 6)
                lastUpdateText.setBackgroundColor(Color.parseColor("#ffff30"));
            else if (timeFromLastUpdate < 1000 * 60 * 60 * 12)
                lastUpdateText.setBackgroundColor(Color.parseColor("#ffa347"));
            else if (timeFromLastUpdate < 1000 * 60 * 60 * 24)
                lastUpdateText.setBackgroundColor(Color.parseColor("#ff7070"));
            else if (timeFromLastUpdate > 1000 * 60 * 60 * 24)
                lastUpdateText.setBackgroundColor(Color.parseColor("#ff3030"));
        }

        /**
         * Shows the spinner while the ping is in state 1. In state 2 it hides the spinner and
         * picks the info icon from responseLevel. With no request, or in state 0, the row keeps
         * its layout defaults.
         */
        public void showPingState(String vid) {
            if(pingRequests.containsKey(vid)) {
                PingRequest request = pingRequests.get(vid);
                switch (request.state) {
                    case 1: pingProgress.setVisibility(VISIBLE);
                            break;
                    case 2: pingProgress.setVisibility(GONE);
                            switch (request.responseLevel) {
                                case 0: infoIcon.setImageResource(R.drawable.info_no_response);
                                        break;
                                case 1: infoIcon.setImageResource(R.drawable.info_panic);
                                        break;
                                case 2: infoIcon.setImageResource(R.drawable.info_normal);
                                        break;
                            }
                            break;
                }
            }
        }
    }
    /**
     * The most recently shown snackbar. onBackPressed and the X actions only dismiss this one.
     */
    private Snackbar snackbar = null;
    /**
     * Called when a ping with showStatusOnResponse ends. Level 0 reports the vehicle as not
     * responding, adding the reply's time and raw JSON if there was a stale reply. Levels 1 and 2
     * show the raw reply through showSnackbar. A pending ping (state 1) shows nothing.
     */
    private void showPingStatus(String vid) {
        if(pingRequests.containsKey(vid)) {
            PingRequest request = pingRequests.get(vid);
            switch (request.state) {
                case 1:
                    break;
                case 2:
                    String label = getVehicleLabel(vid);
                    switch (request.responseLevel) {
                        case 0:
                            JSONObject response = request.response;
                            try {
                                // A null response means the timeout ended the ping before any
                                // reply arrived.
                                if(response == null)
                                    snackbar = Snackbar.make(gridView, label + " " + getString(R.string.IsNotResponding), Snackbar.LENGTH_INDEFINITE);
                                else {
                                    // Level 0 with a response means handleResponse found "time"
                                    // stale, so "time" is present here.
                                    long responseTime = response.getLong("time");
                                    String pingTime = DateFormatter.format(responseTime, "ddMMM hh:mm:ss a");
                                    String screenText = response == null ? "" : response.toString();
                                    snackbar = Snackbar.make(gridView, label + " " + getString(R.string.IsNotResponding) + "\n" + getString(R.string.LastResponseReceived) + " at " + pingTime + "\n" + screenText, Snackbar.LENGTH_INDEFINITE);
                                }
                                // Raises the snackbar's line limit so the multi-line text and JSON
                                // can be seen.
                                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                tv.setMaxLines(10);
                                snackbar.setAction(" X ", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                })
                                    .show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case 1:
                        case 2:
                            showSnackbar(label, request.response);

                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds a display label. Example: route "R12" and id "42" give "R12 (42)". An unknown
     * vehicle, or an empty route, gives the localized "Vehicle" word followed by " 42".
     */
    private String getVehicleLabel(String vid) {
        String label = "";
        if(vehiclesById.has(vid)) {
            try {
                JSONObject busInfo = vehiclesById.getJSONObject(vid);
                label += busInfo.getString("route");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(label.isEmpty())
            label = getString(R.string.Vehicle) + " " + vid;
        else
            label += " (" + vid + ")";
        return label;
    }

    /**
     * Back closes an open snackbar first, and leaves the screen only if none is showing. Snackbars
     * are indefinite, so this is how they are closed without the X.
     */
    @Override
    public void onBackPressed() {
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
        else
            super.onBackPressed();
    }

    /**
     * Created while the activity is constructed, so the ping timeouts posted to it run on that
     * thread, the UI thread, where touching the adapter is allowed.
     */
    Handler handler = new Handler();

    /**
     * Shows the label and the reply's full JSON in an indefinite snackbar with up to 20 lines.
     * response must not be null.
     */
    private void showSnackbar(String label, JSONObject response) {
        String screenText = response.toString();

        snackbar = Snackbar.make(gridView, label + "\n" + screenText, Snackbar.LENGTH_INDEFINITE);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(20);
        snackbar
            .setAction(" X ", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            })
            .show();
    }

    /**
     * The adapter is attached before any loader is started, because every loader callback calls
     * adapter.notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_register);
        appHelper = new AppPrefs(getApplicationContext());
        gridView = (GridView) findViewById(R.id.gridBusList);
        ActivityHelper.init(this);
        adapter = new VehicleListAdapter(this.getApplicationContext());
        try {
            gridView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only registers a listener. The grid fills when the setup data arrives through
        // onSetupLoaded.
        loadVehicleList();
        // Device-status events start flowing into statusListener from here. onDestroy detaches it.
        TheApp.getServerApi().setDevListener(statusListener);
        // When the location reply arrives it replaces lastLocations, and the grid is rebound so
        // rows show their last-update time.
        TheApp.getServerApi().getLocations(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                lastLocations = response;
                adapter.notifyDataSetChanged();
            }
        });
        // Until this answers, deviceIds stays an empty object. Pings and GPS commands then go
        // through the connector instead of push, and refresh-route shows its warning.
        TheApp.getServerApi().getGcmTokens(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                deviceIds = response;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_vehicle_health, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Stops the search box from switching to full-screen extract mode in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(searchListener);
        return true;
    }

    /**
     * Cancels every pending timeout and removes every ping reply listener, so no callback touches
     * this activity's views after it is gone.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        TheApp.getServerApi().detachDevListener();
        for (PingRequest ping : pingRequests.values()) {
            ping.cancelTimeout();
            TheApp.getServerApi().removeResponseListener(ping.vehicleId, ping.listener);
        }
        super.onDestroy();
    }

    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returns false to let SearchView handle the submit. Filtering happens as the text
            // changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Empty text restores the whole list.
            searchQuery = text;
            filterVehicles(text);
            adapter.notifyDataSetChanged();
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_ping_all: {
                // Pings every loaded vehicle with showStatus false. Results show only as row
                // icons, not snackbars, and each call replaces that vehicle's earlier ping.
                Iterator<String> keys = vehiclesById.keys();
                while(keys.hasNext()) {
                    String vehId = keys.next();
                    pingVehicle(vehId, false);
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Rebuilds vehiclesById from a JSON array text of vehicles keyed by "id". With duplicate ids
     * the later entry wins. A parse or key failure stops the loop, but entries stored before it
     * remain.
     */
    private void storeVehicles(String vehicleListText) {
        // The map is reset first, so an empty string leaves no vehicles at all.
        vehiclesById = new JSONObject();
        if (vehicleListText.length() > 0) {
            try {
                JSONArray vehicles = new JSONArray(vehicleListText);
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject vehicle = vehicles.getJSONObject(i);
                    String id = vehicle.getString("id");
                    vehiclesById.put(id, vehicle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives device-status events keyed by vehicle id. A full event replaces the stored status;
     * a change event merges into an existing one and is ignored for unknown keys. Both refresh the
     * grid.
     */
    private EventListener statusListener = new EventListener() {
        @Override
        public void onEvent(String key, Map<String, Object> statusMap) {
            DeviceStatus status = new DeviceStatus(statusMap);
            statusByVehicle.put(key, status);
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onEventChanged(String key, Map<String, Object> changedMap) {
            if(statusByVehicle.containsKey(key)) {
                DeviceStatus status = statusByVehicle.get(key);
                status.update(changedMap);
            }
            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Vehicle id of the row whose popup was opened last. Every popup menu action targets it.
     */
    private String selectedId;
    /**
     * Starts a ping. The current time is the ping id; it is sent first, then a PingRequest is
     * stored with a 30 s timeout, and a reply listener is attached for the vehicle. The listener
     * accepts a "png" child only if its "id" equals pingTime, and then ends the ping, grades the
     * reply and refreshes the grid.
     */
    private void pingVehicle(final String vehicleId, boolean showStatus) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        // The command goes out before the listener is added at the end of this method. The same
        // timestamp is both the sent id and pingTime, which is what makes a reply match.
        sendPingCommand(vehicleId, timestamp);

        // Timeout path: it marks the ping done at level 0 with a null response, so showPingStatus
        // reports "not responding".
        PingRequest pr = new PingRequest(vehicleId, timestamp, new com.solravex.callbacks.StringListener() {
            @Override
            public void onString(String vid) {
                PingRequest pingRequest = pingRequests.get(vid);
                if(pingRequest != null) {
                    pingRequest.responseLevel = 0;
                    pingRequest.state = 2;
                }
                adapter.notifyDataSetChanged();
                if(pingRequest.showStatusOnResponse)
                    showPingStatus(vid);
            }
        });
        // Set after construction, so the row spinner appears on the next bind, which the notify
        // below triggers.
        pr.state = 1;
        pr.showStatusOnResponse = showStatus;
        adapter.notifyDataSetChanged();
        final ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String path = dataSnapshot.getKey();
                // Only the "png" child carries ping replies; other children of the vehicle node
                // are ignored.
                if (path.compareTo("png") == 0) { // ping
                    String pingText = dataSnapshot.getValue(String.class);
                    // The vehicle id is taken from the parent node's key, not from the captured
                    // vehicleId, and is used to find the current PingRequest.
                    String drvId = dataSnapshot.getRef().getParent().getKey();
                    try {
                        JSONObject pingInfo = new JSONObject(pingText);
                        if (pingInfo.has("id")) {
                            long id = pingInfo.getLong("id");
                            PingRequest ping = pingRequests.get(drvId);
                            // A reply with an older id, from a ping this one replaced, fails the
                            // equality check and is ignored. The listener is detached only after a
                            // match.
                            if (ping != null && id == ping.pingTime) {
                                ping.cancelTimeout();
                                TheApp.getServerApi().removeResponseListener(drvId, this);
                                ping.state = 2;
                                ping.handleResponse(pingInfo);
                                adapter.notifyDataSetChanged();
                                if (ping.showStatusOnResponse)
                                    showPingStatus(drvId);
                            }
                        } else {
                            // A reply without "id" is accepted for whatever ping is stored for
                            // this vehicle. The listener stays attached in this branch, so it
                            // keeps receiving later changes.
                            PingRequest ping = pingRequests.get(drvId);
                            ping.cancelTimeout();
                            ping.state = 2;
                            ping.handleResponse(pingInfo);
                            adapter.notifyDataSetChanged();
                            if (ping.showStatusOnResponse)
                                showPingStatus(drvId);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Handles a "png" child that is overwritten instead of newly added, with the same
            // matching rules as onChildAdded.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                String path = dataSnapshot.getKey();
                if (path.compareTo("png") == 0) { // ping
                    String pingText = dataSnapshot.getValue(String.class);
                    String drvId = dataSnapshot.getRef().getParent().getKey();
                    try {
                        JSONObject pingInfo = new JSONObject(pingText);
                        if (pingInfo.has("id")) {
                            long id = pingInfo.getLong("id");
                            PingRequest ping = pingRequests.get(drvId);
                            if(ping != null && id == ping.pingTime) {
                                ping.cancelTimeout();
                                TheApp.getServerApi().removeResponseListener(drvId, this);
                                ping.state = 2;
                                ping.handleResponse(pingInfo);
                                adapter.notifyDataSetChanged();
                                if (ping.showStatusOnResponse)
                                    showPingStatus(drvId);

                            }
                        } else {
                            PingRequest ping = pingRequests.get(drvId);
                            ping.cancelTimeout();
                            ping.state = 2;
                            ping.handleResponse(pingInfo);
                            adapter.notifyDataSetChanged();
                            if (ping.showStatusOnResponse)
                                showPingStatus(drvId);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        // This replaces any earlier request for the same vehicle, so only replies carrying the
        // newest pingTime will match; the earlier one's timeout and listener go with it.
        pr.listener = listener;
        // put returns the earlier request for this vehicle, if any, so its timeout and listener
        // can be dropped.
        PingRequest replaced = pingRequests.put(vehicleId, pr);
        if (replaced != null) {
            replaced.cancelTimeout();
            TheApp.getServerApi().removeResponseListener(vehicleId, replaced.listener);
        }
        // Added only after pingRequests holds the new request, so a reply that arrives at once
        // finds it.
        TheApp.getServerApi().addResponseListener(vehicleId, listener);
    }

    /**
     * Rebuilds filteredVehicles from vehiclesById. A vehicle is kept if all words of the text
     * appear in its route, its "busno" or its "desc", and every vehicle is kept when the text is
     * empty.
     */
    private void filterVehicles(String text) {
        Iterator<String> keysIt = vehiclesById.keys();
        filteredVehicles = new JSONArray();
        while (keysIt.hasNext()) {
            String vehicleId = keysIt.next();
            try {
                JSONObject vehicle = vehiclesById.getJSONObject(vehicleId);
                // All three keys are read before the text is checked, so a vehicle missing any of
                // them is dropped even when the query is empty.
                String route = vehicle.getString("route");
                String regNo = vehicle.getString("busno");
                String desc = vehicle.getString("desc");
                if (text.length() > 0) {
                    if (TextHighlighter.containsAllWords(route, text)) {
                        filteredVehicles.put(vehicle);
                    } else if (TextHighlighter.containsAllWords(regNo, text)) {
                        filteredVehicles.put(vehicle);
                    } else if (TextHighlighter.containsAllWords(desc, text)) {
                        filteredVehicles.put(vehicle);
                    }
                } else {
                    filteredVehicles.put(vehicle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers for the setup data and fills the grid when it loads. onSetupFailed does nothing,
     * so a failed load leaves the grid empty.
     */
    private void loadVehicleList() {
        TheApp.getServerApi().setSetupListener(new StatusListener() {
            @Override
            public void onSetupLoaded(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // The vehicles come from the "buses" array. A reply without it is logged and
                    // leaves the list unchanged.
                    JSONArray vehicles = responseJson.getJSONArray("buses");

                    // The array is turned back into text because storeVehicles parses a string.
                    storeVehicles(vehicles.toString());

                    // An empty filter shows every vehicle. Any search text already typed is not
                    // applied again here.
                    filterVehicles("");
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSetupFailed(String response) {
            }
        });
    }

    /**
     * Sends command type "2" with an empty JSON body to each push id of the vehicle. A vehicle
     * with no push ids, including every vehicle before getGcmTokens answers, gets only a warning
     * dialog.
     */
    private void refreshRoute(String vid) {
        JSONObject pushIds = null;
        if (deviceIds.has(vid)) {
            try {
                pushIds = deviceIds.getJSONObject(vid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (pushIds == null || pushIds.length() <= 0) {
                DialogUtils.showAlertDialog(VehicleHealthActivity.this, getString(R.string.Warning), getString(R.string.ThisCommandWorksOnDrivenEndVersion), 0, null);
            }
            else {
                Iterator<String> keys = pushIds.keys();
                while (keys.hasNext()) {
                    // Each value of the vehicle's entry is a push id and the keys themselves are
                    // not used, so a device with several registrations gets one message per
                    // registration.
                    String pushId = pushIds.getString(keys.next());
                    CommandTask task = new CommandTask();
                    task.execute(pushId, "2", "{}"                                               );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Without push ids, the ping id is written through the connector with setPngTimestamp.
     * Otherwise a type "0" push carrying {"id": pingTime, "deid": vid} goes to every registration.
     * Either way the reply must echo pingTime to match.
     */
    private void sendPingCommand(String vid, long pingTime) {
        JSONObject pushIds = null;
        if (deviceIds.has(vid)) {
            try {
                pushIds = deviceIds.getJSONObject(vid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (pushIds == null || pushIds.length() == 0) {
            TheApp.getServerApi().setPngTimestamp(vid, pingTime);
        }
        else {
            JSONObject json = new JSONObject();
            try {
                json.put("id", pingTime);
                json.put("deid",vid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                Iterator<String> keys = pushIds.keys();
                while (keys.hasNext()) {
                    String pushId = pushIds.getString(keys.next());
                    CommandTask task = new CommandTask();
                    task.execute(pushId, "0", json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without push ids, the GPS state is set through the connector. Otherwise a type "1" push with
     * "true" or "false" goes to every registration of the vehicle.
     */
    private void setGpsEnabled(String vid, boolean enabled) {
        JSONObject pushIds = null;
        if(deviceIds.has(vid)) {
            try {
                pushIds = deviceIds.getJSONObject(vid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(pushIds == null || pushIds.length() <= 0) {
            TheApp.getServerApi().setGpsState(vid, enabled);
        }
        else {
            try {
                Iterator<String> keys = pushIds.keys();
                while(keys.hasNext()) {
                    String pushId = pushIds.getString(keys.next());
                    CommandTask task = new CommandTask();
                    task.execute(pushId, "1", ""+enabled);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends GCM messages from the device itself, using the server key passed to the constructor.
     * CommandTask uses it off the UI thread.
     */
    com.google.android.gcm.server.Sender gcmSender = new com.google.android.gcm.server.Sender(
            "YOUR_GCM_SERVER_API_KEY");

    /**
     * Push ids per vehicle id, filled by getGcmTokens. Each entry is an object whose values are
     * push ids, and its presence decides whether commands go by push or through the connector.
     */
    private JSONObject deviceIds = new JSONObject();
    /**
     * Sends one push message per execute call. The params are push id, command type and info text,
     * in that order. doInBackground does the network send, and onPostExecute logs the result on
     * the UI thread.
     */
    private class CommandTask extends AsyncTask<String, Void, String> {

        protected String sendCommand(String...params) {
            String pushId = params[0];
            String type = params[1];
            String info = params[2];

            // The message carries "type" and "info" as data fields, with a time-to-live of 30
            // seconds, so a device that is offline longer than that never gets it.
            com.google.android.gcm.server.Message.Builder builder = new com.google.android.gcm.server.Message.Builder()
                    .addData("type", type)
                    .addData("info", info)
                    .timeToLive(30);
            com.google.android.gcm.server.Message gcmMsg = builder.build();
            com.google.android.gcm.server.Result result = null;
            String retVal = "";
            try {
                // Sends with up to 5 retries. An IOException leaves the result empty, and that
                // empty string is what gets logged.
                result = gcmSender.send(gcmMsg, pushId, 5);
                retVal += result.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return retVal;
        }

        protected void onProgress(Void...progress) {

        }

        protected void logResult(String result) {
            Log.v("VehicleHealthActivity", "result : " + result);
        }

        /**
         * Runs on a background thread, because sending blocks on the network.
         */
        @Override
        protected String doInBackground(String... params) {
            return sendCommand(params);
        }

        @Override
        protected void onPostExecute(String result) {
            logResult(result);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }
    }

}
