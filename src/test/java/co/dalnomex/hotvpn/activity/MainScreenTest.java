/*
 * Drives the main VPN screen under Robolectric against a backend that Host starts. It checks that
 * the time-left, account-type and expiry labels follow changes the backend makes to the signed-in
 * user, and that drawer items launch the expected intents. The label test keeps its
 * ActivityController in a field, so that refreshed can restart the same screen after each backend
 * change. Every wait goes through Host.waitFor, because user fetches end on other threads.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.util.PrefHelper;

import java.util.Date;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import backend.Backend;
import host.Host;

/** Consent, the account labels and plan text as the backend's user changes, and the drawer's outside links. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by labelsFollowTheUsersMinutesAndPremium before any call to refreshed, which takes this
     * same controller through its lifecycle.
     */
    private ActivityController<VpnMainActivity> controller;

    /** The user info is due again: the next start of the screen fetches it and shows the label. */
    private void refreshed(int id, Supplier<String> expected) {
        // an update still ending would record its query time after this
        Host.waitFor(() -> !UserSessionUpdater.isRunning(), 5000);
        // Must run only after the wait above; otherwise a finishing update could overwrite this
        // zero with its own query time.
        PrefHelper.putLong(RuntimeEnvironment.getApplication(), "pref_query_user_info", 0L);
        // Stop and then restart replays onRestart and onStart before onResume without recreating
        // the activity, so controller.get() still returns the same instance that the caller holds.
        controller.pause().stop().restart().resume();
        // The supplier is called again on each poll. This wait's result is ignored, so on a
        // timeout the assertEquals below reports the actual and expected text.
        Host.waitFor(() -> expected.get().equals(text(controller.get(), id)), 15000);
        assertEquals(expected.get(), text(controller.get(), id));
    }

    /**
     * Searches the activity first; if that returns null, it searches the first header view of the
     * nav_view drawer, where some account labels are found.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            view = ((NavigationView) activity.findViewById(R.id.nav_view))
                    .getHeaderView(0).findViewById(id);
        }
        // Throws ClassCastException for a non-TextView id and NullPointerException when neither
        // lookup finds the id.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void labelsFollowTheUsersMinutesAndPremium() {
        Host.startBackend();
        App app = (App) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        // Calls the consent handler directly, with a throwaway View as the click source.
        controller.get().agreeToGDPR(new View(controller.get()));
        // The time-left label appearing shows that the main layout is in place after consent.
        assertTrue(Host.waitFor(() -> app.isGdprAgreed() && controller.get().findViewById(R.id.timeLeftTextView) != null, 20000));
        assertTrue(Host.waitFor(() -> VpnData.user != null, 15000));

        VpnMainActivity main = controller.get();
        // 3725 seconds is 62 minutes 5 seconds, which the label must render as "1 h 2 min": hours
        // split out, leftover seconds not shown.
        Backend.instance().setTimeLeft(VpnData.user.session, 3725);
        refreshed(R.id.timeLeftTextView, () -> main.getString(R.string.vpn_time_available, "1 h 2 min"));
        // The free label joins its parts with two spaces, while the premium one on the next check
        // uses one, so these strings must match that spacing exactly.
        assertEquals(main.getString(R.string.account_type) + "  " + main.getString(R.string.free_type),
                text(main, R.id.accountTypeTextView));

        // Expiry three days from now, in milliseconds (86400000 per day); the VIP screen is later
        // expected to say "3 days".
        Backend.instance().setVipExpire(VpnData.user.session, System.currentTimeMillis() + 3 * 86400000L);
        refreshed(R.id.accountTypeTextView, () -> main.getString(R.string.account_type) + " " + main.getString(R.string.premium_type));
        // Formats vipExpire from the refreshed user with the device's short date format, so the
        // check follows whatever value the backend returned.
        assertEquals(main.getString(R.string.premium_plan, DateFormat.getDateFormat(main).format(new Date(VpnData.user.vipExpire))),
                text(main, R.id.expireTextView));

        main.startActivity(new Intent(main, VipActivity.class));
        Activity vip = Host.follow(main);
        assertTrue(Host.texts(vip).contains(vip.getString(R.string.vip_days_left, vip.getString(R.string.vip_1month_plan), "3 days")));
        // RoboMenuItem carries only the id, so the handler is called without an inflated options
        // menu.
        vip.onOptionsItemSelected(new RoboMenuItem(R.id.action_vip_faq));
        assertEquals(FaqActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a drawer item; the drawer's slide (drawn frames, which this host doesn't run) ends at once. */
    private static Intent drawerItem(VpnMainActivity main, int id) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        drawer.closeDrawer(GravityCompat.START, false);
        // peek leaves the intent queued for getNextStartedActivity below, which consumes it; each
        // later drawerItem call then sees only its own intent.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerOpensFeedbackMailFacebookPageAndFaq() {
        Host.startBackend();
        App app = (App) RuntimeEnvironment.getApplication();
        // All three are set before the activity is built, so its creation already sees consent
        // given, no splash and the last interstitial time as now.
        app.acceptGdpr();
        app.setShowSplash(false);
        app.setLastInterstitialTime(System.currentTimeMillis());
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();

        Intent mail = drawerItem(main, R.id.item_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Only the end of the like item's URI is checked, against the facebook_page_id string.
        assertTrue(drawerItem(main, R.id.item_like).getData().toString().endsWith(main.getString(R.string.facebook_page_id)));
        assertEquals(FaqActivity.class.getName(), drawerItem(main, R.id.item_faq).getComponent().getClassName());
    }
}
