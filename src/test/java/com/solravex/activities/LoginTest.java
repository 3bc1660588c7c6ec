package com.solravex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    /** The device's Google account, answered by the sign-in as Login asks for it. */
    private LoginActivity login(String account) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("sign-in", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, asked).setup().get();
        shadowOf(login).receiveResult(asked, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return login;
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(main, LoginActivity.class);
    }

    @Test
    public void loginOpensHomeOfTheGapn() {
        long t0 = System.currentTimeMillis();
        LoginActivity login = login("demo.admin@gmail.com");
        System.err.println("T signin " + (System.currentTimeMillis() - t0));
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());
        ((EditText) login.findViewById(R.id.edtGAPN)).setText(GAPN);
        login.findViewById(R.id.btnConnect).performClick();
        await("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        System.err.println("T home " + (System.currentTimeMillis() - t0));
        assertEquals(GAPN, TheApp.getPrefs().load("pref_gapn", ""));
        assertEquals(ADMIN, TheApp.getPrefs().load("pref_user_id" + GAPN, ""));
        assertEquals("2", TheApp.getPrefs().load("pref_admintype" + GAPN + "_" + ADMIN, ""));
        assertEquals("[\"DEMO\"]", TheApp.getPrefs().load("pref_gapn_list", ""));
        MainActivity main = next(login, MainActivity.class);
        await("authentication", () -> (int) org.robolectric.util.ReflectionHelpers.getField(main, "authState") == 1);
        System.err.println("T auth " + (System.currentTimeMillis() - t0));
    }
}
