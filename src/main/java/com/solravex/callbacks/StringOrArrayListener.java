/*
 * Callback that delivers either a JSON array result or an error message string.
 */
package com.solravex.callbacks;

import org.json.JSONArray;

public interface StringOrArrayListener {

	void onJsonArray(JSONArray jsonArray);

	void onError(String error);
}
