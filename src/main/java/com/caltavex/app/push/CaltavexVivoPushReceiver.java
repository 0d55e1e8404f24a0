/*
 * Receives the vivo push register id and stores it through PushTokenStore.saveVivoToken; a null or
 * empty id is dropped without logging.
 */
package com.caltavex.app.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class CaltavexVivoPushReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "VivoPush";

    @Override
    public void onReceiveRegId(Context context, String regId) {
        if (regId != null && !regId.isEmpty()) {
            PushTokenStore.saveVivoToken(context, regId);
            Log.i(TAG, "onReceiveRegId 已保存");
        }
    }
}
