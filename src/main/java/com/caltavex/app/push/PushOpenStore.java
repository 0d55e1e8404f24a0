/*
 * Keeps at most one pending notification-open payload as a JSON string in private
 * SharedPreferences. savePending overwrites it, and consumePending reads and deletes it, so each
 * payload is handed out at most once. Only title, body, scene and route are carried through.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

public final class PushOpenStore {
    private static final String PREFS = "caltavex_push_open";
    private static final String KEY_JSON = "pending_json";

    private PushOpenStore() {}

    /**
     * Returns null when the context is null, when nothing is stored, or when the stored text does
     * not parse. Keys absent from the stored JSON are also absent from the result.
     */
    public static JSObject consumePending(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_JSON, null);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // The entry is removed before parsing, so a corrupt value is discarded rather than failing
        // on every call. apply() updates the in-memory prefs at once, so a second call in the same
        // process sees nothing.
        prefs.edit().remove(KEY_JSON).apply();
        try {
            JSONObject o = new JSONObject(raw);
            JSObject data = new JSObject();
            if (o.has("title")) {
                data.put("title", o.optString("title", ""));
            }
            if (o.has("body")) {
                data.put("body", o.optString("body", ""));
            }
            if (o.has("scene")) {
                data.put("scene", o.optString("scene", ""));
            }
            if (o.has("route")) {
                data.put("route", o.optString("route", ""));
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When none of the four keys is present, nothing is written and any earlier pending payload is
     * kept. Any exception is swallowed and leaves the store unchanged.
     */
    public static void savePending(Context context, JSObject data) {
        if (context == null || data == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            if (data.has("title")) {
                o.put("title", data.getString("title"));
            }
            if (data.has("body")) {
                o.put("body", data.getString("body"));
            }
            if (data.has("scene")) {
                o.put("scene", data.getString("scene"));
            }
            if (data.has("route")) {
                o.put("route", data.getString("route"));
            }
            if (o.length() == 0) {
                return;
            }
            Context app = context.getApplicationContext();
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, o.toString())
                .apply();
        } catch (Exception ignored) {}
    }
}
