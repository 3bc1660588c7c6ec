package com.solravex.adminconsole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Directions answer into one list of {"lat","lng"} points per route alternative, decoded
 * from the encoded polylines of its steps, from the origin to the destination.
 */
public class DirectionsParser {

    public List<List<JSONObject>> parseRoutes(JSONObject directions) {
        List<List<JSONObject>> routes = new ArrayList<>();
        try {
            JSONArray jRoutes = directions.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                List<JSONObject> path = new ArrayList<>();
                JSONArray legs = jRoutes.getJSONObject(i).getJSONArray("legs");
                for (int j = 0; j < legs.length(); j++) {
                    JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                    for (int k = 0; k < steps.length(); k++) {
                        decode(steps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * Appends the points of one encoded polyline: per point the latitude and longitude times 1e5,
     * each as the difference from the previous point, in 5-bit groups offset by 63. A step starts
     * where the previous one ended, so a point equal to the last one is left out.
     */
    private void decode(String encoded, List<JSONObject> path) throws JSONException {
        int index = 0;
        int[] value = new int[2];
        while (index < encoded.length()) {
            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[n] += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            double lat = value[0] / 1e5, lng = value[1] / 1e5;
            JSONObject last = path.isEmpty() ? null : path.get(path.size() - 1);
            if (last == null || last.getDouble("lat") != lat || last.getDouble("lng") != lng) {
                path.add(new JSONObject().put("lat", lat).put("lng", lng));
            }
        }
    }
}
