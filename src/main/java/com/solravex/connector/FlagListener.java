/*
 * Callback reporting a boolean flag's new value together with its path.
 */
package com.solravex.connector;

public interface FlagListener {
	public abstract void onFlagChanged(String path, boolean isTrue);
}
