package com.solravex.connector;

/**
 * Paired callbacks around an operation, each given a status string.
 */
public interface StatusListener {

	public abstract void onStart(String status);
	public abstract void onFinish(String status);
	
}
