/*
 * Sends plugin calls to the Capacitor bridge from a test and reads the replies back out of the
 * JavaScript the bridge evaluates in its WebView. send posts a call message straight to the
 * bridge's message handler. Replies exist only once the main looper has run, so every wait goes
 * through await or pump. Both step the Robolectric looper and copy each new script into scripts.
 * messages, result and events then parse that list.
 */
package com.caltavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web layer: posts plugin calls to the bridge as the page does and reads what comes back. */
final class Page {
    final Bridge bridge;
    /**
     * Every script the WebView evaluated, in order; only pumpOne adds to it.
     */
    final List<String> scripts = new ArrayList<>();
    /**
     * The bridge's private message handler, read by reflection in the constructor; posting to it
     * is how the page itself reaches plugins.
     */
    private final MessageHandler handler;
    /**
     * Callback ids run 1, 2, 3, … per Page, so they never repeat within one Page.
     */
    private int nextId = 1;
    private String last;

    /** Host set-up that a device has: a WebView package. */
    static void prepareHost() {
        // Sets the package ShadowWebView reports as the current WebView; tests call this before
        // building MainActivity.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    Page(Bridge bridge) throws Exception {
        this.bridge = bridge;
        Field f = Bridge.class.getDeclaredField("msgHandler");
        f.setAccessible(true);
        handler = (MessageHandler) f.get(bridge);
    }

    /** Calls a plugin method and waits for its answer; returns the message the page gets. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = send(plugin, method, options);
        // await gives up quietly after 10 s, so on a timeout this returns null instead of failing.
        await(() -> result(id) != null);
        return result(id);
    }

    /** Calls a plugin method without waiting; returns its callback id. */
    String send(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Registers a listener as the page's addListener does; returns its callback id. */
    String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        // The bridge may keep a listener call without replying yet, so a saved call also counts as
        // registered.
        await(() -> result(id) != null || bridge.getSavedCall(id) != null);
        return id;
    }

    /** Every message the page got for a callback id, in order. */
    List<JSONObject> messages(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                // 28 is the length of "window.Capacitor.fromNative(" and the dropped last
                // character is the closing parenthesis, which leaves the JSON argument; scripts
                // that don't parse are skipped.
                JSONObject msg = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(msg.optString("callbackId"))) out.add(msg);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** The last message for a callback id, or null. */
    JSONObject result(String id) {
        List<JSONObject> all = messages(id);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** A listener's events: the data of each message for its callback id. */
    List<JSONObject> events(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject msg : messages(id)) out.add(msg.optJSONObject("data"));
        return out;
    }

    /** Runs the main looper task by task, keeping each script the WebView evaluates, until done or 10 s. */
    void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // When the looper is idle, it sleeps 5 ms so that work on other threads can post to it
            // before the next check.
            if (!pumpOne()) Thread.sleep(5);
        }
    }

    /** Runs what the main looper has now. */
    void pump() {
        // Stops at the first idle moment and doesn't wait for background threads.
        while (pumpOne()) {}
    }

    private boolean pumpOne() {
        // Only the last evaluated script can be read, so it is checked after every single task.
        // The comparison is by reference, so a new String with the same text is still recorded.
        boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
        if (ran) shadowOf(Looper.getMainLooper()).runOneTask();
        WebView wv = bridge.getWebView();
        String js = wv == null ? null : shadowOf(wv).getLastEvaluatedJavascript();
        if (js != null && js != last) {
            scripts.add(js);
            last = js;
        }
        return ran;
    }
}
