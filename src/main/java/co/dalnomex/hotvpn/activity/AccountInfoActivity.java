package co.dalnomex.hotvpn.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.fragment.LoginFragment;
import co.dalnomex.hotvpn.fragment.LogoutFragment;
import co.dalnomex.hotvpn.util.AccountStorage;

/**
 * Account screen: the login page while no account is bound, else the bound account with logout.
 * The fragments recreate this activity after a switch, so the page is chosen again each time.
 */
public class AccountInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.account_title);
        bindVpnService();

        boolean bound = AccountStorage.loadAccount(this).length() > 0;
        Fragment fragment = bound ? new LogoutFragment() : new LoginFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, bound ? "fragment_logout" : "fragment_login")
                .commit();
    }

    /**
     * Drops the tunnel when the account changes under it.
     */
    public void disconnectVpn() {
        stopVpn();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        unbindVpnService();
        super.onDestroy();
    }
}
