/*
 * Wraps one deferred call as a Runnable whose behavior is chosen by kind, which each constructor
 * fixes. Kind 0 passes the label and two strings to the service's recognized-text handler. Kind 1
 * invokes a named plugin method through its handle and stores the call on the bridge if the call
 * was kept alive. The untyped target, first and second fields are cast back in run, so each kind
 * must be built only through its own constructor.
 */
package com.caltavex.app.translator;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

public final class DeferredCallTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String label;
    public final Object first;
    public final Object second;

    public DeferredCallTask(RealtimeTranslatorService realtimeTranslatorService, String label, String first, String second) {
        this.kind = 0;
        this.target = realtimeTranslatorService;
        this.label = label;
        this.first = first;
        this.second = second;
    }

    public DeferredCallTask(Bridge bridge, PluginHandle pluginHandle, String label, PluginCall pluginCall) {
        this.kind = 1;
        this.target = bridge;
        this.first = pluginHandle;
        this.label = label;
        this.second = pluginCall;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RealtimeTranslatorService.invokeHandleRecognizedText((RealtimeTranslatorService) this.target, this.label, (String) this.first, (String) this.second);
            } break;
            default: {
                // Runs the plugin method for the call, as the bridge does, keeping a kept-alive call.
                PluginCall call = (PluginCall) this.second;
                try {
                    ((PluginHandle) this.first).invoke(this.label, call);
                    if (call.isKeptAlive()) ((Bridge) this.target).saveCall(call);
                } catch (Exception ex) {
                    // Checked failures from invoke surface as an unchecked exception on whichever
                    // thread runs this task.
                    throw new RuntimeException(ex);
                }
            } break;
        }
    }
}
