/*
 * Single-method callback that receives one JSON object as its result.
 */
package com.solravex.connector;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject data);
}
