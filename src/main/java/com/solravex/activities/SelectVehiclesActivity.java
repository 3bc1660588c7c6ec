/*
 * Lists vehicles fetched through the app's server API in a searchable grid and returns the tapped
 * one as a JSON string result. onCreate loads the current GAPN's set of hidden vehicles, attaches
 * the adapter, shows a cancelable progress dialog and registers vehicleListListener. When the list
 * arrives, the listener keeps the entries that have an "id", copies them into filteredVehicles and
 * refreshes the grid. The search view's text listener rebuilds filteredVehicles from allVehicles
 * on each change. Both the adapter and the click handler index filteredVehicles, so a row and a
 * tap at the same position refer to the same entry.
 */
package com.solravex.activities;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.StatusListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.text.TextHighlighter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehiclesActivity extends AppCompatActivity {


    /**
     * Raw "buses" array from the last payload. allVehicles holds its entries that have an "id",
     * and filteredVehicles holds the subset shown in the grid.
     */
    JSONArray busArray = null;
    private VehicleAdapter vehicleAdapter = null;
    private GridView busGrid = null;
    /**
     * Per-vehicle flags read by getView with a false default. It is null until a list loads.
     * getView only runs for rows counted from filteredVehicles, and that array holds entries only
     * after onSetupLoaded has set this object.
     */
    private JSONObject routeStates;
    /**
     * Maps vehicle ids to any value; the presence of an id alone unchecks that row's box. It is
     * loaded from preferences in onCreate and left empty when the saved text is absent or is not
     * valid JSON.
     */
    private JSONObject hiddenVehicles = new JSONObject();

    JSONArray allVehicles = new JSONArray();
    JSONArray filteredVehicles;

    private AppPrefs appPrefs;
    private ProgressDialog progressDialog;
    /**
     * Set from the launching Intent; when false, every row's checkbox is hidden.
     */
    private boolean multiSelection = false;
    /**
     * Last query text, kept so getView can highlight it in each row.
     */
    private String searchQuery = "";

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false lets the SearchView carry out its default submit action.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Stored before filtering so that rows redrawn by the notify below highlight the new
            // text. An empty query points filteredVehicles at allVehicles itself rather than at a
            // copy.
            searchQuery = s;
            if (s.length()>0) {
                filterVehicles(s);
            } else {
                filteredVehicles = allVehicles;
            }

            if (filteredVehicles != null) {
                vehicleAdapter.notifyDataSetChanged();
            }

            return false;
        }
    };

    /**
     * Rebuilds filteredVehicles from scratch. An entry is added once when
     * TextHighlighter.containsAllWords accepts its route name, bus number or description, tried in
     * that order. Each entry needs "route", "busno" and "desc"; if any is missing, getString
     * throws and the entry is skipped, even for an empty query.
     */
    private void filterVehicles(String s){
        filteredVehicles = new JSONArray();
        for (int j = 0; j <  allVehicles.length(); j++) {
            try {
                JSONObject route = allVehicles.getJSONObject(j);
                String routeName = route.getString("route");
                String busNo = route.getString("busno");
                String routeDesc = route.getString("desc");

                if (s.length() > 0) {
                    if (TextHighlighter.containsAllWords(routeName, s)) {
                        filteredVehicles.put(route);
                    } else if (TextHighlighter.containsAllWords(busNo, s)) {
                        filteredVehicles.put(route);
                    } else if (TextHighlighter.containsAllWords(routeDesc, s)) {
                        filteredVehicles.put(route);
                    }
                } else {
                    filteredVehicles.put(route);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onSetupLoaded carries the list payload, shaped {"buses":[...]}; onSetupFailed is always handled as a
     * failure.
     */
    private StatusListener vehicleListListener = new StatusListener() {
        @Override
        public void onSetupLoaded(String data) {
            // A payload that is not JSON, or that lacks "buses", lands in the outer catch and
            // shows the same alert as onSetupFailed.
            try {
                JSONObject jsonObject = new JSONObject(data);
                busArray = jsonObject.getJSONArray("buses");
                // Each load starts from an empty routeStates and allVehicles, so a second payload
                // replaces the list instead of adding to it.
                routeStates = new JSONObject();
                allVehicles = new JSONArray();

                for (int j = 0; j < busArray.length(); j++) {
                    try {
                        JSONObject route = busArray.getJSONObject(j);
                        // Read only to test presence. An entry without "id" throws here and is
                        // left out, because getView needs the id.
                        route.getString("id");
                        allVehicles.put(route);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // An empty query keeps every loaded entry that has route, busno and desc.
                filterVehicles("");
                vehicleAdapter.notifyDataSetChanged();
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (JSONException e) {
                DialogUtils.showAlertDialog(SelectVehiclesActivity.this, getString(R.string.NetworkError),
                        getString(R.string.FailedToRetreiveVehicleList), 0, null);
                if (progressDialog != null)
                    progressDialog.dismiss();
                e.printStackTrace();
            }
        }

        @Override
        public void onSetupFailed(String data) {
            DialogUtils.showAlertDialog(SelectVehiclesActivity.this, getString(R.string.NetworkError),
                    getString(R.string.FailedToRetreiveVehicleList), 0, null);
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    };


    @Override
    public void onBackPressed() {
        // Dismisses the loading dialog, if one was shown, before the default back handling
        // finishes the activity.
        if(progressDialog!= null)
            progressDialog.dismiss();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Undoes the setSetupListener call made in onCreate.
        TheApp.getServerApi().removeSetupListener(vehicleListListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vehicles);

        busGrid = (GridView) findViewById(R.id.gridBusList);

        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        am.getAccountsByType("com.google");
        appPrefs = new AppPrefs(this.getApplicationContext());

        // Current GAPN. It is appended to the hidden-vehicles key so each GAPN keeps its own set,
        // and it is empty when none was saved.
        String gapn = appPrefs.load("pref_gapn", "");

        Intent intent = getIntent();
        if (intent.hasExtra("ExtraEnableMultiSelection")) {
            multiSelection = intent.getBooleanExtra("ExtraEnableMultiSelection", false);
        }

        String hiddenVehiclesString = appPrefs.load("pref_hidden_vehicles" + gapn, "");
        if (hiddenVehiclesString.length() > 0) {
            try {
                hiddenVehicles = new JSONObject(hiddenVehiclesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        vehicleAdapter = new VehicleAdapter(this.getApplicationContext());

        try {
            busGrid.setAdapter(vehicleAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        busGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // position indexes filteredVehicles, the same array getCount and getView use,
                    // so the tapped row's entry is returned. The caller receives it as a JSON
                    // string under "ExtraSelectedVehicle" with RESULT_OK, and the activity closes.
                    JSONObject route = filteredVehicles.getJSONObject(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ExtraSelectedVehicle", route.toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Made cancelable so the user can dismiss the wait without leaving the screen.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                    getString(R.string.LoadingVehiclesDetail), true);
            progressDialog.setCancelable(true);
        }

        // Registered last, after the adapter and dialog exist, because the listener's callbacks
        // use both.
        TheApp.getServerApi().setSetupListener(vehicleListListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_select_vehicle, menu);
        menu.findItem(R.id.btnDone);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)searchMenu.getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Ties the search view to this activity's searchable configuration. Text changes go to
        // queryListener, which filters the grid in place.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
        return true;
    }

    /**
     * Serves rows straight from filteredVehicles; getCount reports zero while it is null.
     */
    private class VehicleAdapter extends BaseAdapter{

        private Context context;

        public VehicleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredVehicles == null ? 0 : filteredVehicles.length();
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
            // A new row view is inflated on each call; convertView is not reused.
            RouteItemView routeItem = new RouteItemView(context, null);
            try {
                JSONObject route = filteredVehicles.getJSONObject(position);
                routeItem.vehicleId = route.getString("id");

                // The box is checked unless the vehicle's id is in hiddenVehicles.
                if (hiddenVehicles.has(routeItem.vehicleId)) {
                    routeItem.selectBox.setChecked(false);
                } else {
                    routeItem.selectBox.setChecked(true);
                }

                String routeName = route.getString("route");
                // A leading space is added before the text is set, and the current searchQuery
                // marks the matches.
                TextHighlighter.setHighlightedText(routeItem.routeNameView, " " + routeName, searchQuery);

                // A true flag for the id shows the green car icon; a missing or false flag shows
                // the black one.
                boolean routeState = routeStates.optBoolean(routeItem.vehicleId, false);
                if (routeState) {
                    routeItem.routeNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car_green_32, 0, 0, 0);
                } else {
                    routeItem.routeNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car_black_32, 0, 0, 0);
                }

                String routeDesc = route.getString("desc");
                TextHighlighter.setHighlightedText(routeItem.routeDescView, " " + routeDesc, searchQuery);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return routeItem;
        }
    }

    /**
     * Row view inflated from list_item_route_info; getView fills in vehicleId. It reads
     * multiSelection at construction, so the checkbox is hidden in single-selection mode.
     */
    private class RouteItemView extends LinearLayout {

        TextView routeNameView = null;
        TextView routeDescView = null;
        CheckBox selectBox = null;
        String  vehicleId;


        public RouteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.list_item_route_info, this);
            routeNameView = (TextView) findViewById(R.id.txtRouteName);
            routeDescView = (TextView) findViewById(R.id.txtRouteDesc);
            selectBox = (CheckBox) findViewById(R.id.chkSelect);

            if (!multiSelection) {
                selectBox.setVisibility(View.GONE);
            }
        }
    }
}
