package com.solravex.adminconsole;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.solravex.app.TheApp;
import com.solravex.callbacks.ListListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Requests routes from the Directions web service and passes the parsed point lists to a
 * ListListener.
 */
public class DirectionsLoader {
    DirectionsParser parser = new DirectionsParser();
    private ListListener callback;
    /**
     * Coordinates go in as "lat,lon" text. alternatives=true lets a response hold several routes,
     * and loadRoutes keeps only the first.
     */
    private String buildUrl(double sLat, double sLon, double dLat, double dLon) {
        String url = "https://maps.googleapis.com/maps/api/directions/json?";
        String str_origin = "origin=" + sLat + "," + sLon;
        String str_dest = "destination=" + dLat + "," + dLon;

        String param = str_origin + "&" + str_dest + "&sensor=false&alternatives=true";

        url += param + "&key=" + apiKey;
        return url;
    }
    private String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";
    /**
     * Fetches two legs: start to stop, then stop to destination. The second request is queued only
     * from the first one's success handler. So when onResults fires, points holds leg one at index
     * 0 and leg two at index 1. A failure in either leg, or a leg with no route, calls onError, and
     * onResults is then never called.
     */
    public void loadRoutes(double sLat, double sLon, LatLng stop, double dLat, double dLon, final ListListener callback) {
        String url = buildUrl(sLat, sLon, stop.latitude, stop.longitude);
        String url2 = buildUrl(stop.latitude, stop.longitude, dLat, dLon);
        final List<List<JSONObject>> points = new ArrayList<>();
        final JsonObjectRequest sendRequest2 = new JsonObjectRequest(url2, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<List<JSONObject>> routes = parser.parseRoutes(response);
                        if (routes.isEmpty()) {
                            callback.onError(response.optString("status"));
                            return;
                        }
                        points.add(routes.get(0));
                        callback.onResults(points);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error.getMessage());
                    }
                }
        );

        // Request a json response from the provided URL
        JsonObjectRequest sendRequest1 = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<List<JSONObject>> routes = parser.parseRoutes(response);
                        if (routes.isEmpty()) {
                            callback.onError(response.optString("status"));
                            return;
                        }
                        points.add(routes.get(0));
                        TheApp.getRequests().add(sendRequest2);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error.getMessage());
                    }
                }
        );
        // Add the request to the RequestQueue.
        TheApp.getRequests().add(sendRequest1);
    }
    /**
     * Fetches a single leg from start to stop and passes on every parsed route, not only the
     * first; a leg with no route calls onError. The callback is kept in a field, so a later call's callback also gets any response
     * still pending from an earlier call.
     */
    public void loadRoute(double sLat, double sLon, LatLng stop, final ListListener callback) {
        this.callback = callback;
        String url = buildUrl(sLat, sLon, stop.latitude, stop.longitude);
        // Request a json response from the provided URL
        JsonObjectRequest sendRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<List<JSONObject>> routes = parser.parseRoutes(response);
                        if (routes.isEmpty()) {
                            DirectionsLoader.this.callback.onError(response.optString("status"));
                            return;
                        }
                        DirectionsLoader.this.callback.onResults(routes);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DirectionsLoader.this.callback.onError(error.getMessage());
                    }
                }
        );
        // Add the request to the RequestQueue.
        TheApp.getRequests().add(sendRequest);
    }
}
