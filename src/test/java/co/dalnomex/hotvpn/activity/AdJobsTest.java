/*
 * Robolectric tests that drive VpnMainActivity as a free user against the Host backend. Each test
 * starts with a fresh session and an empty ad config. The tests cover the splash native ad,
 * interstitials after a disconnect and on return, the house-ad fallback page, the reward dialogs,
 * and a VIP user who gets none of these. Interstitials are detected by the app's last interstitial
 * time reaching or passing a moment the test recorded. comeBack rewinds that time to simulate an
 * absence.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.hotvpn.fragment.SplashFragment;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ServerListLoader;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.HomeAdActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import host.Host;

/** The ad jobs of a free user through the main screen: splash ad, interstitials, house ad, rewarded video; none for VIP. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    private App app;
    private ActivityController<VpnMainActivity> controller;
    private VpnMainActivity activity;

    @Before
    public void start() {
        Host.startBackend();
        app = (App) RuntimeEnvironment.getApplication();
        // With no user, the activity must fetch a new session; the wait below blocks until it has
        // one.
        VpnData.user = null;
        // Each test starts from an empty ad config; houseAd replaces it later.
        AdLoader.init(app, "{}");
        app.acceptGdpr();
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        activity = controller.get();
        // Waits up to 15 s for a session to arrive.
        assertTrue(Host.waitFor(() -> VpnData.user != null && VpnData.user.session != null, 15000));
    }

    /** The screen goes away, so it no longer hears the VPN state in later tests. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private boolean splashShown() {
        // Any attached SplashFragment counts as the splash being shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SplashFragment) return true;
        }
        return false;
    }

    private boolean shows(String text) {
        return Host.texts(activity).contains(text);
    }

    private void leaveSplash() {
        // Tapping the cancel image leaves the splash, and the fragment gets up to 3 s to go away.
        activity.findViewById(R.id.cancelImageView).performClick();
        assertTrue(Host.waitFor(() -> !splashShown(), 3000));
    }

    /** The user leaves the app and comes back; the last interstitial (or leaving) was awayMillis ago. */
    private void comeBack(long awayMillis) {
        controller.pause().stop();
        // Set while the screen is stopped, so on restart the last interstitial looks awayMillis
        // old. A 10_000 away stays below the gap and 31_000 goes past it.
        app.setLastInterstitialTime(System.currentTimeMillis() - awayMillis);
        controller.restart().resume();
        // An interstitial shows 1 s after the start.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    private boolean interstitialClosedSince(long millis) {
        // True once an interstitial time at or after millis has been recorded.
        return app.getLastInterstitialTime() >= millis;
    }

    @Test
    public void splashShowsTheNativeAdAndLeavesOnTap() {
        assertTrue(splashShown());
        // Waits up to 6 s for the native ad's "Test Ad" label.
        assertTrue(Host.waitFor(() -> shows("Test Ad"), 6000));
        leaveSplash();
        assertFalse(shows("Test Ad"));
    }

    @Test
    public void interstitialShowsAfterADisconnectAndOnStartAfterTheGap() {
        leaveSplash();
        // The connect button is pressed only once a valid server is known and neither a
        // server-list load nor a session update is running.
        assertTrue(Host.waitFor(() -> VpnData.isServerValid() && !ServerListLoader.isRunning() && !UserSessionUpdater.isRunning(), 30000));
        // A null result makes VpnService.prepare report that no permission dialog is needed, so
        // connecting starts at once.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.btnImg).performClick();
        assertTrue(Host.waitFor(StateReporter::isConnected, 30000));

        // Taken before the second click, which disconnects; an interstitial after it moves the
        // last time to now or later.
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.btnImg).performClick();
        assertTrue(Host.waitFor(() -> !StateReporter.isConnected() && interstitialClosedSince(now), 20000));

        long later = System.currentTimeMillis();
        // A 10 s absence must bring no interstitial, while 31 s must bring one, so the gap lies
        // between the two.
        comeBack(10_000);
        assertFalse(interstitialClosedSince(later));
        comeBack(31_000);
        assertTrue(interstitialClosedSince(later));
    }

    /** A remote config whose AdMob interstitial cannot fill: coming back opens the house ad's page. */
    private Intent houseAd() {
        leaveSplash();
        // Entries in order: an AdMob interstitial with an empty unit id, then a full_home entry
        // whose icon and image are app drawables.
        AdLoader.init(app, "{\"interstitial\": [{\"type\": \"interstitial_admob\", \"id\": \"\"}, {\"type\": \"full_home\","
                + " \"style\": 1, \"title\": \"Our apps\", \"desc\": \"More apps\", \"action\": \"Install\", \"pkg\": \"x.promo\","
                + " \"icon\": \"android.resource://co.dalnomex.hotvpn/drawable/ad_load_icon\","
                + " \"image\": \"android.resource://co.dalnomex.hotvpn/drawable/native_ad_default_image\"}]}");
        // The result is not asserted, so a timeout after 3 s still goes on to comeBack.
        Host.waitFor(() -> AdLoader.getAd(app, "interstitial", false) != null, 3000);
        comeBack(31_000);

        // The house ad appears as a started HomeAdActivity, not inside the main screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void houseAdShowsWhenTheInterstitialFails() {
        long now = System.currentTimeMillis();
        // The captured intent starts the page in its own controller, so its views can be checked.
        HomeAdActivity page = Robolectric.buildActivity(HomeAdActivity.class, houseAd()).setup().get();
        assertTrue(Host.texts(page).contains("Our apps"));
        page.findViewById(co.mellevel.lib.ad.R.id.closeAdImageView).performClick();
        assertTrue(page.isFinishing());
        // Closing with the close image must also record an interstitial time at or after now.
        assertTrue(interstitialClosedSince(now));
    }

    @Test
    public void houseAdPageEndedWithoutBackStillClosesTheAd() {
        long now = System.currentTimeMillis();
        // the user leaves the page and the system finishes it
        ActivityController<HomeAdActivity> page = Robolectric.buildActivity(HomeAdActivity.class, houseAd()).setup().pause().stop();
        // The page is finished and destroyed with no close tap, and the ad must still count as
        // closed.
        page.get().finish();
        page.destroy();
        assertTrue(interstitialClosedSince(now));
    }

    @Test
    public void signRewardDialogClosedAfterTheUserIsClearedLeavesTheScreenUp() {
        leaveSplash();
        // The sign reward dialog is already up after the splash, under the tag "reward".
        DialogFragment reward = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reward");
        // a rejected session clears the user while the dialog is up
        LocalDataStore.clearUserInfo(app);
        reward.dismiss();
        // Runs the work the dismiss queued on the main looper before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The main screen must stay up even though the user was cleared before the dialog closed.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rewardedVideoActivatesTheBonusCardAndAddsItsMinutes() {
        leaveSplash();
        // A video is requested on start once the account is there.
        TextView bonusText = activity.findViewById(R.id.currentBonusTextView);
        // A 1 s absence restarts the screen, and the bonus text must show 20 minutes within 3 s.
        comeBack(1000);
        assertTrue(Host.waitFor(() -> "+20 minutes".contentEquals(bonusText.getText()), 3000));

        int before = VpnData.user.timeLeft;
        activity.findViewById(R.id.bonusViewCard).performClick();
        // The video's screen covers the app while it plays.
        controller.pause();
        Host.pump();
        // The expected gain is 20 * 60 = 1200, that is 20 minutes counted in seconds.
        assertEquals(before + 20 * 60, VpnData.user.timeLeft);
        DialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The sign dialog shares the "reward" tag, so the video's dialog is told apart by its
            // reward argument of 20.
            if ("reward".equals(f.getTag()) && f.getArguments().getInt("bundle_key_earn_reward") == 20) dialog = (DialogFragment) f;
        }
        assertNotNull(dialog);
        controller.resume();
        // Matches text with 29, then non-digits, then a number starting with 5, as in "29 min 58".
        assertTrue(Host.waitFor(() -> bonusText.getText().toString().matches(".*29\\D+5\\d.*"), 3000));

        // closed after a rejected session cleared the user
        LocalDataStore.clearUserInfo(app);
        dialog.dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vipUserSeesNoAds() {
        // The user becomes VIP; the next start of the main screen shows the splash again.
        long vipExpire = System.currentTimeMillis() + 30 * 86_400_000L;
        // Set on the backend, in memory and in local storage, so the rebuilt screen sees VIP
        // whichever source it reads.
        backend.Backend.instance().setVipExpire(VpnData.user.session, vipExpire);
        VpnData.user.vipExpire = vipExpire;
        LocalDataStore.saveUserInfo(app, VpnData.user);
        controller.pause().stop().destroy();
        // Asks the app to show the splash on the rebuilt screen.
        app.setShowSplash(true);
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        activity = controller.get();

        assertTrue(splashShown());
        // Advances the main looper 4 s, and no ad text may appear in that time.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(shows("Test Ad"));
        leaveSplash();
        long now = System.currentTimeMillis();
        // Even past the 31 s gap, no interstitial time may be recorded.
        comeBack(31_000);
        assertFalse(interstitialClosedSince(now));
        // The bonus card is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bonusViewCard).getVisibility());
        // No house ad page or other activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
