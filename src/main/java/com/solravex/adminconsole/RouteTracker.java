package com.solravex.adminconsole;

import com.google.android.gms.maps.model.LatLng;
import com.solravex.util.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the alert points of a route, each {"id","aid","tag","lat","lng"}: id and tag are those of
 * the stop it belongs to, aid tells the alerts of one stop apart. A stop with an id and an alert
 * radius "ald" gets its alert point where the path into it enters the circle of that radius round
 * the stop (the start stop, which no path enters: where the path out of it leaves the circle), or
 * at the far end of the path when the path stays inside.
 */
public class RouteTracker {
    private List<JSONObject> alerts = new ArrayList<>();

    public List<JSONObject> collectPoints() {
        return alerts;
    }

    public void clear() {
        alerts.clear();
    }

    public void load(JSONArray points) {
        alerts = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject alert = points.optJSONObject(i);
            if (alert != null) alerts.add(alert);
        }
    }

    /**
     * Alerts held as the values of an object, as the legacy route server sends them.
     */
    public void setPoints(JSONObject points) {
        alerts = new ArrayList<>();
        Iterator<String> keys = points.keys();
        while (keys.hasNext()) {
            JSONObject alert = points.optJSONObject(keys.next());
            if (alert != null) alerts.add(alert);
        }
    }

    public void removePoint(JSONObject alert) {
        alerts.remove(alert);
    }

    /**
     * Drops every alert of the stop.
     */
    public void removeStopAlerts(String id) {
        for (Iterator<JSONObject> it = alerts.iterator(); it.hasNext(); ) {
            if (id.equals(it.next().optString("id"))) it.remove();
        }
    }

    public void updatePoint(String id, String aid, LatLng position) {
        for (JSONObject alert : alerts) {
            if (id.equals(alert.optString("id")) && aid.equals(alert.optString("aid"))) {
                setPosition(alert, position);
            }
        }
    }

    /**
     * One more alert for the stop, at the given position.
     */
    public void addPoint(LatLng position, String tag, String id) {
        int n = alerts.size() + 1;
        while (hasAid("a" + n)) n++;
        try {
            JSONObject alert = new JSONObject().put("id", id).put("aid", "a" + n).put("tag", tag);
            setPosition(alert, position);
            alerts.add(alert);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A renamed stop's alerts follow its new id and tag; a stop that loses them (a plain point now)
     * loses its alerts.
     */
    public void renameStop(String oldId, String id, String tag) {
        if (id.length() == 0 || tag.length() == 0) {
            removeStopAlerts(oldId);
            return;
        }
        for (JSONObject alert : alerts) {
            if (oldId.equals(alert.optString("id"))) {
                try {
                    alert.put("id", id).put("tag", tag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The start stop, points.get(0), gets its alert on the path out of it. The alert is placed the
     * same way on pickup and drop routes (direction 0 or 1).
     */
    public void moveForward(List<JSONObject> points, int direction) {
        if (points.size() > 0) place(points.get(0), points.subList(1, points.size()));
    }

    /**
     * The stop at index gets its alert on the points before it.
     */
    public void moveBackwardFrom(List<JSONObject> points, int index) {
        List<JSONObject> path = new ArrayList<>(points.subList(0, index));
        Collections.reverse(path);
        place(points.get(index), path);
    }

    /**
     * head gets an alert on tail, a path that ends at head.
     */
    public void moveBackward(JSONArray tail, JSONObject head) {
        List<JSONObject> path = new ArrayList<>();
        for (int i = tail.length() - 1; i >= 0; i--) {
            JSONObject point = tail.optJSONObject(i);
            if (point != null) path.add(point);
        }
        place(head, path);
    }

    /**
     * path runs away from the stop. The crossing of the circle lies between the last point inside
     * and the first one outside, in proportion to their distances from the stop.
     */
    private void place(JSONObject stop, List<JSONObject> path) {
        if (!stop.has("id") || !stop.has("ald")) return;
        try {
            LatLng centre = new LatLng(stop.getDouble("lat"), stop.getDouble("lng"));
            double radius = stop.getDouble("ald");
            LatLng at = centre;
            double inside = 0;
            for (JSONObject point : path) {
                LatLng next = new LatLng(point.getDouble("lat"), point.getDouble("lng"));
                double d = GeoUtils.distanceBetween(centre, next);
                if (d >= radius) {
                    double f = (radius - inside) / (d - inside);
                    at = new LatLng(at.latitude + f * (next.latitude - at.latitude),
                            at.longitude + f * (next.longitude - at.longitude));
                    break;
                }
                at = next;
                inside = d;
            }
            addPoint(at, stop.optString("tag"), stop.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean hasAid(String aid) {
        for (JSONObject alert : alerts) {
            if (aid.equals(alert.optString("aid"))) return true;
        }
        return false;
    }

    private static void setPosition(JSONObject alert, LatLng position) {
        try {
            alert.put("lat", position.latitude).put("lng", position.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
