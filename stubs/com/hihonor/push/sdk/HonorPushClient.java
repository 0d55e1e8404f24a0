/*
 * Stand-in for Honor Push's HonorPushClient (the SDK is served by no registry here). It talks to no
 * server: the token is made from the app and the device, and answered through the callback.
 */
package com.hihonor.push.sdk;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /**
     * autoInitEnabled is ignored here; in the Honor SDK, true makes it fetch a token by itself and
     * hand it to onNewToken.
     */
    public void init(Context context, boolean autoInitEnabled) {
        this.context = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(-1, "HonorPushClient is not initialised");
            return;
        }
        String seed = context.getPackageName() + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        callback.onSuccess("honor-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)));
    }
}
