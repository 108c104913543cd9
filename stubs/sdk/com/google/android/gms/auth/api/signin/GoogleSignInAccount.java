// Stand-in for Google Play services: GoogleSignInAccount, the signed-in account under the member
// names the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String token;
    private final String email;
    private final String name;
    private final String code;

    /**
     * Public in this stub; the SDK gives apps no such constructor, only accounts it creates.
     */
    public GoogleSignInAccount(String id, String token, String email, String name, String code) {
        this.id = id;
        this.token = token;
        this.email = email;
        this.name = name;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name;
    }

    public String getServerAuthCode() {
        return code;
    }
}
