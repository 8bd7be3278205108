/*
 * Collects event parameters in a map, with the prefixed event name stored under name, and
 * serializes them to a JSONObject for Analytics. The put methods and toJson share the instance
 * lock, so one thread cannot read the parameters while another is changing them. Each put returns
 * this, which allows chaining.
 */
package com.cyvirix.substruct.track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    private final Map<String, Object> params;
    public final String name;

    public AnalyticsEvent(final String name) {
        this.params = new HashMap<String, Object>();
        // Prefixes the name, so error becomes portal_android_error. Storing it as the name
        // parameter means it is sent in the JSON.
        this.name = "portal_android_" + name;
        params.put("name", this.name);
    }

    public final synchronized AnalyticsEvent putBoolean(final String key, final boolean value) {
        // A repeated key replaces the earlier value, and the same holds for every put method.
        params.put(key, value);
        return this;
    }

    public final synchronized AnalyticsEvent putInt(final String key, final int value) {
        params.put(key, value);
        return this;
    }

    public final synchronized AnalyticsEvent putString(final String key, final String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        // Prints the event name followed by the default object identity string.
        return "Event { " + params.get("name") + " } " + super.toString();
    }

    /**
     * Booleans, ints and longs are unboxed into the matching JSONObject put overloads, and any
     * other value goes through the generic put.
     */
    final synchronized JSONObject toJson() throws JSONException {
        final JSONObject ret = new JSONObject();
        for (String key : this.params.keySet()) {
            Object value = params.get(key);
            if (value instanceof Boolean) {
                ret.put(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                ret.put(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                ret.put(key, ((Long) value).longValue());
            } else if (value instanceof List) {
                final JSONArray array = new JSONArray();
                for (String string : (List<String>)value) {
                    array.put(string);
                }
            } else {
                ret.put(key, value);
            }
        }
        return ret;
    }
}
