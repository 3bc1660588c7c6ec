/*
 * Callbacks that receive a loaded location JSON object or an error message.
 */
package com.solravex.connector2;

import org.json.JSONObject;

public interface LocationListener {
    public void onLocationLoaded(JSONObject location);
    public void onLocationError(String errorMessage);
}
