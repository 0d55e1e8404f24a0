package spans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.caltavex.app.PrivacySplashActivity;

/**
 * Stands in for an "action:" link of the privacy dialog: agree stores the agreement and opens the
 * main activity, disagree closes the splash with nothing stored.
 */
public class PrivacyLinkSpan extends ClickableSpan {
    private final Activity activity;
    private final String action;

    public PrivacyLinkSpan(Activity activity, URLSpan span) {
        this.activity = activity;
        this.action = span.getURL();
    }

    @Override
    public void onClick(View widget) {
        if ("action:agree".equals(action)) {
            // The same preferences and key that the splash and MainActivity read.
            activity.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("has_agreed_privacy", true)
                    .apply();
            ((PrivacySplashActivity) activity).openMainActivity();
        } else if ("action:disagree".equals(action)) {
            activity.finish();
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(Color.parseColor("#1E6FD9"));
        paint.setUnderlineText(false);
    }
}
