/*
 * Runs one service step chosen by kind: 0 runs the cloud VAD loop on the service, and any other
 * value runs its TTS-finished handler, so an unknown kind is treated as TTS finished.
 */
package com.caltavex.app.translator;

public final class ServiceActionTask implements Runnable {
    public final int kind;
    public final RealtimeTranslatorService service;

    public ServiceActionTask(RealtimeTranslatorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RealtimeTranslatorService.invokeCloudVadLoop(this.service);
                return;
            default:
                RealtimeTranslatorService.invokeTtsFinished(this.service);
                return;
        }
    }
}
