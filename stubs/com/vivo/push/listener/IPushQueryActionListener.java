/* Stand-in for vivo Push's IPushQueryActionListener (the SDK is served by no registry here). */
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer code);
}
