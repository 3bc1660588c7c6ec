/*
 * Callback that reports a device id and the route type that was just stored.
 */
package com.solravex.connector2;

public interface RouteListener {
    public void onRouteLoaded(String deviceId, int type);
}
