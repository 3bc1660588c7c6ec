/*
 * Callbacks that deliver setup data as a JSON string, or a failure message.
 */
package com.solravex.connector2;

public interface SetupListener {
    public void onSetupLoaded(String setup);
    public void onSetupFailed(String errorMessage);
}
