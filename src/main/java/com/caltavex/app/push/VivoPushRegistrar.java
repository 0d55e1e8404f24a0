/*
 * Registers with vivo push on vivo-family devices and saves the registration ID. register checks
 * the vendor and the configured app id and key, initializes PushClient, queries any existing
 * RegId, then turns push on. It queries the RegId again once turnOnPush reports state 0. Each
 * successful query saves the ID through PushTokenStore, which also notifies plugin listeners.
 * Failures are logged, not thrown.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.caltavex.app.R;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

public final class VivoPushRegistrar {
    private static final String TAG = "VivoPushRegistrar";

    private VivoPushRegistrar() {}

    /** turnOnPush 成功后刷新 RegId */
    public static void refreshRegId(final Context context, PushClient client) {
        // Only re-runs the RegId query. The client passed in is used as is.
        queryAndSaveRegId(context, client);
    }

    /**
     * The result arrives asynchronously through the listener, possibly after register has
     * returned. A null or empty RegId is ignored.
     */
    private static void queryAndSaveRegId(final Context app, PushClient client) {
        try {
            client.getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(String regId) {
                    if (regId != null && !regId.isEmpty()) {
                        PushTokenStore.saveVivoToken(app, regId);
                        Log.i(TAG, "RegId 已保存");
                    }
                }

                @Override
                public void onFail(Integer code) {
                    Log.w(TAG, "getRegId failed code=" + code);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "getRegId 调用异常: " + t.getMessage());
        }
    }

    public static void register(Context context) {
        if (!PushVendorDetect.isVivoFamily()) {
            return;
        }
        Context app = context.getApplicationContext();
        String appId = app.getString(R.string.vivo_app_id);
        String appKey = app.getString(R.string.vivo_app_key);
        // An id or key that is empty or starts with "YOUR_" is treated as not configured, and
        // registration is skipped.
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")
            || appKey == null || appKey.isEmpty() || appKey.startsWith("YOUR_")) {
            Log.i(TAG, "跳过 vivo 推送：未配置 vivo_app_id / vivo_app_key");
            return;
        }
        try {
            PushClient client = PushClient.getInstance(app);
            IPushActionListener initListener = new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // Only state 0 counts as success. Any other state is logged, and the RegId is
                    // not re-queried.
                    if (state != 0) {
                        Log.w(TAG, "turnOnPush failed code=" + state);
                        return;
                    }
                    refreshRegId(app, PushClient.getInstance(app));
                }
            };
            // Agreement to the privacy statement is asserted on every call of register.
            PushConfig config = new PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build();
            client.initialize(config);
            // Support is checked only after initialize, and an unsupported device stops here
            // without calling turnOnPush.
            if (!client.isSupport()) {
                Log.w(TAG, "当前设备不支持 vivo 推送");
                return;
            }
            // Querying before turnOnPush lets an already registered device save its RegId without
            // waiting. The later callback may save the same ID again, which rewrites the key and
            // notifies listeners a second time.
            queryAndSaveRegId(app, client);
            client.turnOnPush(initListener);
            Log.i(TAG, "vivo 推送 turnOnPush 已调用");
        } catch (Throwable t) {
            Log.w(TAG, "vivo 推送不可用: " + t.getMessage());
        }
    }
}
