/*
 * Stand-in for Xiaomi MiPush's MiPushClient (the SDK is served by no registry here). It talks to no
 * server: MIUI push is taken as present on Xiaomi-family devices (Build.MANUFACTURER / BRAND), and the
 * register result, with a regId made from the app id and key and the device, is broadcast to the app's
 * PushMessageReceiver as the vendor's system service does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static boolean shouldUseMIUIPush(Context context) {
        String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return device.contains("xiaomi") || device.contains("redmi") || device.contains("poco");
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, 70000001L, Collections.emptyList());
        } else {
            String seed = appId + "|" + appKey + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
            String regId = "mi-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
            result = new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId));
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, result);
        context.sendBroadcast(intent);
    }
}
