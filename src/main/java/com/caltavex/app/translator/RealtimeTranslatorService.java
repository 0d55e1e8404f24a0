/*
 * Runs a foreground loop that listens for one utterance, has endpointUrl translate it into the
 * other of Chinese and English, speaks the result and then listens again. The loop ends when a
 * non-VIP user runs out of trials or the service is destroyed. asrMode picks how listening works:
 * either a microphone loop on its own thread that cuts speech at pauses and sends it to the
 * endpoint for recognition, or the system SpeechRecognizer. Network calls run on a single worker
 * thread, and their results are posted back to the main looper, where the next step starts. Static
 * fields publish the running instance, status, mode and language to other classes, and most posted
 * steps first check that this instance is still the running one.
 */
package com.caltavex.app.translator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import com.caltavex.app.push.PushNotificationChannels;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 实时语音同传前台服务：听（云端 VAD 或系统识别）→ 经 endpointUrl 翻译 → 朗读译文 → 再听。
 *
 * <p>The endpoint protocol: each request is a POST of a JSON object to endpointUrl with the page's
 * headers, and the answer is a JSON object.
 * <ul>
 *   <li>{@code {"action":"asr","audio":base64 PCM 16-bit mono,"sampleRate":16000,"lang":systemLang}}
 *       answers {@code {"text":...,"lang":...}}</li>
 *   <li>{@code {"action":"translate","text":...,"sourceLang":...,"targetLang":...}} answers
 *       {@code {"translatedText":...}}</li>
 *   <li>{@code {"action":"tts","text":...,"lang":...}} answers {@code {"audio":base64 PCM 16-bit
 *       mono,"sampleRate":...}}</li>
 * </ul>
 */
public class RealtimeTranslatorService extends Service {
    private static final String TAG = "RealtimeTranslator";
    public static final String ACTION_START = "com.caltavex.app.translator.ACTION_START";
    public static final String ACTION_UPDATE_CONFIG = "com.caltavex.app.translator.ACTION_UPDATE_CONFIG";
    private static final int NOTIFICATION_ID = 9201;
    private static final String CHANNEL_ID = "caltavex_realtime_translator";
    /**
     * Package-visible; the microphone captures at this rate, it is sent as the asr request's
     * sampleRate, and it is the default rate for endpoint audio.
     */
    static final int SAMPLE_RATE = 16000;
    /**
     * At 16000 Hz, 320 samples are 20 ms. That is the unit the frame counts below are measured in,
     * and each frame is 640 bytes of PCM.
     */
    private static final int FRAME_SAMPLES = 320; // 20 ms
    /** RMS above which a frame counts as speech, and how long a pause ends an utterance. */
    private static final double SPEECH_RMS = 900;
    private static final int END_SILENCE_FRAMES = 35; // 700 ms
    private static final int MIN_SPEECH_FRAMES = 10; // 200 ms
    private static final int MAX_SPEECH_FRAMES = 750; // 15 s
    /**
     * How long TextToSpeech may take to report onStart before the endpoint's audio replaces it.
     */
    private static final long SPEAK_START_TIMEOUT_MS = 3000;
    private static final String TRIAL_EXHAUSTED = "免费体验次数已用完，开通会员后可继续使用实时语音同传";

    /**
     * The one instance that owns the loop, or null when there is none. Steps that compare it to
     * this stop once onDestroy has cleared it.
     */
    private static volatile RealtimeTranslatorService running;
    /**
     * Static, so the getters work without a reference to the service. These values outlive an
     * instance, except status, which onDestroy sets back to idle.
     */
    private static volatile String status = "idle";
    private static volatile String asrMode = "cloud";
    /**
     * Read on the VAD thread for the asr request, while readConfig on the main thread can change
     * it.
     */
    private static volatile String systemLang = "zh-CN";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String endpointUrl;
    private JSONObject headers = new JSONObject();
    /**
     * isVip and remainingTrials are set from intents on the main thread. remainingTrials is
     * lowered only there too, after each non-empty translation for a non-VIP user.
     */
    private volatile boolean isVip;
    private volatile int remainingTrials;
    /**
     * Keeps the cloud VAD loop reading. stopListening clears it to end the loop, and the loop
     * clears it itself once an utterance is captured.
     */
    private volatile boolean vadActive;
    private Thread vadThread;
    private SpeechRecognizer recognizer;
    private TextToSpeech tts;
    /**
     * Becomes true only after a successful init; until then each utterance goes to the endpoint's
     * audio.
     */
    private boolean ttsReady;
    private boolean ttsStarted;
    /**
     * The text TextToSpeech is now speaking. It is null when nothing is spoken or the endpoint's
     * audio took over, which makes a pending start timeout do nothing.
     */
    private String currentUtterance;
    /**
     * Non-null while audio focus is held; requestFocus and abandonFocus both key on it.
     */
    private AudioFocusRequest focusRequest;

