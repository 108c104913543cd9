package co.mellevel.lib.rate;

import android.app.Activity;

import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.rate.util.PrefsHelper;

/**
 * Decides from the stored counters whether the rate dialog is due, and builds it.
 */
public class RateHelper {
    private static final int MAX_SHOW_TIMES = 3;
    private static final long SHOW_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    private static boolean feedbackSent;

    /**
     * Starts a new round: the star hint may follow a trip to the store again.
     */
    public static void init() {
        feedbackSent = false;
    }

    /**
     * Counts the try. No dialog once a rating above the threshold is kept, after MAX_SHOW_TIMES
     * shows, or within SHOW_INTERVAL_MILLIS of the last show.
     */
    public static RateDialogFragment getDialog(Activity activity, String scene) {
        PrefsHelper.putInt(activity, "rate_try_show_times", PrefsHelper.getInt(activity, "rate_try_show_times") + 1);
        RateConfig config = new RateConfig();
        long lastShow = PrefsHelper.getLong(activity, "last_show_millis");
        if (PrefsHelper.getInt(activity, "click_star_num") > config.getRateThreshold()
                || PrefsHelper.getInt(activity, "rate_show_times") >= MAX_SHOW_TIMES
                || (lastShow != 0 && System.currentTimeMillis() - lastShow < SHOW_INTERVAL_MILLIS)) {
            return null;
        }

        RateDialogFragment fragment = new RateDialogFragment();
        fragment.setSourceTag(scene);
        fragment.applyConfig(config);
        return fragment;
    }

    /**
     * A low rating was sent to the store page instead of to feedback: no star hint for it.
     */
    public static void recordFeedbackSent() {
        feedbackSent = true;
    }

    public static boolean canShowHint() {
        return !feedbackSent;
    }
}
