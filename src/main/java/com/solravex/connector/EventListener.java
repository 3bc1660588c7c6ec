package com.solravex.connector;

import java.util.Map;

/**
 * Success and error callbacks share the same event name and data shape.
 */
public interface EventListener {
    void onEvent(String eventName, Map<String, Object> data);
    void onEventError(String eventName, Map<String, Object> data);
}
