// Stand-in for Google Play services: GoogleSignInOptions and its Builder, under the member names
// the app calls. The server client id goes with the sign-in intent to SignInHubActivity.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean requestEmail;
    final String clientId;

    private GoogleSignInOptions(boolean requestEmail, String clientId) {
        this.requestEmail = requestEmail;
        this.clientId = clientId;
    }

    public String getServerClientId() {
        return clientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String clientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            clientId = options.clientId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder a(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, clientId);
        }
    }
}
