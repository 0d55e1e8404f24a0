/*
 * Registers with OPPO push on OPPO-family devices, reading key and secret from string resources
 * and handing a CaltavexOppoPushCallback to HeytapPushManager, which stores the token later.
 * PushInitializer calls it directly from its background thread.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.caltavex.app.R;
import com.heytap.msp.push.HeytapPushManager;

/**
 * OPPO / 一加：注册 ColorOS Push，token 由 ICallBackResultService.onRegister 回调。
 */
public final class OppoPushRegistrar {

    private static final String TAG = "OppoPushRegistrar";

    private OppoPushRegistrar() {}

    public static void register(Context context) {
        if (!PushVendorDetect.isOppoFamily()) {
            return;
        }
        Context app = context.getApplicationContext();
        String appKey = app.getString(R.string.oppo_app_key);
        String appSecret = app.getString(R.string.oppo_app_secret);
        // Same rule as the other registrars: an empty or YOUR_-prefixed value skips registration.
        if (appKey == null || appKey.isEmpty() || appKey.startsWith("YOUR_")
                || appSecret == null || appSecret.isEmpty() || appSecret.startsWith("YOUR_")) {
            Log.i(TAG, "跳过 OPPO 推送：未配置 oppo_app_key / oppo_app_secret");
            return;
        }
        Log.i(
                TAG,
                "register manufacturer=" + android.os.Build.MANUFACTURER
                        + " brand=" + android.os.Build.BRAND);
        try {
            // init runs before the support check and register; an unsupported device returns after
            // init without registering.
            HeytapPushManager.init(app, true);
            if (!HeytapPushManager.isSupportPush(app)) {
                Log.w(TAG, "当前设备不支持 OPPO 推送");
                return;
            }
            // The token comes later through CaltavexOppoPushCallback.onRegister, not from this
            // call.
            HeytapPushManager.register(app, appKey, appSecret, new CaltavexOppoPushCallback(app));
            Log.i(TAG, "OPPO 推送 register 已调用");
        } catch (Throwable t) {
            Log.w(TAG, "OPPO 推送不可用: " + t.getMessage());
        }
    }
}