    public static boolean isRunning() {
        return running != null;
    }

    public static String getStatus() {
        return status;
    }

    public static String getAsrMode() {
        return asrMode;
    }

    public static String getSystemLang() {
        return systemLang;
    }

    // Entry points of the service's runnables (ServiceActionTask, ServiceStringTask, DeferredCallTask).
    public static void invokeCloudVadLoop(RealtimeTranslatorService service) {
        service.runCloudVadLoop();
    }

    public static void invokeTtsFinished(RealtimeTranslatorService service) {
        service.onTtsFinished();
    }

    public static void invokeSpeakTranslatedText(RealtimeTranslatorService service, String text, String lang) {
        service.speakTranslatedText(text, lang);
    }

    public static void invokePlayCloudTtsFallback(RealtimeTranslatorService service, String text, String lang) {
        service.playCloudTtsFallback(text, lang);
    }

    public static void invokeSpeakTimeoutFallback(RealtimeTranslatorService service, String text, String lang) {
        // TextToSpeech took the text but never started: the endpoint's audio is played instead.
        if (!service.ttsStarted && text.equals(service.currentUtterance)) {
            // TextToSpeech is stopped first so it can't start late over the endpoint's audio.
            service.tts.stop();
            service.playCloudTtsFallback(text, lang);
        }
    }

