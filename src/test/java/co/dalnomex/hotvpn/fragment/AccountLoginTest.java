/*
 * Tests sign-in, logout and re-binding on the account screen against the backend that Host starts.
 * setUp clears the static user and waits until a user is loaded and no session update runs. login
 * taps a provider button, finishes the sign-in activity it launched and waits until the identity
 * is stored or the already-bound message shows. logout taps the menu item and waits for a new
 * session and the login buttons. ApiClient.bindAccount is called directly to prove that the
 * backend refuses an identity already bound, by throwing ApiException.
 */
package co.dalnomex.hotvpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.AccountInfoActivity;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ApiClient;
import co.dalnomex.libopenvpn.business.net.ApiException;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.util.PrefHelper;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in through the account screen against the backend stand-in, logout, and the re-bind of the
 * stored account after a re-activation.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Set in setUp; shared by the helpers for storage and string lookups.
     */
    private App app;
    private ActivityController<AccountInfoActivity> screen;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Clearing the user first makes the wait below pass only once a user has been loaded after
        // this point.
        VpnData.user = null;
        Host.startBackend();
        app.acceptGdpr();
        assertTrue(Host.waitFor(() -> VpnData.user != null && !UserSessionUpdater.isRunning(), 10000));
    }

    /** Taps a login button, lets the SDK's sign-in page answer and waits for the request to end. */
    private void login(int button, String provider) {
        screen.get().findViewById(button).performClick();
        // Host.finish closes the sign-in activity opened from the account screen and returns to
        // it.
        Host.finish(Host.follow(screen.get()), screen.get());
        // Nothing is asserted here; each caller checks which of the two outcomes came.
        Host.waitFor(() -> AccountStorage.loadAccount(app).has(provider)
                || Host.texts(screen.get()).contains(app.getString(R.string.account_already_bound_tip)), 10000);
    }

    private void logout() {
        // Captured before the tap, so that the wait can tell the new session from the old one.
        final String session = VpnData.user.session;
        shadowOf(screen.get()).clickMenuItem(R.id.action_log_out);
        // The Facebook login button reappearing shows that the logged-out layout is back.
        assertTrue(Host.waitFor(() -> VpnData.user != null && !session.equals(VpnData.user.session)
                && screen.get().findViewById(R.id.layoutLoginFacebook) != null, 10000));
    }

    @Test
    public void facebookLoginBindsAccountAndLogoutStartsAnonymousOne() throws Exception {
        // Kept to show that binding keeps the same account rather than switching to another
        // session.
        String session = VpnData.user.session;
        screen = Robolectric.buildActivity(AccountInfoActivity.class).setup();
        login(R.id.layoutLoginFacebook, "facebook");

        // Bound to the current account: same session, the identity stored, the provider shown.
        assertEquals(session, VpnData.user.session);
        JSONObject fb = AccountStorage.loadAccount(app).getJSONObject("facebook");
        // expires is in milliseconds and must lie in the future for a fresh sign-in.
        assertTrue(fb.getLong("expires") > System.currentTimeMillis());
        Host.pump();
        assertTrue(Host.texts(screen.get()).contains(app.getString(R.string.account_login_facebook_successfully)));

        // A tap while another session update runs leaves no progress dialog that nothing ends.
        UserSessionUpdater running = new UserSessionUpdater(app);
        shadowOf(screen.get()).clickMenuItem(R.id.action_log_out);
        // Passes if no dialog was ever shown, or if the latest one isn't showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Started only after the tap and awaited below, so the later logout doesn't overlap it.
        running.start();
        assertTrue(Host.waitFor(() -> !UserSessionUpdater.isRunning(), 10000));

        logout();
        // Logout removes the stored Facebook identity.
        assertFalse(AccountStorage.loadAccount(app).has("facebook"));
        // The identity stays with the first account: a new anonymous account can't take it.
        try {
            // Tries the stored Facebook user id and token against the new anonymous session.
            ApiClient.bindAccount(app, 1, VpnData.user.session, fb.getString("user_id"), fb.getString("token"));
            fail("identity bound twice");
        } catch (ApiException expected) {
        }
    }

    @Test
    public void googleIdentityBoundElsewhereShowsAlreadyBoundDialog() {
        screen = Robolectric.buildActivity(AccountInfoActivity.class).setup();
        login(R.id.layoutLoginGoogle, "google");
        assertTrue(AccountStorage.loadAccount(app).has("google"));
        logout();

        // The session after logout; the failed bind below must leave it unchanged.
        String session = VpnData.user.session;
        login(R.id.layoutLoginGoogle, "google");
        assertTrue(Host.texts(screen.get()).contains(app.getString(R.string.account_already_bound_tip)));
        // A refused bind stores nothing for the provider.
        assertFalse(AccountStorage.loadAccount(app).has("google"));
        assertEquals(session, VpnData.user.session);
    }

    @Test
    public void reactivationBindsStoredAccountAgainUnlessTokenExpired() throws Exception {
        // nanoTime makes the identity unique on each run, so the backend has never bound it
        // before.
        String id = "fb" + System.nanoTime();
        JSONObject fb = new JSONObject().put("user_id", id).put("token", "t1")
                .put("expires", System.currentTimeMillis() + 3600000L);
        AccountStorage.saveAccount(app, new JSONObject().put("facebook", fb));
        // The receiver is expected to clear this flag once the stored account is bound again; the
        // wait below relies on that.
        PrefHelper.putBoolean(app, "pref_bind_account_again", true);
        // The action name comes from IntentActions for this app, with the activate-user extra set
        // to true.
        Intent reactivated = new Intent(IntentActions.buildActionName(app, IntentActions.Action.REACTIVATE_ACCOUNT))
                .putExtra("extra_key_activate_user", true);

        app.sendBroadcast(reactivated);
        assertTrue(Host.waitFor(() -> !PrefHelper.getBoolean(app, "pref_bind_account_again"), 10000));
        // Stored again in the form the account screen reads, and bound to this account.
        assertEquals(id, AccountStorage.loadAccount(app).getJSONObject("facebook").getString("user_id"));
        // A second, separately activated user, used to prove that the identity is now taken.
        UserInfo other = ApiClient.activate(app);
        assertNotNull(other);
        try {
            ApiClient.bindAccount(app, 1, other.session, id, "t1");
            fail("identity bound twice");
        } catch (ApiException expected) {
        }

        // An expired Facebook token is not sent; the user is asked to bind again.
        fb.put("expires", System.currentTimeMillis() - 1000L);
        AccountStorage.saveAccount(app, new JSONObject().put("facebook", fb));
        app.sendBroadcast(reactivated);
        // The flag is expected to stay set, so there is nothing to wait for; pumping runs the
        // queued main-thread work before the checks.
        Host.pump();
        assertTrue(PrefHelper.getBoolean(app, "pref_bind_account_again"));
        // The expired identity is also dropped from storage.
        assertFalse(AccountStorage.loadAccount(app).has("facebook"));
    }
}
