/*
 * Pulls a title, body, scene and route out of an Intent that opened the app from a push
 * notification, then stores the result and sends it to the web layer. Sources are read in priority
 * order: a JSON payload in the "d" query parameter of the data URI, then a fixed list of extra
 * keys, then every extra, then plain string extras. Each field keeps the first non-empty value
 * found. When neither title nor body is found, nothing is stored or sent. Otherwise the result
 * goes to PushOpenStore for later pickup and to VendorPushPlugin listeners.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class PushNotificationOpenHandler {
    private static final String TAG = "PushOpen";

    /**
     * These keys are tried before the full pass over all extras, so values under them win over
     * values under any other key.
     */
    private static final String[] JSON_EXTRA_KEYS = new String[] {
        "payload",
        "data",
        "actionParameters",
        "ext",
        "clientCustomMap",
        "pushMsg",
        "message",
        "hw_ext_msg_content",
        "extMsg",
    };

    private PushNotificationOpenHandler() {}

    /**
     * Returns the first non-empty argument, else null, so an empty string never counts as a value:
     * ("", "Hi") gives "Hi" and ("", "") gives null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (!TextUtils.isEmpty(a)) return a;
        if (!TextUtils.isEmpty(b)) return b;
        return null;
    }

    public static void handleIntent(Context context, Intent intent) {
        if (context == null || intent == null) return;

        PayloadFields fields = new PayloadFields();
        // The URI payload is merged first, so its fields take priority over anything in the
        // extras.
        mergeJsonObject(fields, parseIntentUriPayload(intent));

        BaseBundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            for (String key : JSON_EXTRA_KEYS) {
                Object value = extras.get(key);
                mergeJsonObject(fields, parseJsonValue(value));
            }

            // This pass also revisits the keys above, but firstNonEmpty leaves fields that are
            // already set unchanged, so repeats only fill gaps.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                mergeJsonObject(fields, parseJsonValue(value));
            }

            // Plain string extras are the last resort. Body falls back through "body", then
            // "description", then "content". getString yields null for missing or non-String
            // values, which firstNonEmpty skips.
            fields.title = firstNonEmpty(fields.title, extras.getString("title"));
            fields.body = firstNonEmpty(fields.body, extras.getString("body"));
            fields.body = firstNonEmpty(fields.body, extras.getString("description"));
            fields.body = firstNonEmpty(fields.body, extras.getString("content"));
        }

        // Scene or route alone is not enough to report an open; at least a title or a body is
        // required.
        if (TextUtils.isEmpty(fields.title) && TextUtils.isEmpty(fields.body)) {
            Log.d(TAG, "push open intent has no title/body, action=" + intent.getAction() + " data=" + intent.getDataString());
            return;
        }

        JSObject data = new JSObject();
        if (!TextUtils.isEmpty(fields.title)) data.put("title", fields.title);
        if (!TextUtils.isEmpty(fields.body)) data.put("body", fields.body);
        if (!TextUtils.isEmpty(fields.scene)) data.put("scene", fields.scene);
        if (!TextUtils.isEmpty(fields.route)) data.put("route", fields.route);

        // The payload is saved before dispatch, so a web layer whose plugin has not loaded yet can
        // still fetch it through getPendingNotificationOpen.
        PushOpenStore.savePending(context, data);
        VendorPushPlugin.dispatchNotificationOpen(data);

        if (extras != null) {
            // Extras are dropped after handling, so a later pass over the same Intent object finds
            // none. The data URI is left in place.
            intent.replaceExtras((Bundle) null);
        }
    }

    /**
     * Copies only the four known keys, and the first source that has a key wins, because the check
     * is has(), not emptiness. For example, a nested {"title":""} seen first stops a later
     * {"title":"Hi"} from filling in.
     */
    private static void mergeJsonFields(JSONObject target, JSONObject source) {
        if (target == null || source == null) return;
        for (String key : new String[] { "title", "body", "scene", "route" }) {
            if (source.has(key) && !target.has(key)) {
                try {
                    target.put(key, source.optString(key, null));
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Fields already set are kept. A missing or empty value in the object leaves the field as it
     * was.
     */
    private static void mergeJsonObject(PayloadFields fields, JSONObject object) {
        if (fields == null || object == null) return;
        fields.title = firstNonEmpty(fields.title, object.optString("title", null));
        fields.body = firstNonEmpty(fields.body, object.optString("body", null));
        fields.scene = firstNonEmpty(fields.scene, object.optString("scene", null));
        fields.route = firstNonEmpty(fields.route, object.optString("route", null));
    }

    /**
     * Any decoding or JSON error is logged and gives null, so handling goes on with the extras.
     */
    private static JSONObject parseIntentUriPayload(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return null;
        String raw = uri.getQueryParameter("d");
        if (TextUtils.isEmpty(raw)) return null;
        try {
            byte[] decoded = Base64.decode(raw, Base64.URL_SAFE | Base64.NO_WRAP);
            String json = new String(decoded, StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "parseIntentUriPayload failed", e);
            return null;
        }
    }

    /**
     * Accepts a JSONObject as is, flattens a nested Bundle recursively into one object, and parses
     * strings. A string starting with "[" passes the prefix check but parses to an array, so it
     * returns null.
     */
    private static JSONObject parseJsonValue(Object value) {
        if (value == null) return null;
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Bundle) {
            JSONObject merged = new JSONObject();
            Bundle bundle = (Bundle) value;
            for (String key : bundle.keySet()) {
                mergeJsonFields(merged, parseJsonValue(bundle.get(key)));
            }
            // A Bundle with no usable fields gives null rather than an empty object.
            return merged.length() > 0 ? merged : null;
        }
        if (!(value instanceof String)) return null;
        String text = ((String) value).trim();
        if (text.isEmpty()) return null;
        if (!text.startsWith("{") && !text.startsWith("[")) return null;
        try {
            Object parsed = new JSONTokener(text).nextValue();
            if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Accumulates values across all sources. Each field stays null until some source supplies a
     * non-empty string.
     */
    public static final class PayloadFields {
        String title;
        String body;
        String scene;
        String route;
    }
}
