package com.caltavex.app.push;

import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;

/**
 * 荣耀推送服务，只处理 onNewToken。
 */
public class CaltavexHonorMessageService extends HonorMessageService {

    private static final String TAG = "HonorPush";

    @Override
    public void onNewToken(String pushToken) {
        Log.i(TAG, "onNewToken");
        // Honor tokens from CaltavexHonorPushCallback.onSuccess also go to saveHonorToken.
        PushTokenStore.saveHonorToken(this, pushToken);
    }
}
