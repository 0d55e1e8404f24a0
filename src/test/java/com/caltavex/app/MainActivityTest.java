/*
 * Robolectric tests that build MainActivity and drive its bridge through a Page helper. They check
 * plugin registration and the fixed text zoom, and that the privacy event is sent only after
 * agreement is stored. They also check that the orientation listener is registered on resume and
 * removed on pause, that notification opens reach the page on cold and warm starts, and that the
 * notification permission answer is passed back to the page. Page.prepareHost runs before each
 * test. Each test builds its own activities, and the permission helper builds one more for each
 * answer.
 */
package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.OrientationEventListener;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Script text the activity evaluates once agreement is stored; the tests look for it in the
     * WebView's last evaluated script.
     */
    private static final String PRIVACY_EVENT = "CaltavexAppPrivacyAcceptedNative";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Page.prepareHost();
    }

    private static long count(Page page, String needle) {
        return page.scripts.stream().filter(s -> s.contains(needle)).count();
    }

    @Test
    public void bridgeLoadsTheAppWithItsPluginsAndHoldsTextZoom() throws Exception {
        // setup drives the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge().getWebView());
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
        for (String plugin : new String[] {"VendorPush", "WechatAuth", "RealtimeTranslator", "AppUpdate"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // A changed zoom has to be set back to 100 by pause and resume.
        activity.getBridge().getWebView().getSettings().setTextZoom(130);
        controller.pause().resume();
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
        // The version info has to report the app's own package name under data.
        JSONObject res = new Page(activity.getBridge()).call("AppUpdate", "getVersionInfo", "{}");
        assertEquals("com.caltavex.app", res.getJSONObject("data").getString("packageName"));
    }

    @Test
    public void privacyEventIsSentOnceAfterAgreementAndNeverBefore() {
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        // Without stored agreement, neither creation nor resume may send the event; the last
        // script may also be null.
        before.pause().resume();
        String js = shadowOf(before.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertFalse(js != null && js.contains(PRIVACY_EVENT));

        // commit writes synchronously, so the activity built next reads the agreement during its
        // setup.
        app.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).edit().putBoolean("has_agreed_privacy", true).commit();
        ActivityController<MainActivity> after = Robolectric.buildActivity(MainActivity.class).setup();
        String sent = shadowOf(after.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(sent.contains(PRIVACY_EVENT));
        after.pause().resume();
        // No second evaluation: the last script is still the same one.
        assertSame(sent, shadowOf(after.get().getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void orientationListenerFollowsResumeAndPauseAndTurnsTheScreen() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = Shadow.extract(sensors);
        // An accelerometer must exist, or the orientation listener has no sensor to register with.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The listener is registered after resume and unregistered after pause.
        assertFalse(shadow.getListeners().isEmpty());
        controller.pause();
        assertTrue(shadow.getListeners().isEmpty());

        // Called directly after pause to test the angle mapping. 90 lies in 45..134, giving
        // reverse landscape; unknown keeps that value; 270 gives landscape; 10 is under 45, giving
        // portrait.
        activity.orientationListener.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        activity.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        activity.orientationListener.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.orientationListener.onOrientationChanged(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void notificationOpensReachThePageOnColdAndWarmStarts() throws Exception {
        // The cold-start open arrives as a deep link whose d parameter is URL-safe base64 JSON.
        String payload = Base64.encodeToString("{\"title\":\"续费提醒\",\"body\":\"会员 2 天后到期\",\"route\":\"/vip\"}"
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        Intent cold = new Intent(Intent.ACTION_VIEW, Uri.parse("caltavex://push?d=" + payload));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, cold).setup();
        Page page = new Page(controller.get().getBridge());
        JSONObject pending = page.call("VendorPush", "getPendingNotificationOpen", "{}").getJSONObject("data");
        assertEquals("续费提醒", pending.getString("title"));
        assertEquals("/vip", pending.getString("route"));
        // The pending open is handed out once; a second read gives an empty object.
        assertEquals(0, page.call("VendorPush", "getPendingNotificationOpen", "{}").getJSONObject("data").length());

        String listener = page.listen("VendorPush", "pushNotificationOpen");
        Bundle nested = new Bundle();
        nested.putString("msg", "{\"title\":\"活动\",\"body\":\"新功能上线\"}");
        // Four warm intents with different payload shapes. Three events are expected, so the
        // intent with only a scene must produce none.
        controller.newIntent(new Intent().putExtra("hw_ext_msg_content", nested));
        controller.newIntent(new Intent().putExtra("payload", "{\"body\":\"JSON 正文\",\"scene\":\"vip\"}"));
        controller.newIntent(new Intent().putExtra("title", "普通标题").putExtra("content", "普通正文"));
        controller.newIntent(new Intent().putExtra("scene", "only-scene"));
        // After waiting for three events, pumping once more lets a fourth one show up before the
        // exact count is checked.
        page.await(() -> page.events(listener).size() >= 3);
        page.pump();
        assertEquals(3, page.events(listener).size());
        // Events arrive in intent order: the nested bundle's msg JSON, then the payload JSON, then
        // the plain extras.
        assertEquals("新功能上线", page.events(listener).get(0).getString("body"));
        assertEquals("vip", page.events(listener).get(1).getString("scene"));
        assertEquals("普通正文", page.events(listener).get(2).getString("body"));
    }

    /**
     * Builds a fresh activity, sends the request without waiting, answers the dialog with answer,
     * and returns the granted flag the page receives.
     */
    private static boolean answerPermissionRequest(int answer) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        String id = page.send("VendorPush", "requestNotificationPermission", "{}");
        page.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // For a grant, the application's permission is also set before the result is
            // delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The system's answer to the dialog, as the activity receives it.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {answer});
        // The request resolves only after onRequestPermissionsResult.
        page.await(() -> page.result(id) != null);
        return page.result(id).getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void notificationPermissionResolvesWithTheSystemAnswer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        // There is no permission before any request.
        assertFalse(page.call("VendorPush", "checkNotificationPermission", "{}").getJSONObject("data").getBoolean("granted"));
        assertFalse(answerPermissionRequest(PackageManager.PERMISSION_DENIED));
        assertTrue(answerPermissionRequest(PackageManager.PERMISSION_GRANTED));
        // The helper's grant is application-wide, so this earlier activity now reports granted
        // too.
        assertTrue(page.call("VendorPush", "checkNotificationPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }
}
