/*
 * Creates a new GAPN from a screen with a name field and a spinner of the device's Google account
 * names. A click on the sign-up button runs validateGapn, then builds a JSON request with the
 * name, the selected account and, when a last network location is known, its latitude and
 * longitude. The request is posted through the app's server API. A reply with a token stores the
 * login data and closes the screen. Invalid input, an error answer or a reply without a token
 * calls onSignupFailed, which shows an alert and enables the button again.
 */
package com.solravex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.dialog.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the typed gapn together with the chosen Google account name. On success, the returned
 * token is stored under "pref_connection_token" + gapn, with the account as the GAPN's user.
 */
public class SignupActivity extends AppCompatActivity {

    private EditText gapnField;
    private Button signupButton;
    private TextView loginLink;
    private Spinner emailSpinner;

    /**
     * Account name sent as "id". It starts as the first account's shortened name and then follows
     * the spinner. It stays null when the device has no Google account.
     */
    private String selectedEmail;
    private ProgressDialog progressDialog;

    /**
     * Returns the network provider's last cached fix, or null when there is none, in which case
     * attemptSignup leaves lat and lng out.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void attemptSignup() {
        Log.d("SignupActivity", "Signup");

        if (!validateGapn()) {
            onSignupFailed();
            return;
        }

        // Disabled before the request so a second tap cannot send it twice; onSignupSucceeded and
        // onSignupFailed both enable it again.
        signupButton.setEnabled(false);

        progressDialog = new ProgressDialog(SignupActivity.this, R.style.AppBaseTheme);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        String gapn = gapnField.getText().toString();

        Location location = getLastLocation();

        JSONObject signupParams = new JSONObject();

        if (location != null) {
            // lat and lng are put separately, so a failure on one still lets the other through; a
            // failure is skipped without notice.
            try {
                signupParams.put("lat", location.getLatitude());
            } catch (Exception e) {
            }

            try {
                signupParams.put("lng", location.getLongitude());
            } catch (Exception e) {
            }
        }

        try {
            // The value sent is trimmed, as validateGapn measures it.
            signupParams.put("gapn", gapnField.getText().toString().trim());
            // With no account, selectedEmail is null, and org.json's put removes the "id" key
            // instead of storing a null.
            signupParams.put("id", selectedEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The token path ends in onSignupSucceeded; the missing-token path and the error listener
        // both end in onSignupFailed.
        TheApp.getServerApi().postGcs(signupParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without "token" fails the sign-up like an error answer.
                try {
                    String loginToken = response.getString("token");
                    AppPrefs appPrefs = new AppPrefs(SignupActivity.this.getApplicationContext());
                    // Stored as a login stores it, so the console opens on the new GAPN.
                    String gapn = gapnField.getText().toString().trim();
                    appPrefs.save("pref_connection_token" + gapn, loginToken);
                    appPrefs.save("pref_user_id" + gapn, selectedEmail);
                    appPrefs.save("pref_admintype" + gapn + "_" + selectedEmail, "2");
                    appPrefs.save("pref_gapn", gapn);
                    onSignupSucceeded();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onSignupFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError requestError) {
                onSignupFailed();
            }
        });
    }

    public void onSignupSucceeded() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(gapnField.getWindowToken(), 0);

        signupButton.setEnabled(true);

        if(progressDialog!=null)
            progressDialog.dismiss();


        DialogUtils.showAlertDialog(SignupActivity.this, getString(R.string.Congratulation),
                getString(R.string.YourGAPNIsActiveNow), 0, null);

        finish();
    }

    /**
     * Also called for invalid input before any dialog has been created, hence the null check on
     * progressDialog.
     */
    public void onSignupFailed() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(gapnField.getWindowToken(), 0);

        if(progressDialog!=null)
            progressDialog.dismiss();

        signupButton.setEnabled(true);

        DialogUtils.showAlertDialog(SignupActivity.this, getString(R.string.NetworkError),
                getString(R.string.FailedToCreateGAPN), 0, null);
    }

    /**
     * Shortened account names shown in the spinner; null when the device has no Google account.
     */
    String[] emailAccounts = null;
    public boolean validateGapn() {
        boolean valid = true;

        String gapn = gapnField.getText().toString().trim();

        // Accepts 4 to 16 characters inclusive, not counting surrounding spaces.
        if (gapn.isEmpty() || gapn.length() < 4 || gapn.length() > 16) {
            gapnField.setError("between 4 and 16 characters");
            valid = false;
        } else {
            // Clearing the error removes a message left over from an earlier failed attempt.
            gapnField.setError(null);
        }

        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        gapnField = (EditText) findViewById(R.id.edtGAPN);
        signupButton = (Button) findViewById(R.id.btn_signup);
        loginLink = (TextView) findViewById(R.id.link_login);
        emailSpinner = (Spinner) findViewById(R.id.spnEmailIds);

        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // Only accounts of type "com.google" are offered.
        Account[] accounts = am.getAccountsByType("com.google");

        if (accounts.length > 0) {

            emailAccounts = new String[accounts.length];
            for (int j = 0; j < accounts.length; j++) {
                Account account = accounts[j];
                // Each name loses the text "@gmail.com" and then every '.', so first.last with
                // that suffix becomes firstlast. Names with other domains keep the domain but lose
                // its dots.
                emailAccounts[j] = account.name.replace("@gmail.com", "");
                emailAccounts[j] = emailAccounts[j].replace(".", "");
            }
            selectedEmail = emailAccounts[0];
        }

        // With no accounts the adapter gets an empty array, so the spinner shows nothing.
        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, emailAccounts != null ? emailAccounts : new String[0]);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emailSpinner.setAdapter(adapter);
        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Takes the shortened name as it is displayed, the same form used for the default
                // above.
                selectedEmail = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptSignup();
            }
        });

        loginLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing goes back to the previous screen.
                finish();
            }
        });
    }
}
