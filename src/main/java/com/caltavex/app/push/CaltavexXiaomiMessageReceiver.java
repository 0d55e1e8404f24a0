/*
 * Handles the Xiaomi push register result, storing the regId through
 * PushTokenStore.saveXiaomiToken.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class CaltavexXiaomiMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiPushReceiver";

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message == null || !"register".equals(message.getCommand())) {
            return;
        }
        // A non-zero result code means registration failed and is only logged.
        if (message.getResultCode() != 0) {
            Log.w(TAG, "register failed code=" + message.getResultCode());
            return;
        }
        // The regId is the first command argument; a missing, null or empty first argument leaves
        // the store untouched.
        List<String> args = message.getCommandArguments();
        if (args == null || args.isEmpty() || args.get(0) == null || args.get(0).isEmpty()) {
            return;
        }
        PushTokenStore.saveXiaomiToken(context, args.get(0));
        Log.i(TAG, "regId 已保存");
    }
}
