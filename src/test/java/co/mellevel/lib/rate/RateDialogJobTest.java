/*
 * Shows the "conn_succ" rate dialog on a FragmentActivity as a back-stack transaction, then clicks
 * its views and advances the main looper by whole seconds to run delayed work. A listener writes
 * onFeedback and onDismiss calls into events, so their order can be checked. Started activities
 * are read from Robolectric's shadows, and the host is paused, stopped and restarted to act out
 * leaving for the store and coming back.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.config.RateConfig;

import com.google.gson.Gson;

/** Job 13: the "conn_succ" rate dialog; five stars go to the store page, a low rating to feedback. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogJobTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;
    private RateDialogFragment dialog;
    /**
     * Records listener calls in the order they happen.
     */
    private final StringBuilder events = new StringBuilder();

    @Before
    public void showDialog() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
        // init runs before getDialog, which gives the dialog only while it is due.
        RateHelper.init();
        dialog = RateHelper.getDialog(host, "conn_succ");
        dialog.setListener(new RateListenerAdapter() {
            @Override
            public void onFeedback() {
                events.append("feedback;");
            }

            @Override
            public void onDismiss() {
                events.append("dismiss;");
            }
        });
        // shown as the app's main screen shows it: on the back stack
        FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        // show(transaction) commits the transaction itself; the idle below lets that commit run.
        dialog.show(transaction, "rate");
        idle(1);
        assertTrue(dialog.isVisible());
        assertEquals("Enjoying the app?", text(R.id.tv_rate_title));
    }

    @Test
    public void fiveStarsOpenStorePageTimedByDataActivity() {
        click(R.id.iv_star5);
        idle(1);
        Intent data = shadowOf(host).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        // The dialog passes 20 as back_seconds_limit to ACDataActivity.
        assertEquals(20, data.getIntExtra("back_seconds_limit", 0));

        // Building ACDataActivity with that intent makes it open the store page itself.
        ShadowActivity dataActivity = shadowOf(Robolectric.buildActivity(ACDataActivity.class, data).setup().get());
        Intent store = dataActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + host.getPackageName(), store.getDataString());

        // the store page covers the app, which Android stops, while the hint waits its 2 s
        controller.pause().stop();
        // Three seconds of idling covers the 2 s wait before ACRateHintActivity starts, and no
        // listener call happens meanwhile.
        idle(3);
        assertEquals(ACRateHintActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", events.toString());

        // back in the app, the dialog goes away
        controller.restart().resume();
        idle(1);
        assertEquals("dismiss;", events.toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("rate"));
        // Once dismissed after a rating, the dialog is no longer due.
        assertNull(RateHelper.getDialog(host, "conn_succ"));
    }

    @Test
    public void lowRatingAsksForFeedbackThroughListener() {
        click(R.id.iv_star2);
        // After two stars the feedback area shows within 2 s and nothing is started.
        idle(2);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
        assertEquals("Feedback", text(R.id.tv_feedback_btn));
        assertNull(shadowOf(host).getNextStartedActivity());

        click(R.id.tv_feedback_btn);
        idle(1);
        // onFeedback comes before onDismiss, and nothing is started.
        assertEquals("feedback;dismiss;", events.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("rate"));
    }

    @Test
    public void templateOneOpensTheStorePageOnlyFromItsRateButton() {
        // The dialog from setUp is dismissed so that only the template-1 dialog is on screen.
        dialog.dismiss();
        dialog = new RateDialogFragment();
        dialog.setSourceTag("conn_succ");
        // The JSON has an unquoted key, which Gson parses in its default lenient mode.
        dialog.applyConfig(new Gson().fromJson("{template: 1}", RateConfig.class));
        dialog.show(host.getSupportFragmentManager(), "rate1");
        idle(1);
        click(R.id.iv_star5);
        idle(2);
        // In this template a five-star click alone starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());

        click(R.id.tv_rate);
        idle(2);
        assertEquals(ACDataActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The rate button starts exactly one activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private String text(int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        View view = dialog.getView().findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
