/*
 * Callback that receives a device id together with its boolean login state.
 */
package com.solravex.connector2;

public interface LoginStateListener {

    void onLoginStateChanged(String deviceId, boolean blnLoginState);
}
