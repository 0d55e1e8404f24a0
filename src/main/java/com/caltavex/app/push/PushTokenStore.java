/*
 * Persists one push registration token per vendor in private SharedPreferences and reports each
 * newly saved token to VendorPushPlugin listeners, tagged with a channel name. getStoredTokens
 * returns the saved tokens keyed by that same channel name.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

public final class PushTokenStore {
    private static final String PREFS = "PushTokenStore";
    private static final String KEY_HUAWEI = "huawei_token";
    private static final String KEY_XIAOMI = "xiaomi_token";
    private static final String KEY_OPPO = "oppo_token";
    private static final String KEY_VIVO = "vivo_token";
    private static final String KEY_HONOR = "honor_token";

    private PushTokenStore() {}

    /**
     * Missing keys default to "", so vendors with no token are left out. If only a Huawei token
     * was saved, the result is {"huawei": token}. The context must be non-null because prefs()
     * dereferences it.
     */
    public static JSObject getStoredTokens(Context context) {
        SharedPreferences prefs = prefs(context);
        JSObject data = new JSObject();

        String honor = prefs.getString(KEY_HONOR, "");
        String huawei = prefs.getString(KEY_HUAWEI, "");
        if (honor != null && !honor.isEmpty()) {
            data.put("honor", honor);
        }
        if (huawei != null && !huawei.isEmpty()) {
            data.put("huawei", huawei);
        }

        String xiaomi = prefs.getString(KEY_XIAOMI, "");
        if (xiaomi != null && !xiaomi.isEmpty()) {
            data.put("xiaomi", xiaomi);
        }

        String oppo = prefs.getString(KEY_OPPO, "");
        if (oppo != null && !oppo.isEmpty()) {
            data.put("oppo", oppo);
        }

        String vivo = prefs.getString(KEY_VIVO, "");
        if (vivo != null && !vivo.isEmpty()) {
            data.put("vivo", vivo);
        }

        return data;
    }

    /**
     * Goes through the application context so the same preferences file is used whatever context
     * the caller passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null or empty token returns early, so these save methods never clear a stored token. The
     * token is stored even when the plugin has not loaded and the notification is dropped, so
     * getStoredTokens can still return it later.
     */
    public static void saveHonorToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_HONOR, token).apply();
        VendorPushPlugin.notifyToken("honor", token);
    }

    /**
     * Follows the same rule as saveHonorToken, under the "huawei" channel. The other save methods
     * repeat it for their own vendor keys.
     */
    public static void saveHuaweiToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_HUAWEI, token).apply();
        VendorPushPlugin.notifyToken("huawei", token);
    }

    public static void saveOppoToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_OPPO, token).apply();
        VendorPushPlugin.notifyToken("oppo", token);
    }

    public static void saveVivoToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_VIVO, token).apply();
        VendorPushPlugin.notifyToken("vivo", token);
    }

    public static void saveXiaomiToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_XIAOMI, token).apply();
        VendorPushPlugin.notifyToken("xiaomi", token);
    }
}
