/*
 * Builds the premium screen for users that Gson parses from short JSON strings into the static
 * VpnData.user, then reads which of four panels are visible and what the title and labels say. The
 * user is set before the activity is built, because the screen is expected to reflect it once
 * setup ends. Expiry times are offset from the current time, so a plan is active or expired
 * whenever the tests run.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the premium screen shows a subscriber, a buyer whose plan ran out and a new user. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    private static Activity show(String userJson) {
        // Gson parses leniently here, so unquoted keys and single-quoted strings are accepted;
        // fields absent from the JSON keep UserInfo's defaults.
        VpnData.user = new Gson().fromJson(userJson, UserInfo.class);
        return Robolectric.buildActivity(VipActivity.class).setup().get();
    }

    /** "p" plans, "s" subscription, "g" guide, "i" info of the expired plan. */
    private static String panels(Activity a) {
        // Letters are appended in the order of ids, so the result is always ordered p, s, g, i; an
        // empty string means no panel is visible.
        String shown = "";
        int[] ids = {R.id._1monthLayout, R.id.subLayout, R.id.vipGuideLayout, R.id.vipInfoLayout};
        for (int i = 0; i < ids.length; i++) {
            // Throws NullPointerException if the layout lacks one of the panel ids.
            if (a.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown += "psgi".charAt(i);
            }
        }
        return shown;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriberSeesTheSubscription() {
        long due = System.currentTimeMillis() + 30 * DAY;
        // Auto-renewing subscription with a future expiry: only the subscription and guide panels
        // show, and the screen is titled my_plan.
        Activity a = show("{is_subscribe:true,auto_renew:true,vip_expire:" + due + ",lastProduct:'vip_12_months12'}");
        assertEquals("sg", panels(a));
        assertEquals(a.getString(R.string.my_plan), a.getTitle().toString());
        assertEquals(a.getString(R.string.text_auto_renewal_is_on), text(a, R.id.sub_title_textview));
        assertEquals(a.getString(R.string.next_billing_date_info,
                new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(due))), text(a, R.id.sub_info_textview));
    }

    @Test
    public void expiredBuyerSeesThePlansAndWhatRanOut() {
        // Expired a day ago, with a six-month product last bought: the plans and the expired-plan
        // info show, and the title names that plan.
        Activity a = show("{vip_expire:" + (System.currentTimeMillis() - DAY) + ",lastProduct:'vip_6_month'}");
        assertEquals("pi", panels(a));
        assertEquals(a.getString(R.string.go_premium), a.getTitle().toString());
        assertEquals(a.getString(R.string.vip_6month_plan), text(a, R.id.vipTitleTextView));
        assertEquals(a.getString(R.string.subscription_expire_tip), text(a, R.id.vipInfoTextView));
    }

    @Test
    public void newUserSeesThePlansAndRestoreLeadsToTheAccountScreen() {
        // A user with only minutes, no expiry and no product, sees the plans and the guide.
        Activity a = show("{time_left:1800}");
        assertEquals("pg", panels(a));
        a.findViewById(R.id.restorePurchaseLayout).performClick();
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
