// Stand-in for Google Play services: GoogleSignInOptions and its Builder, under the member names
// the app calls. The server client id goes with the sign-in intent to SignInHubActivity.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions f = new GoogleSignInOptions(false, null);

    final boolean b;
    final String clientId;

    private GoogleSignInOptions(boolean b, String clientId) {
        this.b = b;
        this.clientId = clientId;
    }

    public String getServerClientId() {
        return clientId;
    }

    public static final class Builder {
        private boolean b;
        private String clientId;

        public Builder(GoogleSignInOptions options) {
            b = options.b;
            clientId = options.clientId;
        }

        public Builder b() {
            b = true;
            return this;
        }

        public Builder a(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(b, clientId);
        }
    }
}
