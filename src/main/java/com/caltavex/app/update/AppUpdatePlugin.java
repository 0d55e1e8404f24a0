/*
 * Exposes two methods to the web layer: one reports the installed package's name, version code and
 * version name, and the other opens an update page. openAppMarket tries up to three view targets
 * in a fixed order: a caller-given store URL, a market details link for the package, then a
 * fallback URL. It resolves with the first one that opened. Every attempt goes through
 * tryLaunchUri, which turns a launch failure into false so that the next target is tried.
 * openAppMarket never calls reject; if nothing opens it resolves with opened false and mode
 * "none".
 */
package com.caltavex.app.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Android 更新能力：
 * 1) 提供当前版本信息（versionCode/versionName/packageName）
 * 2) 尝试拉起应用商店，失败时回退到指定地址
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String TAG = "AppUpdatePlugin";

    /**
     * Returns true as soon as startActivity returns without throwing; any Throwable, such as no
     * activity handling the URI, is logged and gives false.
     */
    private boolean tryLaunchUri(Context context, String uriText) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "tryLaunchUri failed for " + uriText + ": " + t.getMessage());
            return false;
        }
    }

    @PluginMethod
    public void getVersionInfo(PluginCall call) {
        try {
            Context context = getContext();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists only from API 28 (P); older releases have just the int
            // versionCode field, which is widened to long here.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // A null versionName becomes "", so JS always receives a string.
            String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;

            JSObject ret = new JSObject();
            ret.put("packageName", packageName);
            ret.put("versionCode", versionCode);
            ret.put("versionName", versionName);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "getVersionInfo failed: " + t.getMessage(), t);
            call.reject("获取应用版本失败: " + t.getMessage());
        }
    }

    @PluginMethod
    public void openAppMarket(PluginCall call) {
        Context context = getContext();
        // The default covers only a missing key; the check below also replaces a null, empty or
        // blank value, so "  " becomes this app's own package name.
        String packageName = call.getString("packageName", context.getPackageName());
        if (packageName == null || packageName.trim().isEmpty()) {
            packageName = context.getPackageName();
        }
        String storeUrl = call.getString("storeUrl", "");
        String fallbackUrl = call.getString("fallbackUrl", "https://www.appsite.example");

        // The store URL is tried only when it is non-blank, and it is trimmed first; because of
        // short-circuiting, tryLaunchUri runs only after the blank check passes.
        if (storeUrl != null && !storeUrl.trim().isEmpty() && tryLaunchUri(context, storeUrl.trim())) {
            JSObject ret = new JSObject();
            ret.put("opened", true);
            ret.put("mode", "store");
            call.resolve(ret);
            return;
        }

        // 尝试应用市场协议
        if (tryLaunchUri(context, "market://details?id=" + packageName)) {
            JSObject ret = new JSObject();
            ret.put("opened", true);
            ret.put("mode", "market");
            call.resolve(ret);
            return;
        }

        // The default applies only when the key is absent, so a caller that passes a blank
        // fallbackUrl skips this step.
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty() && tryLaunchUri(context, fallbackUrl.trim())) {
            JSObject ret = new JSObject();
            ret.put("opened", true);
            ret.put("mode", "fallback");
            call.resolve(ret);
            return;
        }

        // Every target was either skipped or failed to launch.
        JSObject ret = new JSObject();
        ret.put("opened", false);
        ret.put("mode", "none");
        call.resolve(ret);
    }
}
