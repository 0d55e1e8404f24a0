/*
 * Checks the privacy splash that the launcher opens. On a first launch it shows one text with an
 * agree link, a disagree link and a blank gap, and starts nothing until a link is clicked.
 * Agreeing records has_agreed_privacy in PrivacyConfig and forwards the launch intent's data and
 * extras to MainActivity; disagreeing only finishes. With the flag already stored, the splash
 * shows nothing, hands the push extras to PushOpenStore and forwards at once.
 */
package com.caltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.caltavex.app.push.PushOpenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spans.PrivacyDisagreeSpan;
import spans.PrivacyLinkSpan;

@RunWith(RobolectricTestRunner.class)
public class PrivacySplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Built from the launcher entry, so each test also proves the splash is what the launcher
     * opens; the data and the route extra are there to be checked after forwarding.
     */
    private Intent launchIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the splash is the launcher", intent);
        return intent.setData(Uri.parse("caltavex://open?id=7")).putExtra("route", "/notes");
    }

    /**
     * Depth-first search that returns the first TextView found, or null when the tree has none.
     */
    static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Takes the first PrivacyLinkSpan overlapping the label's characters; the tests call its
     * onClick directly in place of a touch.
     */
    private static PrivacyLinkSpan link(Spanned text, String label) {
        int at = text.toString().indexOf(label);
        return text.getSpans(at, at + label.length(), PrivacyLinkSpan.class)[0];
    }

    private boolean agreed() {
        // false when the key was never written.
        return app.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).getBoolean("has_agreed_privacy", false);
    }

    @Test
    public void firstLaunchShowsTheDialogWithLinksAndABlankGap() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class, launchIntent()).setup().get();
        TextView text = findText(splash.findViewById(android.R.id.content));
        Spanned spanned = (Spanned) text.getText();
        assertTrue(spanned.toString().contains("[ 同意 ]"));
        assertTrue(spanned.toString().contains("[ 不同意 ]"));
        assertEquals(2, spanned.getSpans(0, spanned.length(), PrivacyLinkSpan.class).length);
        int token = spanned.toString().indexOf("___SPACE___");
        // 11 is the length of "___SPACE___", so this range covers exactly the token.
        PrivacyDisagreeSpan[] gap = spanned.getSpans(token, token + 11, PrivacyDisagreeSpan.class);
        assertEquals(1, gap.length);
        // The span ends at the token's end, so none of the token's letters fall outside the gap.
        assertEquals(token + 11, spanned.getSpanEnd(gap[0]));
        // The gap takes room but none of the token's letters are drawn.
        Paint paint = new Paint();
        assertTrue(gap[0].getSize(paint, spanned, token, token + 11, null) > 0);
        // The span draws into a fresh transparent 400×60 ARGB bitmap with its baseline at y = 40.
        // Every 7th pixel on that row staying 0 means no glyph was painted there.
        Bitmap bitmap = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        gap[0].draw(new Canvas(bitmap), spanned, token, token + 11, 0, 0, 40, 60, paint);
        for (int x = 0; x < 400; x += 7) assertEquals(0, bitmap.getPixel(x, 40));
        // The dialog waits for a choice, so nothing has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void agreeStoresTheFlagAndOpensMainWithTheLaunchIntent() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class, launchIntent()).setup().get();
        TextView text = findText(splash.findViewById(android.R.id.content));
        // The TextView is passed as the clicked widget, as a real tap would pass it.
        link((Spanned) text.getText(), "[ 同意 ]").onClick(text);
        assertTrue(agreed());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertEquals("caltavex://open?id=7", main.getDataString());
        assertEquals("/notes", main.getStringExtra("route"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeStoresNothingAndCloses() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class, launchIntent()).setup().get();
        TextView text = findText(splash.findViewById(android.R.id.content));
        link((Spanned) text.getText(), "[ 不同意 ]").onClick(text);
        // Uses contains rather than getBoolean, so even a stored false would fail the test.
        assertFalse(app.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).contains("has_agreed_privacy"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningLaunchHandlesThePushOpenAndForwardsAtOnce() {
        // commit writes synchronously, so the flag is stored before the activity is built.
        app.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).edit().putBoolean("has_agreed_privacy", true).commit();
        Intent intent = launchIntent().putExtra("title", "会员提醒").putExtra("body", "2 天后到期");
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class, intent).setup().get();
        // A returning launch sets no content view.
        assertEquals(0, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        // The title extra of the launch intent comes back from consumePending, which shows the
        // push open was handed over.
        assertEquals("会员提醒", PushOpenStore.consumePending(app).getString("title"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
