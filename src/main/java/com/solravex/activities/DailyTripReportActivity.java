/*
 * Shows a daily trip report for one vehicle, split into Pickup and Drop pages held in a two-tab
 * pager. On start it registers a listener with the server API for the vehicle list and shows a
 * progress dialog. When the list arrives it fills a searchable grid in the side drawer and opens
 * the drawer. Picking a vehicle sets driverId and routeName and asks the visible page to load that
 * vehicle's trip for selectedDate. The date can be changed through the toolbar's previous/next
 * items and the date button, and each change reloads the visible page with the same driverId. The
 * send item builds an HTML report from the visible page and hands it to ReportMailerActivity.
 */
package com.solravex.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;

import com.solravex.adapters.RouteAdapter;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.StatusListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.fragments.DatePickerFragment;
import com.solravex.fragments.TripReportFragment;
import com.solravex.fragments.UsersListFragment;
import com.solravex.text.TextHighlighter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyTripReportActivity extends AppCompatActivity {

	/**
	 * allBuses starts empty and is replaced by each vehicle list response; filteredBuses stays
	 * null until the first filterBuses call and is the array the grid shows, so grid positions
	 * index into it.
	 */
	JSONArray allBuses = new JSONArray(), filteredBuses;
	private FragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	TripReportFragment currentFragment;
	/**
	 * Filled lazily by getItem, one slot per pager position, so the tab listener can reach a page
	 * the pager has already created.
	 */
	Fragment fragments[] = new Fragment[2];
	private AppPrefs appPrefs;
	private ProgressDialog progressDialog;
	private DrawerLayout drawerLayout;

	private UsersListFragment pickupList = null;
	private UsersListFragment dropList = null;
	private String[] pageTitles = { "Pickup", "Drop" };

	private String driverId, routeName;

	RouteAdapter busListAdapter = null;

	private DatePickerFragment datePicker;
	/**
	 * Epoch milliseconds including time of day; it starts at the current time and date changes
	 * keep that time of day.
	 */
	private long selectedDate;
	/**
	 * Static and assigned only in onCreateOptionsMenu; updateDateButton writes its text.
	 */
	private static Button dateButton;

	@Override
	public void onBackPressed() {
		// A back press first goes to the visible page; if cancelLoading reports true, the press is
		// consumed and the screen stays.
		if (currentFragment != null && currentFragment.cancelLoading())
			return;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_daily_trip_layout);
		appPrefs = new AppPrefs(getApplicationContext());

		Intent intent = getIntent();

		/* setup viewpager */
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {

				// A page is built only once per position; driverId and routeName are copied into
				// its arguments at that moment, so they may still be null if no vehicle was picked
				// yet.
				Fragment fragment = fragments[position];
				if (fragment == null) {
					Bundle args = new Bundle();
					args.putString("ArgDriverId", driverId);
					args.putString("ArgRouteName", routeName);
					switch (position) {
					case 0:
						// Position 0 gets route type 0 and pairs with the "Pickup" title; position
						// 1 gets 1 and pairs with "Drop".
						args.putInt("ArgRouteType", 0);
						fragment = new TripReportFragment();
						fragment.setArguments(args);
						break;
					case 1:
						args.putInt("ArgRouteType", 1);
						fragment = new TripReportFragment();
						fragment.setArguments(args);
						break;
					}
					fragments[position] = fragment;
				}
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return pageTitles[position];
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				// The pager calls this for the page it shows, which keeps currentFragment pointing
				// at the visible TripReportFragment for the menu, date and vehicle handlers.
				if (currentFragment != object)
					currentFragment = (TripReportFragment) object;
				super.setPrimaryItem(container, position, object);
			}

		};

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				/*
				 * auto load if already selected vehicle from drawer menu; on a swipe this runs
				 * before the pager has set the new page as primary, so take the tab's page
				 */
				currentFragment = (TripReportFragment) fragments[tab.getPosition()];
				// The slot is null when the pager has not built that page yet; that page then
				// loads only when a later event calls loadTrip on it.
				if (currentFragment != null)
					currentFragment.loadTrip(driverId, selectedDate);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		datePicker = new DatePickerFragment();
		datePicker.setOnDateSetListener(dateSetListener);
		selectedDate = Calendar.getInstance().getTimeInMillis();

		/* create menubar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// The drawer is opened automatically once the vehicle list arrives, so closing it
				// without having picked a vehicle ends the activity.
				if (driverId == null || driverId.isEmpty()) {
					/* no need of staying */
					finish();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawerToggle.syncState();
		drawerLayout.addDrawerListener(drawerToggle);

		SearchView searchBox;
		GridView busGrid = null;
		searchBox = (SearchView) drawerLayout.findViewById(R.id.widSearchBox);
		busGrid = (GridView) drawerLayout.findViewById(R.id.gridBusList);
		// Stops the keyboard from switching to full-screen extract mode while typing a search.
		searchBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchBox.setOnQueryTextListener(queryListener);

		busListAdapter = new RouteAdapter(getApplicationContext());

		try {
			busGrid.setAdapter(busListAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		busGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				/* send driverId to fragment */
				try {
					// position comes from the grid whose adapter holds filteredBuses, so the same
					// index selects the tapped vehicle; a missing "id" or "route" key skips the
					// remaining steps.
					JSONObject bus = filteredBuses
							.getJSONObject(position);
					driverId = bus.getString("id");
					routeName = bus.getString("route");
					setRouteTitle(routeName);

					drawerLayout.closeDrawer(GravityCompat.START);

					if (currentFragment != null) {
						// Reloads only the visible page; the other page reloads when its tab is
						// selected.
						currentFragment.loadTrip(driverId, selectedDate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		/* call solravex server for vehicle list */
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this,
					getString(R.string.PleaseWait),
					getString(R.string.LoadingVehiclesDetail), true);
			progressDialog.setCancelable(true);
		}

		// Paired with removeSetupListener in onDestroy; the response arrives in
		// vehicleListCallback.
		TheApp.getServerApi().setSetupListener(vehicleListCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.action_menu_arival_departure_report,
				menu);

		// The menu item's action view is the button, so the date shows in the toolbar instead of
		// as a plain menu item.
		dateButton = (Button) MenuItemCompat.getActionView(menu
				.findItem(R.id.btnSelectDate));

		updateDateButton();
		dateButton
				.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.calendar, 0,
						0, 0);

		dateButton.setBackgroundResource(R.drawable.btn_background);
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* launch datePickerDialog */
				datePicker.setDate(selectedDate);
				// The picker starts at selectedDate and reports the choice through
				// dateSetListener.
				datePicker.show(getSupportFragmentManager(), "Select Date");

			}
		});

		return true;
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null)
			progressDialog.dismiss();
		TheApp.getServerApi().removeSetupListener(vehicleListCallback);
		super.onDestroy();
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Starting from the current time and overwriting only year, month and day keeps the
			// current time of day; monthOfYear is zero-based like Calendar.MONTH, so March arrives
			// as 2.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			selectedDate = cal.getTimeInMillis();
			updateDateButton();

			if (currentFragment != null)
				currentFragment.loadTrip(driverId, selectedDate);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_prev:

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(selectedDate);
			// Calendar carries across month and year ends, so going back one day from the 1st of
			// March lands on the last day of February.
			cal.add(Calendar.DATE, -1);
			selectedDate = cal.getTimeInMillis();
			updateDateButton();

			/* notify current active fragment to load new data */
			if (currentFragment != null)
				currentFragment.loadTrip(driverId, selectedDate);

			break;

		case R.id.action_next:

			cal = Calendar.getInstance();
			cal.setTimeInMillis(selectedDate);
			cal.add(Calendar.DATE, 1);
			selectedDate = cal.getTimeInMillis();
			updateDateButton();

			/* notify current active fragment to load new data */
			if (currentFragment != null)
				currentFragment.loadTrip(driverId, selectedDate);

			break;

		case R.id.action_send_report:

			if (currentFragment != null) {
				String reportTitle;
				// A route type of "d" gives the Drop title; any other value gives Pickup, so a
				// subject reads like "Drop <route> trip report : ".
				if (currentFragment.getRouteType().compareTo("d") == 0)
					reportTitle = getString(R.string.Drop);
				else
					reportTitle = getString(R.string.Pickup);

				String subject;
				subject = (reportTitle + " " + routeName + " trip report : ");

				String reportBody = currentFragment.buildReportHtml(
						reportTitle, routeName);

				Intent i = new Intent(this, ReportMailerActivity.class);
				i.putExtra("report_body", reportBody);
				i.putExtra("report_subject", subject);
				startActivity(i);
			}

			break;
		default:
			// Items not handled above go to the default handling, which decides the return value.
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	private void updateDateButton() {

		Date d = new Date(selectedDate);
		// Two lines on the button: a leading space, two-digit day and month abbreviation in the
		// default locale, then the four-digit year on the next line.
		SimpleDateFormat df = new SimpleDateFormat(" ddMMM\nyyyy");
		df.setTimeZone(TimeZone.getDefault());

		dateButton.setText(df.format(d));
	}

	/* Drawer Layout */

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {

			/* perform client side vehicle lookup */
			searchQuery = newText;
			// An empty query shows every entry that has route, busno and desc, as the list shows
			// when it arrives.
			if (newText.length() > 0)
				filterBuses(newText);
			else
				filterBuses("");

			// When nothing matches, the adapter shows the empty list, so no stale row can be
			// tapped. Returning false leaves default SearchView handling in place.
			if (filteredBuses == null)
				return false;

			// The highlight text is passed with the list so the adapter can mark matches of the
			// current query.
			busListAdapter.setRoutes(filteredBuses);
			busListAdapter.setHighlight(searchQuery);
			busListAdapter.notifyDataSetChanged();
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
	};
	private String searchQuery = "";

	private StatusListener vehicleListCallback = new StatusListener() {

		@Override
		public void onSetupLoaded(String busesListResponse) {

			try {

				dismissProgress();
				JSONObject busesData;

				busesData = new JSONObject(busesListResponse);

				// A missing or non-array "buses" key, like an unparsable response, goes to the
				// catch below and shows the network error.
				JSONArray buses = busesData.getJSONArray("buses");
				allBuses = new JSONArray();

				for (int i = 0; i < buses.length(); i++) {
					try {
						JSONObject bus = buses.getJSONObject(i);
						/* skip entries without an id */
						bus.getString("id");
						allBuses.put(bus);
					} catch (JSONException ex) {
						ex.printStackTrace();
						continue;
					}
				}

				// Each new list is shown unfiltered, while the highlight still uses whatever query
				// was last typed.
				filterBuses("");
				busListAdapter.setRoutes(filteredBuses);
				busListAdapter.setHighlight(searchQuery);
				busListAdapter.notifyDataSetChanged();

				/* Open drawer layout */
				drawerLayout.openDrawer(GravityCompat.START);

			} catch (JSONException e1) {

				DialogUtils

						.showAlertDialog(DailyTripReportActivity.this,
								getString(R.string.NetworkError),
								getString(R.string.FailedToRetreiveVehicleList),
								0, null);

				dismissProgress();

				e1.printStackTrace();
			}
		}

		@Override
		public void onSetupFailed(String reason) {

			// reason is not shown; every failure gets the same fixed message.
			DialogUtils.showAlertDialog(DailyTripReportActivity.this,
					getString(R.string.NetworkError),
					getString(R.string.FailedToRetreiveVehicleList), 0, null);

			dismissProgress();
		}
	};

	/**
	 * Keeps an entry when any of route, bus number or description passes containsAllWords.
	 * Until the vehicle list arrives allBuses is empty, so nothing is kept.
	 */
	private void filterBuses(String constraint) {
		// The else-if chain adds each entry at most once and keeps the order of allBuses; an entry
		// missing route, busno or desc throws before any put and is dropped even for an empty
		// constraint.
		filteredBuses = new JSONArray();

		for (int i = 0; i < allBuses.length(); i++) {
			try {

				JSONObject bus = allBuses.getJSONObject(i);

				String routeName = bus.getString("route");
				String busno = bus.getString("busno");
				String busdesc = bus.getString("desc");

				if (constraint.length() > 0) {

					if (TextHighlighter.containsAllWords(routeName, constraint))
						filteredBuses.put(bus);

					else if (TextHighlighter.containsAllWords(busno, constraint))
						filteredBuses.put(bus);

					else if (TextHighlighter.containsAllWords(busdesc,
							constraint))
						filteredBuses.put(bus);
				} else {
					filteredBuses.put(bus);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void dismissProgress() {
		// Any exception from dismiss is discarded so the callback goes on; the field keeps its
		// reference, so a later call dismisses the same dialog again.
		if (progressDialog != null)
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
	}

	private void setRouteTitle(String title) {
		Spannable spannable = new SpannableString(title);
		// Shrinks the whole route name to 60% of the normal title size.
		spannable.setSpan(new RelativeSizeSpan(0.60f), 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(spannable);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
