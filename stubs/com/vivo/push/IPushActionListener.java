/* Stand-in for vivo Push's IPushActionListener (the SDK is served by no registry here). */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
