/*
 * Tests the VendorPush plugin, two vendor message services and PushNotificationChannels across
 * manufacturers, which are chosen by overwriting Build.MANUFACTURER and Build.BRAND. registerOn
 * runs the page-side flow: clear the token store, open MainActivity, listen for pushToken, call
 * initAfterPrivacy, then compare the channels that were announced and stored. Tests with the
 * mcc999 qualifier expect tokens and channels; the others expect none.
 */
package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.caltavex.app.push.CaltavexHmsMessageService;
import com.caltavex.app.push.CaltavexHonorMessageService;
import com.caltavex.app.push.PushNotificationChannels;
import com.caltavex.app.push.PushTokenStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Page.prepareHost();
    }

    private static void device(String manufacturer) {
        // These are static final fields, so they are set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", manufacturer);
    }

    private JSONObject registerOn(String manufacturer, List<String> expected) throws Exception {
        device(manufacturer);
        // Cleared so that each manufacturer starts with no stored token.
        app.getSharedPreferences("PushTokenStore", Context.MODE_PRIVATE).edit().clear().commit();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        String listener = page.listen("VendorPush", "pushToken");
        page.call("VendorPush", "initAfterPrivacy", "{}");
        // With an empty expected list this is true at once.
        page.await(() -> page.events(listener).size() >= expected.size());
        // Gives late tokens time to arrive, so a channel that shouldn't announce is still caught
        // by the check below.
        Thread.sleep(100);
        page.pump();
        for (JSONObject event : page.events(listener)) {
            assertTrue(manufacturer + " " + event, expected.contains(event.getString("channel")));
            // Only the length is checked, not the text.
            assertTrue(event.getString("token").length() > 8);
        }
        return page.call("VendorPush", "getStoredTokens", "{}").getJSONObject("data");
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void eachDeviceFamilyStoresAndAnnouncesItsOwnTokens() throws Exception {
        assertEquals(Arrays.asList("xiaomi"), keys(registerOn("Xiaomi", Arrays.asList("xiaomi"))));
        assertEquals(Arrays.asList("oppo"), keys(registerOn("OPPO", Arrays.asList("oppo"))));
        assertEquals(Arrays.asList("vivo"), keys(registerOn("vivo", Arrays.asList("vivo"))));
        // This manufacturer stores both honor and huawei tokens.
        assertEquals(Arrays.asList("honor", "huawei"), keys(registerOn("HUAWEI", Arrays.asList("honor", "huawei"))));
    }

    private static List<String> keys(JSONObject tokens) {
        List<String> out = new java.util.ArrayList<>();
        tokens.keys().forEachRemaining(out::add);
        // Sorted because a JSONObject's key order isn't fixed; that is why honor comes before
        // huawei above.
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshRunsTheChainAgain() throws Exception {
        registerOn("Xiaomi", Arrays.asList("xiaomi"));
        app.getSharedPreferences("PushTokenStore", Context.MODE_PRIVATE).edit().clear().commit();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        // Runs with the store just cleared, so a xiaomi token can only come from the refresh.
        page.call("VendorPush", "refreshPushRegistration", "{}");
        page.await(() -> PushTokenStore.getStoredTokens(app).has("xiaomi"));
        // Repeated because await returns quietly on a timeout.
        assertTrue(PushTokenStore.getStoredTokens(app).has("xiaomi"));
    }

    @Test
    public void placeholderIdsSkipAndStoreNothing() throws Exception {
        for (String maker : new String[] {"Xiaomi", "OPPO", "vivo", "Google"}) {
            // Without the mcc999 qualifier, no manufacturer stores a token, including the one with
            // no vendor channel.
            assertEquals(maker, 0, registerOn(maker, Arrays.asList()).length());
        }
        // Log messages of all four runs, joined with no separator.
        String logs = ShadowLog.getLogs().stream().map(l -> l.msg).reduce("", String::concat);
        // All five skip messages must appear somewhere across the runs.
        for (String skip : new String[] {"跳过小米推送", "跳过 OPPO 推送", "跳过 vivo 推送", "跳过荣耀推送", "跳过华为推送"}) {
            assertTrue(skip, logs.contains(skip));
        }
    }

    @Test
    public void vendorServicesStoreANewToken() {
        // Each service gets its vendor's messaging action with a token extra and stores the token
        // under its own key.
        Robolectric.buildService(CaltavexHmsMessageService.class,
                new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra("token", "hms-token-1")).create().startCommand(0, 1);
        Robolectric.buildService(CaltavexHonorMessageService.class,
                new Intent("com.hihonor.push.action.MESSAGING_EVENT").putExtra("token", "honor-token-1")).create().startCommand(0, 1);
        JSONObject tokens = PushTokenStore.getStoredTokens(app);
        assertEquals("hms-token-1", tokens.optString("huawei"));
        assertEquals("honor-token-1", tokens.optString("honor"));
    }

    private NotificationManager channelsOn(String manufacturer) {
        device(manufacturer);
        // Nothing in this class clears channels between calls, so later calls in a test see the
        // channels made by earlier ones.
        PushNotificationChannels.ensure(app);
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void notificationChannelsPerDeviceFamily() {
        assertNotNull(channelsOn("Xiaomi").getNotificationChannel("caltavex_mi_high"));
        // OnePlus gets the oppo channel.
        assertNotNull(channelsOn("OnePlus").getNotificationChannel("caltavex_oppo_high"));
        NotificationManager other = channelsOn("vivo");
        assertNotNull(other.getNotificationChannel(PushNotificationChannels.HONOR_HUAWEI_CHANNEL_ID));
        // 3 counts every channel made by the three ensure calls above.
        assertEquals(3, other.getNotificationChannels().size());
    }

    @Test
    public void placeholderChannelIdCreatesNoChannel() {
        // Without mcc999, no channel is made.
        assertTrue(channelsOn("Xiaomi").getNotificationChannels().isEmpty());
        assertNull(channelsOn("realme").getNotificationChannel("YOUR_OPPO_CHANNEL_ID"));
        assertTrue(channelsOn("realme").getNotificationChannels().isEmpty());
    }
}
