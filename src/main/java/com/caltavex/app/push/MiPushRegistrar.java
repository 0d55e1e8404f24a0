/*
 * Starts Xiaomi push registration on Xiaomi-family devices, with the register result handled by
 * CaltavexXiaomiMessageReceiver. PushInitializer reaches register through reflection, so the class
 * name and the register(Context) signature must stay as they are for that lookup.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.caltavex.app.R;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 在小米系设备上初始化小米推送。
 */
public final class MiPushRegistrar {

    private static final String TAG = "MiPushRegistrar";

    private MiPushRegistrar() {
    }

    public static void register(Context context) {
        if (!PushVendorDetect.isXiaomiFamily()) {
            return;
        }
        Context app = context.getApplicationContext();
        String appId = app.getString(R.string.xiaomi_app_id);
        String appKey = app.getString(R.string.xiaomi_app_key);
        // Either string being empty or starting with YOUR_ counts as not configured, and
        // registration is skipped.
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")
                || appKey == null || appKey.isEmpty() || appKey.startsWith("YOUR_")) {
            Log.i(TAG, "跳过小米推送：未配置 xiaomi_app_id / xiaomi_app_key");
            return;
        }
        try {
            if (MiPushClient.shouldUseMIUIPush(app)) {
                MiPushClient.registerPush(app, appId, appKey);
                Log.i(TAG, "小米推送 registerPush 已调用");
            } else {
                Log.w(TAG, "当前设备未启用 MIUI 推送通道");
            }
        } catch (Throwable t) {
            Log.w(TAG, "小米推送不可用: " + t.getMessage());
        }
    }
}
