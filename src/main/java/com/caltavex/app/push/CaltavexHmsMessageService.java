/*
 * Receives HMS push callbacks; only onNewToken does work, persisting the token through
 * PushTokenStore.saveHuaweiToken, while the message, send and deletion callbacks just log.
 */
package com.caltavex.app.push;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为 HMS 推送服务，onNewToken / onMessageReceived。
 */
public class CaltavexHmsMessageService extends HmsMessageService {

    private static final String TAG = "HmsPush";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "onNewToken");
        // PushInitializer.tryRegisterHuawei also calls saveHuaweiToken, so pushed tokens and
        // directly fetched tokens go through the same store method.
        PushTokenStore.saveHuaweiToken(this, token);
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent: " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        Log.w(TAG, "onSendError: " + msgId, exception);
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }
}
