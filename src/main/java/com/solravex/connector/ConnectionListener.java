package com.solravex.connector;

/**
 * Connection callbacks; onConnected carries whether the user is the admin.
 */
public interface ConnectionListener {

	public abstract void onError();
	public abstract void onAccessDenied();
	public abstract void onConnected(boolean blnIsAdmin);
	
}
