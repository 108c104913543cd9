/*
 * Runs Facebook or Google sign-in from two clickable layouts and picks up the provider's answer in
 * onActivityResult. Each answer is packed into a JSON object keyed by provider name. A single
 * LoginRequestThread, tracked in loginThread, sends that object with the current session to
 * ApiClient.bindAccount and posts its outcome back to the main looper. AccountSwitchTask then asks
 * VIP users to confirm, or disconnects a running VPN for others, before saving the account and
 * recreating the host, which must be an AccountInfoActivity.
 */
package co.dalnomex.hotvpn.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.dalnomex.util.PrefHelper;
import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.AccountInfoActivity;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.hotvpn.util.ToastUtil;
import co.dalnomex.libopenvpn.business.model.Account;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ApiClient;
import co.dalnomex.libopenvpn.business.net.ApiException;
import co.dalnomex.libopenvpn.business.net.NetException;
import co.dalnomex.libopenvpn.core.StateReporter;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account login screen with Facebook and Google sign-in. A successful sign-in is sent to the
 * backend on a worker thread, and the returned account replaces the current user through
 * App.saveAccount.
 */
public class LoginFragment extends Fragment {
    /**
     * Set in onCreate to the host activity; later cast to AccountInfoActivity, and its application
     * context cast to App.
     */
    private Context context;
    private FragmentActivity activity;
    /**
     * Created lazily and reused. It cannot be cancelled by the user, so only dismissProgressDialog
     * removes it; the login thread posts that call at the end of every run.
     */
    private ProgressDialog progressDialog;

