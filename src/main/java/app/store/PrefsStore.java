/*
 * Holds a SharedPreferences and a JSONObject config in static, process-wide fields that static
 * accessors read and write; both stay null until their setters run.
 */
package app.store;

import android.content.SharedPreferences;

import org.json.JSONObject;

public abstract class PrefsStore {
    public static SharedPreferences prefs;
    public static JSONObject config;

    public static final SharedPreferences getPrefs() {
        return prefs;
    }

    public static final JSONObject getConfig() {
        return config;
    }

    public static final void setPrefs(SharedPreferences prefs) {
        PrefsStore.prefs = prefs;
    }

    public static final void setConfig(JSONObject config) {
        PrefsStore.config = config;
    }
}
