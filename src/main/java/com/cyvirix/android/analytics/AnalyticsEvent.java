/*
 * Holds an event's named properties, which are added through chained put calls and turned into a
 * JSONObject for sending. The constructor presets the prefixed "name" property. The put methods
 * and toJson are synchronized on the instance, so properties can be added on one thread and
 * serialized on another. Analytics.report reads throttleMillis to decide whether to skip the
 * event.
 */
package com.cyvirix.android.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsEvent {
    public final String eventName;
    private final Map<String, Object> properties;
    /**
     * A value of zero or less means no throttling. A positive value is the minimum gap, in
     * milliseconds, between reports of the same eventName.
     */
    public final long throttleMillis;

    public AnalyticsEvent(String eventName, long timeBetweenEvents) {
        this.properties = new HashMap<>();
        this.throttleMillis = timeBetweenEvents;
        this.eventName = eventName;
        // Example: eventName "goto" gives the name "portal_android_goto". A later put with the key
        // "name" would overwrite it.
        this.properties.put("name", "portal_android_" + this.eventName);
    }

    public final synchronized AnalyticsEvent putBoolean(String param, boolean value) {
        this.properties.put(param, Boolean.valueOf(value));
        return this;
    }

    public final synchronized AnalyticsEvent putInt(String param, int value) {
        this.properties.put(param, Integer.valueOf(value));
        return this;
    }

    /**
     * Putting an existing key replaces its old value, so the last put wins.
     */
    public final synchronized AnalyticsEvent putString(String param, String value) {
        this.properties.put(param, value);
        return this;
    }

    @Override
    public final String toString() {
        return "Event { " + this.properties.get("name") + " } " + super.toString();
    }

    final synchronized JSONObject toJson() throws JSONException {
        JSONObject json;
        json = new JSONObject();
        // HashMap iteration order is unspecified, so the key order in the JSON output is not
        // stable.
        for (String key : this.properties.keySet()) {
            Object value = this.properties.get(key);
            if (value instanceof Boolean) {
                json.put(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                json.put(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                json.put(key, ((Long) value).longValue());
            } else if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (String val : (List<String>) value) {
                    array.put(val);
                }
            } else {
                // Strings and other types are passed through as they are. A null value passed to
                // JSONObject.put removes the mapping, so a null string property is left out of the
                // JSON.
                json.put(key, value);
            }
        }
        return json;
    }
}
