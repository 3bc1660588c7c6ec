/*
 * Callbacks that deliver a fetched token string or report that the fetch failed.
 */
package com.solravex.connector2;

public interface TokenListener {
    public void onTokenReceived(String token);
    public void onTokenFailed();
}
