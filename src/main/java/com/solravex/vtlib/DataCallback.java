/*
 * Callback receiving a data string under a key, with its timestamp.
 */
package com.solravex.vtlib;

public interface DataCallback {
    void onData(String key, String data, long timeStamp);
}
