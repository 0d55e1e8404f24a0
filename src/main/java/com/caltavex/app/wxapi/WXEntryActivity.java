/*
 * Receives the WeChat client's answer to a login request, forwards it to WechatAuthPlugin's static
 * callbacks, and then finishes. onCreate and onNewIntent both pass their intent to the SDK, which
 * then invokes onReq or onResp. The app id is read from the same string resource the plugin falls
 * back to.
 */
package com.caltavex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltavex.app.R;
import com.caltavex.app.wechat.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权回调入口。微信客户端在完成授权后会拉起本 Activity。
 * 拿到 code 后通过 WechatAuthPlugin 回传给前端。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getString(R.string.wechat_app_id);
        // When the id is unconfigured, the pending login is rejected and the activity closes
        // without creating the SDK handle.
        if (appId.isEmpty() || appId.startsWith("YOUR_")) {
            WechatAuthPlugin.onAuthError("未配置微信 AppID");
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; api is null when onCreate returned early.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Success needs ERR_OK and a non-empty code; ERR_OK with an empty code is reported as
            // a failure.
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null && !authResp.code.isEmpty()) {
                WechatAuthPlugin.onAuthSuccess(authResp.code);
            } else if (authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                WechatAuthPlugin.onAuthError("用户取消微信授权");
            } else {
                WechatAuthPlugin.onAuthError("微信授权失败: " + authResp.errCode);
            }
        } else {
            // A response of any other type still rejects the pending login.
            WechatAuthPlugin.onAuthError("未知的微信回调");
        }
        // The activity closes after every response.
        finish();
    }
}
