/*
 * Hosts the Capacitor web app, registering four native plugins before the bridge exists and
 * pinning WebView text zoom at 100 percent. Notification-open intents go to
 * PushNotificationOpenHandler on cold start from onCreate and on warm start from onNewIntent. Each
 * resume pins the zoom again, fires a one-time JavaScript event once the stored privacy consent
 * flag is true, and enables the orientation listener that onPause disables.
 */
package com.caltavex.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import orientation.ScreenOrientationListener;

public class MainActivity extends BridgeActivity {

    public ScreenOrientationListener orientationListener;

    /** 固定网页文本缩放为 100%。*/
    private void lockWebViewTextZoom() {
        // Returns at any null link, so it does nothing if the bridge or WebView is not built yet.
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView wv = bridge.getWebView();
        if (wv == null) return;
        WebSettings s = wv.getSettings();
        if (s == null) return;
        if (s.getTextZoom() != 100) {
            s.setTextZoom(100);
        }
    }

    /**
     * Becomes true once the privacy event is posted and is never reset here, so the event fires at
     * most once per activity instance.
     */
    public boolean privacyDispatched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前注册插件
        registerPlugin(com.caltavex.app.wechat.WechatAuthPlugin.class);
        registerPlugin(com.caltavex.app.push.VendorPushPlugin.class);
        registerPlugin(com.caltavex.app.translator.RealtimeTranslatorPlugin.class);
        registerPlugin(com.caltavex.app.update.AppUpdatePlugin.class);
        // super.onCreate builds the bridge, so plugins must be registered above it and the zoom
        // lock must come after it.
        super.onCreate(savedInstanceState);
        lockWebViewTextZoom();
        // 注册推送通知渠道
        com.caltavex.app.push.PushNotificationChannels.ensure(this);
        // 冷启动：处理从通知打开的 intent
        com.caltavex.app.push.PushNotificationOpenHandler.handleIntent(this, getIntent());
        orientationListener = new ScreenOrientationListener(this, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        // 热启动：处理从通知打开的 intent
        com.caltavex.app.push.PushNotificationOpenHandler.handleIntent(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The bridge hands this answer only to plugins of the old annotation; VendorPush waits on it.
        com.caltavex.app.push.VendorPushPlugin plugin = com.caltavex.app.push.VendorPushPlugin.getInstance();
        if (plugin != null) plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        if (orientationListener != null) orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lockWebViewTextZoom();
        if (!privacyDispatched) {
            android.content.SharedPreferences prefs = getSharedPreferences("PrivacyConfig", MODE_PRIVATE);
            if (prefs.getBoolean("has_agreed_privacy", false)) {
                Bridge bridge = getBridge();
                if (bridge != null && bridge.getWebView() != null) {
                    // Set before posting so a quick second resume cannot queue a duplicate; if the
                    // WebView is null the flag stays false and the next resume tries again.
                    privacyDispatched = true;
                    bridge.getWebView().post(() ->
                            bridge.getWebView().evaluateJavascript(
                                    "window.dispatchEvent(new CustomEvent('CaltavexAppPrivacyAcceptedNative'));",
                                    null
                            )
                    );
                }
            }
        }
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

}
