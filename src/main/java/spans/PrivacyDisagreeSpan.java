package spans;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Covers the placeholder token between the two links: the token stays in the text, but it is laid
 * out as a blank gap and none of its letters are drawn.
 */
public class PrivacyDisagreeSpan extends ReplacementSpan {
    private static final int GAP_DP = 32;
    private final int gapPx;

    public PrivacyDisagreeSpan(Activity activity) {
        this.gapPx = (int) (GAP_DP * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return gapPx;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        // Nothing is drawn: the gap stays empty.
    }
}
