/*
 * Holds one analytics event: a name, a throttle window and a map of typed fields, which toJson()
 * turns into the request body that Analytics sends. The put methods return the same event so calls
 * can be chained, and they share a lock with toJson().
 */
package app.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Event {
    public final String eventName;
    public final long throttleMillis;
    /**
     * Keys are unique, so putting a key again replaces its earlier value, including "name".
     */
    private final Map<String, Object> params = new HashMap<>();

    /**
     * A throttle of 0 or less turns throttling off in Analytics.send().
     */
    public Event(String eventName, long throttleMillis) {
        this.throttleMillis = throttleMillis;
        this.eventName = eventName;
        // For example, "active" is sent as "portal_android_active".
        this.params.put("name", "portal_android_" + this.eventName);
    }

    public synchronized Event putBoolean(String key, boolean value) {
        params.put(key, value);
        return this;
    }

    public void report() {
        Analytics.send(this);
    }

    @Override
    public String toString() {
        return "Event { " + params.get("name") + " } " + super.toString();
    }

    public synchronized Event putInt(String key, int value) {
        params.put(key, value);
        return this;
    }

    public synchronized Event putString(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * Copies each field by its runtime type, and values of any other type are put as they are.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof Boolean) {
                json.put(key, ((Boolean)value).booleanValue());
            } else if (value instanceof Integer) {
                json.put(key, ((Integer)value).intValue());
            } else if (value instanceof Long) {
                json.put(key, ((Long)value).longValue());
            } else if (value instanceof List) {
                final JSONArray jsonArray = new JSONArray();
                for (String item : (List<String>)value) {
                    jsonArray.put(item);
                }
            } else {
                json.put(key, value);
            }
        }
        return json;
    }
}
