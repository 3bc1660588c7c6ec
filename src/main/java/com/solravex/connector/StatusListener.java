package com.solravex.connector;

/**
 * Delivers the setup data as JSON text, or the error message when it could not be fetched.
 */
public interface StatusListener {

	public abstract void onSetupLoaded(String setup);
	public abstract void onSetupFailed(String errorMessage);
	
}
