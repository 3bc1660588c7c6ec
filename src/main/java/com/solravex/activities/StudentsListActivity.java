/*
 * Loads transport routes and shows their students as thumbnails. A server setup callback fills a
 * searchable route grid in the drawer. Picking a route shows its students from the local cache, or
 * fetches them from the server when no cache entry exists. An import action walks every route in
 * order: it caches each student list under a prefs key built from the "pref_gapn" value and the
 * route id, posts each student to the server, and then sends a publish-all request. NFC tags read
 * while the activity is in front become hex ids that are handed to the thumbnails fragment. The
 * callbacks share the fields allRoutes, routesById, filteredRoutes and importIndex.
 */
package com.solravex.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solravex.adapters.RouteAdapter;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.StateListener;
import com.solravex.connector.StatusListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.fragments.StudentThumbnailsFragment;
import com.solravex.text.TextHighlighter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsListActivity extends AppCompatActivity {
	private static final String TAG = StudentsListActivity.class.getSimpleName();
	private DrawerLayout drawerLayout;
	PendingIntent pendingIntent;
	private NfcAdapter nfcAdapter;
	private StudentThumbnailsFragment thumbnailsFragment;
	private String photoBaseUrl;
	/**
	 * Value of the "pref_gapn" pref, loaded in onCreate; it sits between "pref_students_list" and
	 * the route id in every cache key, so lists cached under different values stay apart.
	 */
	private String keyPrefix;
	private ProgressDialog progressDialog;
	/**
	 * Route objects keyed by their "id"; rebuilt together with allRoutes in busListCallback and
	 * used to turn a route id into its name.
	 */
	private HashMap<String,JSONObject> routesById = new HashMap<>();
	private RouteAdapter busAdapter = null;
	/**
	 * Latest route search text, reused as the adapter highlight when the route list is reloaded.
	 */
	private String searchQuery = "";
	/**
	 * Created while the activity is constructed, so posted runnables run on the activity's thread;
	 * the import chain advances through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Index of the next route the import will fetch; reset to 0 by the import menu action and
	 * incremented before each request is sent.
	 */
	private int importIndex = 0;
	private JSONArray allRoutes = new JSONArray();
	/**
	 * Routes shown in the drawer grid; grid positions index into this array, so selectRoute must
	 * read it rather than allRoutes. Null until the first setup load or search.
	 */
	private JSONArray filteredRoutes;

	// Imports the student list of one route per run, then reposts itself for the next route
	private Runnable importRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Incrementing here means importIndex already names the following route when a
				// response arrives, so the checks below compare it with the route count. With no
				// routes, or a route lacking "id", the outer catch ends the chain without
				// publishing.
				JSONObject busObj = allRoutes.getJSONObject(importIndex++);
				final String busId = busObj.getString("id");
				showImportProgress(busId);
				TheApp.getServerApi().getStudentList(busId,
						new Response.Listener<String>() {
							@Override
							public void onResponse(final String response) {
								dismissProgress();
								try {
									JSONObject jsonResponse = new JSONObject(response);
									JSONArray studentList = jsonResponse.getJSONArray("students");
									// Names are title-cased in place, so the copy cached below
									// stores the normalised names.
									for (int j = 0; j < studentList.length(); j++) {
										JSONObject studentObj = studentList.getJSONObject(j);
										String name = studentObj.getString("n");
										name = toTitleCase(name);
										studentObj.put("n", name);
									}

									jsonResponse.put("students", studentList);
									String basePhotoUrl = "";
									if (jsonResponse.has("pBaseUrl")) {
										basePhotoUrl += unescapeUrl(jsonResponse.getString("pBaseUrl"));
									}

									if (studentList != null) {
										AppPrefs prefs = TheApp.getPrefs();
										// The whole response, with pBaseUrl as received, is cached
										// under the same key that loadStudents and
										// refreshStudentList read.
										prefs.save("pref_students_list" + keyPrefix + busId, jsonResponse.toString());
										StudentsListActivity.this.publishStudents(busId, basePhotoUrl, studentList);
										StudentsListActivity.this.refreshStudentList();
									}

									// On every outcome (success, bad JSON or network error) the
									// code either queues the next route or, after the last one,
									// publishes everything, so only one student-list request is in
									// flight at a time.
									if (importIndex < allRoutes.length()) {
										handler.post(importRunnable);
									} else {
										publishAll();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									// A malformed response skips caching this route but still
									// continues the chain.
									if (importIndex < allRoutes.length()) {
										handler.post(importRunnable);
									} else {
										publishAll();
									}
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError requestError) {
								dismissProgress();
								Snackbar.make(StudentsListActivity.this.thumbnailsFragment.getView(),
										getString(R.string.NetworkError) + "\n " + getString(R.string.FailedToLoadStudentList),
										Snackbar.LENGTH_LONG).show();

								// A failed request likewise only loses this route.
								if (importIndex < allRoutes.length()) {
									handler.post(importRunnable);
								} else {
									publishAll();
								}
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Prepends photoBaseUrl to each unescaped "p" and stores the route name under "r";
	 * fetchStudents must set photoBaseUrl first. A student missing "p" is logged and left out.
	 */
	private List<JSONObject> prefixPhotoUrls(final JSONArray studentList, String routeName) {
		List<JSONObject> students = new ArrayList<>();
		if (studentList != null) {
			for (int i = 0; i < studentList.length(); i++) {
				try {
					JSONObject student = studentList.getJSONObject(i);
					String relativePhotoUrl = unescapeUrl(student.getString("p"));
					student.put("p", photoBaseUrl + relativePhotoUrl);
					student.put("r", routeName);
					students.add(student);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return students;
	}

	/**
	 * Builds thumbnail records from a cached response, using that response's own pBaseUrl rather
	 * than the photoBaseUrl field. The objects are parsed fresh from the stored string on each
	 * call, so the prefix is never applied twice. A missing "students" array gives an empty list.
	 */
	private List<JSONObject> collectStudents(JSONObject response, String routeName) {
		List<JSONObject> studentList = new ArrayList<>();
		try {
			JSONArray jStudentList = response.getJSONArray("students");
			String basePhotoUrl = "";
			if (response.has("pBaseUrl")) {
				basePhotoUrl += response.getString("pBaseUrl");
			}

			if (jStudentList != null) {
				for (int i = 0; i < jStudentList.length(); i++) {
					try {
						JSONObject student = jStudentList.getJSONObject(i);
						String relativePhotoUrl = unescapeUrl(student.getString("p"));
						student.put("r", routeName);
						student.put("p", basePhotoUrl + relativePhotoUrl);
						studentList.add(student);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return studentList;
	}

	/**
	 * Per-student record with short keys: n name, i route id, r route name, p photo URL, c
	 * contact, s schedule. A null schedule leaves no "s" key, since org.json's put removes a key
	 * given null.
	 */
	private JSONObject buildStudentJson(String name, String rId, String route, String photoUrl, String contact, JSONObject schedule) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("n", name);
			obj.put("i", rId);
			obj.put("r", route);
			obj.put("p", photoUrl);
			obj.put("c", contact);
			obj.put("s", schedule);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * The title shows the publishing state until the postParents callback restores it and reports
	 * the outcome in a dialog.
	 */
	private void publishAll() {
		setTitle(R.string.Publishing);
		TheApp.getServerApi().postParents(
				new StateListener() {
					@Override
					public void onSuccess() {
						setTitle(R.string.StudentsList);
						DialogUtils.showAlertDialog(StudentsListActivity.this, "", getString(R.string.PublishingDone), 0, null);
					}

					@Override
					public void onFailure() {
						setTitle(R.string.StudentsList);
						DialogUtils.showAlertDialog(StudentsListActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToPublish), 0, null);
					}
				});
	}

	private void selectRoute(int pos) {
		try {
			JSONObject route = filteredRoutes.getJSONObject(pos);
			String routeId = route.getString("id");
			setTitle(route.getString("route"));

			drawerLayout.closeDrawer(GravityCompat.START);
			loadStudents(routeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached through onNewIntent. The tag id bytes become lowercase hex without zero padding:
	 * bytes 0x04, 0xA1 give "4 a1 ", then "4a1" once the spaces are removed.
	 */
	private void handleNfcIntent(final Intent intent) {
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag == null) {
				Toast.makeText(getApplicationContext(), "NULL TAG", Toast.LENGTH_SHORT).show();
			} else {
				String rId = "";
				byte[] tagId = tag.getId();
				for (int i = 0; i < tagId.length; i++) {
					rId += Integer.toHexString(tagId[i] & 0xFF) + " ";
				}

				rId = rId.replace(" ", "");
				// The hex string built above is the id passed to assignTag.
				thumbnailsFragment.assignTag(rId);
			}
		}
	}

	/**
	 * A route without a "route" field leaves the title unchanged.
	 */
	private void showImportProgress(final String routeId) {
		JSONObject route = routesById.get(routeId);
		try {
			String routeName = route.getString("route");
			setTitle(getString(R.string.Importing) + " " + routeName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each student with a non-empty "m" and "d" is posted as {regNo: record} under their mobile
	 * number, one request per student, without waiting for earlier ones. Success is ignored, and a
	 * failure shows a snackbar with the record. A student missing "m", "n", "d" or "p" is skipped
	 * by the inner catch; a route without "route" skips all its students.
	 */
	private void publishStudents(final String routeId, final String basePhotoUrl, final JSONArray studentList) {
		JSONObject route = routesById.get(routeId);
		try {
			String routeName = route.getString("route");
			for (int j = 0; j < studentList.length(); j++) {
				try {
					JSONObject studentObj = studentList.getJSONObject(j);
					String mobile = studentObj.getString("m");
					String name = studentObj.getString("n");
					String regNo = studentObj.getString("d");
					String photoUrl = basePhotoUrl + unescapeUrl(studentObj.getString("p"));

					if (!mobile.isEmpty() && !regNo.isEmpty()) {
						String contactNo = "";
						JSONObject schedule = null;
						if (studentObj.has("c")) {
							contactNo += studentObj.getString("c");
						}
						if (studentObj.has("s")) {
							schedule = studentObj.getJSONObject("s");
						}

						final JSONObject studentJson = new JSONObject();
						studentJson.put(regNo, buildStudentJson(name, routeId, routeName, photoUrl, contactNo, schedule));

						TheApp.getServerApi().postParent(mobile, studentJson,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(final JSONObject response) {
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(final VolleyError requestError) {
										Snackbar.make(StudentsListActivity.this.thumbnailsFragment.getView(),
												getString(R.string.NetworkError) + "\n " + getString(R.string.FailedToPublish) + " " + studentJson.toString(),
												Snackbar.LENGTH_LONG).show();
									}
								});

						Log.v("StudentsListActivity", mobile + ": " + studentJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the dialog last shown by onCreate or fetchStudents, if any.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Keeps a route when TextHighlighter.containsAllWords matches the query against its "route",
	 * "busno" or "desc". A route missing any of those fields throws before the test and is
	 * dropped, even for an empty query.
	 */
	private void filterRoutes(String query) {
		filteredRoutes = new JSONArray();
		for (int i = 0; i < allRoutes.length(); i++) {
			try {
				JSONObject route = allRoutes.getJSONObject(i);
				String name = route.getString("route");
				String regNo = route.getString("busno");
				String desc = route.getString("desc");
				if (query.length() > 0) {
					if (TextHighlighter.containsAllWords(name, query)) {
						filteredRoutes.put(route);
					} else if (TextHighlighter.containsAllWords(regNo, query)) {
						filteredRoutes.put(route);
					} else if (TextHighlighter.containsAllWords(desc, query)) {
						filteredRoutes.put(route);
					}
				} else {
					filteredRoutes.put(route);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registered in onCreate. A setup response replaces allRoutes and routesById with fresh
	 * containers, skipping routes without "id", then fills the grid and rebuilds the thumbnails
	 * from cache.
	 */
	private StatusListener busListCallback = new StatusListener() {
		@Override
		public void onSetupLoaded(final String response) {
			try {
				dismissProgress();
				JSONArray busArray;
				JSONObject jsonResponse = new JSONObject(response);
				busArray = jsonResponse.getJSONArray("buses");
				allRoutes = new JSONArray();
				routesById = new HashMap<>();
				for (int i = 0; i < busArray.length(); i++) {
					try {
						JSONObject routeObj = busArray.getJSONObject(i);
						String busId = routeObj.getString("id");
						routesById.put(busId, routeObj);
						allRoutes.put(routeObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Starts from the unfiltered list even if a search is typed, while the typed text
				// is still passed as the highlight.
				filterRoutes("");
				busAdapter.setRoutes(filteredRoutes);
				busAdapter.setHighlight(searchQuery);
				busAdapter.notifyDataSetChanged();

				// Must run after allRoutes is filled, since cached lists are looked up per route.
				refreshStudentList();
			} catch (JSONException e) {
				DialogUtils.showAlertDialog(StudentsListActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToRetreiveVehicleList), 0, null);
				dismissProgress();
				e.printStackTrace();
			}
		}

		@Override
		public void onSetupFailed(final String s) {
			DialogUtils.showAlertDialog(StudentsListActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToRetreiveVehicleList), 0, null);
			dismissProgress();
		}
	};

	/**
	 * An empty or all-space name gives "". Otherwise the name is lower-cased,
	 * then its first letter and each letter after a space are upper-cased. For example, "  aNNE
	 * marie " becomes "Anne Marie". Trimming drops trailing spaces, so the i + 1 lookup stays
	 * inside the string.
	 */
	private String toTitleCase(String name) {
		name = name.toLowerCase().trim();
		if (name.isEmpty()) {
			return name;
		}
		String ret = "" + Character.toUpperCase(name.charAt(0));
		for (int i = 1; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == ' ') {
				ret += " " + Character.toUpperCase(name.charAt(i + 1));
				i++;
			} else {
				ret += ch;
			}
		}

		return ret;
	}

	/**
	 * Shows the cached students of every route in allRoutes order. A route with no cache entry
	 * adds nothing, a corrupt entry is skipped, and nothing is fetched from the server.
	 */
	private void refreshStudentList() {
		List<JSONObject> studentList = new ArrayList<>();
		AppPrefs prefs = TheApp.getPrefs();
		for (int i = 0; i<allRoutes.length(); i++) {
			try {
				JSONObject route = allRoutes.getJSONObject(i);
				String routeId = route.getString("id");
				String value = prefs.load("pref_students_list" + keyPrefix + routeId, "");
				if (value.length() > 0) {
					JSONObject response = new JSONObject(value);
					studentList.addAll(collectStudents(response, getRouteName(routeId)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		thumbnailsFragment.setStudents(studentList);
	}

	private SearchView.OnQueryTextListener routeQueryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String query) {

			searchQuery = query;
			if (query.length() > 0) {
				filterRoutes(query);
			} else {
				// An empty query shows allRoutes itself, not a copy, and unlike filterRoutes it
				// keeps routes missing name, busno or desc.
				filteredRoutes = allRoutes;
			}

			// The highlight changes only when something matches, so an empty result keeps the
			// previous highlight.
			if (filteredRoutes != null && filteredRoutes.length() > 0) {
				busAdapter.setHighlight(searchQuery);
			}
			busAdapter.setRoutes(filteredRoutes);
			busAdapter.notifyDataSetChanged();

			// Returning false lets the SearchView run its default handling.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String arg0) {
			return false;
		}
	};

	/**
	 * The toolbar search filters student thumbnails, while the drawer's SearchView filters routes.
	 */
	private SearchView.OnQueryTextListener studentQueryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String query) {
			thumbnailsFragment.setFilter(query);
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String arg0) {
			return false;
		}
	};

	/**
	 * Warns when the device has no NFC or it is off, offering the NFC settings screen. The pending
	 * intent targets this activity with SINGLE_TOP, so a scanned tag arrives through onNewIntent
	 * instead of starting a new instance.
	 */
	private void setupNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		View view = findViewById(android.R.id.content);
		if (nfcAdapter == null) {
			Snackbar.make(view, "Nfc Unavaialble", Snackbar.LENGTH_LONG)
					.setActionTextColor(Color.WHITE)
					.show();
			// NFC Unavailable
		} else if (!nfcAdapter.isEnabled()) {
			Snackbar.make(view, "Nfc Disabled", Snackbar.LENGTH_INDEFINITE)
					.setAction("Turn On", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 234);
						}
					})
					.setActionTextColor(Color.WHITE)
					.show();
		}

		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	/**
	 * A cached list is shown first. With no entry or unparsable JSON the method falls back to
	 * fetchStudents, which does not write the cache, so only an import fills it.
	 */
	private void loadStudents(String routeId) {
		AppPrefs prefs = TheApp.getPrefs();
		String value = prefs.load("pref_students_list" + keyPrefix + routeId, "");
		String name = getRouteName(routeId);
		if (value.length() > 0) {
			try {
				JSONObject response = new JSONObject(value);
				thumbnailsFragment.setStudents(collectStudents(response, name));
			} catch (JSONException e) {
				e.printStackTrace();
				fetchStudents(routeId);
			}
		} else {
			fetchStudents(routeId);
		}
	}

	/**
	 * Returns "" when the route has no "route" field.
	 */
	private String getRouteName(String routeId) {
		JSONObject route = routesById.get(routeId);
		String name = "";
		try {
			name += route.getString("route");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}

	private void initViews() {
		thumbnailsFragment = (StudentThumbnailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragStudentThumbnails);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		toggle.syncState();
		drawerLayout.addDrawerListener(toggle);

		SearchView searchView = drawerLayout.findViewById(R.id.widSearchBox);
		GridView busList = drawerLayout.findViewById(R.id.gridBusList);

		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setOnQueryTextListener(routeQueryListener);

		busAdapter = new RouteAdapter(getApplicationContext());
		try {
			busList.setAdapter(busAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The click position indexes filteredRoutes, the array the adapter was given.
		busList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				selectRoute(i);
			}
		});
	}

	/**
	 * Undoes only these encodings: "img%2F12.jpg" becomes "img/12.jpg" and a JSON-escaped "\/"
	 * becomes "/"; other percent codes stay.
	 */
	private String unescapeUrl(String url) {
		url = url.replace("%3A", ":");
		url = url.replace("%2F", "/");
		url = url.replace("\\/", "/");
		return url;
	}

	/**
	 * Shows a cancelable progress dialog until the request returns. It then stores the response's
	 * unescaped pBaseUrl in photoBaseUrl, or "" without one, before prefixPhotoUrls reads that
	 * field.
	 */
	private void fetchStudents(String routeId) {
		progressDialog = ProgressDialog.show(StudentsListActivity.this,
				getString(R.string.PleaseWait),
				getString(R.string.LoadingStudentsList), true);
		progressDialog.setCancelable(true);

		TheApp.getServerApi().getStudentList(routeId,
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						dismissProgress();
						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONArray studentArray = jsonObject.getJSONArray("students");
							if (jsonObject.has("pBaseUrl")) {
								photoBaseUrl = jsonObject.getString("pBaseUrl");
								photoBaseUrl = unescapeUrl(photoBaseUrl);
							} else {
								photoBaseUrl = "";
							}

							if (studentArray != null) {
								thumbnailsFragment.setStudents(prefixPhotoUrls(studentArray, getRouteName(routeId)));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError requestError) {
						dismissProgress();
						DialogUtils.showAlertDialog(StudentsListActivity.this,
								getString(R.string.NetworkError),
								getString(R.string.FailedToLoadStudentList),
								0, null);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_students_list);

		// Must be loaded before any cache key is built.
		keyPrefix = TheApp.getPrefs().load("pref_gapn", "");
		initViews();
		setupNfc();

		// Dismissed by busListCallback once the route list arrives or fails.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(StudentsListActivity.this,
					getString(R.string.PleaseWait),
					getString(R.string.LoadingVehiclesDetail), true);
			progressDialog.setCancelable(true);
		}
		// Undone in onDestroy.
		TheApp.getServerApi().setSetupListener(busListCallback);

		// Known tags from the server go to the fragment; errors are ignored.
		TheApp.getServerApi().getNfc(
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					thumbnailsFragment.addTags(response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError requestError) {
				}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_menu_students_list, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(studentQueryListener);
		return true;
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		TheApp.getServerApi().removeSetupListener(busListCallback);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNfcIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_create_fake_student:
				Intent intent = new Intent(this, AddStudentActivity.class);
				// The route list travels to the next screen as a JSON string.
				intent.putExtra("ExtraRoutes", allRoutes.toString());
				startActivity(intent);
				break;
			case R.id.action_publish:
				publishAll();
				break;
			case R.id.action_import:
				// Restarts from the first route; the runnable chains itself through the rest.
				importIndex = 0;
				handler.post(importRunnable);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch must be off before the activity leaves the foreground; onResume
		// turns it back on.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Null filters and tech lists catch every tag, delivered as ACTION_TAG_DISCOVERED, the
			// only action handleNfcIntent accepts.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}
}
