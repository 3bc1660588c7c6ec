package com.solravex.connector;

/**
 * onReady signals readiness; onMessage passes a URI string.
 */
public interface MessageListener {
	
	public abstract void onReady();
	public abstract void onMessage(String uri);
	
}
