/*
 * Stand-in for Huawei HMS Push's HmsInstanceId (the SDK is served by no registry here). It talks to no
 * server: the token is made from the app id, the app and the device.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** Blocking, like the SDK's; scope "HCM" is the push token. */
    public String getToken(String appId, String scope) {
        if (appId == null || appId.isEmpty() || !"HCM".equals(scope)) {
            // The HMS SDK's getToken declares ApiException for its failures; this stub throws
            // IllegalArgumentException instead.
            throw new IllegalArgumentException("appId and scope HCM are required");
        }
        String seed = appId + "|" + context.getPackageName() + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        return "hms-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}
