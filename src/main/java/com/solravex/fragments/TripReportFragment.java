/*
 * Shows one driver's trip for a day as a grid of stops, each with its arrival time and halt
 * length, beside a Google map, and can render the same stops as an HTML table. onCreateView reads
 * the driver, route and direction from the fragment arguments and builds the grid adapter.
 * onMapReady then calls loadTrip for today, which asks the server API for the stops. tripCallback
 * stores the returned list in stops, which both the adapter and buildReportHtml read, and then
 * closes the static progress dialog.
 */
package com.solravex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.ResultListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.utils.ui.ActivityHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripReportFragment extends Fragment implements OnMapReadyCallback {

	/**
	 * Ordered so that index plus one equals the GoogleMap type constant, from MAP_TYPE_NORMAL as 1
	 * to MAP_TYPE_HYBRID as 4.
	 */
	private static final CharSequence[] MAP_TYPES = { "Road Map", "Satellite",
			"Terrain", "Hybrid" };
	
	private List<Marker> markers = null;
	
	private com.google.android.gms.maps.GoogleMap map;
	
	/**
	 * Filled by tripCallback.onResult from the result's route array.
	 */
	private List<JSONObject>  routeStops = new ArrayList<JSONObject>();
	private StopInfoAdapter stopAdapter = null;
	private GridView stopsGrid = null;

	private String driverId;
	private String dateText;
	private String routeType = "p";
	private String routeName = "Route 03";
	/**
	 * Static, so all instances share one progress dialog; null means no dialog is showing.
	 */
	private static ProgressDialog loadingDialog = null;

	private BitmapDescriptor startIcon;
	private BitmapDescriptor pickupIcon;
	private BitmapDescriptor destIcon;

	private AppPrefs appPrefs;
	private ArrayList<LatLng> routePoints;

	HashMap<String, Marker> markersById = new HashMap<String, Marker>();
	/**
	 * Stops of the loaded trip, replaced by tripCallback.onResults. Each is a JSON object with a
	 * stop name, an entry time ent in milliseconds and an optional exit time ext.
	 */
	private ArrayList<JSONObject> stops = new ArrayList<JSONObject>();
	
	private ResultListener tripCallback = new ResultListener() {

		@Override
		public void onError(String error) {
			// Names the requested day from dateText, then closes the progress dialog so the screen
			// is not left blocked.
			DialogUtils.showAlertDialog(getActivity(), getString(R.string.Warning), getString(R.string.StopsNotAvailableForDate)
					+ " " +dateText, 0, null);
			dismissProgress();
		}

		@Override
		public void onResults(ArrayList<JSONObject> stops) {
			// Swapping the list is enough to update the grid, because StopInfoAdapter reads the
			// outer stops field on each call.
			TripReportFragment.this.stops  = stops;
			stopAdapter.notifyDataSetChanged();
			dismissProgress();
		}
				
		@Override
		public void onResult(JSONObject result) {

			// A fresh list is built for each result; a JSONException partway through the array
			// keeps the stops parsed so far.
			routeStops = new ArrayList<JSONObject>();

			try {
				JSONArray routeArray = result.getJSONArray("route");
				for (int i = 0; i < routeArray.length(); i++) {
					JSONObject stop = routeArray.getJSONObject(i);
					routeStops.add(stop);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns true only if a dialog was open, and cancelLoading passes that value on to its
	 * caller.
	 */
	private boolean dismissProgress() {
		boolean wasShowing = false;
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
			wasShowing = true;
		}
		return wasShowing;
	}
	
	/**
	 * Produces the day, the short month name and the four-digit year with no separators, the form
	 * that is sent to the server and compared in loadTrip.
	 */
	private static String formatDate(long time) {
		Date reportDate = new Date(time);
		DateFormat requiredDateFormat = new SimpleDateFormat("ddMMMyyyy");
		requiredDateFormat.setTimeZone(TimeZone.getDefault());
		return requiredDateFormat.format(reportDate);
	}

	private void showMapTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Map Type");

		// Converts the current map type back to a list index; MAP_TYPE_NORMAL, which is 1, selects
		// Road Map at index 0.
		int choice = map.getMapType()-1;

		builder.setSingleChoiceItems(MAP_TYPES, choice,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the chosen index back to a map type; any index outside 1 to 3 falls
						// back to the normal road map.
						switch (which) {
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
						}
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}	
	
	/**
	 * Splits the seconds into hours, minutes and seconds and prints only the nonzero parts, each
	 * followed by a space. For 3725, 3725/3600 gives 1 hour, the remaining 125 give 2 minutes and
	 * 5 seconds, so the result is "1Hrs 2Min 5Sec ". Zero gives an empty string.
	 */
	public String formatDuration(int durationSec) {
		int hrs = durationSec / 3600;
		durationSec -= hrs * 3600;
		int mins = durationSec / 60;
		durationSec -= mins * 60;
		int secs = durationSec;
		int hms[] = { hrs, mins, secs };

		String duration = "";
		
		if(hms[0]!= 0)
			duration = hms[0] + "Hrs ";
		
		if(hms[1]!= 0)
			duration += hms[1] +"Min ";
		
		if(hms[2]!= 0)
			duration += hms[2] + "Sec ";
		
		return duration;
	}
	
	/**
	 * The date comes from the last stop's "ent", so with no stops only the page head is returned. A
	 * JSONException returns whatever was built up to that point.
	 */
	public String buildReportHtml(String driverName, String routeName){
		String report = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";

		// Spaces are removed only from this local copy of the route name; the field keeps its
		// value.
		routeName = routeName.replace(" ", "");
		if (stops.isEmpty())
			return report;
		
		try {
			String pageName = "";
			pageName += (driverName + "_" + routeName+"_Trip_Report");
			String tripDate="";
			// The trip date shown in the header is taken from the last stop's entry time.
			long tripTime = stops.get(stops.size()-1).getLong("ent");
			tripDate =  (new SimpleDateFormat("dd MMM yyyy")).format(new Date(tripTime));
			pageName += ("_"+tripDate.replace(" ", ""));

			report = "<html><head><meta " +
					 "http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
			report += "<style type=\"text/css\">";
			report += "table, td, th { border:1px solid; border-collapse:collapse; padding-right:6px; padding-left:6px; }";
			report += "th { background-color:black; color:white; } tr.alt { background-color:#E1E1E1; }";
			report += "html {display: table;margin: auto;} body { display: table-cell; padding-top: 20px }";

			report += "</style></head><body>";
				   
			// Driver and route are HTML-encoded; the formatted date is inserted as it is.
			report += "<div><table><th>"+ TextUtils.htmlEncode(String.valueOf(driverName)) + " " + TextUtils.htmlEncode(routeName)+" </th>  <th>"+tripDate+"</th>  </table></div>"; 
			report += "<table> <th> # </th> <th>Stop Name</th> <th>Arival Time</th> <th>Halt Duration</th>";

			SimpleDateFormat simpDate = new SimpleDateFormat("hh:mm a");
			simpDate.setTimeZone(TimeZone.getDefault());
			for (int i = 0; i < stops.size(); i++) {
				JSONObject stop = stops.get(i);
					String stopName = stop.getString("stop");
					long time = stop.getLong("ent");
					String timeStr = simpDate.format(new Date(time));
					
					int haltDuration = 0;
					String haltTimeStr = "";
					if(stop.has("ext")){
						// The halt length in seconds is exit time minus entry time; a halt of zero
						// or less leaves the cell empty.
						haltDuration = (int)(stop.getLong("ext")-time)/1000;
					
						if(haltDuration > 0)
							haltTimeStr = formatDuration(haltDuration);
					}
					
					// Odd indexes get the alt class, so the second, fourth and later even-numbered
					// rows are shaded grey.
					if(i % 2 == 1)
						report += "<tr class=\"alt\">";
					else
						report += "<tr>";
					
					report += ("<td>"+ (i + 1) + "</td><td>" 
					    	+ TextUtils.htmlEncode(stopName) + "</td><td>" + timeStr 
					    	+ "</td><td>" + haltTimeStr + "</td>");
					
					report += "</tr>\n\r";
				}
		
			report += "</table></body></html>";	
		} catch (JSONException e) {
		}
		
		return report;
	}
	
	/**
	 * Keeps the map, registers a map click listener that opens the map-type dialog, then loads
	 * today's trip.
	 */
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

		this.map = googleMap;
		
		
		map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng lng) {
				showMapTypeDialog();
			}
		});
		
		loadTrip(driverId, Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * A request goes out only while no stops are loaded, so repeated calls for the same driver and
	 * day are ignored. The result arrives through tripCallback.
	 */
	public void loadTrip(String driverId, final long time) {

		// Switching to another driver or day clears the old stops, which lets the request below go
		// out. With the same driver and day the stops are kept and no request is made.
		if ((!TextUtils.equals(this.driverId, driverId) || !formatDate(time).equals(dateText)) && this.stops != null)
			this.stops.clear();

		// only request a report when nothing is loaded yet
		if (this.stops == null || stops.size() <= 0) {
			this.driverId = driverId;
			this.dateText = formatDate(time);
			// Only one progress dialog is opened even if several loads overlap, because the static
			// reference is checked first.
			if (loadingDialog == null) {
				loadingDialog = ProgressDialog.show(getActivity(),
						getString(R.string.PleaseWait), getString(R.string.LoadingTripReport),
						true);
				loadingDialog.setCancelable(true);
			}
			if (map != null) {
				// Removes anything drawn on the map for the previous trip.
				map.clear();
			}
			// The response comes back through tripCallback's onResults or onError, and both of
			// them close the progress dialog.
			TheApp.getServerApi().getVehicleStops(
					this.driverId, this.dateText, routeType,
					tripCallback);
		}
	}

	public boolean cancelLoading() {		
		return dismissProgress();
	}

	public String getRouteType() {
		return routeType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.activity_arival_departure_report, container, false);

		Bundle bundle = getArguments(); 
		
		if(bundle!=null){
			// Route type 1 selects "d"; any other value, including a missing key read as 0,
			// selects "p".
			routeType = bundle.getInt("ArgRouteType") == 1 ? "d" : "p";
			driverId  = bundle.getString("ArgDriverId");
			routeName = bundle.getString("ArgRouteName");
		}

		
		// Initialised before the BitmapDescriptorFactory calls below, which need the maps library
		// to be set up.
		com.google.android.gms.maps.MapsInitializer.initialize(getActivity()
				.getApplicationContext());

		ActivityHelper.init(getActivity());

		startIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_start);
		pickupIcon = BitmapDescriptorFactory.fromResource(R.drawable.pickup_drop_pin);
		destIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_dest);
		appPrefs = new AppPrefs(getActivity().getApplicationContext());
		routePoints = new ArrayList<LatLng>();
		
		stopsGrid = (GridView) fragmentView.findViewById(R.id.gridBusStops);
		stopsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
			}
		});

		// Built with the application context, which each StopInfoView uses to inflate its layout.
		stopAdapter = new StopInfoAdapter(getActivity()
				.getApplicationContext());

		try {
			stopsGrid.setAdapter(stopAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fragmentView;
	}

	/**
	 * Row view for the grid; it inflates list_item_stop_info into itself and keeps references to
	 * its stop name and schedule text views.
	 */
	private class StopInfoView extends LinearLayout {

		TextView stopName = null;
		TextView schedule = null;

		public StopInfoView(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.list_item_stop_info, this);
			stopName = (TextView) findViewById(R.id.txtStopName);
			schedule = (TextView) findViewById(R.id.txtSchedule);
		}
	}

	/**
	 * Feeds the grid straight from the outer stops list. getItem and getItemId return 0, so rows
	 * are looked up only by position.
	 */
	private class StopInfoAdapter extends BaseAdapter {
		private Context context;
		DateFormat timeFormat = new SimpleDateFormat("hh:mm a, dd MMM yy");

		public StopInfoAdapter(Context context) {
			this.context = context;
			timeFormat.setTimeZone(TimeZone.getDefault());
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return (stops == null ? 0 : stops.size());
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view is inflated for each position; convertView is not reused.
			StopInfoView view = new StopInfoView(context, null);

			try {
				JSONObject stop = stops.get(position);

				view.stopName.setText("  " + stop.getString("stop"));
				long ent = stop.getLong("ent");
				
				
				String txtSchedule = getString(R.string.ArrivedAt) + " " + timeFormat.format(new Date(ent));
				
				// Without ext only the arrival is shown. If ext is within a second of ent, the
				// stop is labelled as the start; otherwise the halt is appended, so a 90-second
				// gap adds ", Halt: 1Min 30Sec ".
				if(stop.has("ext")){
					long ext = stop.getLong("ext");
	
					int duration = (int) (ext-ent)/1000; //(in seconds)
					
					if(duration==0)
						txtSchedule = getString(R.string.StartedAt) + " "+ timeFormat.format(new Date(ent));
					else
						txtSchedule+= ", Halt: " + formatDuration(duration);
				}
				
				view.schedule.setText(txtSchedule);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}
	}
}