    public static void invokeHandleRecognizedText(RealtimeTranslatorService service, String text, String sourceLang, String targetLang) {
        service.handleRecognizedText(text, sourceLang, targetLang);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches neither action and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            // Called on every start, before the config is read, so the service is in the
            // foreground even when the loop already runs.
            startForeground(NOTIFICATION_ID, buildNotification());
            readConfig(intent);
            endpointUrl = intent.getStringExtra("endpointUrl");
            try {
                // A missing or malformed headersJson leaves an empty header set rather than
                // failing the start.
                headers = new JSONObject(intent.getStringExtra("headersJson"));
            } catch (Exception e) {
                headers = new JSONObject();
            }
            // A repeated start while running refreshes the config, endpoint and headers, but
            // creates no second TextToSpeech or listening loop.
            if (running == null) {
                running = this;
                // TextToSpeech initialises asynchronously; until onTtsInit succeeds, speech falls
                // back to the endpoint's audio.
                tts = new TextToSpeech(this, st -> onTtsInit(st));
                setStatus("running", null);
                startListening();
            }
        } else if (ACTION_UPDATE_CONFIG.equals(action) && running == this) {
            String oldMode = asrMode;
            readConfig(intent);
            // A mode change restarts only a loop that is listening. While translating or speaking,
            // the new mode is used at the next startListening.
            if (!oldMode.equals(asrMode) && "listening".equals(status)) {
                stopListening();
                startListening();
            } else {
                // Otherwise the same status is sent again, so the page sees the new mode and
                // language.
                setStatus(status, null);
            }
        }
        // The system does not restart the service after killing it; the page has to send
        // ACTION_START again.
        return START_NOT_STICKY;
    }

    private void readConfig(Intent intent) {
        // Only extras that are present change a value, so an update can carry just one key.
        if (intent.hasExtra("asrMode")) asrMode = intent.getStringExtra("asrMode");
        if (intent.hasExtra("systemLang")) systemLang = intent.getStringExtra("systemLang");
        if (intent.hasExtra("isVip")) isVip = intent.getBooleanExtra("isVip", false);
        if (intent.hasExtra("remainingTrials")) remainingTrials = intent.getIntExtra("remainingTrials", 0);
    }

    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once; later calls find it and reuse it.
            if (PushNotificationChannels.getRealtimeChannel(nm) == null) {
                NotificationChannel channel = PushNotificationChannels.createRealtimeChannel();
                PushNotificationChannels.setRealtimeDescription(channel);
                PushNotificationChannels.disableBadge(channel);
                PushNotificationChannels.setLockscreenPrivate(channel);
                nm.createNotificationChannel(channel);
            }
            return new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle("实时语音翻译")
                    .setContentText("正在聆听并实时翻译")
                    .setOngoing(true)
                    .build();
        }
        // Before Android O there are no channels, so the builder without a channel id is used.
        return new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("实时语音翻译")
                .setOngoing(true)
                .build();
    }

    private void setStatus(String newStatus, String message) {
        // Each status change is stored statically and pushed to the plugin with running true;
        // onDestroy sends the final false itself.
        status = newStatus;
        RealtimeTranslatorPlugin.notifyState(true, newStatus, asrMode, systemLang, message);
    }

    /** Listens for the next utterance, unless a non-VIP user has no trials left. */
    private void startListening() {
        // Ends restarts that were posted before onDestroy or that come from an old instance.
        if (running != this) return;
        // Checked before each utterance. A user with 1 trial finishes that translation and drops
        // to 0, then is stopped at the next listen, and stopSelf leads to onDestroy.
        if (!isVip && remainingTrials <= 0) {
            RealtimeTranslatorPlugin.notifyTrialExhausted(TRIAL_EXHAUSTED);
            stopSelf();
            return;
        }
        setStatus("listening", null);
        if ("cloud".equals(asrMode)) {
            // Set before the thread starts, so the loop's first check sees true.
            vadActive = true;
            vadThread = new Thread(new ServiceActionTask(this, 0), "translator-vad");
            vadThread.start();
        } else {
            startRecognizer();
        }
    }

    private void stopListening() {
        // The VAD thread sees this at its next frame, about 20 ms later. It then releases the
        // microphone and sends nothing.
        vadActive = false;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void startRecognizer() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int eventType, Bundle params) {}

            @Override
            public void onError(int error) {
                Log.w(TAG, "recognizer error " + error);
                // Any error tears the recognizer down and retries 500 ms later. startListening
                // then either makes a new recognizer or stops because the trials are used up.
                stopListening();
                handler.postDelayed(() -> startListening(), 500);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String text = firstResult(partialResults);
                // Partial text only goes to the page; it never starts a translation.
                if (text != null) RealtimeTranslatorPlugin.notifyPartial(text);
            }

            @Override
            public void onResults(Bundle results) {
                String text = firstResult(results);
                // The recognizer is destroyed after each final result, and a new one is made for
                // the next utterance.
                stopListening();
                if (text == null) {
                    startListening();
                    return;
                }
                // The language comes from the text's script, not from systemLang: 你好 gives zh-CN,
                // so the target is en-US.
                String sourceLang = detectLang(text);
                handler.post(new DeferredCallTask(RealtimeTranslatorService.this, text, sourceLang, otherLang(sourceLang)));
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, systemLang);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    private static String firstResult(Bundle results) {
        // A null bundle, a missing or empty list, or a blank first alternative each give null.
        // Only the first alternative is used, trimmed.
        ArrayList<String> list = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty() || list.get(0) == null || list.get(0).trim().isEmpty()) return null;
        return list.get(0).trim();
    }

    /** Reads the microphone until a stretch of speech ends in a pause, then has the endpoint recognise it. */
    private void runCloudVadLoop() {
        // The buffer is at least 1280 bytes (640 samples, two 20 ms frames), even when the
        // platform minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 4);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        ByteArrayOutputStream speech = new ByteArrayOutputStream();
        int speechFrames = 0;
        int silentFrames = 0;
        try {
            record.startRecording();
            short[] frame = new short[FRAME_SAMPLES];
            // Samples are written little-endian, the byte order of the PCM that is sent as base64.
            ByteBuffer bytes = ByteBuffer.allocate(FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (vadActive) {
                int n = record.read(frame, 0, FRAME_SAMPLES);
                // A read of zero or an error code waits 20 ms and tries again instead of spinning.
                if (n <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < n; i++) sum += (double) frame[i] * frame[i];
                // Computes the RMS over the frame. If every sample has magnitude 1000, the RMS is
                // 1000 and the frame counts as speech; at magnitude 500 it is silence.
                boolean loud = Math.sqrt(sum / n) >= SPEECH_RMS;
                // Quiet frames before any speech are dropped, so the captured audio starts at the
                // first loud frame.
                if (!loud && speechFrames == 0) continue;
                bytes.clear();
                for (int i = 0; i < n; i++) bytes.putShort(frame[i]);
                speech.write(bytes.array(), 0, n * 2);
                speechFrames++;
                // silentFrames counts only the trailing quiet run. Any loud frame resets it, so
                // short pauses stay inside the utterance.
                silentFrames = loud ? 0 : silentFrames + 1;
                // An utterance ends after 35 quiet frames (700 ms) or at 750 frames (15 s) in
                // total.
                if (silentFrames >= END_SILENCE_FRAMES || speechFrames >= MAX_SPEECH_FRAMES) {
                    // speechFrames minus silentFrames is the length up to the last loud frame.
                    // With 12 loud frames then 35 quiet ones, 47 − 35 = 12 ≥ 10 and the audio is
                    // sent. With 5 loud then 35 quiet, the result is 5, so it is taken as noise:
                    // the buffer is cleared and listening goes on.
                    if (speechFrames - silentFrames >= MIN_SPEECH_FRAMES) break;
                    speech.reset();
                    speechFrames = 0;
                    silentFrames = 0;
                }
            }
        } catch (InterruptedException e) {
            return;
        } finally {
            // The microphone is released on every exit, interruption included.
            record.release();
        }
        // If listening was stopped from outside during capture, the audio is dropped and no
        // request is made.
        if (!vadActive) return;
        vadActive = false;
        try {
            JSONObject req = new JSONObject()
                    .put("action", "asr")
                    .put("audio", Base64.encodeToString(speech.toByteArray(), Base64.NO_WRAP))
                    .put("sampleRate", SAMPLE_RATE)
                    .put("lang", systemLang);
            JSONObject res = callEndpoint(req);
            String text = res.optString("text", "").trim();
            // Nothing was recognised: the loop listens again on the main thread without using a
            // trial.
            if (text.isEmpty()) {
                handler.post(() -> startListening());
                return;
            }
            // The endpoint's lang is used when the answer has one; otherwise the script check
            // decides.
            String sourceLang = res.optString("lang", detectLang(text));
            handler.post(new DeferredCallTask(this, text, sourceLang, otherLang(sourceLang)));
        } catch (Exception e) {
            Log.w(TAG, "cloud asr failed", e);
            // A failure shows as status error and listening resumes; a failed request uses no
            // trial.
            handler.post(() -> {
                if (running != this) return;
                setStatus("error", "语音识别失败: " + e.getMessage());
                startListening();
            });
        }
    }

    private void handleRecognizedText(String text, String sourceLang, String targetLang) {
        if (running != this) return;
        RealtimeTranslatorPlugin.notifyRecognized(text, sourceLang);
        setStatus("translating", null);
        // Runs on the single worker thread, so translation and endpoint audio requests run one
        // after another and never overlap.
        worker.execute(() -> {
            try {
                JSONObject res = callEndpoint(new JSONObject()
                        .put("action", "translate")
                        .put("text", text)
                        .put("sourceLang", sourceLang)
                        .put("targetLang", targetLang));
                String translated = res.optString("translatedText", "").trim();
                handler.post(() -> {
                    if (running != this) return;
                    // An empty translation uses no trial and speaks nothing, and the loop moves on
                    // to the next utterance.
                    if (translated.isEmpty()) {
                        startListening();
                        return;
                    }
                    // Non-VIP trials drop by one per non-empty translation and never go below 0.
                    // The page gets the new count with the result.
                    if (!isVip) remainingTrials = Math.max(0, remainingTrials - 1);
                    RealtimeTranslatorPlugin.notifyResult(text, translated, sourceLang, targetLang, remainingTrials);
                    // Speaking is posted as a further main-thread step, given the translation and
                    // the target language.
                    handler.post(new ServiceStringTask(this, translated, targetLang, 0));
                });
            } catch (Exception e) {
                Log.w(TAG, "translate failed", e);
                handler.post(() -> {
                    if (running != this) return;
                    setStatus("error", "翻译失败: " + e.getMessage());
                    startListening();
                });
            }
        });
    }

    private void onTtsInit(int st) {
        // If init fails, or the service was destroyed before init (tts is null), ttsReady stays
        // false and each utterance uses the endpoint's audio.
        if (st != TextToSpeech.SUCCESS || tts == null) return;
        ttsReady = true;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Read by the start timeout check; this callback runs off the main looper.
                ttsStarted = true;
            }

            @Override
            public void onDone(String utteranceId) {
                // The finish is handed to the main looper, where the listening state is changed.
                handler.post(new ServiceActionTask(RealtimeTranslatorService.this, 1));
            }

            @Override
            public void onError(String utteranceId) {
                // The utterance id is the spoken text, so the error path gets the text back and
                // works out its language from it.
                handler.post(new ServiceStringTask(RealtimeTranslatorService.this, utteranceId, detectLang(utteranceId), 1));
            }
        });
    }

    private void speakTranslatedText(String text, String lang) {
        if (running != this) return;
        setStatus("speaking", null);
        // Focus is taken before either speech path and held until onTtsFinished abandons it.
        requestFocus();
        currentUtterance = text;
        // Reset before each utterance, so the timeout check judges only this one.
        ttsStarted = false;
        if (!ttsReady) {
            playCloudTtsFallback(text, lang);
            return;
        }
        tts.setLanguage(Locale.forLanguageTag(lang));
        // The utterance id is the text itself, so the error callback knows what to play instead.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) != TextToSpeech.SUCCESS) {
            playCloudTtsFallback(text, lang);
            return;
        }
        // Posted 3 s ahead with the same text and language. invokeSpeakTimeoutFallback acts only
        // if ttsStarted is still false and currentUtterance is still this text.
        handler.postDelayed(new ServiceStringTask(this, text, lang, 2), SPEAK_START_TIMEOUT_MS);
    }

    /** Plays the endpoint's audio for the text, then listens again. */
    private void playCloudTtsFallback(String text, String lang) {
        // Clearing currentUtterance makes a pending start timeout for this text do nothing, so the
        // audio isn't fetched twice.
        currentUtterance = null;
        worker.execute(() -> {
            try {
                JSONObject res = callEndpoint(new JSONObject().put("action", "tts").put("text", text).put("lang", lang));
                // A missing audio key decodes to zero bytes, and nothing is played.
                byte[] pcm = Base64.decode(res.optString("audio", ""), Base64.DEFAULT);
                int rate = res.optInt("sampleRate", SAMPLE_RATE);
                if (pcm.length > 0) {
                    // The buffer holds the whole clip once it is over 4096 bytes. One second at
                    // 16000 Hz mono 16-bit is 32000 bytes, so the buffer is 32000.
                    AudioTrack track = new AudioTrack.Builder()
                            .setAudioAttributes(speechAttributes())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(rate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(Math.max(pcm.length, 4096))
                            .build();
                    track.play();
                    // In stream mode, write blocks until the bytes are queued.
                    track.write(pcm, 0, pcm.length);
                    track.stop();
                    track.release();
                }
            } catch (Exception e) {
                Log.w(TAG, "cloud tts failed", e);
            }
            // Posted whether playback worked or not, as the same step onDone posts, so a failed
            // clip doesn't stall the loop.
            handler.post(new ServiceActionTask(this, 1));
        });
    }

    private void onTtsFinished() {
        currentUtterance = null;
        abandonFocus();
        // Only a finish while speaking restarts listening. A second finish for the same utterance
        // finds the status listening and is ignored.
        if (running == this && "speaking".equals(status)) {
            startListening();
        }
    }

    private static AudioAttributes speechAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private void requestFocus() {
        // There is no AudioFocusRequest below Android O, and a request already held isn't made
        // again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || focusRequest != null) return;
        focusRequest = PushNotificationChannels.createAudioFocusRequestBuilder()
                .setAudioAttributes(speechAttributes())
                .build();
        PushNotificationChannels.requestAudioFocus(getSystemService(AudioManager.class), focusRequest);
    }

    private void abandonFocus() {
        if (focusRequest == null) return;
        PushNotificationChannels.abandonAudioFocus(getSystemService(AudioManager.class), focusRequest);
        focusRequest = null;
    }

    private JSONObject callEndpoint(JSONObject body) throws Exception {
        // Each call opens a new connection. The page's headers are set after Content-Type, so a
        // header with that name replaces it.
        HttpURLConnection conn = (HttpURLConnection) new URL(endpointUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String key = it.next();
                conn.setRequestProperty(key, headers.optString(key));
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any non-2xx code throws (404 / 100 = 4). Callers turn this into status error or a
            // logged failure.
            if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A single Han character makes the text Chinese: hello 世界 gives zh-CN. Text without one, empty
     * text included, gives en-US.
     */
    static String detectLang(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) return "zh-CN";
        }
        return "en-US";
    }

    /**
     * Maps any zh tag to en-US and everything else to zh-CN, so each utterance is translated into
     * the other language.
     */
    static String otherLang(String lang) {
        return lang.startsWith("zh") ? "en-US" : "zh-CN";
    }

    @Override
    public void onDestroy() {
        boolean wasRunning = running == this;
        // Cleared first, so posted steps that still run see running != this and stop.
        if (wasRunning) running = null;
        stopListening();
        // Drops every pending main-thread step, including start timeouts and listen retries.
        handler.removeCallbacksAndMessages(null);
        // Interrupts the worker's threads. A result posted later finds running cleared.
        worker.shutdownNow();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        abandonFocus();
        status = "idle";
        // Only the instance that was running tells the page that the loop stopped.
        if (wasRunning) RealtimeTranslatorPlugin.notifyState(false, "idle", asrMode, systemLang, null);
        super.onDestroy();
    }
}
