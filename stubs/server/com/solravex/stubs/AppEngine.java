// Replacement of the App Engine services (https://<aeid>.appspot.com/ and https://<asid>.appspot.com/): admin/, excel/, pps/, routes/, vees/, rbsl/, parents/, send2vt/, alert/.
package com.solravex.stubs;

import com.firebase.client.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.solravex.stubs.Backends.LOCK;
import static com.solravex.stubs.Backends.key;

/**
 * Both App Engine hosts share one store, kept by GAPN. gut's rule: usertype is 3 when the id is in the
 * setup's admins, else 2 when it is a vehicle (buses), else 1 when it is in users, else 0; abca, abct and
 * abcd are the setup's flags. So the console (C1: abca || usertype == 3) lets admins in, and the tracker
 * (C2: abct || usertype >= 1) every listed id.
 */
final class AppEngine {
	private AppEngine() {
	}

	static void handle(Backends.Call c) throws IOException, JSONException {
		String svc = c.path.replaceAll("^/+", "");
		boolean post = c.method.equals("POST");
		switch (svc) {
			case "admin":
				if (post) {
					JSONObject req = c.json();
					c.ok(new JSONObject().put("timestamp", storeSetup(req.getString("gapn"), req, Backends.stamp())));
				} else if ("gsd".equals(c.q("service"))) {
					c.ok(setup(c.q("gapn")));
				} else if ("gut".equals(c.q("service"))) {
					c.ok(userType(c.q("gapn"), c.q("id")));
				} else {
					c.notFound();
				}
				return;
			case "excel": {
				JSONObject sheet;
				synchronized (LOCK) {
					sheet = Backends.sheets.get(c.q("gapn"));
				}
				if (sheet == null) {
					c.notFound();
				} else {
					c.ok(sheet);
				}
				return;
			}
			case "pps":
				if (post) {
					JSONObject req = c.json();
					synchronized (LOCK) {
						Backends.photos.put(req.getString("id"), Base64.getMimeDecoder().decode(req.getString("img")));
					}
					c.ok(new JSONObject().put("status", "OK").put("id", req.getString("id")));
				} else {
					byte[] img;
					synchronized (LOCK) {
						img = Backends.photos.get(c.q("id"));
					}
					if (img == null) {
						c.send(404, "text/plain", new byte[0]);
					} else {
						c.send(200, "image/jpeg", img);
					}
				}
				return;
			case "routes":
				if (post) {
					long t = Backends.stamp();
					synchronized (LOCK) {
						storeRoute(c.json(), t);
					}
					c.ok(new JSONObject().put("timestamp", t));
				} else {
					JSONObject r = route(c.q("gapn"), c.q("id"), c.q("type"));
					if (r == null) {
						c.notFound();
					} else {
						c.ok(r);
					}
				}
				return;
			case "vees":
				c.ok(new JSONObject().put("stops", c.q("date") == null
						? events(c.q("gapn"), c.q("id"), c.q("type"))
						: stopTimes(c.q("gapn"), c.q("id"), c.q("type"), c.q("date"))));
				return;
			case "rbsl": {
				JSONArray stops;
				synchronized (LOCK) {
					stops = Backends.recorded.get(key(c.q("gapn"), c.q("id"), dir(c.q("type")), c.q("date")));
				}
				c.ok(new JSONObject().put("stops", stops == null ? new JSONArray() : stops));
				return;
			}
			case "parents":
				if (post) {
					c.ok(parents(c.json()));
					return;
				}
				break;
			case "send2vt":
			case "alert":
				if (post) {
					JSONObject req = c.json();
					Backends.post(svc, req);
					c.ok(new JSONObject().put("status", "OK").put("id", Backends.posts(svc).size()));
					return;
				}
				break;
			default:
				break;
		}
		c.notFound();
	}

	/** "d" for the drop route ("d" or "1"), "p" for the pick-up route. */
	static String dir(String type) {
		return "d".equals(type) || "1".equals(type) ? "d" : "p";
	}

	/**
	 * Keeps buses, users, admins and the abca/abct/abcd flags that the request carries (what it leaves out
	 * stays), with the given timestamp, and mirrors the buses to Firebase Data/Vehicles as {buses}.
	 */
	static long storeSetup(String gapn, JSONObject req, long timestamp) throws JSONException {
		JSONObject buses;
		String fbid;
		synchronized (LOCK) {
			JSONObject s = Backends.setups.get(gapn);
			s = s == null ? new JSONObject() : s;
			for (String k : new String[] {"buses", "users", "admins", "abca", "abct", "abcd"}) {
				if (req.has(k)) {
					s.put(k, req.get(k));
				}
			}
			for (String k : new String[] {"buses", "users", "admins"}) {
				if (!s.has(k)) {
					s.put(k, new JSONArray());
				}
			}
			s.put("timestamp", timestamp);
			Backends.setups.put(gapn, s);
			buses = new JSONObject().put("buses", new JSONArray(s.getJSONArray("buses").toString()));
			JSONObject a = Backends.accounts.get(gapn);
			fbid = a == null ? Backends.FBID : a.getString("fbid");
		}
		Database.set("https://" + fbid + ".firebaseio.com/" + gapn + "/Data/Vehicles", Backends.plain(buses));
		return timestamp;
	}

	/** gsd: the stored setup, {} when the GAPN has none. */
	static JSONObject setup(String gapn) throws JSONException {
		synchronized (LOCK) {
			JSONObject s = Backends.setups.get(gapn);
			return new JSONObject(s == null ? "{}" : s.toString());
		}
	}

