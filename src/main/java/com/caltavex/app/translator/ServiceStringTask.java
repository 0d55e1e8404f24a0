/*
 * Sends a text and language to one of three speaking paths on the service, chosen by kind: 0
 * speaks the translated text, 1 plays the cloud TTS fallback, and any other value runs the
 * speak-timeout fallback. The fields are final, so a task posted for later still uses the values
 * it was created with.
 */
package com.caltavex.app.translator;

public final class ServiceStringTask implements Runnable {
    public final int kind;
    public final RealtimeTranslatorService service;
    public final String text;
    public final String lang;

    public ServiceStringTask(RealtimeTranslatorService service, String text, String lang, int kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
        this.lang = lang;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RealtimeTranslatorService.invokeSpeakTranslatedText(this.service, this.text, this.lang);
                return;
            case 1:
                RealtimeTranslatorService.invokePlayCloudTtsFallback(this.service, this.text, this.lang);
                return;
            default:
                RealtimeTranslatorService.invokeSpeakTimeoutFallback(this.service, this.text, this.lang);
                return;
        }
    }
}
