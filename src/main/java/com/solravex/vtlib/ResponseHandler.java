/*
 * Callback for an arrival report: onResponse gets the stops as JSON keyed by weekday number, and
 * onError gets a message.
 */
package com.solravex.vtlib;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Receives an arrival report: per weekday, the stops with their entry and exit times.
 */
public interface ResponseHandler {
    void onError(String message);
    void onResponse(String deviceId, String scheduleId, HashMap<Integer, JSONObject> weekdayStops);
}
