package co.dalnomex.hotvpn.util;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;

/**
 * Labels of time left and countdowns.
 */
public class TimeUtil {

    /**
     * Seconds under a minute, minutes under an hour, else hours and minutes; negative counts as 0.
     */
    public static String formatSeconds(Resources res, int seconds) {
        int s = Math.max(0, seconds);
        if (s < 60) {
            return res.getString(R.string.util_time_seconds, s);
        } else if (s < 60 * 60) {
            return res.getString(R.string.util_time_minutes, s / 60);
        }
        return res.getString(R.string.util_time_hours_minutes, s / 3600, s % 3600 / 60);
    }

    /**
     * A countdown as minutes:seconds, e.g. 20:00.
     */
    public static String formatMillis(Resources res, long millis) {
        long s = Math.max(0L, millis) / 1000;
        return res.getString(R.string.util_time_countdown, s / 60, s % 60);
    }

    /**
     * Shows text with its numbers in the highlight colour.
     */
    public static void setText(Resources res, TextView textView, String text) {
        SpannableString span = new SpannableString(text);
        int color = res.getColor(R.color.util_time_highlight);
        for (int i = 0, start; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                start = i;
                while (i < text.length() && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                span.setSpan(new ForegroundColorSpan(color), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(span);
    }
}
