/*
 * Callback that delivers results as a list of JSON object lists, or an error message.
 */
package com.solravex.callbacks;

import java.util.List;

import org.json.JSONObject;

public interface ListListener {
	void onResults(List<List<JSONObject>> results);

	void onError(String error);
}
