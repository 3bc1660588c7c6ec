// Stand-in for Google Play services auth: signs in with the device's Google account through SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    static final String EXTRA_EMAIL = "email", EXTRA_PROFILE = "profile", EXTRA_ACCOUNT = "account";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInActivity.class)
                .putExtra(EXTRA_EMAIL, options.email).putExtra(EXTRA_PROFILE, options.profile);
    }

    /** Nothing is remembered between sign-ins, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Signed in when the answer names an account; canceled (12501) otherwise. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        // When the profile was asked for, getDisplayName gets the account name here, not the
        // person's name that the real sign-in returns.
        return new GoogleSignInResult(new GoogleSignInAccount(data.getBooleanExtra(EXTRA_EMAIL, false) ? account : null,
                data.getBooleanExtra(EXTRA_PROFILE, false) ? account : null), Status.RESULT_SUCCESS);
    }
}
