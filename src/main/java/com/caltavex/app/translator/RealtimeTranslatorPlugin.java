/*
 * Connects the JavaScript side to the realtime translator service. Plugin methods check the
 * microphone permission, then start, stop or reconfigure the service by sending it intents with an
 * action string and option extras; start results are always resolved, never rejected. The service
 * reports back through the static notify methods, which post to the main thread and emit
 * translatorResult, translatorPartial, translatorRecognized, translatorState and
 * translatorTrialExhausted events through the most recently loaded plugin instance. Status queries
 * read the service's static getters directly.
 */
package com.caltavex.app.translator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// 实时语音同传插件：启动翻译服务，并把识别/翻译结果回传给 JS 侧
@CapacitorPlugin(
    name = "RealtimeTranslator",
    permissions = { @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class RealtimeTranslatorPlugin extends Plugin {

    // Set in load; until then, every notify and dispatch returns early, so events sent before
    // loading are dropped.
    private static RealtimeTranslatorPlugin instance;

    // Bound to the main looper so listener events are emitted on the main thread, whatever thread
    // the service calls from.
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // 从服务回传翻译结果到 JS 侧
    public static void notifyResult(
        String sourceText,
        String translatedText,
        String sourceLang,
        String targetLang,
        int remainingTrials
    ) {
        // The instance is read when the posted task runs, not when it is posted, so a plugin
        // loaded in between still gets the event.
        MAIN_HANDLER.post(() -> {
            RealtimeTranslatorPlugin p = instance;
            if (p == null) return;
            JSObject data = new JSObject();
            data.put("sourceText", sourceText);
            data.put("translatedText", translatedText);
            data.put("sourceLang", sourceLang);
            data.put("targetLang", targetLang);
            data.put("remainingTrials", remainingTrials);
            p.notifyListeners("translatorResult", data);
        });
    }

    // 从服务回传部分识别结果
    public static void notifyPartial(String partialText) {
        // Kind 1 makes the task call dispatchPartial on the main thread.
        MAIN_HANDLER.post(new TranslatorNotifyTask(partialText, 1));
    }

    // 从服务回传已识别出的原文
    public static void notifyRecognized(String sourceText, String sourceLang) {
        MAIN_HANDLER.post(() -> dispatchRecognized(sourceText, sourceLang));
    }

    // 从服务回传状态变化（running/status/语言模式等）到 JS 侧
    public static void notifyState(
        boolean running,
        String status,
        String asrMode,
        String systemLang,
        String message
    ) {
        MAIN_HANDLER.post(() -> {
            RealtimeTranslatorPlugin p = instance;
            if (p == null) return;
            JSObject data = new JSObject();
            data.put("running", running);
            // Null values are replaced by defaults so JS always sees a status, mode and language;
            // message is added only when present.
            data.put("status", status == null ? "idle" : status);
            data.put("asrMode", asrMode == null ? "cloud" : asrMode);
            data.put("systemLang", systemLang == null ? "zh-CN" : systemLang);
            if (message != null) data.put("message", message);
            p.notifyListeners("translatorState", data);
        });
    }

    // 从服务通知：免费次数已耗尽
    public static void notifyTrialExhausted(String message) {
        // Kind 0 routes to dispatchTrialExhausted.
        MAIN_HANDLER.post(new TranslatorNotifyTask(message, 0));
    }

    // 在主线程上把事件转发给 JS 监听器
    public static void dispatchPartial(String partialText) {
        RealtimeTranslatorPlugin p = instance;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("partialText", partialText);
        p.notifyListeners("translatorPartial", data);
    }

    public static void dispatchRecognized(String sourceText, String sourceLang) {
        RealtimeTranslatorPlugin p = instance;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("sourceText", sourceText);
        data.put("sourceLang", sourceLang);
        p.notifyListeners("translatorRecognized", data);
    }

    public static void dispatchTrialExhausted(String message) {
        RealtimeTranslatorPlugin p = instance;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("message", message);
        p.notifyListeners("translatorTrialExhausted", data);
    }

    @Override
    public void load() {
        super.load();
        // Gives the service, which holds no plugin reference, a way to reach the JS listeners
        // through the static notify methods.
        instance = this;
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // When the permission is already granted, the call resolves at once with microphone true
        // and no prompt is shown.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject data = new JSObject();
            data.put("microphone", true);
            call.resolve(data);
            return;
        }
        // The callback is looked up by this method name, so renaming microphonePermCallback breaks
        // the response.
        requestPermissionForAlias("microphone", call, "microphonePermCallback");
    }

    @PermissionCallback
    private void microphonePermCallback(PluginCall call) {
        // Reports the state after the prompt, so a denial resolves with microphone false instead
        // of rejecting.
        boolean recordGranted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject data = new JSObject();
        data.put("microphone", recordGranted);
        call.resolve(data);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        boolean recordGranted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject data = new JSObject();
        data.put("microphone", recordGranted);
        call.resolve(data);
    }

    // 启动翻译服务（Android 8.0 及以上以前台服务方式启动）
    private void startServiceInternal(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            JSObject data = new JSObject();
            data.put("started", false);
            data.put("message", "当前页面上下文不可用，请重试");
            call.resolve(data);
            return;
        }
        // Both refusals resolve with started false and a message, so JS must inspect the result
        // rather than catch an error.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            JSObject data = new JSObject();
            data.put("started", false);
            data.put("message", "需要麦克风录音权限才能开启实时语音同传");
            call.resolve(data);
            return;
        }
        // Missing options fall back to defaults: cloud mode, zh-CN, an empty header object,
        // non-VIP and 10 remaining trials.
        String asrMode = call.getString("asrMode", "cloud");
        String systemLang = call.getString("systemLang", "zh-CN");
        String endpointUrl = call.getString("endpointUrl", "https://functions2.memfiredb.com/YOUR_PROJECT_ID/askkimi");
        JSObject headers = call.getObject("headers", new JSObject());
        Boolean isVip = call.getBoolean("isVip", false);
        Integer remainingTrials = call.getInt("remainingTrials", 10);
        Intent intent = new Intent(ctx, RealtimeTranslatorService.class);
        intent.setAction("com.caltavex.app.translator.ACTION_START");
        intent.putExtra("asrMode", asrMode);
        intent.putExtra("systemLang", systemLang);
        intent.putExtra("endpointUrl", endpointUrl);
        // Headers travel as a JSON string because the intent carries them as a plain string extra.
        intent.putExtra("headersJson", headers != null ? headers.toString() : "{}");
        intent.putExtra("isVip", isVip != null && isVip);
        intent.putExtra("remainingTrials", remainingTrials != null ? remainingTrials : 10);
        try {
            // On API 26 and later the foreground form is used, which requires the service to call
            // startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(ctx, intent);
            } else {
                ctx.startService(intent);
            }
            JSObject data = new JSObject();
            data.put("started", true);
            call.resolve(data);
        } catch (Exception e) {
            JSObject data = new JSObject();
            data.put("started", false);
            data.put("message", e.getMessage());
            call.resolve(data);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Without the grant, the start resumes in microphoneStartCallback once the user answers
        // the prompt.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphoneStartCallback");
            return;
        }
        startServiceInternal(call);
    }

    @PermissionCallback
    private void microphoneStartCallback(PluginCall call) {
        // Rechecks after the prompt; a denial resolves with the same message as the direct
        // permission check.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startServiceInternal(call);
        } else {
            JSObject data = new JSObject();
            data.put("started", false);
            data.put("message", "需要麦克风录音权限才能开启实时语音同传");
            call.resolve(data);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, RealtimeTranslatorService.class);
        intent.setAction("com.caltavex.app.translator.ACTION_STOP");
        try {
            // Stop failures are ignored, and the idle state below is sent whether or not the
            // service actually stopped, using the mode and language the service's statics hold at
            // this moment.
            ctx.stopService(intent);
        } catch (Exception ignored) {
        }
        // 立即把关闭状态通知给 JS
        notifyState(false, "idle",
            RealtimeTranslatorService.getAsrMode(),
            RealtimeTranslatorService.getSystemLang(),
            "实时翻译已关闭");
        call.resolve();
    }

    // 运行中更新配置（系统语言/模式/是否为 VIP/剩余次数）
    @PluginMethod
    public void updateConfig(PluginCall call) {
        Context ctx = getContext();
        // When the service is not running, the call resolves and nothing is sent, so settings
        // meant for the next session must be passed to start.
        if (!RealtimeTranslatorService.isRunning()) {
            call.resolve();
            return;
        }
        Intent intent = new Intent(ctx, RealtimeTranslatorService.class);
        intent.setAction("com.caltavex.app.translator.ACTION_UPDATE_CONFIG");
        // Only options present in the call become extras, so the intent carries just the changed
        // keys.
        if (call.hasOption("asrMode")) intent.putExtra("asrMode", call.getString("asrMode"));
        if (call.hasOption("systemLang")) intent.putExtra("systemLang", call.getString("systemLang"));
        if (call.hasOption("isVip")) {
            Boolean isVip = call.getBoolean("isVip", false);
            intent.putExtra("isVip", isVip != null && isVip);
        }
        if (call.hasOption("remainingTrials")) {
            // As in start, a missing count falls back to 10 and a missing VIP flag to false.
            Integer rt = call.getInt("remainingTrials", 10);
            intent.putExtra("remainingTrials", rt != null ? rt : 10);
        }
        try {
            // startService on the running service delivers this intent with the update action;
            // errors are swallowed and the call still resolves.
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject data = new JSObject();
        // Reads the service's static state synchronously, so the answer reflects the last values
        // the service stored, not intents still pending.
        data.put("running", RealtimeTranslatorService.isRunning());
        data.put("status", RealtimeTranslatorService.getStatus());
        data.put("asrMode", RealtimeTranslatorService.getAsrMode());
        data.put("systemLang", RealtimeTranslatorService.getSystemLang());
        call.resolve(data);
    }
}
