/*
 * Checks the login screen. Google sign-in is answered with a device account, then a GAPN is typed
 * or picked from the saved list. Success writes the prefs and opens home; each kind of failure
 * shows its own alert. login performs the sign-in round trip by hand: it takes the request the
 * screen starts, runs SignInActivity on it, and feeds that activity's result back. The tests must
 * start from it, because the connect button is enabled only once an account has come back.
 */
package com.solravex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    /** The login screen once the sign-in has answered with the device's Google account (null: none). */
    private LoginActivity login(String account) {
        if (account != null) {
            // Adding a "com.google" account to the shadow AccountManager makes the sign-in return
            // that account. With null nothing is added, and the sign-in comes back canceled.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The screen starts the sign-in asynchronously, so the wait holds until the request
        // appears.
        await("sign-in", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        // This also drains the plain started intent, so a later peek for started activities finds
        // only home.
        shadowOf(login).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, asked).setup().get();
        // The screen receives SignInActivity's own result code and data, as it would after a real
        // sign-in.
        shadowOf(login).receiveResult(asked, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return login;
    }

    private static void connect(LoginActivity login, String gapn) {
        ((EditText) login.findViewById(R.id.edtGAPN)).setText(gapn);
        login.findViewById(R.id.btnConnect).performClick();
    }

    /** The message of the alert that the screen shows once the answer has come. */
    private static String alert(AppCompatActivity screen) {
        // ProgressDialog is also an AlertDialog and shows while the request runs. The wait skips
        // it and holds until the alert with the answer appears.
        await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved token, home starts the login screen at once.
        next(main, LoginActivity.class);
    }

    @Test
    public void loginOpensHomeOfTheGapn() {
        LoginActivity login = login("demo.admin@gmail.com");
        // The connect button is enabled only after an account has come back from the sign-in.
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());
        connect(login, GAPN);
        await("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(GAPN, TheApp.getPrefs().load("pref_gapn", ""));
        assertEquals(ADMIN, TheApp.getPrefs().load("pref_user_id" + GAPN, ""));
        assertEquals("2", TheApp.getPrefs().load("pref_admintype" + GAPN + "_" + ADMIN, ""));
        // The saved GAPNs are stored as a JSON array, and a successful login adds this GAPN to it.
        assertEquals("[\"DEMO\"]", TheApp.getPrefs().load("pref_gapn_list", ""));
        MainActivity main = next(login, MainActivity.class);
        assertEquals(GAPN, ((TextView) main.findViewById(R.id.txtGAPN)).getText().toString());
        await("authentication", () -> (int) ReflectionHelpers.getField(main, "authState") == 1);
    }

    @Test
    public void loginErrors() throws Exception {
        // An account whose "aeid" is "unreachable" is added for the GAPN FARAWAY. Connecting to
        // FARAWAY then gives the FailedToAuthenticate alert below.
        Backends.addAccount(new JSONObject().put("gapn", "FARAWAY").put("admin", "someoneelse").put("aeid", "unreachable"));
        LoginActivity login = login("asha.iyer@gmail.com");

        connect(login, "DEM");
        // A three-letter GAPN is refused on the field itself, and no alert is shown.
        assertEquals("between 4 and 16 characters", ((EditText) login.findViewById(R.id.edtGAPN)).getError().toString());

        connect(login, "NOSUCHGAPN");
        assertEquals(login.getString(R.string.CheckGAPN), alert(login));

        // a listed user, but not an admin of the GAPN
        connect(login, GAPN);
        assertEquals(login.getString(R.string.AuthenticationFailed), alert(login));
        // After a refusal the button is enabled again, so the user can try another GAPN.
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());

        connect(login, "FARAWAY");
        assertEquals(login.getString(R.string.FailedToAuthenticate), alert(login));
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());

        assertNull(shadowOf(login).getNextStartedActivity());
        // Failed attempts save no GAPN, so the load returns its default.
        assertEquals("", TheApp.getPrefs().load("pref_gapn", ""));
    }

    @Test
    public void savedGapns() {
        TheApp.getPrefs().save("pref_gapn_list", "[\"OLDGAPN\",\"DEMO\"]");
        LoginActivity login = login("priya.nair@gmail.com");
        LinearLayout saved = login.findViewById(R.id.layoutGAPNContainer);
        // One child is shown for each GAPN in the saved list.
        assertEquals(2, saved.getChildCount());

        // a long press only offers the removal: releasing it logs in to nothing
        longPress(saved.getChildAt(0));
        // The long press shows a confirmation, not a progress dialog, so no login has started.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the removal that the positive button posts before the list and views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved list is rewritten without the removed entry, and its view is removed from the
        // container.
        assertEquals("[\"DEMO\"]", TheApp.getPrefs().load("pref_gapn_list", ""));
        assertEquals(1, saved.getChildCount());

        // a tap logs in to the tapped GAPN whatever the text field holds
        assertEquals("", ((EditText) login.findViewById(R.id.edtGAPN)).getText().toString());
        Button demo = (Button) saved.getChildAt(0);
        // Tapping a saved button connects with its own GAPN while the text field stays empty.
        demo.performClick();
        await("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals(GAPN, TheApp.getPrefs().load("pref_gapn", ""));
        // an admin listed in the setup, not the GAPN's own admin
        assertEquals("0", TheApp.getPrefs().load("pref_admintype" + GAPN + "_priyanair", ""));
    }

    @Test
    public void savedGapnWaitsForAnAccount() {
        TheApp.getPrefs().save("pref_gapn_list", "[\"DEMO\"]");
        // no Google account on the device: the sign-in is canceled and no account is offered
        LoginActivity login = login(null);
        ((LinearLayout) login.findViewById(R.id.layoutGAPNContainer)).getChildAt(0).performClick();
        // With no account, the tap shows no dialog at all, not even a progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The connect button stays disabled because the sign-in came back canceled.
        assertFalse(login.findViewById(R.id.btnConnect).isEnabled());
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // The down event uses the same down time as the up event, so the view treats both as one
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling 200 ms past the system long-press timeout lets the long-press callback fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling after the up event runs whatever the release posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
