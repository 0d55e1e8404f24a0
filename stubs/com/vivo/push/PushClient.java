/*
 * Stand-in for vivo Push's PushClient (the SDK is served by no registry here). It talks to no server:
 * push is supported on vivo-family devices (Build.MANUFACTURER / BRAND) once initialised with the
 * privacy statement agreed; turnOnPush makes a regId from the app and the device, broadcasts it to the
 * app's OpenClientPushMessageReceiver and answers state 0; getRegId answers it once push is on.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private PushConfig config;
    private String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public boolean isSupport() {
        String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return device.contains("vivo") || device.contains("iqoo");
    }

    public void turnOnPush(IPushActionListener listener) {
        if (config == null || !config.agreePrivacyStatement || !isSupport()) {
            listener.onStateChanged(config == null ? 10001 : 10002);
            return;
        }
        String seed = context.getPackageName() + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        regId = "vivo-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId));
        listener.onStateChanged(0);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (regId == null) {
            listener.onFail(20002);
        } else {
            listener.onSuccess(regId);
        }
    }
}
