/*
 * Callbacks that report how a connection attempt ended: connected, denied or failed.
 */
package com.solravex.connector2;

public interface ConnectionListener {

    public void onConnected();

    public void onAccessDenied();

    public void onError();
}
