/*
 * Capacitor plugin that bridges native push handling to the web layer. load() stores the instance
 * in a static field, so static callers can emit "pushNotificationOpen" and "pushToken" events.
 * Until then those events are dropped. The plugin methods expose the notification permission check
 * and request, the pending open payload, the stored tokens, and PushInitializer startup.
 */
package com.caltavex.app.push;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The web side calls this plugin by the name "VendorPush".
 */
@CapacitorPlugin(name = "VendorPush")
public class VendorPushPlugin extends Plugin {
    /**
     * Lets handleRequestPermissionsResult recognise the result of this plugin's own permission
     * request.
     */
    private static final int REQ_NOTIFICATION = 9101;
    /**
     * Set only while a system permission dialog is outstanding, and cleared as soon as its result
     * arrives.
     */
    private static PluginCall pendingPermissionCall;
    private static VendorPushPlugin instance;

    @Override
    public void load() {
        super.load();
        instance = this;
    }

    public static void dispatchNotificationOpen(JSObject data) {
        if (instance != null) {
            instance.notifyListeners("pushNotificationOpen", data);
        }
    }

    public static VendorPushPlugin getInstance() {
        return instance;
    }

    public static void notifyToken(String channel, String token) {
        if (instance == null) {
            return;
        }
        JSObject data = new JSObject();
        data.put("channel", channel);
        data.put("token", token);
        instance.notifyListeners("pushToken", data);
    }

    @PluginMethod
    public void checkNotificationPermission(PluginCall call) {
        boolean granted;
        // Before API 33, posting notifications needs no runtime permission, so the permission is
        // reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = true;
        }
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    /**
     * Always resolves. An empty object means nothing is pending. The read consumes the payload, so
     * a second call also gets an empty object.
     */
    @PluginMethod
    public void getPendingNotificationOpen(PluginCall call) {
        JSObject data = PushOpenStore.consumePending(getContext());
        if (data != null) {
            call.resolve(data);
            return;
        }
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void getStoredTokens(PluginCall call) {
        JSObject out = PushTokenStore.getStoredTokens(getContext());
        call.resolve(out);
    }

    @Override
    public void handleRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores results for other request codes, or when no call is waiting.
        if (requestCode != REQ_NOTIFICATION || pendingPermissionCall == null) {
            return;
        }
        PluginCall call = pendingPermissionCall;
        pendingPermissionCall = null;
        // Only one permission is requested, so the first result decides. An empty result array, as
        // when the request is interrupted, counts as denied.
        boolean granted =
            grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void initAfterPrivacy(PluginCall call) {
        PushInitializer.initAfterPrivacy(getContext());
        call.resolve();
    }

    @PluginMethod
    public void refreshPushRegistration(PluginCall call) {
        PushInitializer.refreshTokens(getContext());
        call.resolve();
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用");
            return;
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // The call is kept before the dialog opens so the result callback can resolve it later.
        pendingPermissionCall = call;
        ActivityCompat.requestPermissions(
            activity,
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            REQ_NOTIFICATION
        );
    }
}
