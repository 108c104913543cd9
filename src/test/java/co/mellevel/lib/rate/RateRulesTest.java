/*
 * Drives the rate rules through the values PrefsHelper stores. One test shows when getDialog stops
 * handing out the dialog: a show within a day, a rating above three stars, or three shows. The
 * other starts ACDataActivity, stops it, backdates the star click and restarts it, to see when a
 * quick return resets the stars.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class RateRulesTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void dialogIsDueUntilRatedOrShownTooOften() {
        // Fresh prefs: the dialog is due.
        assertNotNull(RateHelper.getDialog(activity, "conn_succ"));

        PrefsHelper.putInt(activity, "rate_show_times", 1);
        PrefsHelper.putLong(activity, "last_show_millis", System.currentTimeMillis());
        assertNull("within a day of the last show", RateHelper.getDialog(activity, "conn_succ"));
        // 25 hours after the last show it is due again.
        PrefsHelper.putLong(activity, "last_show_millis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertNotNull(RateHelper.getDialog(activity, "conn_succ"));

        PrefsHelper.putInt(activity, "click_star_num", 3);
        assertNotNull("a rating at the threshold may be asked again", RateHelper.getDialog(activity, "conn_succ"));
        PrefsHelper.putInt(activity, "click_star_num", 4);
        // Three stars still allow another ask; four count as rated.
        assertNull("rated", RateHelper.getDialog(activity, "conn_succ"));

        PrefsHelper.putInt(activity, "click_star_num", 0);
        PrefsHelper.putInt(activity, "rate_show_times", 3);
        assertNull("shown three times", RateHelper.getDialog(activity, "conn_succ"));
        // Six getDialog calls were made here, refused ones included, and each was counted.
        assertEquals(6, PrefsHelper.getInt(activity, "rate_try_show_times"));
    }

    @Test
    public void quickReturnFromStoreResetsStars() {
        // With limit 0 a 15 s return resets the stars and a 25 s return keeps them, so the cut
        // lies between those two values.
        assertEquals(0, returnAfter(15, 0));
        assertEquals(5, returnAfter(25, 0));
        // A limit of 10 keeps the stars after 15 s; a limit of 30 resets them.
        assertEquals(5, returnAfter(15, 10));
        assertEquals(0, returnAfter(15, 30));
    }

    /** Five stars, off to the store with the given back_seconds_limit extra, back after seconds. */
    private int returnAfter(int seconds, int limit) {
        PrefsHelper.putInt(activity, "click_star_num", 5);
        Intent intent = new Intent(activity, ACDataActivity.class).putExtra("back_seconds_limit", limit);
        ActivityController<ACDataActivity> controller = Robolectric.buildActivity(ACDataActivity.class, intent).setup();
        controller.pause().stop();
        // Leaving for the store does not finish ACDataActivity.
        assertFalse(controller.get().isFinishing());
        // Backdating the click stands for the time spent away.
        PrefsHelper.putLong(activity, "click_star_millis", System.currentTimeMillis() - seconds * 1000L);
        controller.restart();
        // Coming back always finishes ACDataActivity; only the stored star count depends on the
        // time away.
        assertTrue(controller.get().isFinishing());
        return PrefsHelper.getInt(activity, "click_star_num");
    }
}
