package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Page.prepareHost();
    }

    @Test
    public void bridgeLoadsTheAppWithItsPlugins() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
        Page page = new Page(activity.getBridge());
        org.json.JSONObject res = page.call("AppUpdate", "getVersionInfo", "{}");
        System.out.println(res);
        assertTrue(res.getBoolean("success"));
    }
}
