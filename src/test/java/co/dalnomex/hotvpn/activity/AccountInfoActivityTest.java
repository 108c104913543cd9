/*
 * Robolectric test that the account screen picks its fragment from stored account data. With a
 * session-only user and no saved account, it shows LoginFragment and the Google login text. After
 * an account with a Google id is saved and the activity is recreated, it shows LogoutFragment and
 * the login-success text.
 */
package co.dalnomex.hotvpn.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.fragment.LoginFragment;
import co.dalnomex.hotvpn.fragment.LogoutFragment;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;

/** The account screen offers login until an account is bound, then shows it with logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    private static Fragment page(AccountInfoActivity a) {
        // The fragment now in fragmentContainer, or null if there is none.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void choosesLoginOrLogoutByTheBoundAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gson's default leniency accepts the unquoted name and single quotes, giving a user with
        // only a session.
        VpnData.user = new Gson().fromJson("{session:'s1'}", UserInfo.class);
        // Removes any account left over from earlier tests, so the first screen is the logged-out
        // one.
        AccountStorage.clearAccount(app);
        ActivityController<AccountInfoActivity> screen = Robolectric.buildActivity(AccountInfoActivity.class).setup();
        assertTrue(page(screen.get()) instanceof LoginFragment);
        assertTrue(Host.texts(screen.get()).contains(app.getString(R.string.login_google)));

        // what a login does before it recreates the screen
        AccountStorage.saveAccount(app, new JSONObject().put("google", new JSONObject().put("id", "g1")));
        // Recreating rebuilds the activity, so it reads the stored account again.
        screen.recreate();
        assertTrue(page(screen.get()) instanceof LogoutFragment);
        assertTrue(Host.texts(screen.get()).contains(app.getString(R.string.account_login_google_successfully)));
    }
}
