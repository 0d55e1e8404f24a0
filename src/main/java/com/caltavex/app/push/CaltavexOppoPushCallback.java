/*
 * Callback passed to HeytapPushManager.register by OppoPushRegistrar: onRegister saves the
 * register id through PushTokenStore.saveOppoToken when registration succeeded, and every other
 * callback only logs its codes.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class CaltavexOppoPushCallback implements ICallBackResultService {

    private static final String TAG = "OppoPush";

    private final Context context;

    public CaltavexOppoPushCallback(Context context) {
        // Application context, so holding this callback does not pin an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onRegister(int code, String registerId) {
        // Success needs code 0 and a non-empty id; for example code 0 with an empty id is logged
        // as a failure and nothing is stored.
        if (code == 0 && registerId != null && !registerId.isEmpty()) {
            PushTokenStore.saveOppoToken(context, registerId);
            Log.i(TAG, "RegId 已保存");
        } else {
            Log.w(TAG, "register failed code=" + code);
        }
    }

    @Override
    public void onUnRegister(int code) {
        Log.i(TAG, "onUnRegister code=" + code);
    }

    @Override
    public void onGetPushStatus(int code, int state) {
        Log.i(TAG, "onGetPushStatus code=" + code + " status=" + state);
    }

    @Override
    public void onGetNotificationStatus(int code, int state) {
        Log.i(TAG, "onGetNotificationStatus code=" + code + " status=" + state);
    }

    @Override
    public void onSetPushTime(int code, String result) {
        Log.i(TAG, "onSetPushTime code=" + code);
    }

    @Override
    public void onError(int code, String errMsg) {
        Log.w(TAG, "onError code=" + code + " msg=" + errMsg);
    }
}
