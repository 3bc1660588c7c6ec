/*
 * Callback handed one string-keyed HashMap of values at a time.
 */
package com.solravex.connector;

import java.util.HashMap;

public interface MapListener {
	public abstract void onMap(HashMap<String, Object> map);
}
