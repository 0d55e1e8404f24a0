/*
 * Stand-in for Huawei HMS Push's RemoteMessage (the SDK is served by no registry here): a plain message
 * holding the data it was delivered with.
 */
package com.huawei.hms.push;

import android.os.Bundle;

public class RemoteMessage {
    final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data == null ? new Bundle() : data;
    }
}
