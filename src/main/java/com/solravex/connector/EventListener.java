package com.solravex.connector;

import java.util.Map;

/**
 * Reports a device's status entry when it is added and again when it changes.
 */
public interface EventListener {
    void onEvent(String deviceId, Map<String, Object> data);
    void onEventChanged(String deviceId, Map<String, Object> data);
}
