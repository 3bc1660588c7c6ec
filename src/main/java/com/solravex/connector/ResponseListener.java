package com.solravex.connector;

import org.json.JSONObject;

/**
 * Reports a vehicle's route of the given type, or the error message of a failed request.
 */
public interface ResponseListener {
    public abstract void onResponse(String vehicleId, int routeType, JSONObject route);
    public abstract void onError(String errorMessage);
}
