package com.solravex.connector;

/**
 * onTokenReceived passes the token the server sent; onTokenFailed reports that none came.
 */
public interface MessageListener {
	
	public abstract void onTokenFailed();
	public abstract void onTokenReceived(String token);
	
}
