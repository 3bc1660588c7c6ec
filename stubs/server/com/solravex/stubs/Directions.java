// Replacement of the Directions web service (maps/api/directions/json): routes computed from origin and destination, in encoded-polyline form.
package com.solravex.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Route 0 runs straight from origin to destination; with alternatives=true, routes 1 and 2 turn once, at
 * (origin lat, destination lng) and at (destination lat, origin lng), when that corner differs from both ends.
 * Filled: status, routes[].summary, bounds, copyrights, warnings, waypoint_order, overview_polyline.points,
 * legs[0].{distance, duration, start_location, end_location, start_address, end_address, steps[]} and per step
 * {distance, duration, start_location, end_location, html_instructions, travel_mode, polyline.points}. Points
 * are about 50 m apart; durations assume 30 km/h. No road reaches beyond 85 degrees of latitude: a leg to or from
 * there gets status ZERO_RESULTS and no routes, as an unreachable point does.
 */
final class Directions {
	private Directions() {
	}

	static JSONObject answer(Map<String, String> q) throws JSONException {
		// Only a "lat,lng" pair is read for origin and destination, so a place name or address
		// gives NOT_FOUND here, whereas the Directions service geocodes such text; waypoints and
		// key are ignored, though the service routes through waypoints and answers REQUEST_DENIED
		// without a valid key.
		double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
		if (o == null || d == null) {
			return new JSONObject().put("status", q.get("origin") == null || q.get("destination") == null ? "INVALID_REQUEST" : "NOT_FOUND")
					.put("routes", new JSONArray());
		}
		if (Math.abs(o[0]) > 85 || Math.abs(d[0]) > 85) {
			return new JSONObject().put("geocoded_waypoints", new JSONArray()).put("routes", new JSONArray()).put("status", "ZERO_RESULTS");
		}
		JSONArray routes = new JSONArray().put(route("Straight", o, d));
		if ("true".equals(q.get("alternatives"))) {
			for (double[] corner : new double[][] {{o[0], d[1]}, {d[0], o[1]}}) {
				if (!same(corner, o) && !same(corner, d)) {
					routes.put(route("Via " + corner[0] + "," + corner[1], o, corner, d));
				}
			}
		}
		// geocoded_waypoints stays empty here, while the service lists one entry for the origin,
		// one for the destination and one for each waypoint.
		return new JSONObject().put("geocoded_waypoints", new JSONArray()).put("routes", routes).put("status", "OK");
	}

	private static double[] latLng(String s) {
		try {
			String[] p = s.split(",");
			return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean same(double[] a, double[] b) {
		return Math.abs(a[0] - b[0]) < 1e-6 && Math.abs(a[1] - b[1]) < 1e-6;
	}

	private static JSONObject route(String summary, double[]... corners) throws JSONException {
		JSONArray steps = new JSONArray();
		List<double[]> all = new ArrayList<>();
		double dist = 0;
		for (int i = 0; i + 1 < corners.length; i++) {
			List<double[]> pts = segment(corners[i], corners[i + 1]);
			double m = meters(corners[i], corners[i + 1]);
			dist += m;
			steps.put(new JSONObject().put("distance", distance(m)).put("duration", duration(m))
					.put("start_location", loc(corners[i])).put("end_location", loc(corners[i + 1]))
					.put("html_instructions", i == 0 ? "Head towards " + fmt(corners[i + 1]) : "Turn towards " + fmt(corners[i + 1]))
					.put("travel_mode", "DRIVING").put("polyline", new JSONObject().put("points", encode(pts))));
			all.addAll(all.isEmpty() ? pts : pts.subList(1, pts.size()));
		}
		if (steps.length() == 0) {
			all.add(corners[0]);
		}
		double[] first = corners[0], last = corners[corners.length - 1];
		double n = -90, s = 90, e = -180, w = 180;
		for (double[] p : all) {
			n = Math.max(n, p[0]);
			s = Math.min(s, p[0]);
			e = Math.max(e, p[1]);
			w = Math.min(w, p[1]);
		}
		JSONObject leg = new JSONObject().put("distance", distance(dist)).put("duration", duration(dist))
				.put("start_location", loc(first)).put("end_location", loc(last))
				.put("start_address", fmt(first)).put("end_address", fmt(last)).put("steps", steps);
		return new JSONObject().put("summary", summary).put("copyrights", "").put("warnings", new JSONArray())
				.put("waypoint_order", new JSONArray()).put("legs", new JSONArray().put(leg))
				.put("bounds", new JSONObject().put("northeast", loc(new double[] {n, e})).put("southwest", loc(new double[] {s, w})))
				.put("overview_polyline", new JSONObject().put("points", encode(all)));
	}

	/** Points from a to b, both included, about 50 m apart. */
	private static List<double[]> segment(double[] a, double[] b) {
		int n = Math.max(1, (int) Math.ceil(meters(a, b) / 50));
		List<double[]> pts = new ArrayList<>();
		for (int i = 0; i <= n; i++) {
			pts.add(new double[] {a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
		}
		return pts;
	}

	private static double meters(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
		double dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static JSONObject distance(double m) throws JSONException {
		return new JSONObject().put("value", Math.round(m)).put("text", m >= 1000 ? String.format("%.1f km", m / 1000) : Math.round(m) + " m");
	}

	private static JSONObject duration(double m) throws JSONException {
		long s = Math.round(m / (30 / 3.6));
		return new JSONObject().put("value", s).put("text", Math.max(1, Math.round(s / 60.0)) + " mins");
	}

	private static JSONObject loc(double[] p) throws JSONException {
		return new JSONObject().put("lat", p[0]).put("lng", p[1]);
	}

	private static String fmt(double[] p) {
		return String.format("%.5f,%.5f", p[0], p[1]);
	}

	/** Encoded-polyline text: each value times 1e5, as the difference from the previous point, in 5-bit groups. */
	static String encode(List<double[]> pts) {
		StringBuilder sb = new StringBuilder();
		long pLat = 0, pLng = 0;
		for (double[] p : pts) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			put(sb, lat - pLat);
			put(sb, lng - pLng);
			pLat = lat;
			pLng = lng;
		}
		return sb.toString();
	}

	private static void put(StringBuilder sb, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}
}
