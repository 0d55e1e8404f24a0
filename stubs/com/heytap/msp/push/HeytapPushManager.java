/*
 * Stand-in for OPPO HeyTap Push's HeytapPushManager (the SDK is served by no registry here). It talks
 * to no server: push is supported on OPPO-family devices (Build.MANUFACTURER / BRAND), and register
 * answers onRegister with a registerId made from the app key and secret and the device.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class HeytapPushManager {
    private static boolean initialised;

    public static void init(Context context, boolean debug) {
        initialised = true;
    }

    public static boolean isSupportPush(Context context) {
        String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return initialised && (device.contains("oppo") || device.contains("oplus")
                || device.contains("oneplus") || device.contains("realme"));
    }

    /**
     * onRegister runs here before register returns; the HeyTap SDK calls it later, once its push
     * service replies.
     */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (!isSupportPush(context)) {
            callback.onRegister(-2, null);
            return;
        }
        String seed = appKey + "|" + appSecret + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        callback.onRegister(0, "oppo-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)));
    }
}
