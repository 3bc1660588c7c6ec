/*
 * Shows a live map of tracked vehicles and the route of the one the user picks. Start-up runs as a
 * chain of callbacks. onCreate gets a token from preferences or the server, and authenticate opens
 * the server connection. setupDataListener then parses the vehicle list, and vehicleListListener
 * places markers, builds the spinner list, subscribes to login, location and arrival updates, and
 * selects a vehicle. Selecting a vehicle loads its stored pickup and drop stops, picks a tracking
 * direction from the schedule, redraws the route overlays and asks ArrivalEstimator for an ETA.
 * The buses, vehicles, subscribedVehicles, activeVehicles, selectedVehicleId, trackingMode and
 * stopIds fields are shared by these steps. They must be filled in this order.
 */
package com.solravex.vtlib;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.solravex.connector2.ConnectionListener;
import com.solravex.connector2.LocationListener;
import com.solravex.connector2.LoginStateListener;
import com.solravex.connector2.RouteListener;
import com.solravex.connector2.SetupListener;
import com.solravex.connector2.TokenListener;
import com.solravex.utils.ui.ActivityHelper;
import com.solravex.utils.dialog.DialogUtils;
import com.solravex.utils.time.TimeFormatter;
import com.solravex.vtlib.AppResources.StringRes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrackerActivity extends Activity implements OnMapReadyCallback {
	/**
	 * Vehicles offered for selection, rebuilt by buildVehicleList from buses. Spinner position i
	 * is index i here, so selectVehicle(position) reads straight from this array.
	 */
	JSONArray vehicles = new JSONArray();

	private VehicleAdapter vehicleAdapter = null;
	/**
	 * Ids of vehicles currently reported online, used as a set (values are always true). Only
	 * has() is read, to choose the green or black car icon.
	 */
	private JSONObject activeVehicles = new JSONObject();
	/**
	 * Maps each stop marker to its index in the stop list it came from. createMarkers replaces it
	 * on every non-empty call, so it only covers the list drawn last.
	 */
	HashMap<Marker, Integer> markerIndex = new HashMap<>();
	/**
	 * Summaries of tagged stops as {id, tag} objects, filled by collectStops and passed to
	 * RouteInfoActivity. updateTrackingMode resets them to null, and they stay null when the route
	 * has no stops in that direction.
	 */
	JSONArray pickupStops = null;
	JSONArray dropStops = null;
	private JSONObject selectedVehicle = null;
	private Activity activity = this;
	private Preferences preferences;

	private ProgressBar progressBar;

	private ProgressDialog progressDialog;

	// labels in the order of the map type values 1..4
	private static final CharSequence[] mapTypeNames = { "Road Map", "Satellite", "Terrain", "Hybrid" };

	private VehicleMarkersManager mapManager;

	/**
	 * Appended to every preference key, so the token, the last selected vehicle and the
	 * pickup/drop points are stored separately for each gapnId value.
	 */
	private String gapnId = "";

	private String userId = "";

	/**
	 * Null means every vehicle from the setup data is listed. Otherwise it is a JSON array of the
	 * vehicle ids to list, in that order.
	 */
	private JSONArray showOnly;

	private boolean permissionGranted;

	LocationTracker locationHelper;

	private Marker myLocationMarker;

	LatLng currentLocation;

	private BitmapDescriptor busDestIcon;

	private BitmapDescriptor busStartIcon;

	private BitmapDescriptor pickupDropIcon;
	private BitmapDescriptor myPickupDropIcon;
	private BitmapDescriptor turnIcon;

	private TextView timeView;
	private TextView speedView;
	private TextView etaView;

	private TextView connectingText;
	private GoogleMap map;

	private PermissionHelper permissionHelper;

	private Button driverDetailButton;
	private Button routeNameButton;
	private Spinner vehicleSpinner;

	private Button locateMeButton;
	/**
	 * 0 tracks the pickup route, 1 tracks the drop route and -1 tracks neither. It is set by
	 * updateTrackingMode from the server's schedule windows.
	 */
	private int trackingMode = -1;

	/**
	 * The selected* pair always holds the pickup route's overlays (type 0) and the other* pair the
	 * drop route's (type 1), as drawn by drawVehicleRoute and removed by clearRouteOverlays.
	 */
	private Polyline selectedPolyline;
	private List<Marker> selectedMarkers;
	private Polyline otherPolyline;
	private List<Marker> otherMarkers;

	/**
	 * Ids of the tagged start, pickup/drop and end stops, in route order, refilled by
	 * createMarkers. They are handed to ArrivalEstimator as the ordered stop sequence.
	 */
	private ArrayList<String> stopIds = new ArrayList<>();
	/**
	 * Stop ids loaded by loadPickupDropPoints. A stop whose id matches either one gets
	 * myPickupDropIcon, and showSelectedRoute uses the one matching trackingMode as the ETA
	 * target.
	 */
	private String pickupPointId;
	private String dropPointId;

	private void dismissProgressDialog() {
		// The dialog only exists after the token fetch or authenticate has shown it, so it may
		// still be null here.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Spinner row for one vehicle. It inflates list_item_route into itself, and the adapter fills
	 * vehicleId and the route name.
	 */
	private class RouteItemView extends LinearLayout {
		String vehicleId;
		TextView routeNameView = null;

		public RouteItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(AppResources.LayoutRes.list_item_route, this);
			this.routeNameView = (TextView) findViewById(AppResources.IdRes.txtRouteName);
			this.routeNameView.setTextColor(Color.WHITE);
		}

	}

	/**
	 * Feeds the vehicles array to the spinner. getView builds a new row on every call and picks
	 * the car icon from activeVehicles, so notifyDataSetChanged is enough to refresh online state.
	 */
	private class VehicleAdapter extends BaseAdapter {
		private Context context;

		VehicleAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return vehicles == null ? 0 : vehicles.length();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			RouteItemView view = new RouteItemView(this.context, null);
			JSONObject vd;
			try {
				vd = vehicles.getJSONObject(position);

				view.vehicleId = vd.getString("id");
				String route = vd.getString("route");
				// The leading spaces keep the route name away from the car icon drawn on its left.
				view.routeNameView.setText(String.format("   %s", route));
				if (VehicleTrackerActivity.this.activeVehicles.has(view.vehicleId)) {
					view.routeNameView.setCompoundDrawablesWithIntrinsicBounds(
							AppResources.DrawableRes.car_green_32, 0, 0, 0);
				} else {
					view.routeNameView.setCompoundDrawablesWithIntrinsicBounds(
							AppResources.DrawableRes.car_black_32, 0, 0, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * Every vehicle from the setup data, keyed by its id. parseBuses replaces it, and it is the
	 * source for vehicles, subscriptions and release.
	 */
	private JSONObject buses = new JSONObject();
	/**
	 * One listener instance is attached to every subscribed vehicle. The snapshot key is the
	 * vehicle id, and its value holds location entries under keys l1, l2 and so on.
	 */
	ValueEventListener vehicleLocationListener = new ValueEventListener() {

		@Override
		public void onCancelled(FirebaseError arg0) {

		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			String vehicleId = snapshot.getKey();
			@SuppressWarnings("unchecked")
			Map<String, Object> hmLocChain = snapshot.getValue(HashMap.class);
			Log.v("VehicleTrackerActivity", "mFirebaseVehiclesLocationChainListener onChildChanged " + vehicleId
					+ "hmLocChain " + hmLocChain);
			if (hmLocChain != null) {
				// Looks up keys "l1" up to "l" + size and forwards each one found, in numeric
				// order. For example, a map {l1, l2, x} has size 3, so it checks l1, l2 and l3,
				// and only two updates are sent because l3 is absent.
				for (int i = 0; i < hmLocChain.size(); i++) {
					if (hmLocChain.containsKey("l" + (i + 1))) {
						@SuppressWarnings("unchecked")
						Map<String, Object> hmLocation = (Map<String, Object>) hmLocChain.get("l" + (i + 1));
						mapManager.updateVehicle(vehicleId, hmLocation);
					}
				}
			}
		}

	};
	/**
	 * Receives arrival or exit events per vehicle. ti is the arrival time, si the stop id, rt the
	 * direction passed to setRoute, and tt the travel time.
	 */
	ValueEventListener arrivalExitListener = new ValueEventListener() {

		@Override
		public void onCancelled(FirebaseError arg0) {

		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			// The ETA is hidden first, so it only reappears if the estimate below turns out to be
			// for the selected vehicle and direction.
			etaView.setVisibility(View.GONE);
			String vehicleId = snapshot.getKey();
			Map<?, ?> hmArivalExitData = snapshot.getValue(HashMap.class);
			Log.v("VehicleTrackerActivity", "mArivalExitListener onChildChanged " + vehicleId + "hmArivalExitData "
					+ hmArivalExitData);
			if (hmArivalExitData != null) {
				// ti and tt must be present as Long values. A missing key fails when it is
				// unboxed, and any other type fails on the cast; neither is caught here.
				long arrivalTime = (Long) hmArivalExitData.get("ti");
				String stopId = (String) hmArivalExitData.get("si");
				String direction = (String) hmArivalExitData.get("rt");
				int travelTime = ((Long) hmArivalExitData.get("tt")).intValue();
				if (TimeFormatter.isValidTime(arrivalTime)) {
					// Uses the stopIds of the route currently drawn for the selected vehicle,
					// whichever vehicle the event came from.
					arrivalEstimator.setRoute(vehicleId, direction, stopIds);
					ArrivalInfo info = new ArrivalInfo(stopId, arrivalTime, travelTime);
					arrivalEstimator.updateEstimate(info, new DataCallback() {

						@Override
						public void onData(String vehicleId, String stopId, long arrivalTime) {
							// Estimates for other vehicles are dropped. compareTo returning 0
							// means the ids are equal strings.
							if (selectedVehicleId != null && vehicleId.compareTo(selectedVehicleId) == 0) {
								showEta(stopId, arrivalTime);
							}
						}

					});
				}
			}
		}

	};
	private ArrivalEstimator arrivalEstimator = new ArrivalEstimator();
	private String selectedVehicleId;

	private TextView txtConnecting;

	/**
	 * Login changes for vehicles outside subscribedVehicles are ignored. For listed vehicles it
	 * shows or hides the marker, updates activeVehicles, then refreshes the spinner rows and the
	 * single-route button so their icons follow.
	 */
	private LoginStateListener vehicleStatusListener = new LoginStateListener() {

		@Override
		public void onLoginStateChanged(String vehicleId, boolean online) {

			if (subscribedVehicles.containsKey(vehicleId)) {
				mapManager.trySetMarkerVisible(vehicleId, online);
				if (online) {
					try {
						activeVehicles.put(vehicleId, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					activeVehicles.remove(vehicleId);
				}
				vehicleAdapter.notifyDataSetChanged();
				updateVehicleSpinner();
			}
		}

	};

	/**
	 * Registered by authenticate once connected. On failure it only hides the progress UI and
	 * warns, which stops the start-up chain.
	 */
	private SetupListener setupDataListener = new SetupListener() {

		@Override
		public void onSetupFailed(String error) {
			hideConnecting();
			DialogUtils.showAlertDialog(activity, getString(StringRes.Warning),
					getString(StringRes.FailedToRetreiveVehicleList), 0, null);
		}

		@Override
		public void onSetupLoaded(String jsonString) {
			Log.v("VehicleTrackerActivity", "onSetupDataRecieved " + jsonString);

			parseBuses(jsonString);

			// mapManager needs the vehicle details before the location step calls addVehicle.
			mapManager.setVehicleInfo(buses);
			showConnecting(StringRes.Locating);
			// The answer arrives in vehicleListListener, which continues the start-up chain.
			VtlibHelper.getServerClient().loadLocation(vehicleListListener);
			// A route loaded later only triggers a redraw when it belongs to the selected vehicle,
			// because only that vehicle's overlays are on the map.
			VtlibHelper.getServerClient().setRouteListener(new RouteListener() {

				@Override
				public void onRouteLoaded(String vehicleId, int routeMode) {
					if (selectedVehicleId != null && selectedVehicleId.compareTo(vehicleId) == 0) {
						updateTrackingMode();
					}
				}

			});

		}

	};

	/**
	 * Receives the first locations of all vehicles and finishes start-up. Ids missing from buses
	 * are ignored, and a malformed entry only skips that vehicle.
	 */
	private LocationListener vehicleListListener = new LocationListener() {

		@Override
		public void onLocationError(String error) {
			DialogUtils.showAlertDialog(activity, getString(StringRes.NetworkError),
					getString(StringRes.FailedToLocateVehicle), 0, null);
			hideConnecting();
		}

		@Override
		public void onLocationLoaded(JSONObject hmVehiclesLocation) {
			Iterator<String> it = hmVehiclesLocation.keys();
			while (it.hasNext()) {
				String vehicleId = it.next();
				try {
					JSONObject locationList = hmVehiclesLocation.getJSONObject(vehicleId);

					if (VehicleTrackerActivity.this.buses.has(vehicleId)) {
						JSONObject busData = VehicleTrackerActivity.this.buses.getJSONObject(vehicleId);
						updateVehicleLocation(vehicleId, busData, locationList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The list must exist before the spinner, the login subscription, the selection and
			// subscribeVehicles run, since all of them read vehicles or subscribedVehicles.
			buildVehicleList();
			updateVehicleSpinner();
			vehicleAdapter.notifyDataSetChanged();
			hideConnecting();
			VtlibHelper.getServerClient().subscribeLoginStates(vehicleStatusListener);
			// selectedVehicleId may already hold the ZOOMTO extra or the saved last selection from
			// onCreate. It is tried before falling back to the first vehicle.
			if (selectedVehicleId == null) {
				selectFirstVehicle();
			} else {
				selectVehicleById(selectedVehicleId);
			}
			subscribeVehicles();
		}

	};

	/**
	 * Called when the location client connects. Updates start at once if fine location is granted;
	 * otherwise both location permissions are requested with code 200, which
	 * onRequestPermissionsResult handles.
	 */
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				locationHelper.requestUpdates();
			} else {
				String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION };
				permissionHelper.requestPermissions(PERMISSIONS_LOCATION, 200);
			}
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}
	};

	// Called whenever an Intent with the action "event_zoom_to_vehcle" is
	// broadcast locally.
	private BroadcastReceiver tripZoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("ZOOMTO");
			Log.d("receiver", "Got message: " + message);
			// Moving the spinner makes its item listener run selectVehicle when the position
			// changes, and focusVehicle then centres the map on that vehicle.
			selectSpinnerItem(message);
			mapManager.focusVehicle(message);
		}
	};
	/**
	 * Ids of the vehicles in vehicles, used as a set. It decides which vehicles get location and
	 * alert listeners and whose login changes are acted on.
	 */
	private HashMap<String, Boolean> subscribedVehicles = new HashMap<>();

	/**
	 * Returns null for a null or empty list, and callers store that null as is. A stop without
	 * numeric lat or lng is skipped, not fatal. The line is clickable and drawn at z-index 100.
	 */
	private Polyline createPolyline(List<JSONObject> stops, float width, int borderColor) {
		Polyline polyline = null;
		PolylineOptions line = new PolylineOptions();
		if (stops != null && stops.size() != 0) {
			ArrayList<LatLng> points = new ArrayList<>();
			for (int i = 0; i < stops.size(); i++) {
				JSONObject stop = stops.get(i);
				try {
					double lat = stop.getDouble("lat");
					double lng = stop.getDouble("lng");
					LatLng wp = new LatLng(lat, lng);
					points.add(wp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			line.addAll(points);
			line.width(width);
			line.color(borderColor);
			polyline = this.map.addPolyline(line);
			polyline.setClickable(true);
			polyline.setZIndex(100.0f);
		}
		return polyline;
	}

	/**
	 * Adds stop markers to the map and returns them, clearing stopIds and markerIndex first. The
	 * number prefix counts every tagged stop, marked or not. For example, for [tagged type-0 "A",
	 * tagged type-1 "B"], B's marker is titled "2. B". When drawVehicleRoute draws both directions
	 * it calls this for the drop stops first, so stopIds and markerIndex end up holding only the
	 * pickup route.
	 */
	private List<Marker> createMarkers(List<JSONObject> stops) {
		List<Marker> markers = new ArrayList<>();
		if (stops != null && stops.size() != 0) {
			Marker marker;
			stopIds.clear();
			this.markerIndex = new HashMap<>();
			int label = 1;
			for (int i = 0; i < stops.size(); i++) {
				marker = null;
				JSONObject stop = stops.get(i);
				try {
					double lat = stop.getDouble("lat");
					double lng = stop.getDouble("lng");
					// A stop without a type counts as 0, a plain route point that gets no marker.
					int stopType = stop.has("type") ? stop.getInt("type") : 0;
					LatLng wp = new LatLng(lat, lng);
					MarkerOptions options = null;
					String stopName = null;
					if (stop.has("tag")) {
						// The label grows for every tagged stop, even ones that get no marker
						// below.
						stopName = label + ". " + stop.getString("tag");
						label++;
					}
					switch (stopType) {
					case 0: // just a point
						break;
					case 1: // start
						options = new MarkerOptions();
						// Start, end and pickup/drop stops only get a marker and an entry in
						// stopIds when they carry a tag.
						if (stopName != null) {
							String stopId = stop.getString("id");
							options.position(wp).anchor(0.5f, 1).icon(busStartIcon).title(stopName);
							marker = this.map.addMarker(options);
							stopIds.add(stopId);
						}

						break;
					case 2: // turn
						// Turn points are only drawn when debugging is on, and they never get a
						// title or a stopIds entry.
						if (VtlibHelper.debugEnabled) {
							options = new MarkerOptions();
							options.position(wp).anchor(0.5f, 0.5f).icon(turnIcon);
							marker = this.map.addMarker(options);
						}
						break;
					case 5: // end
						options = new MarkerOptions();
						if (stopName != null) {
							String stopId = stop.getString("id");
							options.position(wp).anchor(0.5f, 0.5f).icon(busDestIcon).title(stopName);
							marker = this.map.addMarker(options);
							stopIds.add(stopId);
						}
						break;
					case 3:
					case 4: // pickup / drop
						options = new MarkerOptions();
						if (stopName != null) {
							String stopId = stop.getString("id");
							// A stop matching the stored pickup or drop id for the selected
							// vehicle gets the highlighted pin.
							if ((dropPointId != null && dropPointId.compareTo(stopId) == 0)
									|| (pickupPointId != null && pickupPointId.compareTo(stopId) == 0)) {
								options.position(wp).anchor(0.5f, 0.5f).icon(myPickupDropIcon).title(stopName);
							} else {
								options.position(wp).anchor(0.5f, 0.5f).icon(pickupDropIcon).title(stopName);
							}
							marker = this.map.addMarker(options);
							stopIds.add(stopId);
						}
						break;
					}
					if (marker != null) {
						// The stored index points into the full stops list, including the points
						// that got no marker.
						this.markerIndex.put(marker, i);
						markers.add(marker);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return markers;
	}

	/**
	 * Type 1 removes the drop overlays and type 0 the pickup overlays; any other value removes
	 * nothing. The fields keep their references afterwards.
	 */
	private void clearRouteOverlays(int type) {
		if (type == 1) {
			if (this.otherPolyline != null) {
				this.otherPolyline.remove();
			}
			if (this.otherMarkers != null) {
				for (int i = 0; i < this.otherMarkers.size(); i++) {
					otherMarkers.get(i).remove();
				}
			}
		} else if (type == 0) {
			if (this.selectedPolyline != null) {
				this.selectedPolyline.remove();
			}
			if (this.selectedMarkers != null) {
				for (int i = 0; i < this.selectedMarkers.size(); i++) {
					selectedMarkers.get(i).remove();
				}
			}
		}
	}

	/**
	 * Connects with the given token behind a non-cancellable dialog. On success the setup listener
	 * carries on, on a network error the cached token is blanked, and on access denied it is kept.
	 */
	private void authenticate(String token) {
		this.progressDialog = ProgressDialog.show(this, getString(StringRes.PleaseWait),
				getString(StringRes.Authenticating), true);
		this.progressDialog.setCancelable(false);
		VtlibHelper.getServerClient().initializeConnection(userId, token, new ConnectionListener() {

			@Override
			public void onAccessDenied() {
				DialogUtils.showAlertDialog(VehicleTrackerActivity.this, getString(StringRes.Warning),
						getString(StringRes.AuthenticationFailed), 0, null);
				dismissProgressDialog();

			}

			@Override
			public void onConnected() {
				dismissProgressDialog();
				showConnecting(StringRes.Loading);
				VtlibHelper.getServerClient().setSetupListener(setupDataListener);

			}

			@Override
			public void onError() {
				DialogUtils.showAlertDialog(VehicleTrackerActivity.this, getString(StringRes.NetworkError),
						getString(StringRes.FailedToAuthenticate), 0, null);
				// An empty token is what onCreate treats as having none, so the next start fetches
				// a fresh one.
				VehicleTrackerActivity.this.preferences.putString("pref_connection_token" + gapnId, "");
				dismissProgressDialog();
			}

		});

	}

	/**
	 * Both directions are always summarised for the details screen. mode 1 draws the drop route in
	 * blue, mode 0 the pickup route in blue, and -1 draws both in gray.
	 */
	private void drawVehicleRoute(String vehicleId, int mode) {
		List<JSONObject> pickupStops = VtlibHelper.getServerClient().getRoute(vehicleId, 0);
		List<JSONObject> dropStops = VtlibHelper.getServerClient().getRoute(vehicleId, 1);
		collectStops(pickupStops, 0);
		collectStops(dropStops, 1);
		if (mode == 1) {
			if (dropStops != null && dropStops.size() > 0) {
				this.otherPolyline = createPolyline(dropStops, 12, Color.BLUE);
				this.otherMarkers = createMarkers(dropStops);
			}
		} else if (mode == 0) {
			if (pickupStops != null && pickupStops.size() > 0) {
				this.selectedPolyline = createPolyline(pickupStops, 12, Color.BLUE);
				this.selectedMarkers = createMarkers(pickupStops);
			}
		} else {
			if (dropStops != null && dropStops.size() > 0) {
				this.otherPolyline = createPolyline(dropStops, 12, Color.GRAY);
				this.otherMarkers = createMarkers(dropStops);
			}
			if (pickupStops != null && pickupStops.size() > 0) {
				this.selectedPolyline = createPolyline(pickupStops, 12, Color.GRAY);
				this.selectedMarkers = createMarkers(pickupStops);
			}
		}
	}

	/**
	 * Shows the arrival time only when the stop id's first letter matches the tracked direction
	 * ("p" for pickup, "d" for drop). For example, stop "p12" with trackingMode 0 is shown, while
	 * with -1 the view is left unchanged. arrivalTime is milliseconds since the epoch, formatted
	 * as a 12-hour local time, and stopId must not be empty.
	 */
	private void showEta(String stopId, long arrivalTime) {
		if (arrivalTime > 0) {
			String routePrefix = null;
			if (trackingMode == 0) {
				routePrefix = "p";
			} else if (trackingMode == 1) {
				routePrefix = "d";
			}
			if (routePrefix != null && stopId.substring(0, 1).compareTo(routePrefix) == 0) {
				Date d = new Date(arrivalTime);
				DateFormat f = new SimpleDateFormat("hh:mm a");
				f.setTimeZone(TimeZone.getDefault());
				String date = f.format(d);
				this.etaView.setVisibility(View.VISIBLE);
				this.etaView.setText(String.format("ETA: %s", date));
			}
		} else {
			// A zero or negative time means there is no estimate, so the ETA is hidden.
			etaView.setVisibility(View.GONE);
		}
	}

	/**
	 * Places a vehicle's marker from its highest-numbered entry, assuming keys l1 to ln run
	 * without gaps. For example, three entries read "l3". Nothing is drawn until onMapReady has
	 * set the map.
	 */
	private void updateVehicleLocation(String vehicleId, JSONObject busData, JSONObject locationList) {
		if (this.map != null) {
			if (locationList != null) {
				int max = locationList.length();
				String route;
				try {
					route = busData.getString("route");
				} catch (JSONException e) {
					// A bus without a route name still gets a marker, with an empty route.
					route = "";
					e.printStackTrace();
				}

				try {
					// the latest entry; each value may come under a short or a long key
					JSONObject locData = locationList.getJSONObject("l" + (max));
					// addVehicle only receives the short keys. A value missing under both of its
					// key forms is simply left out of the map.
					Map<String, Object> locationData = new HashMap<>();
					if (locData.has("o")) {
						locationData.put("o", locData.getDouble("o"));
					} else if (locData.has("lng")) {
						locationData.put("o", locData.getDouble("lng"));
					}

					if (locData.has("a")) {
						locationData.put("a", locData.getDouble("a"));
					} else if (locData.has("lng")) {
						locationData.put("a", locData.getDouble("lat"));
					}

					if (locData.has("y")) {
						locationData.put("y", locData.getDouble("y"));
					} else if (locData.has("acy")) {
						locationData.put("y", locData.getDouble("acy"));
					}

					if (locData.has("d")) {
						locationData.put("d", locData.getDouble("d"));
					} else if (locData.has("dir")) {
						locationData.put("d", locData.getDouble("dir"));
					}

					if (locData.has("s")) {
						locationData.put("s", locData.getDouble("s"));
					} else if (locData.has("spd")) {
						locationData.put("s", locData.getDouble("spd"));
					}

					if (locData.has("t")) {
						locationData.put("t", locData.getLong("t"));
					} else if (locData.has("tim")) {
						locationData.put("t", locData.getLong("tim"));
					}

					this.mapManager.addVehicle(vehicleId, route, locationData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds pickupStops (type 0) or dropStops (type 1) as {id, tag} objects for tagged start,
	 * pickup/drop and end stops. A null or empty list returns early and leaves the field as it
	 * was.
	 */
	private void collectStops(List<JSONObject> stops, int type) {
		int stopType;
		if (stops == null || stops.size() == 0) {
			return;
		}
		if (type == 0) {
			this.pickupStops = new JSONArray();
		}
		if (type == 1) {
			this.dropStops = new JSONArray();
		}
		for (int i = 0; i < stops.size(); i++) {
			// Reset on each pass, so a stop with an unreadable type counts as 0 and is skipped.
			stopType = 0;
			JSONObject stop = stops.get(i);
			try {
				if (stop.has("type")) {
					stopType = stop.getInt("type");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (stopType) {
			case 1:
			case 3:
			case 4:
			case 5:
				try {
					if (stop.has("tag")) {
						String tag = stop.getString("tag");
						String stopId = stop.getString("id");
						JSONObject buildJSON = new JSONObject();
						buildJSON.put("id", stopId);
						buildJSON.put("tag", tag);
						if (type == 0) {
							this.pickupStops.put(buildJSON);
						}
						if (type == 1) {
							this.dropStops.put(buildJSON);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	private void hideConnecting() {
		txtConnecting.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * index is a spinner position. loadPickupDropPoints must run before updateTrackingMode,
	 * because createMarkers reads those ids for icons. updateTrackingMode must run before
	 * showSelectedRoute, which needs trackingMode and the stopIds it fills.
	 */
	private void selectVehicle(int index) {
		try {
			this.selectedVehicle = this.vehicles.getJSONObject(index);
			this.selectedVehicleId = this.selectedVehicle.getString("id");
			this.mapManager.focusVehicle(this.selectedVehicleId);
			this.mapManager.selectVehicle(selectedVehicleId);
			loadPickupDropPoints();
			updateTrackingMode();
			showSelectedRoute();
			this.preferences.putString("pref_last_selected_vehicle_id" + gapnId, selectedVehicleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty string is ignored, and buses is only replaced once a "buses" array parses. Entries
	 * without an id are skipped, and a repeated id keeps the last entry.
	 */
	private void parseBuses(String jsonString) {
		if (jsonString.length() > 0) {
			try {
				JSONObject object = new JSONObject(jsonString);
				JSONArray buses = object.getJSONArray("buses");
				if (buses != null) {
					this.buses = new JSONObject();
					for (int i = 0; i < buses.length(); i++) {
						try {
							JSONObject bus = buses.getJSONObject(i);
							String id = bus.getString("id");
							this.buses.put(id, bus);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no vehicle is listed.
	 */
	private void selectFirstVehicle() {
		if (this.vehicles.length() > 0) {
			try {
				this.selectedVehicle = this.vehicles.getJSONObject(0);
				this.selectedVehicleId = this.selectedVehicle.getString("id");
				selectVehicleById(this.selectedVehicleId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showConnecting(int message) {
		txtConnecting.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		txtConnecting.setText(message);
	}

	/**
	 * With several vehicles, selection goes through the spinner, whose listener calls
	 * selectVehicle; an id not in the list changes nothing. With one vehicle the spinner is hidden
	 * and index 0 is selected whatever id was given.
	 */
	private void selectVehicleById(String vehicleId) {
		if (vehicleId == null || vehicleId.length() <= 0 || this.vehicles.length() == 0) {
			return;
		} else {
			if (this.vehicles.length() > 1) {
				selectSpinnerItem(vehicleId);
			} else {
				selectVehicle(0);
			}
		}
	}

	/**
	 * Attaches both listeners to listed vehicles and detaches them from all others, and shows or
	 * hides each marker to match.
	 */
	private void subscribeVehicles() {
		Iterator<String> it = this.buses.keys();
		while (it.hasNext()) {
			String vehicleId = it.next();
			if (this.subscribedVehicles.containsKey(vehicleId)) {
				mapManager.setVehicleVisible(vehicleId, true);
				VtlibHelper.getServerClient().addLocationListener(vehicleId, vehicleLocationListener);
				VtlibHelper.getServerClient().addAlertListener(vehicleId, arrivalExitListener);
			} else {
				mapManager.setVehicleVisible(vehicleId, false);
				VtlibHelper.getServerClient().removeLocationListener(vehicleId, vehicleLocationListener);
				VtlibHelper.getServerClient().removeAlertListener(vehicleId, arrivalExitListener);
			}

		}
	}

	/**
	 * Stops at the first matching id. An unknown id leaves the spinner where it was.
	 */
	private void selectSpinnerItem(String vehicleId) {
		for (int i = 0; i < this.vehicles.length(); i++) {
			try {
				JSONObject vehicleData = this.vehicles.getJSONObject(i);
				String id = vehicleData.getString("id");
				if (id.compareTo(vehicleId) == 0) {
					vehicleSpinner.setSelection(i);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the pair stored by onCreate from the PICKUPDROPPOINTS extra. The "{}" default sets
	 * nothing, and each field is only overwritten when its key is present.
	 */
	private void loadPickupDropPoints() {
		String pickupDropString = preferences.getString("pref_pickup_drop_point" + this.gapnId + selectedVehicleId,
				"{}");
		try {
			JSONObject pickupDropJSON = new JSONObject(pickupDropString);
			if (pickupDropJSON.has("pickuppointid")) {
				this.pickupPointId = pickupDropJSON.getString("pickuppointid");
			}
			if (pickupDropJSON.has("droppointid")) {
				this.dropPointId = pickupDropJSON.getString("droppointid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes both routes' overlays, then tracks pickup if the vehicle is inside its pickup
	 * schedule window, else drop, else neither. It redraws to match.
	 */
	private void updateTrackingMode() {
		this.pickupStops = null;
		this.dropStops = null;
		clearRouteOverlays(0);
		clearRouteOverlays(1);
		if (VtlibHelper.getServerClient().isWithinScheduleWindow(this.selectedVehicleId, 0)) {
			trackingMode = 0;
		} else if (VtlibHelper.getServerClient().isWithinScheduleWindow(this.selectedVehicleId, 1)) {
			trackingMode = 1;
		} else {
			trackingMode = -1;
		}
		drawVehicleRoute(selectedVehicleId, trackingMode);
	}

	/**
	 * Requests an ETA only while a direction is tracked and the user has a stored stop for that
	 * direction; the result goes through showEta.
	 */
	private void showSelectedRoute() {
		etaView.setVisibility(View.GONE);
		if (trackingMode != -1) {
			String pickupDropPointId;
			String routePrefix = "";
			if (trackingMode == 1) {
				routePrefix = "d";
				pickupDropPointId = this.dropPointId;
			} else {
				routePrefix = "p";
				pickupDropPointId = this.pickupPointId;
			}
			if (pickupDropPointId != null) {
				arrivalEstimator.setStopTag(pickupDropPointId);
				arrivalEstimator.setRoute(selectedVehicleId, routePrefix, this.stopIds);
				arrivalEstimator.requestEstimate(new DataCallback() {

					@Override
					public void onData(String vehicleId, String stopId, long arrivalTime) {
						showEta(stopId, arrivalTime);
					}

				});
			}
		}
	}

	/**
	 * No vehicles hides all three controls. One vehicle shows its route name on the button with an
	 * online or offline icon. Two or more show the spinner instead.
	 */
	private void updateVehicleSpinner() {
		if (routeNameButton != null && vehicleSpinner != null) {
			if (vehicles == null || vehicles.length() == 0) {
				routeNameButton.setVisibility(View.GONE);
				vehicleSpinner.setVisibility(View.GONE);
				driverDetailButton.setVisibility(View.GONE);
			} else if (vehicles.length() == 1) {
				routeNameButton.setVisibility(View.VISIBLE);
				vehicleSpinner.setVisibility(View.GONE);
				driverDetailButton.setVisibility(View.VISIBLE);
				JSONObject vd;
				try {
					vd = vehicles.getJSONObject(0);

					String vehicleId = vd.getString("id");
					String route = vd.getString("route");
					routeNameButton.setText(String.format("   %s", route));
					if (activeVehicles.has(vehicleId)) {
						routeNameButton.setCompoundDrawablesWithIntrinsicBounds(
								AppResources.DrawableRes.car_green_32, 0, 0, 0);
					} else {
						routeNameButton.setCompoundDrawablesWithIntrinsicBounds(
								AppResources.DrawableRes.car_black_32, 0, 0, 0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				routeNameButton.setVisibility(View.GONE);
				vehicleSpinner.setVisibility(View.VISIBLE);
				driverDetailButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With showOnly, the order follows that array and unknown ids are skipped. An id repeated
	 * there is listed twice but subscribed once: for example, ["3","9","3"] with only bus 3 known
	 * gives two rows for bus 3. Without showOnly, every bus is listed in the key order of buses.
	 */
	private void buildVehicleList() {
		this.subscribedVehicles.clear();
		this.vehicles = new JSONArray();
		if (this.showOnly != null) {
			for (int i = 0; i < this.showOnly.length(); i++) {
				String vehicleId;
				try {
					vehicleId = this.showOnly.getString(i);
					if (this.buses.has(vehicleId)) {
						JSONObject vd = this.buses.getJSONObject(vehicleId);
						this.vehicles.put(vd);
						this.subscribedVehicles.put(vehicleId, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {

			Iterator<String> it = this.buses.keys();
			while (it.hasNext()) {
				String vehicleId = it.next();
				try {
					JSONObject vd = this.buses.getJSONObject(vehicleId);
					this.vehicles.put(vd);
					this.subscribedVehicles.put(vehicleId, true);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void showMapTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Map Type");

		// Map types 1 to 4 map to list positions 0 to 3 in mapTypeNames. A map with type 0 gives
		// -1, so no item is checked.
		int checkedItemIndex = this.map.getMapType() - 1;

		builder.setSingleChoiceItems(mapTypeNames, checkedItemIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 1:
					VehicleTrackerActivity.this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case 2:
					VehicleTrackerActivity.this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
				case 3:
					VehicleTrackerActivity.this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				// Position 0 and anything unexpected fall back to the road map.
				default:
					VehicleTrackerActivity.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();

	}

	/**
	 * Runs once the map fragment is ready. It applies the traffic setting stored under the
	 * pref_gapn value, hands the map to mapManager and sets up the click handlers. The location
	 * client is only connected after this point.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		String gapn = preferences.getString("pref_gapn", "");

		boolean isDisableTraffic = preferences.getBoolean("pref_disable_traffic_on_map" + gapn, false);
		this.map.setTrafficEnabled(!isDisableTraffic);

		this.mapManager.setMap(this.map);
		this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				showMapTypeDialog();
			}

		});
		this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker arg0) {
				// mapManager resolves the marker to a vehicle id, and that vehicle is then
				// selected like a spinner choice.
				String vehicleId = mapManager.selectMarker(arg0);
				selectVehicleById(vehicleId);
				// Returning false keeps the map's default marker handling, which centres on the
				// marker and opens its info window.
				return false;
			}

		});
		locationHelper.connect();
	}

	@Override
	public void onBackPressed() {
		// Clearing activity tells onDestroy that the release has already been done.
		releaseVehicles();
		activity = null;
		super.onBackPressed();
	}

	/**
	 * Detaches the listeners from every known bus, not only the subscribed ones, then closes the
	 * server connection.
	 */
	private void releaseVehicles() {
		Iterator<String> it = this.buses.keys();
		while (it.hasNext()) {
			String vehicleId = it.next();
			VtlibHelper.getServerClient().removeLocationListener(vehicleId, vehicleLocationListener);
			VtlibHelper.getServerClient().removeAlertListener(vehicleId, arrivalExitListener);
		}
		VtlibHelper.getServerClient().disconnect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_vehicle_tracker);
		MapsInitializer.initialize(this.getApplicationContext());
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(AppResources.IdRes.map);
		ActivityHelper.init(this);
		permissionHelper = new PermissionHelper(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		preferences = new Preferences(getApplicationContext());
		// onMapReady runs later. Until then map is null and updateVehicleLocation places nothing.
		mapFragment.getMapAsync(this);
		timeView = (TextView) findViewById(AppResources.IdRes.txtTime);
		speedView = (TextView) findViewById(AppResources.IdRes.txtSpeed);
		etaView = (TextView) findViewById(AppResources.IdRes.txtETA);
		driverDetailButton = (Button) findViewById(AppResources.IdRes.btnDriverDetail);
		txtConnecting = (TextView) findViewById(AppResources.IdRes.txtConnecting);
		txtConnecting.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		vehicleSpinner = (Spinner) findViewById(AppResources.IdRes.spnVehicles);
		routeNameButton = (Button) findViewById(AppResources.IdRes.btnRouteName);
		locateMeButton = (Button) findViewById(AppResources.IdRes.btnLocateMe);
		progressBar = (ProgressBar) findViewById(AppResources.IdRes.progressConnecting);
		this.routeNameButton.setBackgroundColor(Color.TRANSPARENT);
		this.busStartIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bus_start);
		this.pickupDropIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.pickup_drop_pin);
		this.myPickupDropIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.my_pickup_drop_pin);
		this.busDestIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.bus_dest);
		this.turnIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.turn_pin);
		// Opens the details screen with the selected vehicle and any stop summaries. Nothing
		// happens before a vehicle is selected.
		this.driverDetailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (VehicleTrackerActivity.this.selectedVehicle != null) {
					Intent it = new Intent(VehicleTrackerActivity.this, RouteInfoActivity.class);
					it.putExtra("ExtraPersonDetail", VehicleTrackerActivity.this.selectedVehicle.toString());
					if (VehicleTrackerActivity.this.pickupStops != null) {
						it.putExtra("ExtraPickupStops", VehicleTrackerActivity.this.pickupStops.toString());
					}
					if (VehicleTrackerActivity.this.dropStops != null) {
						it.putExtra("ExtraDropStops", VehicleTrackerActivity.this.dropStops.toString());
					}
					it.putExtra("ExtraDriverId", VehicleTrackerActivity.this.selectedVehicleId);
					VehicleTrackerActivity.this.startActivity(it);
				}
			}
		});
		this.locateMeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a fix, the location client is connected again instead of moving the
				// camera.
				if (currentLocation != null) {
					if (myLocationMarker == null) {
						myLocationMarker = map.addMarker(new MarkerOptions().position(currentLocation)
								.icon(BitmapDescriptorFactory.fromResource(AppResources.DrawableRes.ride_seeker))
								.title(getString(AppResources.StringRes.YouAreHere)));
					} else {
						myLocationMarker.setPosition(currentLocation);
					}

					// Zoom level 15 frames the street around the user's position.
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15f));
				} else {
					locationHelper.connect();
				}
			}

		});
		setTitle("");
		Intent intent = getIntent();
		// Intent extras override the ids VtlibHelper supplies.
		if (intent.hasExtra("GAPN")) {
			this.gapnId = intent.getStringExtra("GAPN");
		} else {
			this.gapnId = VtlibHelper.getGapn();
		}

		if (intent.hasExtra("USERID")) {
			this.userId = intent.getStringExtra("USERID");
		} else {
			this.userId = VtlibHelper.getUserId();
		}

		this.showOnly = null;
		if (intent.hasExtra("SHOWONLY")) {
			String showOnlyString = intent.getStringExtra("SHOWONLY");

			try {
				// The extra must be a JSON array string. If it does not parse, showOnly stays null
				// and every vehicle is listed.
				this.showOnly = new JSONArray(showOnlyString);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		// Expects an object keyed by vehicle id with p and d stop ids. For example,
		// {"v1":{"p":"p3","d":"d7"}} stores {"pickuppointid":"p3","droppointid":"d7"} under
		// "pref_pickup_drop_point" + gapnId + "v1". An entry missing p or d ends the loop for the
		// remaining vehicles.
		if (intent.hasExtra("PICKUPDROPPOINTS")) {
			String pickupDropString = intent.getStringExtra("PICKUPDROPPOINTS");
			try {
				JSONObject pickupDropJSON = new JSONObject(pickupDropString);
				Iterator<String> it = pickupDropJSON.keys();
				while (it.hasNext()) {
					String vehicleId = it.next();
					JSONObject pickupDrop = pickupDropJSON.getJSONObject(vehicleId);
					String pickupPointId = pickupDrop.getString("p");
					String dropPointId = pickupDrop.getString("d");
					JSONObject store = new JSONObject();
					try {
						store.put("pickuppointid", pickupPointId);
						store.put("droppointid", dropPointId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					preferences.putString("pref_pickup_drop_point" + gapnId + vehicleId, store.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// ZOOMTO takes priority over the saved last selection. An empty saved value leaves the id
		// null, so the first vehicle is chosen later.
		if (intent.hasExtra("ZOOMTO")) {
			selectedVehicleId = intent.getStringExtra("ZOOMTO");
		} else {
			String id = preferences.getString("pref_last_selected_vehicle_id" + gapnId, "");
			if (id.length() > 0) {
				selectedVehicleId = id;
			}
		}
		MapsInitializer.initialize(this.getApplicationContext());
		this.mapManager = new VehicleMarkersManager();
		mapManager.setInfoViews(this.speedView, this.timeView);
		this.vehicleAdapter = new VehicleAdapter(getApplicationContext());
		locationHelper = new LocationTracker(this, connectionCallbacks, connectionFailedListener);
		// Location updates only refresh currentLocation; the marker moves when the locate-me
		// button is pressed.
		locationHelper.buildClient(new com.google.android.gms.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
			}
		});

		this.vehicleSpinner.setAdapter(this.vehicleAdapter);
		this.routeNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject vd;
				try {
					// This button is only visible with exactly one vehicle, so index 0 is that
					// vehicle.
					vd = vehicles.getJSONObject(0);
					selectedVehicle = vd;
					String selectedVehicleId = vd.getString("id");
					selectVehicleById(selectedVehicleId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		this.vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				selectVehicle(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.v("VehicleTrackerActivity", "onNothingSelected");
			}
		});
		// Without a cached token, it fetches one, caches it, then authenticates. With a cached
		// token, it authenticates at once and refreshes the cache in the background for the next
		// start.
		String token = this.preferences.getString("pref_connection_token" + gapnId, "");
		if (token.length() == 0) {
			progressDialog = ProgressDialog.show(this, getString(StringRes.PleaseWait),
					getString(StringRes.ConnectingToGAPN), true);
			progressDialog.setCancelable(false);
			VtlibHelper.getServerClient().fetchToken(gapnId, new TokenListener() {

				@Override
				public void onTokenFailed() {
					DialogUtils.showAlertDialog(VehicleTrackerActivity.this, getString(StringRes.NetworkError),
							getString(StringRes.FailedToAuthenticate), 0, null);
					dismissProgressDialog();
				}

				@Override
				public void onTokenReceived(String token) {
					dismissProgressDialog();
					VehicleTrackerActivity.this.preferences.putString("pref_connection_token" + gapnId, token);
					VehicleTrackerActivity.this.authenticate(token);

				}
			});
		} else {
			authenticate(token);
			VtlibHelper.getServerClient().fetchToken(gapnId, new TokenListener() {

				@Override
				public void onTokenFailed() {
					// failure is ignored here
				}

				@Override
				public void onTokenReceived(String token) {
					VehicleTrackerActivity.this.preferences.putString("pref_connection_token" + gapnId, token);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Back has already let go of the listeners and the connection, and cleared activity; any
		// other end of the screen does it here. The location client is let go in either case.
		if (activity != null) {
			releaseVehicles();
		}
		// The location client is disconnected here in both the Back case and any other path that
		// destroys the activity.
		if (locationHelper.apiClient != null) {
			locationHelper.apiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The zoom receiver only listens while the activity is in the foreground, matching the
		// registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tripZoomReceiver);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 200:
			// Only the first result is checked, which belongs to the fine-location permission
			// requested first in connectionCallbacks.
			this.permissionGranted = (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (this.permissionGranted) {
				locationHelper.requestUpdates();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens for local "event_zoom_to_vehcle" broadcasts carrying the vehicle id in the
		// ZOOMTO extra.
		LocalBroadcastManager.getInstance(this).registerReceiver(tripZoomReceiver,
				new IntentFilter("event_zoom_to_vehcle"));
	}
}
