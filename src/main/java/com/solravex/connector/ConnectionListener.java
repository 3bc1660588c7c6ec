package com.solravex.connector;

/**
 * Connection callbacks; onConnectionChanged carries the new state as a flag.
 */
public interface ConnectionListener {

	public abstract void onDisconnected();
	public abstract void onConnected();
	public abstract void onConnectionChanged(boolean connected);
	
}
