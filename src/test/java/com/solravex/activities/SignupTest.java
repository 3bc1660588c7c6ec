/*
 * Drives the sign-up screen under Robolectric: a helper registers a Google account, builds the
 * activity, types a GAPN and taps sign up, and each test then checks the outcome. On success the
 * saved token decodes to an account holding the admin name and the simulated location, the token
 * is stored per GAPN, and a fresh home screen authenticates with that GAPN. On failure the field
 * error or a dialog is shown and nothing is stored.
 */
package com.solravex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;
import com.solravex.util.cipher.XorCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignupTest extends AppTestCase {

    /**
     * The account is added before the activity is built so it exists when setup() runs the
     * lifecycle; the click returns at once, so callers await the result.
     */
    private SignupActivity signup(String account, String gapn) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.edtGAPN)).setText(gapn);
        signup.findViewById(R.id.btn_signup).performClick();
        return signup;
    }

    @Test
    public void signupCreatesTheGapnAndOpensItsConsole() throws Exception {
        // A network fix is fed to the shadow location manager before sign-up so the location sent
        // with the new account is known; 12.5 and 77.25 come back exactly, hence the zero delta.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);

        SignupActivity signup = signup("new.owner@gmail.com", "NEWCO");
        await("sign-up", signup::isFinishing);
        JSONObject account = new JSONObject(XorCodec.decodeWithKey(Backends.token("NEWCO"), Backends.TOKEN_KEY));
        assertEquals("newowner", account.getString("admin"));
        assertEquals(12.5, account.getDouble("lat"), 0);
        assertEquals(77.25, account.getDouble("lng"), 0);
        // The key is pref_connection_token followed by the GAPN, so each GAPN keeps its own token.
        assertEquals(Backends.token("NEWCO"), TheApp.getPrefs().load("pref_connection_tokenNEWCO", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The private authState field is read by reflection and awaited until it is 1; no started
        // activity then means the home screen stayed on this console.
        await("authentication", () -> (int) ReflectionHelpers.getField(main, "authState") == 1);
        assertEquals("NEWCO", ((TextView) main.findViewById(R.id.txtGAPN)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signupErrors() {
        SignupActivity signup = signup("someone@gmail.com", "ABC");
        // ABC has three characters, below the range, so the field error is set; resetting the
        // dialog record makes the later check see only the dialog from the taken GAPN.
        assertEquals("between 4 and 16 characters", ((EditText) signup.findViewById(R.id.edtGAPN)).getError().toString());
        ShadowAlertDialog.reset();

        // a GAPN that another account holds
        ((EditText) signup.findViewById(R.id.edtGAPN)).setText(GAPN);
        signup.findViewById(R.id.btn_signup).performClick();
        // The button stays disabled while the request is pending, and its re-enabling is the
        // signal that the answer arrived.
        assertFalse(signup.findViewById(R.id.btn_signup).isEnabled());
        await("answer", () -> signup.findViewById(R.id.btn_signup).isEnabled());
        assertEquals(signup.getString(R.string.FailedToCreateGAPN),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed sign-up keeps the screen open and saves no GAPN.
        assertFalse(signup.isFinishing());
        assertEquals("", TheApp.getPrefs().load("pref_gapn", ""));
    }
}
