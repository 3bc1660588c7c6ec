// Replacement of the servers the app talks to (token service, App Engine, Firebase REST, Directions, GCM, route server, exchange URLs, SMTP), run inside the app's JVM.
package com.solravex.stubs;

import com.firebase.client.Database;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the servers once per JVM and keeps their data. Hosts: the token service (gapn-server.example),
 * App Engine (*.appspot.com, see {@link AppEngine}), Firebase REST (*.firebaseio.com, on the tree of
 * {@link Database}), Directions (maps.googleapis.com, see {@link Directions}), GCM (gcm-http.googleapis.com),
 * the legacy route server (http://route-server.example/routes/), the import/export URLs (exchange.example)
 * and SMTPS on 465 (GreenMail). Tests call {@link #reset()} and {@link #seed(String)}.
 */
public final class Backends {
	/** Key of the login token's XOR encoding; the connectors decode with the same placeholder. */
	public static final String TOKEN_KEY = "YOUR_TOKEN_KEY";
	/** Service names given to every GAPN that gcs/ creates (the names stubs/hosts maps). */
	public static final String FBID = "solravex-demo", AEID = "solravex-admin", ASID = "solravex-data";
	public static final String MAIL_USER = "noreply@mailer.example", MAIL_PASSWORD = "YOUR_SMTP_PASSWORD";
	/** Seed file for tries. */
	public static final String DEMO = "stubs/data/demo.json";

	static final Object LOCK = new Object();
	/** gapn -> account (fbid, gapn, admin, aeid, aetr, asid) */
	static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	/** gapn -> setup (buses, users, admins, abca, abct, abcd, timestamp) */
	static final Map<String, JSONObject> setups = new LinkedHashMap<>();
	/** gapn -> sheet served by excel/ */
	static final Map<String, JSONObject> sheets = new LinkedHashMap<>();
	/** person id -> JPEG */
	static final Map<String, byte[]> photos = new LinkedHashMap<>();
	/** gapn|vehicle|0 or 1 -> {type, route, alerts, places, timestamp} */
	static final Map<String, JSONObject> routes = new LinkedHashMap<>();
	/** gapn|vehicle|p or d -> arrival (tt != 2) and exit (tt == 2) events {si, ti, tt} */
	static final Map<String, List<JSONObject>> events = new LinkedHashMap<>();
	/** gapn|vehicle|p or d|ddMMMyyyy -> recorded stops {lat, lng, ...} */
	static final Map<String, JSONArray> recorded = new LinkedHashMap<>();
	/** exchange.example: "setup|gapn", "route|gapn|vehicle|p or d", "students|gapn|route_id" -> stored text */
	static final Map<String, String> exchange = new LinkedHashMap<>();
	/** "send2vt", "alert", "parents", "gcm" -> bodies received, oldest first */
	static final Map<String, List<JSONObject>> posts = new LinkedHashMap<>();

	private static boolean started;
	private static GreenMail mail;
	private static long lastStamp;

	private Backends() {
	}

	/**
	 * Starts every server once; later calls do nothing. Seeds from the file named by -Dstubs.seed, if set. A copy of
	 * this class in another class loader (a second Robolectric sandbox) first stops the servers of the earlier one.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		Object earlier = System.getProperties().get("stubs.stop");
		if (earlier instanceof Runnable) {
			((Runnable) earlier).run();
		}
		try {
			String store = System.getProperty("stubs.tls.keystore");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// another JVM of this machine (a second build) may hold the ports: wait for them
			long deadline = System.currentTimeMillis() + 900000;
			while (!portsFree() && System.currentTimeMillis() < deadline) {
				Thread.sleep(2000);
			}
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			for (HttpServer s : new HttpServer[] {https, http}) {
				s.createContext("/", Backends::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				s.start();
			}
			System.setProperty("greenmail.tls.keystore.file", store);
			System.setProperty("greenmail.tls.keystore.password", "changeit");
			System.setProperty("greenmail.tls.key.password", "changeit");
			mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
			mail.start();
			mail.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD);
			GreenMail smtp = mail;
			System.getProperties().put("stubs.stop", (Runnable) () -> {
				https.stop(0);
				http.stop(0);
				smtp.stop();
			});
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("replacement servers could not start", e);
		}
		String seed = System.getProperty("stubs.seed");
		if (seed != null && !seed.isEmpty()) {
			seedFile(seed);
		}
	}

	private static boolean portsFree() {
		for (int port : new int[] {443, 80, 465}) {
			try (java.net.ServerSocket socket = new java.net.ServerSocket()) {
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress("127.0.0.1", port));
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/** Forgets everything: accounts, setups, routes, events, photos, exchange data, posts, mails and the Firebase tree. */
	public static void reset() {
		synchronized (LOCK) {
			accounts.clear();
			setups.clear();
			sheets.clear();
			photos.clear();
			routes.clear();
			events.clear();
			recorded.clear();
			exchange.clear();
			posts.clear();
		}
		Database.clear();
		if (mail != null) {
			try {
				mail.purgeEmailFromAllMailboxes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void seedFile(String path) {
		try {
			seed(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the data of a seed document (stubs/data/demo.json shows each part) to what is kept. Every part is optional:
	 * accounts [{gapn, admin, fbid?, aeid?, asid?, aetr?}]; setup {gapn: {buses, users, admins, abca, abct, abcd,
	 * timestamp?}}; excel {gapn: sheet}; photos {id: base64 JPEG}; routes [{gapn, id, type 0|1, route, alerts,
	 * places?, timestamp?}]; events [{gapn, id, type p|d, stops [{si, ti, tt}]}]; recorded [{gapn, id, type, date
	 * ddMMMyyyy, stops}]; exchange {setup {gapn: data}, route [{gapn, vehicle, route p|d, data}], students [{gapn,
	 * route_id, students, pBaseUrl?}]}; firebase {fbid: {gapn: {child: value}}} (each child of a GAPN is set whole).
	 * "@T07:05" (with its quotes) stands for today 07:05 in ms, "@D{pattern}" for today's date in that pattern.
	 */
	public static void seed(String json) {
		try {
			JSONObject s = new JSONObject(today(json));
			JSONArray a = s.optJSONArray("accounts");
			for (int i = 0; a != null && i < a.length(); i++) {
				addAccount(a.getJSONObject(i));
			}
			JSONObject fb = s.optJSONObject("firebase");
			for (Iterator<String> it = fb == null ? null : fb.keys(); it != null && it.hasNext(); ) {
				String fbid = it.next();
				JSONObject tree = fb.getJSONObject(fbid);
				for (Iterator<String> g = tree.keys(); g.hasNext(); ) {
					String gapn = g.next();
					JSONObject root = tree.getJSONObject(gapn);
					for (Iterator<String> k = root.keys(); k.hasNext(); ) {
						String key = k.next();
						Database.set("https://" + fbid + ".firebaseio.com/" + gapn + "/" + key, plain(root.get(key)));
					}
				}
			}
			JSONObject o = s.optJSONObject("setup");
			for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
				String gapn = it.next();
				AppEngine.storeSetup(gapn, o.getJSONObject(gapn), o.getJSONObject(gapn).optLong("timestamp", stamp()));
			}
			synchronized (LOCK) {
				o = s.optJSONObject("excel");
				for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
					String gapn = it.next();
					sheets.put(gapn, o.getJSONObject(gapn));
				}
				o = s.optJSONObject("photos");
				for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
					String id = it.next();
					photos.put(id, Base64.getMimeDecoder().decode(o.getString(id)));
				}
				a = s.optJSONArray("routes");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject r = a.getJSONObject(i);
					AppEngine.storeRoute(r, r.optLong("timestamp", stamp()));
				}
				a = s.optJSONArray("events");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject e = a.getJSONObject(i);
					JSONArray st = e.getJSONArray("stops");
					for (int j = 0; j < st.length(); j++) {
						addEvent(e.getString("gapn"), e.getString("id"), e.getString("type"), st.getJSONObject(j));
					}
				}
				a = s.optJSONArray("recorded");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject r = a.getJSONObject(i);
					recorded.put(key(r.getString("gapn"), r.getString("id"), AppEngine.dir(r.getString("type")), r.getString("date")),
							r.getJSONArray("stops"));
				}
				JSONObject x = s.optJSONObject("exchange");
				o = x == null ? null : x.optJSONObject("setup");
				for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
					String gapn = it.next();
					exchange.put(key("setup", gapn), o.get(gapn).toString());
				}
				a = x == null ? null : x.optJSONArray("route");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject r = a.getJSONObject(i);
					exchange.put(key("route", r.getString("gapn"), r.getString("vehicle"), AppEngine.dir(r.getString("route"))),
							r.get("data").toString());
				}
				a = x == null ? null : x.optJSONArray("students");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject r = a.getJSONObject(i);
					JSONObject list = new JSONObject().put("students", r.getJSONArray("students"));
					if (r.has("pBaseUrl")) {
						list.put("pBaseUrl", r.getString("pBaseUrl"));
					}
					exchange.put(key("students", r.getString("gapn"), r.getString("route_id")), list.toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
		}
	}

	private static String today(String json) {
		Calendar day = Calendar.getInstance();
		Matcher m = Pattern.compile("\"@T(\\d\\d):(\\d\\d)\"").matcher(json);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
			day.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			m.appendReplacement(out, Long.toString(day.getTimeInMillis()));
		}
		m.appendTail(out);
		m = Pattern.compile("@D\\{([^}]+)\\}").matcher(out.toString());
		out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(new SimpleDateFormat(m.group(1)).format(new Date())));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Adds or replaces a GAPN; fbid, aeid, asid and aetr default to the fixed service names. */
	public static void addAccount(JSONObject account) throws JSONException {
		JSONObject a = new JSONObject(account.toString());
		if (!a.has("fbid")) a.put("fbid", FBID);
		if (!a.has("aeid")) a.put("aeid", AEID);
		if (!a.has("asid")) a.put("asid", ASID);
		if (!a.has("aetr")) a.put("aetr", "1");
		synchronized (LOCK) {
			accounts.put(a.getString("gapn"), a);
		}
	}

	/** The login token of a GAPN as the token service answers it, or null for an unknown GAPN. */
	public static String token(String gapn) {
		JSONObject a;
		synchronized (LOCK) {
			a = accounts.get(gapn);
		}
		if (a == null) {
			return null;
		}
		byte[] data = a.toString().getBytes();
		byte[] key = TOKEN_KEY.getBytes();
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/** Adds one arrival (tt != 2) or exit (tt == 2) event {si, ti, tt} of a vehicle on its pick-up (p) or drop (d) route. */
	public static void addEvent(String gapn, String vehicle, String type, JSONObject event) {
		synchronized (LOCK) {
			events.computeIfAbsent(key(gapn, vehicle, AppEngine.dir(type)), k -> new ArrayList<>()).add(event);
		}
	}

	/** The mail server; getReceivedMessages() gives what the app sent. */
	public static GreenMail mail() {
		return mail;
	}

	/** Copies of the bodies received by "send2vt", "alert", "parents" or "gcm" (GCM: {key, body}). */
	public static List<JSONObject> posts(String kind) {
		synchronized (LOCK) {
			return new ArrayList<>(posts.getOrDefault(kind, new ArrayList<>()));
		}
	}

	/** What an export to exchange.example stored: key "setup|gapn", "route|gapn|vehicle|p or d" or "students|gapn|route_id". */
	public static String exchanged(String key) {
		synchronized (LOCK) {
			return exchange.get(key);
		}
	}

	static void post(String kind, JSONObject body) {
		synchronized (LOCK) {
			posts.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
		}
	}

	/** Increasing ms timestamps for setups and routes. */
	static long stamp() {
		synchronized (LOCK) {
			lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
			return lastStamp;
		}
	}

	static String key(String... parts) {
		return String.join("|", parts);
	}

	// ---- HTTP ----

	/** One request, as the handlers see it. */
	static final class Call {
		final HttpExchange x;
		final String method, host, path, body;
		final Map<String, String> query;

		Call(HttpExchange x) throws IOException {
			this.x = x;
			method = x.getRequestMethod();
			String h = x.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			// the app builds "//admin/", "//gcs/" and ".json/": doubled and trailing slashes are dropped
			// ("//admin/" arrives parsed as an authority)
			URI u = x.getRequestURI();
			String raw = u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() + u.getRawPath() : u.getRawPath();
			path = raw.replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
			query = form(x.getRequestURI().getRawQuery());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = x.getRequestBody()) {
				in.transferTo(buf);
			}
			body = buf.toString(StandardCharsets.UTF_8);
		}

		String q(String name) {
			return query.get(name);
		}

		/** Form fields of a form POST, else the query. */
		Map<String, String> fields() {
			String type = x.getRequestHeaders().getFirst("Content-Type");
			return type != null && type.startsWith("application/x-www-form-urlencoded") ? form(body) : query;
		}

		JSONObject json() throws JSONException {
			return new JSONObject(body.isEmpty() ? "{}" : body);
		}

		void send(int code, String type, byte[] data) throws IOException {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(data);
			}
		}

		void json(int code, Object value) throws IOException {
			send(code, "application/json; charset=UTF-8", text(value).getBytes(StandardCharsets.UTF_8));
		}

		void ok(Object value) throws IOException {
			json(200, value);
		}

		void notFound() throws IOException {
			json(404, new JSONObject());
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			Call c = new Call(x);
			String h = c.host;
			if (h.equals("gapn-server.example")) {
				tokenService(c);
			} else if (h.endsWith(".appspot.com")) {
				AppEngine.handle(c);
			} else if (h.endsWith(".firebaseio.com")) {
				firebase(c);
			} else if (h.equals("maps.googleapis.com") && c.path.equals("/maps/api/directions/json")) {
				c.ok(Directions.answer(c.query));
			} else if (h.equals("gcm-http.googleapis.com") && c.path.equals("/gcm/send") && c.method.equals("POST")) {
				gcm(c);
			} else if (h.equals("route-server.example") && c.path.equals("/routes")) {
				legacyRoute(c);
			} else if (h.equals("exchange.example")) {
				exchange(c);
			} else {
				c.notFound();
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(500, msg.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(msg);
			}
		} finally {
			x.close();
		}
	}

	/** b64gapn/?service=gct&gapn=G -> {token} ({} for an unknown GAPN); gcs/ POST {gapn, id, lat?, lng?} creates a GAPN. */
	private static void tokenService(Call c) throws IOException, JSONException {
		if (c.path.equals("/b64gapn") && "gct".equals(c.q("service"))) {
			String t = token(String.valueOf(c.q("gapn")));
			c.ok(t == null ? new JSONObject() : new JSONObject().put("token", t));
		} else if (c.path.equals("/gcs") && c.method.equals("POST")) {
			JSONObject req = c.json();
			String gapn = req.optString("gapn", "");
			// the admin id as LoginActivity makes user ids from account names
			String admin = req.optString("id", "").replace("@gmail.com", "").replace(".", "");
			if (gapn.isEmpty() || admin.isEmpty()) {
				c.json(400, new JSONObject().put("error", "gapn and id needed"));
				return;
			}
			synchronized (LOCK) {
				JSONObject a = accounts.get(gapn);
				if (a != null && !a.getString("admin").equals(admin)) {
					c.json(409, new JSONObject().put("error", "GAPN taken"));
					return;
				}
				if (a == null) {
					JSONObject acc = new JSONObject().put("gapn", gapn).put("admin", admin);
					if (req.has("lat") && req.has("lng")) {
						acc.put("lat", req.get("lat")).put("lng", req.get("lng"));
					}
					addAccount(acc);
					setups.put(gapn, new JSONObject().put("buses", new JSONArray()).put("users", new JSONArray())
							.put("admins", new JSONArray()).put("abca", false).put("abct", false).put("abcd", false).put("timestamp", 0));
				}
			}
			c.ok(new JSONObject().put("token", token(gapn)));
		} else {
			c.notFound();
		}
	}

	/** Firebase REST on the Database tree: GET ({} for an empty node), PUT, PATCH (echo), POST ({name}), DELETE. */
	private static void firebase(Call c) throws IOException, JSONException {
		String p = c.path.replaceAll("^/+", "");
		if (!p.endsWith(".json")) {
			c.json(404, new JSONObject().put("error", "path needs .json"));
			return;
		}
		String url = "https://" + c.host + "/" + p.substring(0, p.length() - 5).replaceAll("/+$", "");
		// Query parameters such as auth, shallow, orderBy or print=silent are ignored here, though
		// Firebase REST honours them.
		switch (c.method) {
			case "GET": {
				Object v = Database.get(url);
				// Firebase REST answers null for a missing node; this stub answers {}.
				c.ok(v == null ? new JSONObject() : v);
				break;
			}
			case "PUT": {
				Object v = plain(new JSONTokener(c.body).nextValue());
				Database.set(url, v);
				c.ok(v);
				break;
			}
			case "PATCH": {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) plain(c.json());
				Database.update(url, m);
				c.ok(m);
				break;
			}
			case "POST":
				c.ok(new JSONObject().put("name", Database.push(url, plain(new JSONTokener(c.body).nextValue()))));
				break;
			case "DELETE":
				Database.set(url, null);
				c.ok(null);
				break;
			default:
				c.json(405, new JSONObject());
		}
	}

	/** gcm/send: keeps {key, body} and answers one message id per registration id. */
	private static void gcm(Call c) throws IOException, JSONException {
		JSONObject body = c.json();
		long id;
		synchronized (LOCK) {
			post("gcm", new JSONObject().put("key", String.valueOf(c.x.getRequestHeaders().getFirst("Authorization"))
					.replaceFirst("^key=", "")).put("body", body));
			id = posts.get("gcm").size();
		}
		// Every target counts as sent: there is no key check and no per-target error such as
		// NotRegistered, both of which GCM reports (401 for a bad key).
		JSONArray to = body.has("registration_ids") ? body.getJSONArray("registration_ids") : new JSONArray().put(body.optString("to"));
		JSONArray results = new JSONArray();
		for (int i = 0; i < to.length(); i++) {
			results.put(new JSONObject().put("message_id", "0:" + id + "%" + Long.toHexString(id * 31 + i)));
		}
		c.ok(new JSONObject().put("multicast_id", id).put("success", to.length()).put("failure", 0)
				.put("canonical_ids", 0).put("results", results));
	}

	/** routes/?gapn=&id=&type= on the legacy server: the stored route with "alerts" as an object keyed by stop id and alert id. */
	private static void legacyRoute(Call c) throws IOException, JSONException {
		JSONObject r = AppEngine.route(c.q("gapn"), c.q("id"), c.q("type"));
		if (r == null) {
			c.notFound();
			return;
		}
		JSONObject alerts = new JSONObject();
		JSONArray a = r.getJSONArray("alerts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject al = a.getJSONObject(i);
			alerts.put(al.optString("id") + "_" + al.optString("aid", String.valueOf(i)), al);
		}
		r.put("alerts", alerts);
		c.ok(r);
	}

	/**
	 * Form POSTs on exchange.example. /setup (gapn[, data]), /route (gapn, vehicle, route=p|d[, data]),
	 * /students (gapn, route_id[, data]): with data it is stored, without it the stored text is answered.
	 */
	private static void exchange(Call c) throws IOException, JSONException {
		Map<String, String> f = c.fields();
		String gapn = String.valueOf(f.get("gapn"));
		String k;
		switch (c.path) {
			case "/setup":
				k = key("setup", gapn);
				break;
			case "/route":
				k = key("route", gapn, String.valueOf(f.get("vehicle")), AppEngine.dir(String.valueOf(f.get("route"))));
				break;
			case "/students":
				k = key("students", gapn, String.valueOf(f.get("route_id")));
				break;
			default:
				c.notFound();
				return;
		}
		String stored;
		synchronized (LOCK) {
			if (f.containsKey("data")) {
				exchange.put(k, f.get("data"));
				stored = null;
			} else {
				stored = exchange.get(k);
			}
		}
		if (f.containsKey("data")) {
			c.ok(new JSONObject().put("status", "OK"));
		} else if (stored != null) {
			c.send(200, "application/json; charset=UTF-8", stored.getBytes(StandardCharsets.UTF_8));
		} else if (c.path.equals("/students")) {
			c.ok(new JSONObject().put("students", new JSONArray()));
		} else {
			c.notFound();
		}
	}

	// ---- JSON <-> plain Java values (Map, List, Long, Double, Boolean, String, null) ----

	static Object plain(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				m.put(k, plain(o.get(k)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				l.add(plain(a.get(i)));
			}
			return l;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		return v == JSONObject.NULL ? null : v;
	}

	static Object json(Object v) throws JSONException {
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put(String.valueOf(e.getKey()), json(e.getValue()));
			}
			return o;
		}
		if (v instanceof List) {
			JSONArray a = new JSONArray();
			for (Object i : (List<?>) v) {
				a.put(json(i));
			}
			return a;
		}
		return v == null ? JSONObject.NULL : v;
	}

	static String text(Object v) {
		try {
			Object j = json(v);
			if (j instanceof JSONObject || j instanceof JSONArray) {
				return j.toString();
			}
			if (j instanceof String) {
				return JSONObject.quote((String) j);
			}
			return j == JSONObject.NULL ? "null" : new JSONArray().put(j).toString().replaceAll("^\\[|\\]$", "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
