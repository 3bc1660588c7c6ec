/*
 * Lets a user pick a date and loads the recorded stops for one driver and route type on that date,
 * plots them as markers on a Google map, and returns them to the caller. Two paths can run in
 * either order: onCreate starts the server request through loadStopsForDate, and getMapAsync later
 * delivers the map to onMapReady. Each path calls plotStops, which draws only once both the map
 * and the stops exist. The date button, the previous and next actions and the date picker all
 * change selectedTime and then repeat the load. The Done button sends selectedStops back as a JSON
 * string.
 */
package com.solravex.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.StringOrArrayListener;
import com.solravex.fragments.DatePickerFragment;
import com.solravex.dialog.DialogUtils;
import com.solravex.text.TextHighlighter;
import com.solravex.utils.ui.ActivityHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordedBusStopsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * List order matches GoogleMap type constants minus one, which showMapTypeDialog depends on.
     */
    private static final CharSequence[] mapTypes = {"Road Map", "Satellite", "Terrain", "Hybrid"};
    /**
     * The static fields belong to the class, not to one screen, so their values carry over into
     * later instances of this activity.
     */
    private static String driverId;
    private static String dateKey;
    /**
     * Static and set to null on dismissal, so a non-null value means a load is still in progress.
     */
    private static ProgressDialog progressDialog;
    private static Button dateButton;
    private GoogleMap map;
    private ArrayList<LatLng> routeLatLngs;
    private AppPrefs appPrefs;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Handler handler = new Handler();
    JSONObject stopsById = new JSONObject();
    private JSONObject pendingStops = new JSONObject();
    JSONArray filteredStops = new JSONArray();
    private RouteListAdapter routeAdapter = null;
    private GridView busGridView = null;
    private String searchQuery = "";
    private JSONObject activeVehicles = new JSONObject();
    private JSONArray selectedStops = new JSONArray();
    private long selectedTime;
    private DatePickerFragment datePickerFragment;
    DateFormat dateFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss a");
    /**
     * A non-empty query saves the text, refilters and shows the grid only when something matched.
     * With no matches the grid keeps its last visibility and the adapter is not notified. An empty
     * query hides the grid but leaves searchQuery unchanged.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (query.length() > 0) {
                searchQuery = query;
                filterStops(searchQuery);
                if (filteredStops.length() > 0) {
                    busGridView.setVisibility(View.VISIBLE);
                    routeAdapter.notifyDataSetChanged();
                }
            } else {
                busGridView.setVisibility(View.GONE);
            }
            // Returning false lets the SearchView carry out its default handling as well.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Produces the key sent to the server: two-digit day, abbreviated month name and four-digit
     * year, in the device time zone and default locale.
     */
    private static String formatDateKey(long time) {
        Date date = new Date(time);
        DateFormat format = new SimpleDateFormat("ddMMMyyyy");
        TimeZone timeZone = TimeZone.getDefault();
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Rebuilds filteredStops from scratch on each call. A stop is added at most once, by the first
     * of the route, bus number or description tests that passes. A stop lacking any of those three
     * keys throws, is logged and is left out.
     */
    private void filterStops(String query) {
        Iterator<String> keys = stopsById.keys();
        filteredStops = new JSONArray();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject stop = stopsById.getJSONObject(key);
                String route = stop.getString("route");
                String busNo = stop.getString("busno");
                String desc = stop.getString("desc");
                if (TextHighlighter.containsAllWords(route, query)) {
                    filteredStops.put(stop);
                } else if (TextHighlighter.containsAllWords(busNo, query)) {
                    filteredStops.put(stop);
                } else if (TextHighlighter.containsAllWords(desc, query)) {
                    filteredStops.put(stop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the result of getRouteStops. Either branch dismisses the progress dialog, so the
     * next load can show a new one.
     */
    private StringOrArrayListener tripCallback = new StringOrArrayListener() {
        @Override
        public void onError(String error) {
            // dateKey holds the key of the failed request, since each load sets it before the call
            // is made.
            DialogUtils.showAlertDialog(RecordedBusStopsActivity.this, getString(R.string.Warning), getString(R.string.StopsNotAvailableForDate) + " " + dateKey, 0, null);
            dismissProgress();
        }

        @Override
        public void onJsonArray(JSONArray array) {
            // Appends each element to selectedStops in order, then plots the whole array. Elements
            // that cannot be read are logged and skipped.
            for (int i = 0; i < array.length(); i++) {
                try {
                    selectedStops.put(array.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            plotStops();
            dismissProgress();
        }
    };

    /**
     * Does nothing until onMapReady has assigned the map; onMapReady then plots the stops that
     * arrived before it. Entries without numeric "lat"/"lng" are skipped.
     */
    private void plotStops() {
        if (map == null) {
            return;
        }
        map.clear();
        for (int i = 0; i < selectedStops.length(); i++ ) {
            try {
                JSONObject stop = selectedStops.getJSONObject(i);
                double lat = stop.getDouble("lat");
                double lng = stop.getDouble("lng");
                LatLng stopLatLng = new LatLng(lat, lng);
                // centre the camera on the middle stop
                if (i == selectedStops.length() / 2) {
                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stopLatLng, 17.0F));
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(stopLatLng).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.source_pin_32));
                map.addMarker(markerOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One grid row. The selection checkbox in the shared row layout is hidden here.
     */
    private class RouteItemView extends LinearLayout {

        String routeId;
        TextView routeNameView = null;
        TextView routeDescView = null;
        CheckBox selectCheckBox = null;

        public RouteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.list_item_route_info, this);
            routeNameView = (TextView) findViewById(R.id.txtRouteName);
            routeDescView = (TextView) findViewById(R.id.txtRouteDesc);
            selectCheckBox = (CheckBox) findViewById(R.id.chkSelect);
            selectCheckBox.setVisibility(View.GONE);
        }
    }

    private class RouteListAdapter extends BaseAdapter {

        private Context context;

        public RouteListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the current filteredStops on each call, so replacing the array in filterStops
            // and then notifying is enough to refresh the grid.
            return filteredStops == null ? 0 : filteredStops.length();
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row on each call instead of reusing convertView.
            RouteItemView routeItemView = new RouteItemView(context, null);
            JSONObject route;
            try {
                route = filteredStops.getJSONObject(position);
                routeItemView.routeId = route.getString("id");
                String routeNameString = route.getString("route");
                String busno = route.getString("busno");
                String desc = route.getString("desc");
                // The title reads " busno [route]". Matches of searchQuery are highlighted, as in
                // the description below.
                TextHighlighter.setBackgroundHighlightedText(routeItemView.routeNameView, " " + busno + " [" + routeNameString + "]", searchQuery);
                // The green icon marks ids that are present in activeVehicles. All other ids get
                // the black icon.
                if (activeVehicles.has(routeItemView.routeId)) {
                    routeItemView.routeNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car_green_32, 0, 0, 0);
                } else {
                    routeItemView.routeNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car_black_32, 0, 0, 0);
                }
                TextHighlighter.setBackgroundHighlightedText(routeItemView.routeDescView, desc, searchQuery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return routeItemView;
        }
    }

    /**
     * "p" is the default. onCreate switches it to "d" only when the intent's route type is 1.
     */
    private String routeType = "p";

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // getInstance starts from the current moment, so the chosen date keeps the current
            // time of day. monthOfYear is zero-based, like Calendar.MONTH.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            selectedTime = calendar.getTimeInMillis();
            updateDateButton();
            loadStopsForDate();
        }
    };

    /**
     * Shows a leading space, then the day and month, then the year on a second line. This needs
     * dateButton, which is assigned in onCreateOptionsMenu.
     */
    private void updateDateButton() {
        Date date = new Date(selectedTime);
        DateFormat format = new SimpleDateFormat(" ddMMM\nyyyy");
        TimeZone timeZone = TimeZone.getDefault();
        format.setTimeZone(timeZone);
        dateButton.setText(format.format(date));
    }

    /**
     * Sets dateKey, shows a cancelable progress dialog unless one is already showing, clears the
     * map, and requests the stops. The reply arrives in tripCallback.
     */
    private void loadStopsForDate() {
        dateKey = formatDateKey(selectedTime);
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(RecordedBusStopsActivity.this, getString(R.string.PleaseWait), getString(R.string.LoadingVehiclesTrace), true);
            progressDialog.setCancelable(true);
        }
        // map can still be null here when this runs from onCreate, before onMapReady has been called.
        if (map != null) {
            map.clear();
        }
        TheApp.getServerApi().getRouteStops(driverId, dateKey, routeType, tripCallback);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs only from the map click listener, so map is already set.
     */
    private void showMapTypeDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Select Map Type");
        // With type constants normal 1, satellite 2, terrain 3 and hybrid 4, satellite gives index
        // 1. MAP_TYPE_NONE (0) gives -1, which leaves no item checked.
        int type = map.getMapType() - 1;
        // list index i selects map type i + 1
        builder.setSingleChoiceItems(mapTypes, type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 1:
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 2:
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 3:
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case 0:
                    default:
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }
                dialogInterface.dismiss();
            }
        });

        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Stores the map used by plotStops and loadStopsForDate, registers two listeners and plots the
     * stops already loaded. The first listener opens the map type chooser; the second always
     * returns false.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showMapTypeDialog();
            }
        });
        // Returning false keeps the map's default marker handling, which centres the camera on the
        // marker and shows its info window.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                return false;
            }
        });
        plotStops();
    }

    @Override
    public void onBackPressed() {
        // The dialog is static, so it is dismissed before leaving the screen.
        dismissProgress();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_busstops);
        // Initialises the Maps API before the map fragment is used.
        MapsInitializer.initialize(getApplicationContext());
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        ActivityHelper.init(this);
        appPrefs = new AppPrefs(getApplicationContext());
        routeLatLngs = new ArrayList<LatLng>();
        // onMapReady is called later, so the load started below usually runs before the map
        // exists.
        fragment.getMapAsync(this);
        busGridView = (GridView) findViewById(R.id.gridBusList);
        Button doneButton = (Button) findViewById(R.id.btnDone);
        TimeZone timeZone = TimeZone.getDefault();
        dateFormat.setTimeZone(timeZone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Returns everything accumulated in selectedStops as one JSON array string.
                result.putExtra("ExtraBusStops", selectedStops.toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        Intent intent = getIntent();
        if (intent.hasExtra("ExtraDriverId")) {

            driverId = intent.getStringExtra("ExtraDriverId");
        }
        if (intent.hasExtra("ExtraRouteType")) {
            int t = intent.getIntExtra("ExtraRouteType", -1);
            // Only 1 selects "d". Any other value, including the -1 default, selects "p".
            routeType = t == 1 ? "d" : "p";
        }
        routeAdapter = new RouteListAdapter(getApplicationContext());
        try {
            busGridView.setAdapter(routeAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        datePickerFragment = new DatePickerFragment();
        datePickerFragment.setOnDateSetListener(dateSetListener);
        Calendar now = Calendar.getInstance();
        // Starts on today's date. The date button shows it once the menu is created.
        selectedTime = now.getTimeInMillis();
        loadStopsForDate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.action_menu_vehicle_trace, menu);

        // The date button is the action view of the menu item, so it exists only after the menu
        // has been inflated.
        dateButton = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.btnSelectDate));
        updateDateButton();
        dateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendar, 0, 0, 0);
        dateButton.setBackgroundResource(R.drawable.btn_background);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presets the picker to selectedTime. The chosen date goes to dateSetListener.
                datePickerFragment.setDate(selectedTime);
                datePickerFragment.show(getSupportFragmentManager(), "Select Date");
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is static: a screen destroyed while loading must not leave it showing.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Calendar calendar;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_prev:
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(selectedTime);
                // Calendar.add rolls across month and year boundaries: the first of a month minus
                // one day gives the last day of the month before.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                selectedTime = calendar.getTimeInMillis();
                updateDateButton();
                loadStopsForDate();
                break;
            case R.id.action_next:
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(selectedTime);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                selectedTime = calendar.getTimeInMillis();
                updateDateButton();
                loadStopsForDate();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
