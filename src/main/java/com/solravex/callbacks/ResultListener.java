/*
 * Callback with three outcomes: a list of JSON objects, a single JSON object, or an error message.
 */
package com.solravex.callbacks;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ResultListener {
	void onResults(ArrayList<JSONObject> list);

	void onResult(JSONObject res);
	
	void onError(String error);
}
