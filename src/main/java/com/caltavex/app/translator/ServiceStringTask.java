package com.caltavex.app.translator;

public final class ServiceStringTask implements Runnable {
    public final int kind;
    public final RealtimeTranslatorService service;
    public final String firstText;
    public final String secondText;

    public ServiceStringTask(RealtimeTranslatorService service, String firstText, String secondText, int kind) {
        this.kind = kind;
        this.service = service;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RealtimeTranslatorService.invokeSpeakTranslatedText(this.service, this.firstText, this.secondText);
                return;
            case 1:
                RealtimeTranslatorService.invokePlayCloudTtsFallback(this.service, this.firstText, this.secondText);
                return;
            default:
                RealtimeTranslatorService.invokeSpeakTimeoutFallback(this.service, this.firstText, this.secondText);
                return;
        }
    }
}
