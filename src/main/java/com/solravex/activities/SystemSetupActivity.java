/*
 * Lets an administrator view and edit a fleet setup as tabbed lists of buses, users and, for admin
 * type 2, admins, then commit it or revert it. Setup JSON comes from the server API's setup
 * listener, an Excel report or a URL the user types in. Each of these paths ends in
 * applySetupData, which gives each array and its enabled flag to the tab fragment at a fixed
 * position. The public setters setBuses, setUsers and setAdmins replace the arrays that Commit
 * sends and show the Revert/Commit bar. Commit uploads the data, sets each bus's signal, and posts
 * a trimmed copy to an optional export URL.
 */
package com.solravex.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solravex.adminconsole.R;
import com.solravex.adminconsole.AdminPagerAdapter;
import com.solravex.app.TheApp;
import com.solravex.connector.StatusListener;
import com.solravex.fragments.UsersListFragment;
import com.solravex.app.AppPrefs;
import com.solravex.dialog.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemSetupActivity extends AppCompatActivity {
	private ViewPager viewPager;
	private AdminPagerAdapter pagerAdapter;
	private ProgressDialog progressDialog;
	private UsersListFragment adminsFragment = null;
	private UsersListFragment usersFragment = null;
	private UsersListFragment busesFragment = null;
	private LinearLayout buttonLayout;
	private AppPrefs prefs;
    /**
     * Working copies of the three lists. Commit sends whatever these hold, so they change only
     * through applySetupData or the public setters.
     */
    private JSONArray users;
    private JSONArray buses;
    private JSONArray admins;

    /**
     * The flags start true. They are overwritten only when the setup JSON carries the matching
     * abcd, abct or abca key, or when a setter is called.
     */
    boolean adminsEnabled = true;
    boolean usersEnabled = true;
    boolean busesEnabled = true;
	/**
	 * Stays 0 when the launching intent has no AdminType extra. Only the value 2 adds the admins
	 * tab and brings the admins fields into loading and Commit.
	 */
	private int adminType;

	private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Filters whichever tab is showing, so typing on the buses tab filters buses, and the
			// result is stored in usersFragment. Returning false leaves default handling to the
			// SearchView.
			usersFragment = (UsersListFragment) pagerAdapter.getCurrentFragment();
			if (usersFragment != null) {
				usersFragment.setFilter(newText);
			}
			return false;
		}
	};

	/**
	 * Every loading and publishing path shares this one dialog field. Nulling it makes a repeat
	 * call, such as onBackPressed after a response has arrived, do nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Applies the Excel report the same way as server setup data, then shows the Revert/Commit bar
	 * so the imported lists can be committed or reverted.
	 */
	private Response.Listener<JSONObject> excelListener = new Response.Listener<JSONObject> () {
		@Override
		public void onResponse(JSONObject response) {
			dismissProgress();
			applySetupData(response);
			buttonLayout.setVisibility (View.VISIBLE);
		}
	};

	/**
	 * Created while the activity is constructed, so it posts to the main thread. It is used only
	 * to defer adding the ExtraAddVehicle entry.
	 */
	Handler handler = new Handler ();
	/**
	 * POSTs the stored gapn to the given URL and expects a setup JSON object back. Unlike the
	 * initial load, this progress dialog can be cancelled. A reply that is not a JSON object shows
	 * a data-error alert, and any Volley failure shows a network-error alert.
	 */
	private void loadFromUrl (final String url) {
		progressDialog = ProgressDialog.show(SystemSetupActivity.this, getString(R.string.PleaseWait), getString(R.string.LoadingVehiclesDetail), true);
		progressDialog.setCancelable(true);
		StringRequest req = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						dismissProgress();
						try {
							JSONObject jsonSetup = new JSONObject(response);
							applySetupData(jsonSetup);
							buttonLayout.setVisibility (View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.DataError), getString(R.string.ReceivedInvalidData), 0, null);
						}
					}
                },
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissProgress();
						DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToLoad), 0, null);
					}
				}
				) {

			@Override
			protected Map<String, String> getParams () {
				Map<String,String> postVars = new HashMap<String,String>();
				postVars.put ("gapn", prefs.load ("pref_gapn", ""));
				return postVars;
			}
		};
		TheApp.getRequests().add(req);
	}

	/**
	 * Registered with the server API in onCreate and removed in onDestroy. Either callback
	 * dismisses the blocking Loading dialog. A reply that is not JSON is only logged, and this
	 * path leaves the Revert/Commit bar untouched.
	 */
	private StatusListener setupListener = new StatusListener () {
		@Override
		public void onSetupLoaded (String response) {
			dismissProgress();
			try {
				JSONObject jsonSetup = new JSONObject(response);
				// The server's lists are kept for the tabs, which reload them on Revert.
				prefs.save("pref_vehicle_list", jsonSetup.optString("buses"));
				prefs.save("pref_users_list", jsonSetup.optString("users"));
				prefs.save("pref_admins_list", jsonSetup.optString("admins"));
				applySetupData(jsonSetup);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onSetupFailed (String failReason) {
			dismissProgress();
			DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToRetreiveSetupData), 0, null);
		}
	};

	/**
	 * Each list is read in its own try block, so a missing or malformed buses array still lets
	 * users and admins load. getJSONArray throws when a key is absent or is not an array, which
	 * skips that tab's setData; the has() checks stop a missing flag from doing the same.
	 * Fragments are fetched by position (0 buses, 1 users, 2 admins) and given the type codes 3, 1
	 * and 2.
	 */
	private void applySetupData (JSONObject jsonSetup) {
		try {
			buses = jsonSetup.getJSONArray("buses");
			if (jsonSetup.has ("abcd")) {
				busesEnabled = jsonSetup.getBoolean ("abcd");
			}
			busesFragment = (UsersListFragment) pagerAdapter.getItem(0);
			if (busesFragment != null) {
				busesFragment.setData(3, buses, busesEnabled);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			users = jsonSetup.getJSONArray("users");
			if (jsonSetup.has ("abct")) {
				usersEnabled = jsonSetup.getBoolean ("abct");
			}
			usersFragment = (UsersListFragment) pagerAdapter.getItem(1);
			if (usersFragment != null) {
				usersFragment.setData(1, users, usersEnabled);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the three-tab adapter built for admin type 2 has a position 2.
		if (adminType == 2) {
			try {
				admins = jsonSetup.getJSONArray("admins");
				if (jsonSetup.has ("abca")) {
					adminsEnabled = jsonSetup.getBoolean ("abca");
				}
				adminsFragment = (UsersListFragment) pagerAdapter.getItem(2);
				if (adminsFragment != null) {
					adminsFragment.setData(2, admins, adminsEnabled);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any call marks the setup as changed by showing the Revert/Commit bar. setUsers and setAdmins
	 * follow the same contract.
	 */
	public void setBuses (JSONArray buses, boolean enabled) {
		this.buses = buses;
		busesEnabled = enabled;
		buttonLayout.setVisibility(View.VISIBLE);
    }

	/**
	 * Opens the editor with request code 2, which onActivityResult routes to updateBus with the
	 * returned index. Type 3, the code applySetupData gives the buses tab, gets the full editor;
	 * any other type sets ExtraShowOnlyPersonDetail.
	 */
	public void startVehicleEditor (JSONObject busData, int index, int type) {
		Intent intent = new Intent(SystemSetupActivity.this, ConfigureVehicleActivity.class);
		intent.putExtra("ExtraPersonDetail", busData.toString());
		intent.putExtra("ExtraPersonIndex", index);
		if (type != 3) {
			intent.putExtra("ExtraShowOnlyPersonDetail", true);
		}
		startActivityForResult(intent, 2);
	}

    public void setUsers (JSONArray users, boolean enabled) {
		this.users = users;
		usersEnabled = enabled;
		buttonLayout.setVisibility(View.VISIBLE);
    }

    public void setAdmins (JSONArray admins, boolean enabled) {
		this.admins = admins;
		adminsEnabled = enabled;
		buttonLayout.setVisibility(View.VISIBLE);
    }

	private void updateBus (JSONObject vehicle, final int index) {
		// Writes into whichever tab is current when the result arrives, not into a fixed position.
		busesFragment = (UsersListFragment) pagerAdapter.getCurrentFragment();
		if (busesFragment != null) {
			busesFragment.replaceItem (vehicle, index);
		}
	}

	private void addUser (JSONObject user) {
		// Adds to whichever tab is current. Used for request code 1 results and for the
		// ExtraAddVehicle entry.
		usersFragment = (UsersListFragment) pagerAdapter.getCurrentFragment();
		if (usersFragment != null) {
			usersFragment.addItem(user);
		}
	}

	private void exportSetup (final JSONObject setupData) {
		String gapn = prefs.load ("pref_gapn","");
		// The key is the prefix with gapn appended; for gapn g7 it reads
		// pref_api_int_setup_export_urlg7. With no URL stored, nothing is sent.
		final String url = prefs.load ("pref_api_int_setup_export_url" + gapn, "");
		if (url.length() > 0) {
			StringRequest req = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A successful reply is ignored. A failure names the URL in the alert.
							DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToSubmit) + " to " + url, 0, null);
						}
					}
			) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> postVars = new HashMap<String, String>();
					postVars.put("gapn", prefs.load("pref_gapn", ""));
					postVars.put("data", setupData.toString());
					return postVars;
				}
			} ;
		TheApp.getRequests().add(req);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, including a cancel, are dropped. Code 2 comes from
		// startVehicleEditor and code 1 from the add-vehicle menu item. A detail string that fails
		// to parse is only logged.
		if (resultCode == RESULT_OK) {
			String personDetails = data.getStringExtra("ExtraPersonDetail");
			switch (requestCode) {
				case 2:
					try {
						JSONObject vehicle = new JSONObject(personDetails);
						// Defaults to -1 when the extra is absent, which skips the update.
						int index = data.getIntExtra ("ExtraPersonIndex", -1);
						if (index >= 0) updateBus (vehicle, index);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						JSONObject user = new JSONObject(personDetails);
						addUser(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Closes a progress dialog that is still open before the activity finishes.
		dismissProgress();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_layout);

		prefs = new AppPrefs (getApplicationContext());

		Intent intent = getIntent();

		if (intent.hasExtra("AdminType")) {
			adminType = intent.getIntExtra("AdminType", 0);
		}

		// Three tabs only for admin type 2; otherwise only buses and users.
		if (adminType == 2) {
			pagerAdapter = new AdminPagerAdapter(getSupportFragmentManager(), 3);
		} else {
			pagerAdapter = new AdminPagerAdapter(getSupportFragmentManager(), 2);
		}
		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter (pagerAdapter);
		// Every tab stays built, so its edits are kept and Revert reaches each one.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		buttonLayout = (LinearLayout) findViewById(R.id.layoutRevertCommit);

		Button btnRevert = (Button) findViewById (R.id.btnRevert);
		Button btnCommit = (Button) findViewById (R.id.btnCommit);
		

		btnRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDialog(SystemSetupActivity.this, getString(R.string.Confirmation),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reverting asks each built tab to refresh, and hiding the bar
								// marks the setup as unchanged.
								UsersListFragment f = (UsersListFragment) pagerAdapter.getItem (1);
								if (f != null) f.refresh ();
								f = (UsersListFragment) pagerAdapter.getItem (0);
								if (f != null) f.refresh ();
								// the admins tab exists only for admin type 2
								if (adminType == 2) {
									f = (UsersListFragment) pagerAdapter.getItem (2);
									if (f != null) f.refresh ();
								}
								buttonLayout.setVisibility(View.GONE);
							}
						});
			}
		});
		btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDialog(SystemSetupActivity.this, getString(R.string.Confirmation),
						new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String gapn = prefs.load ("pref_gapn", "");

								// With no stored gapn, confirming Commit sends nothing.
								switch (gapn.length()) {
									case 0: break;
									default:
										// Each put is guarded on its own so one failure cannot
										// drop the rest. With org.json, putting a null array
										// removes the key instead of throwing.
										final JSONObject setupData = new JSONObject ();
										try {
											setupData.put ("buses", buses);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										try {
											setupData.put ("users", users);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// admins and its flag are sent only with the three-tab
										// layout.
										if (adminType == 2) {
											try {
												setupData.put ("admins", admins);
												setupData.put ("abca", adminsEnabled);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										try {
											setupData.put ("abct", usersEnabled);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										try {
											setupData.put ("abcd", busesEnabled);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										try {
											setupData.put ("gapn", gapn);
										} catch (JSONException e) {
											e.printStackTrace ();
										}

										Log.v("SystemSetupActivity", "SetupData" + setupData.toString());

										// Not cancelable, so it stays until uploadVehicles reports
										// success or failure.
										progressDialog = ProgressDialog.show(SystemSetupActivity.this, getString(R.string.PleaseWait), getString(R.string.Publishing), true);
										progressDialog.setCancelable(false);

										// Signals are pushed bus by bus before the upload and do
										// not depend on its outcome. A non-empty sgn is set, and
										// an empty one clears the signal with null. A bus that
										// lacks sgn or id throws inside the try and is skipped,
										// and the loop goes on to the next bus.
										if (buses != null) {
											for (int i = 0; i < buses.length(); i++) {
												JSONObject bus;
												try {
													bus = buses.getJSONObject(i);
													String sgn = bus.getString("sgn");
													final String busId = bus.getString("id");
													if (sgn != null && "".compareTo(sgn) != 0) {
														TheApp.getServerApi().setSignal(busId, sgn);
													}
													else {
														TheApp.getServerApi().setSignal(busId, null);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}

										TheApp.getServerApi().uploadVehicles(setupData, new Response.Listener<JSONObject> () {
											@Override
											public void onResponse (JSONObject response) {
												try {
													// The bar is hidden and syncSetupData is called only
													// when the reply has a timestamp. Without one the
													// bar stays visible, and the dialog is dismissed
													// either way.
													long timestamp = response.getLong("timestamp");
													buttonLayout.setVisibility(View.GONE);
													TheApp.getServerApi().syncSetupData(timestamp, buses);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												dismissProgress();
											}
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												dismissProgress();
												DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToPublish), 0, null);
											}
										});

										// This runs after uploadVehicles has been handed the same
										// object. exportSetup then posts it without gapn or pwd,
										// and sends gapn as its own POST field.
										if (setupData.has ("gapn")) setupData.remove ("gapn");
										if (setupData.has ("pwd")) setupData.remove ("pwd");

										exportSetup (setupData);
										break;
								}
							}
						});
			}
		});

		// Either setupListener callback dismisses this dialog.
		progressDialog = ProgressDialog.show(SystemSetupActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading), true);
		progressDialog.setCancelable(false);
		TheApp.getServerApi().setSetupListener(setupListener);

		if (intent.hasExtra("ExtraAddVehicle")) {
			String vehicle = intent.getStringExtra ("ExtraAddVehicle");
			try {
				final JSONObject jsonVehicle = new JSONObject(vehicle);
				// The entry is added 200 ms later on the main thread, after onCreate has returned.
				// addUser skips it if no tab is current by then. JSON that cannot be parsed is
				// only logged.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						addUser (jsonVehicle);
					}
				}, 200);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_menu_setup, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) item.getActionView();
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to fullscreen extract mode in
		// landscape.
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(searchListener);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		// Unregistering stops the server API from calling back into the destroyed activity.
		TheApp.getServerApi().removeSetupListener(setupListener);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean rv;
		switch (item.getItemId()) {
			case R.id.action_add_vehicle:
				Intent intent = new Intent (this, ConfigureVehicleActivity.class);
				// Position 0 is buses, so from the users or admins tab the editor opens in
				// person-only mode. Request code 1 routes the result to addUser.
				if (pagerAdapter.getCurrentPosition() > 0) {
					intent.putExtra("ExtraShowOnlyPersonDetail", true);
				}
				startActivityForResult(intent, 1);
				rv = true;
				break;

			case R.id.action_load_excel:
                String gapn = prefs.load ("pref_gapn","");
				// Without a stored gapn, the Excel item is consumed but does nothing.
				if (gapn.length() > 0) {
					TheApp.getServerApi().getExcelReport(gapn, excelListener, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							DialogUtils.showAlertDialog(SystemSetupActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToLoad), 0, null);
						}
					});
				}
				rv = true;
				break;

			case R.id.action_load_url:
				final EditText urlInput = new EditText(this);
				gapn = prefs.load ("pref_gapn", "");
				// Prefills the field with the import URL saved for this gapn. Whatever the field
				// holds when the user confirms is loaded, and it is not saved back.
				urlInput.setText (prefs.load ("pref_api_int_setup_import_url" + gapn, ""));
				DialogUtils.showViewDialog(this, getString(R.string.EnterUrl), urlInput, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = urlInput.getText().toString();
						loadFromUrl(url);
					}
				}, getString (R.string.load));
				rv = true;
				break;

			default:
				rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}
}
