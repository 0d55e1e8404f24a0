/*
 * Exercises the RealtimeTranslator plugin end to end under Robolectric. Calls go through Page as
 * the page would make them. The plugin starts RealtimeTranslatorService by intent, and the test
 * builds that service itself from the recorded intent. A TranslatorEndpoint, handed to the plugin
 * by its url in the options, answers translation requests. Audio input, text-to-speech and the
 * speech recogniser are Robolectric shadows driven by hand. The tests cover a denied microphone,
 * the cloud and on-device recognition paths with trial counting, and the last free trial.
 */
package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.caltavex.app.translator.RealtimeTranslatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import endpoint.TranslatorEndpoint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {
    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private TranslatorEndpoint endpoint;
    private MainActivity activity;
    private Page page;

    @Before
    public void setUp() throws Exception {
        Page.prepareHost();
        endpoint = new TranslatorEndpoint(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge());
    }

    @After
    public void tearDown() {
        endpoint.stop();
        // Clears the microphone source so the next test doesn't read this one's samples.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears 0.5 s of speech, then silence. */
    private static void speechAtTheMicrophone() {
        AtomicInteger read = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The count is checked once per read, so a whole buffer that starts before sample
                // 8000 is speech. With size 3000, the reads at 0, 3000 and 6000 are speech, 9000
                // samples in all, and silence follows.
                boolean speech = read.getAndAdd(size) < 8000;
                // A square wave with a period of 20 samples: 10 at +6000, then 10 at −6000. i
                // counts from 0 in each buffer, so every buffer starts a new period.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (speech ? (i % 20 < 10 ? 6000 : -6000) : 0);
                return size;
            }
        });
    }

    /** Starts the translator as the page does, then runs the service the plugin started. */
    private ServiceController<RealtimeTranslatorService> start(String options) throws Exception {
        // Granted first so that start goes ahead without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject res = page.call("RealtimeTranslator", "start", options);
        assertTrue(res.toString(), res.getJSONObject("data").getBoolean("started"));
        // The plugin only asks for the service and Robolectric doesn't run it, so the test builds
        // the service from the recorded intent and delivers start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(RealtimeTranslatorService.class, intent).create().startCommand(0, 1);
    }

    private String options(boolean vip, int trials) {
        // Passes the endpoint's url and a bearer header, with the VIP flag and the number of free
        // trials left.
        return "{\"endpointUrl\":\"" + endpoint.url() + "\",\"headers\":{\"Authorization\":\"Bearer t\"},\"isVip\":" + vip
                + ",\"remainingTrials\":" + trials + "}";
    }

    @Test
    public void startWithoutTheMicrophoneDoesNotStart() throws Exception {
        JSONObject check = page.call("RealtimeTranslator", "checkPermissions", "{}");
        assertFalse(check.getJSONObject("data").getBoolean("microphone"));
        // send, not call, because start stays unanswered until the permission request is answered.
        String id = page.send("RealtimeTranslator", "start", options(false, 3));
        page.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Answers with the request code the activity recorded, so the plugin can match the denial
        // to its pending request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        page.await(() -> page.result(id) != null);
        JSONObject data = page.result(id).getJSONObject("data");
        assertFalse(data.getBoolean("started"));
        assertEquals("需要麦克风录音权限才能开启实时语音同传", data.getString("message"));
        assertFalse(RealtimeTranslatorService.isRunning());
    }

    @Test
    public void translatesWhatIsSaidSpeaksItAndCountsTrials() throws Exception {
        // Listeners are registered before start so that no early event is missed.
        String recognized = page.listen("RealtimeTranslator", "translatorRecognized");
        String results = page.listen("RealtimeTranslator", "translatorResult");
        String partials = page.listen("RealtimeTranslator", "translatorPartial");
        String states = page.listen("RealtimeTranslator", "translatorState");
        speechAtTheMicrophone();
        ServiceController<RealtimeTranslatorService> service = start(options(false, 3));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(Notification.VISIBILITY_PRIVATE, service.get().getSystemService(NotificationManager.class)
                .getNotificationChannel("caltavex_realtime_translator").getLockscreenVisibility());
        assertTrue(page.call("RealtimeTranslator", "getStatus", "{}").getJSONObject("data").getBoolean("running"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow doesn't call the init listener itself, so the test reports success.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        page.await(() -> page.events(results).size() == 1);
        JSONObject said = page.events(recognized).get(0);
        JSONObject result = page.events(results).get(0);
        assertEquals("zh-CN", said.getString("sourceLang"));
        assertTrue(said.getString("sourceText").startsWith("语音 "));
        assertTrue(result.getString("translatedText").startsWith("speech "));
        assertEquals("en-US", result.getString("targetLang"));
        // 3 trials were given in the options, and this result used one.
        assertEquals(2, result.getInt("remainingTrials"));
        // Runs the queued speaking task before checking what was spoken.
        page.pump();
        assertEquals(result.getString("translatedText"), shadowOf(tts).getLastSpokenText());

        // A VIP in on-device mode, speaking English: the system recogniser listens after the speech ends.
        page.call("RealtimeTranslator", "updateConfig", "{\"asrMode\":\"local\",\"systemLang\":\"en-US\",\"isVip\":true}");
        // updateConfig makes the plugin start the service again; that new intent goes to the
        // running service as start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Reports the utterance, whose id is its translated text, as finished; the listening
        // status is checked only after this.
        shadowOf(tts).getUtteranceProgressListener().onDone(result.getString("translatedText"));
        page.pump();
        JSONObject status = page.call("RealtimeTranslator", "getStatus", "{}").getJSONObject("data");
        assertEquals("local", status.getString("asrMode"));
        assertEquals("en-US", status.getString("systemLang"));
        assertEquals("listening", status.getString("status"));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        recognizer.triggerOnPartialResults(partial);
        Bundle done = new Bundle();
        done.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world")));
        recognizer.triggerOnResults(done);
        page.await(() -> page.events(results).size() == 2);
        assertEquals("hello", page.events(partials).get(0).getString("partialText"));
        assertEquals("你好世界", page.events(results).get(1).getString("translatedText"));
        // Still 2: this VIP result used no trial.
        assertEquals(2, page.events(results).get(1).getInt("remainingTrials"));

        page.call("RealtimeTranslator", "stop", "{}");
        service.destroy();
        page.pump();
        // The last state event, after stop and destroy, has to be idle.
        JSONObject last = page.events(states).get(page.events(states).size() - 1);
        assertFalse(last.getBoolean("running"));
        assertEquals("idle", last.getString("status"));
        assertFalse(RealtimeTranslatorService.isRunning());
    }

    @Test
    public void lastFreeTrialEndsInTrialExhausted() throws Exception {
        String exhausted = page.listen("RealtimeTranslator", "translatorTrialExhausted");
        String results = page.listen("RealtimeTranslator", "translatorResult");
        speechAtTheMicrophone();
        // TextToSpeech never starts: the endpoint's audio is played instead, then the trial runs out.
        ServiceController<RealtimeTranslatorService> service = start(options(false, 1));
        page.await(() -> page.events(exhausted).size() == 1);
        assertEquals(0, page.events(results).get(0).getInt("remainingTrials"));
        // The service stops itself once the trial is used up.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(RealtimeTranslatorService.isRunning());
    }
}
