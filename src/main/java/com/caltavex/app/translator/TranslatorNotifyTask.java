/*
 * Forwards a text to one plugin event through RealtimeTranslatorPlugin's dispatch methods: kind 0
 * reports trial exhaustion, and any other kind reports a partial recognition result.
 */
package com.caltavex.app.translator;

public final class TranslatorNotifyTask implements Runnable {
    public final int kind;
    public final String text;

    public TranslatorNotifyTask(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RealtimeTranslatorPlugin.dispatchTrialExhausted(this.text);
                return;
            default:
                RealtimeTranslatorPlugin.dispatchPartial(this.text);
                return;
        }
    }
}
