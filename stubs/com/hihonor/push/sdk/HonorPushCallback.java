/* Stand-in for Honor Push's HonorPushCallback (the SDK is served by no registry here). */
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