	static JSONObject userType(String gapn, String id) throws JSONException {
		JSONObject s = setup(gapn);
		int type = listed(s, "admins", id) ? 3 : listed(s, "buses", id) ? 2 : listed(s, "users", id) ? 1 : 0;
		return new JSONObject().put("usertype", type).put("abca", s.optBoolean("abca")).put("abct", s.optBoolean("abct"))
				.put("abcd", s.optBoolean("abcd"));
	}

	private static boolean listed(JSONObject setup, String list, String id) throws JSONException {
		JSONArray a = setup.optJSONArray(list);
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.getJSONObject(i).optString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** Keeps {id, type, route, alerts, places, gapn} under gapn|id|type; callers hold LOCK. */
	static void storeRoute(JSONObject req, long timestamp) throws JSONException {
		int type = "d".equals(dir(req.getString("type"))) ? 1 : 0;
		JSONObject r = new JSONObject().put("type", type).put("route", req.optJSONArray("route") == null ? new JSONArray() : req.getJSONArray("route"))
				.put("alerts", req.optJSONArray("alerts") == null ? new JSONArray() : req.getJSONArray("alerts"))
				.put("places", req.optJSONArray("places") == null ? new JSONArray() : req.getJSONArray("places"))
				.put("timestamp", timestamp);
		Backends.routes.put(key(req.getString("gapn"), req.getString("id"), String.valueOf(type)), r);
	}

	/** The stored route {type, route, alerts, places, timestamp}; an empty one (timestamp 0) for a known GAPN, null for an unknown one. */
	static JSONObject route(String gapn, String vehicle, String type) throws JSONException {
		int t = "d".equals(dir(type)) ? 1 : 0;
		synchronized (LOCK) {
			JSONObject r = Backends.routes.get(key(gapn, vehicle, String.valueOf(t)));
			if (r != null) {
				return new JSONObject(r.toString());
			}
			if (!Backends.accounts.containsKey(gapn)) {
				return null;
			}
		}
		return new JSONObject().put("type", t).put("route", new JSONArray()).put("alerts", new JSONArray())
				.put("places", new JSONArray()).put("timestamp", 0);
	}

	/** C2's vees/ (no date): every event {si, ti, tt} of the vehicle on that route, in time order. */
	private static JSONArray events(String gapn, String vehicle, String type) throws JSONException {
		List<JSONObject> list;
		synchronized (LOCK) {
			list = new ArrayList<>(Backends.events.getOrDefault(key(gapn, vehicle, dir(type)), new ArrayList<>()));
		}
		list.sort((a, b) -> Long.compare(a.optLong("ti"), b.optLong("ti")));
		JSONArray out = new JSONArray();
		for (JSONObject e : list) {
			out.put(new JSONObject(e.toString()));
		}
		return out;
	}

	/**
	 * C1's vees/ (date=ddMMMyyyy): the same events of that day folded per stop id into
	 * {stop: the stop's tag in the stored route (else its id), ent: first arrival, ext: last exit}.
	 */
	private static JSONObject stopTimes(String gapn, String vehicle, String type, String date) throws JSONException {
		long from = day(date), to = from + 24L * 3600 * 1000;
		JSONObject r = route(gapn, vehicle, type);
		JSONArray points = r == null ? new JSONArray() : r.getJSONArray("route");
		JSONArray all = events(gapn, vehicle, type);
		JSONObject stops = new JSONObject();
		for (int i = 0; i < all.length(); i++) {
			JSONObject e = all.getJSONObject(i);
			long ti = e.getLong("ti");
			if (ti < from || ti >= to) {
				continue;
			}
			String si = e.getString("si");
			JSONObject s = stops.optJSONObject(si);
			if (s == null) {
				s = new JSONObject().put("stop", si);
				for (int j = 0; j < points.length(); j++) {
					if (si.equals(points.getJSONObject(j).optString("id"))) {
						s.put("stop", points.getJSONObject(j).optString("tag", si));
					}
				}
				stops.put(si, s);
			}
			if (e.optInt("tt") == 2) {
				s.put("ext", ti);
			} else if (!s.has("ent")) {
				s.put("ent", ti);
			}
		}
		return stops;
	}

	/** Start of a ddMMMyyyy day in this JVM's time zone (the app formats it with the default locale). */
	private static long day(String date) {
		for (Locale l : new Locale[] {Locale.getDefault(), Locale.US}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("ddMMMyyyy", l);
				f.setLenient(false);
				Date d = f.parse(date);
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				return c.getTimeInMillis();
			} catch (ParseException | NullPointerException e) {
				// next locale
			}
		}
		return Long.MIN_VALUE / 2;
	}

	/** parents/ {gapn, data_url}: reads Data/Parents (parent key -> {regNo: student}) and counts. */
	private static JSONObject parents(JSONObject req) throws JSONException {
		String url = req.getString("data_url").replaceFirst("\\.json/*$", "");
		Object tree = Database.get(url);
		int parents = 0, students = 0;
		if (tree instanceof Map) {
			for (Object p : ((Map<?, ?>) tree).values()) {
				parents++;
				students += p instanceof Map ? ((Map<?, ?>) p).size() : 0;
			}
		}
		JSONObject answer = new JSONObject().put("status", "OK").put("parents", parents).put("count", students);
		Backends.post("parents", new JSONObject(req.toString()).put("parents", parents).put("count", students));
		return answer;
	}
}
