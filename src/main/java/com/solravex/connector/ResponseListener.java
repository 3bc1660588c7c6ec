package com.solravex.connector;

import org.json.JSONObject;

/**
 * Reports a request's outcome or error, keyed by its URI.
 */
public interface ResponseListener {
    public abstract void onResponse(String uri, int statusCode, JSONObject data);
    public abstract void onError(String uri);
}