    /**
     * Created on the first Facebook login and kept, so onActivityResult has somewhere to forward
     * the result.
     */
    private CallbackManager callbackManager;
    /**
     * Built once on the first Google login; being non-null is also the gate for handling request
     * code 19 in onActivityResult.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Non-null while a backend request runs. Both result handlers start a thread only when this is
     * null, and the thread resets it itself, on success or failure.
     */
    private LoginRequestThread loginThread;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_account_login, null);
        // Both layouts share clickListener, which dispatches on view id.
        rootView.findViewById(R.id.layoutLoginFacebook).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layoutLoginGoogle).setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager once it exists, whatever the request
        // code.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // 19 is the request code loginWithGoogle passes to startActivityForResult; the two must
        // stay equal.
        if (googleApiClient != null && requestCode == 19) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Repeated calls reuse the one dialog and show it only when it is hidden.
     */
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
            // Failures from dismiss are swallowed so a dismissal posted from the worker thread
            // cannot throw on the main thread.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void loginWithFacebook() {
        if (callbackManager == null) {
            // Kept across taps so the manager that onActivityResult forwards to is the one the
            // callback is registered on.
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager loginManager = LoginManager.getInstance();
        // Passing the fragment makes the login result come back to this fragment's
        // onActivityResult.
        loginManager.logInWithReadPermissions(LoginFragment.this, Arrays.asList("public_profile", "email"));
        // The callback fires later, when onActivityResult forwards the result through
        // callbackManager.
        loginManager.registerCallback(callbackManager, facebookCallback);
    }

    private void loginWithGoogle() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .a(getString(R.string.google_web_client_id))
                    .build();

            // enableAutoManage ties the client's connection to the activity's lifecycle;
            // connection failures go to connectionFailedListener, whose handler is empty.
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, connectionFailedListener)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result arrives in onActivityResult under request code 19.
        startActivityForResult(signInIntent, 19);
    }

    /**
     * Returns silently when there is no result or the result check fails. Otherwise it builds
     * {"google": {...}}. LoginRequestThread dispatches on that top-level key, and the same object
     * is later passed to saveAccount.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result == null || !result.isSuccess()) {
            return;
        }

        GoogleSignInAccount account = result.getSignInAccount();
        if (account == null) return;

        JSONObject obj = new JSONObject();
        try {
            // requestGoogleAccount reads only id and token; the whole object is also stored by
            // saveAccount.
            obj.put("id", account.getId());
            obj.put("token", account.getIdToken());
            obj.put("email", account.getEmail());
            obj.put("name", account.getDisplayName());
            obj.put("server_auth_code", account.getServerAuthCode());

            JSONObject userJson = new JSONObject();
            userJson.put("google", obj);
            // While a request is running, a new sign-in result is dropped without any message.
            if (loginThread == null) {
                loginThread = new LoginRequestThread(VpnData.user.session, userJson, "google");
                loginThread.start();
                showProgressDialog();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Account requestFacebookAccount(String session, JSONObject fbAccountJson) throws JSONException, IOException, NetException, ApiException {
        // Provider code 1 with user_id and token. getString throws JSONException if a key is
        // absent, which the thread's catch-all only prints.
        return ApiClient.bindAccount(context, 1, session, fbAccountJson.getString("user_id"),
                fbAccountJson.getString("token"));
    }

    private Account requestGoogleAccount(String session, JSONObject googleAccount) throws JSONException, IOException, NetException, ApiException {
        // Provider code 3 with id and token from the object built in handleGoogleSignInResult.
        return ApiClient.bindAccount(context, 3, session, googleAccount.getString("id"),
                googleAccount.getString("token"));
    }

    /**
     * Performs one bindAccount call off the main thread and returns every outcome to the main
     * looper.
     */
    private class LoginRequestThread extends Thread {
        private String session;
        private JSONObject requestJson;
        private String provider;

        LoginRequestThread(String session, JSONObject requestJson, String provider) {
            this.session = session;
            this.requestJson = requestJson;
            this.provider = provider;
        }

        @Override
        public void run() {
            // Bound to the main looper so dialogs and dismissal run on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            try {
                Account account = null;
                // The facebook key is checked first. If neither key is present, account stays
                // null: nothing is posted except the dismissal.
                if  (requestJson.has("facebook")) {
                    account = requestFacebookAccount(this.session, requestJson.optJSONObject("facebook"));
                } else if (requestJson.has("google")) {
                    account = requestGoogleAccount(this.session, requestJson.optJSONObject("google"));
                }
                // A null account means no switch; the progress dialog is still dismissed below.
                if (account != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new AccountSwitchTask(requestJson, this.provider, account));
                }
            } catch (ApiException e) {
                // Every ApiException is shown as the already-bound dialog, whatever its detail.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAccountAlreadyBoundDialog();
                    }
                });
            } catch (Throwable e) {
                // Network and JSON failures are only printed; the user just sees the progress
                // dialog close.
                e.printStackTrace();
            }

            // Cleared from the worker thread before the dismissal is posted, so a new sign-in can
            // start as soon as this run ends.
            loginThread = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    private void showAccountAlreadyBoundDialog() {
        // Dismissed only by its OK button; touching outside does nothing.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_tip_title)
                .setMessage(R.string.account_already_bound_tip).setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on the main thread with the account returned by the backend. loginType is "facebook" or
     * "google", and userJson is the provider object; both go to saveAccount.
     */
    private class AccountSwitchTask implements Runnable {
        private JSONObject userJson;
        private String loginType;
        private Account account;

        AccountSwitchTask(JSONObject json, String type, Account account) {
            this.account = account;
            this.userJson = json;
            this.loginType = type;
        }

        @Override
        public void run() {
            // With no current user, nothing is saved and the screen stays as is.
            if (VpnData.user != null) {
                // An account with an empty session skips both the VIP prompt and the VPN check,
                // and is still saved below.
                if (account != null && !TextUtils.isEmpty(account.session)) {
                    // VIP users must confirm. The negative button saves and recreates; the
                    // positive button only shows a sign-up hint and saves nothing. The return
                    // keeps the save below from running before the user answers.
                    if (VpnData.user.isVip()) {
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setMessage(context.getString(R.string.bind_account_tip))
                                .setNegativeButton(R.string.bind_account_dialog_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        App app = (App) context.getApplicationContext();
                                        app.saveAccount(loginType, userJson, account);

                                        // The cast requires the host to be an AccountInfoActivity.
                                        AccountInfoActivity activity = (AccountInfoActivity) context;
                                        activity.recreate();
                                    }
                                })
                                .setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                                .setMessage(context.getString(R.string.sign_up_new_account))
                                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).create();
                                        alertDialog.show();
                                    }
                                }).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        return;
                    } else {
                        // Non-VIP users with a connected VPN are disconnected and told to
                        // reconnect before the account switches.
                        if (StateReporter.isConnected()) {
                            ((AccountInfoActivity) context).disconnectVpn();
                            ToastUtil.showToast(context, R.string.reconnect_vpn_tip_while_switching_account);
                        }
                    }
                }

                // Saving comes before recreate so the rebuilt activity sees the new account.
                App app = (App) context.getApplicationContext();
                app.saveAccount(loginType, userJson, account);
                AccountInfoActivity activity = (AccountInfoActivity) context;
                activity.recreate();
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutLoginFacebook:
                    // Both login buttons clear PREF_BIND_ACCOUNT_AGAIN before starting.
                    PrefHelper.putBoolean(context, VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false);
                    loginWithFacebook();
                    break;

                case R.id.layoutLoginGoogle: {
                    PrefHelper.putBoolean(context, VpnConstants.PREF_BIND_ACCOUNT_AGAIN, false);
                    // The Google button is disabled for 1500 ms so a double tap cannot launch two
                    // sign-in activities.
                    v.setEnabled(false);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1500);
                    try {
                        loginWithGoogle();
                    } catch (Exception exception) {
                        // Failures while building the client or starting the intent are logged as
                        // a stat event with the message and not shown to the user.
                        StatAgent.logEventWithParams(v.getContext(), "login_to_google_exception", exception.getMessage());
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Only onSuccess acts; cancel and error leave the screen unchanged, and no progress dialog has
     * been opened yet.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleFacebookResult(loginResult);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }

        private void handleFacebookResult(LoginResult result) {
            AccessToken token = result.getAccessToken();
            try {
                JSONObject obj = new JSONObject();
                // expires and last_refresh are epoch milliseconds. requestFacebookAccount reads
                // only user_id and token; the full object goes to saveAccount.
                obj.put("app_id", token.getApplicationId());
                obj.put("token", token.getToken());
                obj.put("user_id", token.getUserId());
                obj.put("expires", token.getExpires().getTime());
                obj.put("last_refresh", token.getLastRefresh().getTime());

                JSONObject userJson = new JSONObject();
                userJson.put("facebook", obj);
                // Same single-request guard as the Google path.
                if (loginThread == null) {
                    loginThread = new LoginRequestThread(VpnData.user.session, userJson, "facebook");
                    loginThread.start();
                    showProgressDialog();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
        }
    };

}
