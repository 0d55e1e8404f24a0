/*
 * Receives the result of the Honor getPushToken request made by PushInitializer, saving a
 * successful token through PushTokenStore.saveHonorToken and only logging the code and message of
 * a failure.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.hihonor.push.sdk.HonorPushCallback;

public class CaltavexHonorPushCallback implements HonorPushCallback<String> {

    private static final String TAG = "HonorPush";

    private final Context context;

    public CaltavexHonorPushCallback(Context context) {
        // Application context, so a pending callback does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSuccess(String token) {
        PushTokenStore.saveHonorToken(context, token);
    }

    @Override
    public void onFailure(int errorCode, String errorString) {
        Log.w(TAG, "getPushToken failure: " + errorCode + " " + errorString);
    }
}
