/*
 * Tests the WechatAuth and AppUpdate plugins through Page against a fresh MainActivity. The
 * WechatAuth tests install a package named com.tencent.mm carrying the signature the SDK checks
 * and catch the auth request the plugin starts. They then replay the client's answer through the
 * SDK's MMessageActV2 channel into WXEntryActivity, which settles the pending login call. The
 * AppUpdate tests read the version info and make the package manager resolve chosen schemes, to
 * see which target openAppMarket picks.
 */
package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.caltavex.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WechatAndUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in setUp, so each test starts with a new bridge and callback ids from 1.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        Page.prepareHost();
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    /** The WeChat client on the device, signed with the certificate the SDK checks for. */
    private void installWechat() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        // Read by reflection from the SDK's own class, so the installed signature matches what the
        // SDK compares with.
        String cert = ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        wechat.signatures = new Signature[] {new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The client's answer, sent with the SDK's own channel to the app's WXEntryActivity. */
    private void answer(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response travels as a bundle, as it would from the client.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Taken off the application's started-activity queue; Robolectric doesn't launch it, so
        // the test builds the activity itself.
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        // The client marks its messages with its token.
        delivered.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // Building the activity with setup delivers the answer to it.
        Robolectric.buildActivity(WXEntryActivity.class, delivered).setup();
    }

    /** The next activity the app started, once the plugin thread has started it. */
    private Intent nextStarted() throws Exception {
        // peek leaves the intent on the queue, so the get below returns the same one.
        page.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String error(JSONObject msg) throws Exception {
        // Fails the test if the call succeeded; otherwise returns the error message.
        assertFalse(msg.toString(), msg.getBoolean("success"));
        return msg.getJSONObject("error").getString("message");
    }

    @Test
    public void isInstalledNeedsAnAppId() throws Exception {
        // With no appId, the call is rejected before any install check.
        assertEquals("未配置微信 AppID", error(page.call("WechatAuth", "isInstalled", "{}")));
        assertFalse(page.call("WechatAuth", "isInstalled", "{\"appId\":\"wx1\"}").getJSONObject("data").getBoolean("installed"));
        installWechat();
        assertTrue(page.call("WechatAuth", "isInstalled", "{\"appId\":\"wx1\"}").getJSONObject("data").getBoolean("installed"));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void loginSendsTheAuthRequestAndTheClientAnswerSettlesIt() throws Exception {
        // Without the package installed, login fails at once.
        assertEquals("未安装微信", error(page.call("WechatAuth", "login", "{}")));
        installWechat();
        String first = page.send("WechatAuth", "login", "{}");
        Intent request = nextStarted();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The request asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // A second login while the first is pending rejects the first and sends its own request.
        String second = page.send("WechatAuth", "login", "{}");
        page.await(() -> page.result(first) != null);
        assertEquals("已有进行中的微信授权", error(page.result(first)));
        // Takes the second request off the queue, so later nextStarted calls see only new ones.
        nextStarted();
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "auth-code-42";
        answer(ok);
        page.await(() -> page.result(second) != null);
        // The code from the client's ERR_OK answer is what the page receives.
        assertEquals("auth-code-42", page.result(second).getJSONObject("data").getString("code"));

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denial puts its error code in the message; a cancel has its own text.
        String[] expected = {"用户取消微信授权", "微信授权失败: " + BaseResp.ErrCode.ERR_AUTH_DENIED};
        BaseResp[] answers = {cancelled, denied};
        for (int i = 0; i < answers.length; i++) {
            String id = page.send("WechatAuth", "login", "{}");
            // Each login starts a new request, which is taken off the queue before answering.
            nextStarted();
            answer(answers[i]);
            page.await(() -> page.result(id) != null);
            assertEquals(expected[i], error(page.result(id)));
        }
    }

    @Test
    public void versionInfoComesFromTheManifest() throws Exception {
        JSONObject info = page.call("AppUpdate", "getVersionInfo", "{}").getJSONObject("data");
        assertEquals("com.caltavex.app", info.getString("packageName"));
        // These come from the manifest of the test build.
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0.0", info.getString("versionName"));
    }

    private void handles(String scheme, String host, String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        // Registers an activity with a VIEW filter for the scheme, and for the host if one is
        // given, so matching intents resolve.
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (host != null) filter.addDataAuthority(host, null);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private String mode(String options) throws Exception {
        JSONObject data = page.call("AppUpdate", "openAppMarket", options).getJSONObject("data");
        // opened must be true exactly when mode isn't none.
        assertEquals(!"none".equals(data.getString("mode")), data.getBoolean("opened"));
        return data.getString("mode");
    }

    @Test
    public void openAppMarketTriesStoreThenMarketThenFallback() throws Exception {
        // As on a device: an intent that no app handles can't be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Its store scheme has no handler yet, and the fallback is an https page.
        String store = "{\"storeUrl\":\"appmarket://details?id=com.caltavex.app\",\"fallbackUrl\":\"https://www.app.example\"}";
        // Nothing handles either target.
        assertEquals("none", mode(store));
        handles("https", null, "com.example.browser");
        assertEquals("fallback", mode(store));
        // An empty fallbackUrl isn't tried, so with no store handler nothing opens.
        assertEquals("none", mode("{\"storeUrl\":\"appmarket://x\",\"fallbackUrl\":\"\"}"));
        handles("market", null, "com.example.market");
        // Handlers stay registered, so each step shows a higher priority: market over fallback,
        // then store over both.
        assertEquals("market", mode(store));
        handles("appmarket", null, "com.example.store");
        assertEquals("store", mode(store));
    }
}
