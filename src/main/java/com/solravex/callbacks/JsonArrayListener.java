/*
 * Single-method callback that hands one org.json JSONArray to its implementer.
 */
package com.solravex.callbacks;

import org.json.JSONArray;

public interface JsonArrayListener {
	void onJsonArray(JSONArray jsonArray);

}
