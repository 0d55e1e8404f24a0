/*
 * Runs the launch as a printed walk-through rather than with assertions. The splash comes first,
 * then, only if it started something, the activity built from the forwarded intent. The returning
 * property is applied before the splash is built, so it alone decides whether the dialog or the
 * forwarding path is shown.
 */
package com.caltavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the launcher intent and prints what the window shows
 * and which activity it starts. With -Dreturning=true the agreement is stored first, and MainActivity's
 * state is printed. Run: mvn -q test -Dtest=StartApp [-Dreturning=true] (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Walks the view tree; a TextView with empty text prints nothing.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // A replacement span is drawn in place of its letters; a blank gap here.
            CharSequence text = ((TextView) v).getText();
            // The copy has the same length as the text, so span offsets index it directly. Each
            // character under a ReplacementSpan becomes a space, as it looks on screen.
            StringBuilder shown = new StringBuilder(text);
            if (text instanceof Spanned) {
                for (ReplacementSpan gap : ((Spanned) text).getSpans(0, text.length(), ReplacementSpan.class)) {
                    for (int i = ((Spanned) text).getSpanStart(gap); i < ((Spanned) text).getSpanEnd(gap); i++) shown.setCharAt(i, ' ');
                }
            }
            System.out.println(shown);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void start() {
        // Run before any activity is built, as the other tests do.
        Page.prepareHost();
        Context app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property; it is false when the property is unset or
        // not "true".
        if (Boolean.getBoolean("returning")) {
            app.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).edit().putBoolean("has_agreed_privacy", true).commit();
        }
        // The manifest's launcher intent, with no data or extras.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class, launch).setup().get();
        System.out.println("== " + splash.getClass().getSimpleName() + " shows:");
        printTexts(splash.getWindow().getDecorView());
        // null on a first launch, where the splash waits for a choice.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("== starts: " + (next == null ? "nothing" : next.getComponent().getClassName())
                + (splash.isFinishing() ? " (splash finished)" : ""));
        if (next != null) {
            // Built from the very intent the splash started, so the forwarded data and extras
            // reach it.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("== MainActivity: bridge=" + (main.getBridge() != null)
                    + " webView=" + main.getBridge().getWebView().getClass().getSimpleName()
                    + " url=" + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl()
                    + " textZoom=" + main.getBridge().getWebView().getSettings().getTextZoom()
                    + " plugins=VendorPush:" + (main.getBridge().getPlugin("VendorPush") != null)
                    + ",WechatAuth:" + (main.getBridge().getPlugin("WechatAuth") != null)
                    + ",RealtimeTranslator:" + (main.getBridge().getPlugin("RealtimeTranslator") != null)
                    + ",AppUpdate:" + (main.getBridge().getPlugin("AppUpdate") != null));
        }
    }
}
