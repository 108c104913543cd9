// Stand-in for Google Play services: Auth, the sign-in API. Its intent starts the sign-in page
// (SignInHubActivity); the page's answer is read back from the result intent.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    /**
     * A String here, unlike the SDK, where this is an Api object describing the sign-in API.
     */
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class)
                    .putExtra("client_id", client.getSignInOptions().getServerClientId());
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("token"), data.getStringExtra("email"),
                    data.getStringExtra("name"), data.getStringExtra("code")));
        }
    }
}
