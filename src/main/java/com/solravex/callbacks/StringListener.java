/*
 * Single-method callback that passes one String value to its implementer.
 */
package com.solravex.callbacks;

public interface StringListener {

	void onString(String string);
}
