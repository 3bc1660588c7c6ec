// Stand-in for Google Play services auth: the signed-in account (what the sign-in asked for, null otherwise).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email, displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
