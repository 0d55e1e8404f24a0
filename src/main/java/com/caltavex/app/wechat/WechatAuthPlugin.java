/*
 * Starts WeChat login from JS and hands the resulting authorization code back later. login stores
 * the JS call in a static slot, sends an auth request, and leaves the call open. The callback
 * activity then calls onAuthSuccess or onAuthError, which settle the stored call and clear the
 * slot. The app id comes from the call or from a string resource, and the API handle is rebuilt
 * only when that id changes. At most one login is pending, and a new login rejects the older one.
 */
package com.caltavex.app.wechat;

import com.caltavex.app.R;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权：通过 wx.sendReq(SendAuth.Req) 拉起客户端，再通过 WXEntryActivity 回调得到 code
 */
@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {
    /**
     * Cached API handle, valid for the id kept in registeredAppId.
     */
    private IWXAPI wxApi;
    private String registeredAppId;

    /**
     * Static so that WXEntryActivity, a separate activity, can reach the plugin and the pending
     * call without holding a reference; instance is set in load.
     */
    private static WechatAuthPlugin instance;
    /**
     * The single JS login call awaiting the callback, or null when none is waiting.
     */
    private static PluginCall pendingLoginCall;

    /** 获取已加载的插件实例 */
    public static WechatAuthPlugin getInstance() {
        return instance;
    }

    /** 由 WXEntryActivity 在微信回调 code 后调用，将结果返回给 pending 的 JS 调用 */
    public static void onAuthSuccess(String code) {
        // A callback that arrives with no pending call, for example after a failed send cleared
        // it, is dropped.
        if (pendingLoginCall == null) return;
        JSObject ret = new JSObject();
        ret.put("code", code);
        pendingLoginCall.resolve(ret);
        // Clearing the slot after resolving makes a repeated callback for the same login a no-op.
        pendingLoginCall = null;
    }

    /** 由 WXEntryActivity 在授权失败或取消时调用 */
    public static void onAuthError(String message) {
        if (pendingLoginCall == null) return;
        pendingLoginCall.reject(message);
        pendingLoginCall = null;
    }

    @Override
    public void load() {
        super.load();
        instance = this;
    }

    private IWXAPI getApi(String appId) {
        // The handle is created and registered on first use or when the id differs; for example
        // "a" then "b" rebuilds it, while "a" then "a" reuses it.
        if (wxApi == null || !appId.equals(registeredAppId)) {
            wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
            wxApi.registerApp(appId);
            registeredAppId = appId;
        }
        return wxApi;
    }

    private String resolveAppId(PluginCall call) {
        String appId = call.getString("appId");
        // A non-empty appId from the call wins; a resource value that is empty or starts with
        // "YOUR_" counts as unconfigured, and then null is returned.
        if (appId != null && !appId.isEmpty()) return appId;
        String fromRes = getContext().getString(R.string.wechat_app_id);
        if (fromRes != null && !fromRes.isEmpty() && !fromRes.startsWith("YOUR_")) return fromRes;
        return null;
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        String appId = resolveAppId(call);
        if (appId == null) {
            call.reject("未配置微信 AppID");
            return;
        }
        IWXAPI api = getApi(appId);
        boolean installed = api.isWXAppInstalled();
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void login(PluginCall call) {
        String appId = resolveAppId(call);
        if (appId == null) {
            call.reject("未配置微信 AppID");
            return;
        }
        IWXAPI api = getApi(appId);
        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信");
            return;
        }
        if (getActivity() == null) {
            call.reject("Activity 不可用");
            return;
        }
        // The older call is rejected before it is replaced, so it never stays open forever.
        if (pendingLoginCall != null) {
            pendingLoginCall.reject("已有进行中的微信授权");
            pendingLoginCall = null;
        }
        pendingLoginCall = call;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "app_wechat_login";
        boolean sent = api.sendReq(req);
        // If sendReq fails, the slot is cleared before rejecting so that a later callback cannot
        // settle this call; on success the call stays open.
        if (!sent) {
            pendingLoginCall = null;
            call.reject("无法拉起微信，请检查 AppID 与签名配置");
        }
        // 若 sent 成功，等待 WXEntryActivity 回调后由 onAuthSuccess/onAuthError resolve
    }
}
