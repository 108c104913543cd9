package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;

/** Job 13: the "conn_succ" rate dialog; five stars go to the store page, a low rating to feedback. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogJobTest {
    private FragmentActivity host;
    private RateDialogFragment dialog;
    private final StringBuilder events = new StringBuilder();

    @Before
    public void showDialog() {
        host = Robolectric.setupActivity(FragmentActivity.class);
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
        dialog.show(host.getSupportFragmentManager(), "rate");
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
        assertEquals(20, data.getIntExtra("back_seconds_limit", 0));

        ShadowActivity dataActivity = shadowOf(Robolectric.buildActivity(ACDataActivity.class, data).setup().get());
        Intent store = dataActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + host.getPackageName(), store.getDataString());

        idle(3);
        assertEquals(ACRateHintActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dismiss;", events.toString());
        assertNull(RateHelper.getDialog(host, "conn_succ"));
    }

    @Test
    public void lowRatingAsksForFeedbackThroughListener() {
        click(R.id.iv_star2);
        idle(2);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
        assertEquals("Feedback", text(R.id.tv_feedback_btn));
        assertNull(shadowOf(host).getNextStartedActivity());

        click(R.id.tv_feedback_btn);
        idle(1);
        assertEquals("feedback;dismiss;", events.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("rate"));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
