// Stand-in for Google Play services auth: answers a sign-in with the device's first Google account (none: canceled).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the first Google account without asking, where the real sign-in lets the user
        // choose an account.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Intent asked = getIntent();
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, accounts[0].name)
                    .putExtra(GoogleSignInApi.EXTRA_EMAIL, asked.getBooleanExtra(GoogleSignInApi.EXTRA_EMAIL, false))
                    .putExtra(GoogleSignInApi.EXTRA_PROFILE, asked.getBooleanExtra(GoogleSignInApi.EXTRA_PROFILE, false)));
        }
        finish();
    }
}
