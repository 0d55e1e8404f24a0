/*
 * Starts vendor push after privacy consent. Both entry points ensure notification channels, then
 * on a background thread try Xiaomi, OPPO and vivo in that order, stopping at the first that
 * returns true; only if none does are Honor and then Huawei both attempted. The started flag gives
 * the first initAfterPrivacy call the push-init thread and sends every later call to
 * refreshTokens, which runs the same sequence on a push-refresh thread.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.caltavex.app.R;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 隐私协议同意后初始化推送：小米 / OPPO / vivo，否则荣耀与华为。
 */
public final class PushInitializer {

    private static final String TAG = "PushInitializer";
    /**
     * Process-wide once-flag; compareAndSet keeps two concurrent first calls from both taking the
     * init path.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private PushInitializer() {
    }

    public static void initAfterPrivacy(Context context) {
        Context app = context.getApplicationContext();
        PushNotificationChannels.ensure(app);
        if (!started.compareAndSet(false, true)) {
            refreshTokens(app);
            return;
        }
        new Thread(
                () -> {
                    // A true means the registrar was invoked, not that a token arrived; e.g. a
                    // Xiaomi device with unset keys still returns true here and never reaches
                    // Honor or Huawei.
                    if (tryRegisterXiaomi(app) || tryRegisterOppo(app) || tryRegisterVivo(app)) {
                        return;
                    }
                    // Reached on devices outside the three families, and also when a family's
                    // attempt returns false, for example because its registrar class cannot be
                    // loaded.
                    tryRegisterHonor(app);
                    tryRegisterHuawei(app);
                },
                "push-init")
                .start();
    }

    /** 刷新各厂商推送 Token。 */
    public static void refreshTokens(Context context) {
        Context app = context.getApplicationContext();
        PushNotificationChannels.ensure(app);
        new Thread(() -> {
            if (tryRegisterXiaomi(app) || tryRegisterOppo(app) || tryRegisterVivo(app)) {
                return;
            }
            tryRegisterHonor(app);
            tryRegisterHuawei(app);
        }, "push-refresh").start();
    }

    private static void tryRegisterHonor(Context context) {
        String appId = context.getString(R.string.honor_app_id);
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")) {
            Log.i(TAG, "跳过荣耀推送：未配置 honor_app_id");
            return;
        }
        try {
            // init comes first; the token is delivered to CaltavexHonorPushCallback rather than
            // returned here.
            HonorPushClient.getInstance().init(context, false);
            HonorPushClient.getInstance().getPushToken(new CaltavexHonorPushCallback(context));
            Log.i(TAG, "荣耀推送初始化已触发");
        } catch (Throwable t) {
            Log.w(TAG, "荣耀推送不可用: " + t.getMessage());
        }
    }

    private static void tryRegisterHuawei(Context context) {
        String appId = context.getString(R.string.huawei_app_id);
        if (appId == null || appId.isEmpty() || appId.startsWith("YOUR_")) {
            Log.i(TAG, "跳过华为推送：未配置 huawei_app_id");
            return;
        }
        try {
            // getToken is synchronous and must not run on the main thread, hence the worker
            // thread; a null or empty result saves nothing.
            String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
            if (token != null && !token.isEmpty()) {
                PushTokenStore.saveHuaweiToken(context, token);
                Log.i(TAG, "华为推送 Token 已获取");
            }
        } catch (Throwable t) {
            Log.w(TAG, "华为推送不可用: " + t.getMessage(), t);
        }
    }

    private static boolean tryRegisterXiaomi(Context context) {
        if (!PushVendorDetect.isXiaomiFamily()) {
            return false;
        }
        try {
            // Looked up by name at runtime; if the class cannot be found, Xiaomi counts as not
            // handled and the chain moves on.
            Class<?> cls = Class.forName("com.caltavex.app.push.MiPushRegistrar");
            Method m = cls.getMethod("register", Context.class);
            // Static method, so invoke gets a null receiver; exceptions thrown inside register
            // arrive wrapped and land in the Throwable branch.
            m.invoke(null, context);
            return true;
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "跳过小米推送：未放置 MiPush SDK（见 android/app/libs/README-MIPUSH.md）");
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "小米推送反射调用失败: " + t.getMessage());
            return false;
        }
    }

    private static boolean tryRegisterOppo(Context context) {
        if (!PushVendorDetect.isOppoFamily()) {
            return false;
        }
        try {
            // Called directly, unlike Xiaomi and vivo; returning normally counts as handled even
            // when register skipped for unset keys or an unsupported device.
            OppoPushRegistrar.register(context);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "OPPO 推送不可用: " + t.getMessage());
            return false;
        }
    }

    private static boolean tryRegisterVivo(Context context) {
        if (!PushVendorDetect.isVivoFamily()) {
            return false;
        }
        try {
            Class<?> cls = Class.forName("com.caltavex.app.push.VivoPushRegistrar");
            Method m = cls.getMethod("register", Context.class);
            m.invoke(null, context);
            return true;
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "跳过 vivo 推送：未放置 Push SDK（见 android/app/libs/README-VIVOPUSH.md）");
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "vivo 推送反射调用失败: " + t.getMessage());
            return false;
        }
    }
}
