/*
 * Shows which provider the saved account used and offers a log-out menu action. Logging out clears
 * VpnData.user, registers UserInfoReceiver for the ACTIVATE_STATUS broadcast and starts a
 * UserSessionUpdater. The receiver reads a QueryStep from the "user_info" extra. On success it
 * signs out of Facebook, clears the stored account, swaps in LoginFragment and may disconnect the
 * VPN. On error it restores the user from LocalDataStore. The receiver is unregistered on the
 * first success or error, or in onDestroy.
 */
package co.dalnomex.hotvpn.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.AccountInfoActivity;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.hotvpn.util.ToastUtil;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.QueryStep;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;
import co.dalnomex.libopenvpn.core.StateReporter;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class LogoutFragment extends Fragment {
    private Context context;
    /**
     * Snapshot of the user taken at creation; after logout its session is compared with the new
     * one to decide whether the VPN must drop.
     */
    private UserInfo currentUser;
    private ProgressDialog progressDialog;
    /**
     * Non-null exactly while registered; every unregister path also nulls it, so each receiver is
     * unregistered once.
     */
    private UserInfoReceiver receiver;

    private TextView accountText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        context = getActivity();
        currentUser = VpnData.user;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View logoutView = inflater.inflate(R.layout.fragment_account_logout, null);
        accountText = logoutView.findViewById(R.id.textViewAccount);
        return logoutView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_log_out, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_log_out) {
            logout();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void logout() {
        // A new updater and receiver are set up, and the progress dialog shown, only when no
        // session update is already running: nothing would dismiss the dialog otherwise.
        if (!UserSessionUpdater.isRunning()) {
            showProgressDialog();
            // The user is cleared before the updater starts; the error branch restores it from
            // local storage.
            VpnData.user = null;
            if (receiver == null) {
                receiver = new UserInfoReceiver();
                // Registered before the updater starts, so its broadcast has a listener.
                context.registerReceiver(receiver, new IntentFilter(IntentActions.buildActionName(context, IntentActions.Action.ACTIVATE_STATUS)));
            }
            new UserSessionUpdater(context.getApplicationContext()).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the user is null, for example during a logout, the account label keeps its current
        // state.
        if (VpnData.user != null) {
            // 显示账户信息
            JSONObject json = AccountStorage.loadAccount(context);
            if (json != null) {
                showAccountType(json);
            }
        }
    }

    private void signOutAndReset() {
        LoginManager.getInstance().logOut();
        navigateToLogin();
    }

    private void navigateToLogin() {
        // The stored account is cleared before the swap. commitAllowingStateLoss lets the swap run
        // even after state was saved, and executePendingTransactions applies it at once.
        AccountStorage.clearAccount(context);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new LoginFragment(), "fragment_login")
                .commitAllowingStateLoss();
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    private void showAccountType(JSONObject json) {
        // Keys are checked in order facebook, email, google, and the first match wins; an object
        // with none of them hides the label.
        if (json.has("facebook")) {
            accountText.setVisibility(View.VISIBLE);
            accountText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_facebook, 0, 0);
            accountText.setText(R.string.account_login_facebook_successfully);
        } else if (json.has("email")) {
            accountText.setVisibility(View.VISIBLE);
            accountText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_envelope, 0, 0);
            accountText.setText(R.string.account_login_email_successfully);
        } else if (json.has("google")) {
            accountText.setVisibility(View.VISIBLE);
            accountText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_google, 0, 0);
            accountText.setText(R.string.account_login_google_successfully);
        } else {
            accountText.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.wait_msg));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and unregistering here keep neither alive after the fragment is
        // gone.
        dismissProgressDialog();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QueryStep statusFlag = (QueryStep) intent.getSerializableExtra("user_info");
            switch (statusFlag) {
                case QUERY_USER_INFO_SUCCESS: {
                    if (receiver != null) {
                        LogoutFragment.this.context.unregisterReceiver(receiver);
                        receiver = null;
                    }

                    // The sign-out and fragment swap happen before the dialog closes.
                    signOutAndReset();
                    dismissProgressDialog();
                    // The VPN drops only when it is connected and the session after logout differs
                    // from the one held at onCreate: old "a" and new "b" disconnect and show a
                    // toast, while equal sessions keep the connection.
                    if (StateReporter.isConnected()) {
                        // 注销账户后，彻底断开 vpn 连接
                        if (currentUser != null && !TextUtils.equals(VpnData.user.session, currentUser.session)) {
                            ((AccountInfoActivity) LogoutFragment.this.context).disconnectVpn();
                            ToastUtil.showToast(LogoutFragment.this.context, R.string.reconnect_vpn_tip_while_logging_out);
                        }
                    }
                    break;
                }

                case QUERY_USER_INFO_ERROR: {
                    if (receiver != null) {
                        LogoutFragment.this.context.unregisterReceiver(receiver);
                        receiver = null;
                    }
                    // Restores the user cleared in logout.
                    VpnData.user = LocalDataStore.loadUserInfo(LogoutFragment.this.context);
                    dismissProgressDialog();
                    break;
                }

                // Other steps are ignored and the receiver stays registered for a later result.
                default:
                    break;
            }
        }
    }

}
