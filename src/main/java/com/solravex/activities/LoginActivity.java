/*
 * Lets the user choose an account identity and a GAPN, then logs in through the server API and
 * opens the main console. The account spinner in the action bar is filled from Google Sign-In on
 * API levels above N_MR1, and from the device's Google accounts on older levels once GET_ACCOUNTS
 * is held. The connect button is disabled in onCreate and is enabled only when populateAccounts
 * has produced a userId. login checks the GAPN, fetches a connection token, then initializes the
 * connection with that token. On success it saves the token, user id, GAPN and admin type in
 * AppPrefs, and it adds the GAPN to a JSON list that is shown as buttons: a tap logs in again and
 * a long press offers removal.
 */
package com.solravex.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.dialog.DialogUtils;
import com.solravex.connector.ConnectionListener;
import com.solravex.connector.MessageListener;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {

    private EditText gapnInput;
    private Button loginButton;
    private AppPrefs prefs;
    private ProgressDialog progressDialog;
    /**
     * gapn is set from the text field or a saved-GAPN button just before login runs. userId is set
     * by populateAccounts and by spinner selection, and login reads it again from the spinner.
     */
    private String gapn, userId;
    private GoogleSignInOptions signInOptions;
    private Spinner accountSpinner;
    private GoogleApiClient apiClient;

    /**
     * Stays empty when no Google account is found, and the spinner adapter is then built over zero
     * items.
     */
    String userIds[] = new String[0];

    /**
     * A failed result and a missing account both end in the same sign-in error toast. On success
     * only the account's email is passed on, so the spinner holds that single id.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if(result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if(acct != null) {
                acct.getDisplayName();
                populateAccounts(acct.getEmail());
            }else{
                Toast.makeText(this, getString(R.string.signInError), Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, getString(R.string.signInError), Toast.LENGTH_SHORT).show();
        }
    }


    private void populateAccounts(String mailId){
        if(mailId == null) {
            Account[] accounts = ((AccountManager) getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
            // With no accounts, userId keeps its earlier value, which is null on a fresh activity,
            // so the button stays disabled.
            if (accounts.length > 0) {
                userIds = new String[accounts.length];
                for (int index = 0; index < accounts.length; index++) {
                    Account account = accounts[index];
                    // The suffix is removed before the dots, because once the dots are gone the
                    // text "@gmailcom" would no longer match.
                    userIds[index] = account.name.replace("@gmail.com", "");
                    userIds[index] = userIds[index].replace(".", "");
                }
                userId = userIds[0];
            }
        }else{
            userIds = new String[1];
            userIds[0] = mailId.replace("@gmail.com", "");
            userIds[0] = userIds[0].replace(".", "");
            userId = userIds[0];
        }

        // Only a non-null userId enables the button. login reads the spinner's selected item, so
        // the spinner needs at least one entry by then.
        if(userId != null){
            loginButton.setEnabled(true);
        }

        ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(LoginActivity.this,
                android.R.layout.simple_spinner_item, userIds);
        accountsAdapter.setDropDownViewResource(R.layout.list_item_email);
        accountSpinner.setAdapter(accountsAdapter);

        // A spinner selection replaces userId with the chosen id. The cast to TextView depends on
        // android.R.layout.simple_spinner_item, whose root view is a TextView.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                userId = parent.getItemAtPosition(pos).toString();

                ((TextView) selectedItemView).setTextColor(Color.WHITE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Sign-in starts only when the status check returns SUCCESS. Otherwise the dialog built for that
     * status, if there is one, is shown and the spinner stays unpopulated.
     */
    private void initGoogleSignIn(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            // Play services give no dialog for an error the user cannot resolve.
            Dialog errorDialog = apiAvailability.getErrorDialog(this, status, 10);
            if (errorDialog != null) errorDialog.show();
        } else {

            // Asks for email and profile on top of the default sign-in. The email is what
            // populateAccounts turns into a user id.
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();

            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();

            // The callbacks are registered before connect() below, so onConnected reaches this
            // listener.
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int i) {
                }

                @Override
                public void onConnected(Bundle bundle) {
                    if(apiClient.isConnected()){

                        // Signing out before getSignInIntent makes the picker ask for an account
                        // again instead of reusing the last one. The sign-in intent is launched
                        // only when the sign-out succeeds.
                        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if(status.isSuccess()) {
                                    final Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                                    // 5264 is the request code that onActivityResult matches in
                                    // order to pass the result to handleSignInResult.
                                    startActivityForResult(intent, 5264);
                                }
                            }
                        });
                    }
                }
            });

            apiClient.connect();
        }

    }

    /**
     * The saved list is a JSON array string under pref_gapn_list, with "[]" as the default. A GAPN
     * is appended only when no entry is exactly equal to it (compareTo returns 0), so entries stay
     * in insertion order and this method adds no duplicates. A stored string that cannot be parsed
     * is logged and left unchanged.
     */
    private void addGapnToList(String gapn){
        String gapnListString = prefs.load("pref_gapn_list", "[]");

        try {
            JSONArray gapnList = new JSONArray(gapnListString);

            boolean alreadyInList = false;
            for(int index = 0; index < gapnList.length(); index++){
                String listGapn = gapnList.getString(index);
                if(listGapn.compareTo(gapn) == 0){
                    alreadyInList = true;
                    break;
                }
            }

            if(!alreadyInList){
                gapnList.put(gapn);
                prefs.save("pref_gapn_list", gapnList.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the container each time. removeAllViews stops a second set of buttons from stacking
     * up when this runs again after a removal. The text of each button is the GAPN, and both
     * listeners read it back from there.
     */
    private void showGapnList(){
        String gapnListString = prefs.load("pref_gapn_list", "[]");

        try {
            JSONArray gapnList = new JSONArray(gapnListString);

            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.layoutGAPNContainer);
            containerLayout.removeAllViews();

            for(int index = 0; index < gapnList.length(); index ++){
                String gapn = gapnList.getString(index);

                Button button = new Button(this);
                button.setText(gapn);
                button.setOnClickListener(gapnClickListener);
                button.setOnLongClickListener(gapnLongClickListener);

                containerLayout.addView(button);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every entry that differs from gapn into a new array and saves that array, which drops
     * all copies of a matching GAPN. The caller then calls showGapnList to redraw the buttons.
     */
    private void removeGapnFromList(String gapn){
        String gapnListString = prefs.load("pref_gapn_list", "[]");

        try {
            JSONArray gapnList = new JSONArray(gapnListString);
            JSONArray newList = new JSONArray();

            for(int index = 0; index < gapnList.length(); index++){
                String listGapn = gapnList.getString(index);
                if(listGapn.compareTo(gapn) != 0){
                    newList.put(gapnList.get(index));
                }
            }

            prefs.save("pref_gapn_list", newList.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every login callback calls this before it shows a result dialog or the next progress dialog.
     */
    private void hideProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Runs two chained server steps: fetchToken for the GAPN and user id, then
     * initializeConnection with the token it returns. The button stays disabled through the whole
     * chain, and each failure branch enables it again. Only onConnected leaves it disabled,
     * because that branch moves on to MainActivity.
     */
    public void login(){
        Log.d("LoginActivity", "Login");

        if (!validateInput()) {
            loginButton.setEnabled(true);
            return;
        }

        loginButton.setEnabled(false);

        progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.PleaseWait),
                getString(R.string.ConnectingToGAPN), true);
        progressDialog.setCancelable(false);

        // userId is read from the spinner at this point, so the current selection overrides any
        // earlier value.
        userId = accountSpinner.getSelectedItem().toString();

        // Disconnect in case of previous connection
        TheApp.getServerApi().logout();

        TheApp.getServerApi().fetchToken(gapn, userId, new MessageListener() {
            @Override
            public void onTokenFailed() {
                hideProgress();
                DialogUtils.showAlertDialog(LoginActivity.this, getString(R.string.NetworkError),
                        getString(R.string.CheckGAPN), 0, null);
                loginButton.setEnabled(true);
            }

            @Override
            public void onTokenReceived(String msg) {
                // The dialog from the token step is replaced by a new one for the connection step.
                hideProgress();
                progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.PleaseWait),
                        getString(R.string.ConnectingToGAPN), true);
                progressDialog.setCancelable(false);

                // The token is stored per GAPN by appending the GAPN to the key. For GAPN "abcd"
                // the key is pref_connection_tokenabcd, and MainActivity reads that key back when
                // it starts.
                prefs.save("pref_connection_token" + gapn, msg);
                TheApp.getServerApi().initializeConnection(userId, msg, new ConnectionListener() {
                    @Override
                    public void onAccessDenied() {
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, getString(R.string.Warning),
                                getString(R.string.AuthenticationFailed), 0, null);
                        loginButton.setEnabled(true);
                    }

                    @Override
                    public void onConnected(boolean blnIsAdmin) {
                        hideProgress();

                        // Admins and other users both lead into the console. The flag only
                        // decides the stored admin type: 2 for the admin, else 0.
                        int adminType = 0;
                        if (blnIsAdmin)
                            adminType = 2;

                        // The keys are built the same way: user id per GAPN, the current GAPN on
                        // its own, and admin type per GAPN and user. For GAPN "abcd" and user
                        // "xy", the admin type key is pref_admintypeabcd_xy with the value "2" or
                        // "0".
                        prefs.save("pref_user_id" + gapn, userId);
                        prefs.save("pref_gapn", gapn);
                        prefs.save("pref_admintype" + gapn + "_" + userId, "" + adminType);

                        addGapnToList(gapn);
                        Log.v("LoginActivity", "Saving strGAPN "+gapn+", strUserId "+userId+", strAdminType"+adminType);
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing
                        // back in the console does not return to this login screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onError() {
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, getString(R.string.NetworkError),
                                getString(R.string.FailedToAuthenticate), 0, null);
                        loginButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Runtime permissions exist only from API 23. At LOLLIPOP_MR1 (22) and below, a permission
     * declared in the manifest counts as granted.
     */
    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Accepts a GAPN of 4 to 16 characters inclusive. For example, "abc" (3 characters) fails and
     * shows the error on the text field. gapn must be set before this is called, as both click
     * listeners do.
     */
    public boolean validateInput() {
        boolean valid = true;

        if (gapn.isEmpty() || gapn.length() < 4 || gapn.length() > 16) {
            gapnInput.setError("between 4 and 16 characters");
            valid = false;
        } else {
            gapnInput.setError(null);
        }

        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 5264:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        String gapn = prefs.load("pref_gapn", "");
        if(gapn.length() == 0){
            moveTaskToBack(true);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefs = new AppPrefs(getApplicationContext());

        loginButton = (Button) findViewById(R.id.btnConnect);
        gapnInput = (EditText) findViewById(R.id.edtGAPN);

        String savedGapn = prefs.load("pref_gapn", "");
        gapnInput.setText(savedGapn);

        loginButton.setEnabled(false);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gapn = gapnInput.getText().toString();
                login();
            }
        });

        showGapnList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_login, menu);

        MenuItem item = menu.findItem(R.id.spnEmailIds);
        accountSpinner = (Spinner) item.getActionView();

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            initGoogleSignIn();
        }else{

            if(hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                populateAccounts(null);
            }else{
                String[] permissions = {Manifest.permission.GET_ACCOUNTS};
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    requestPermissions(permissions, 200);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    populateAccounts(null);
                } else {
                    finish();
                }
                break;
        }
    }

    private View.OnClickListener gapnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Like the login button, a saved GAPN waits for the account spinner and a login in progress.
            if (!loginButton.isEnabled()) return;
            Button button = (Button) view;
            // The button text is the stored GAPN, and login checks it the same way as typed input.
            gapn = button.getText().toString();
            login();
        }
    };

    private View.OnLongClickListener gapnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Button button = (Button) view;
            // The GAPN is captured as final for the confirm callback, which removes it from the
            // saved list and redraws the buttons.
            final String gapn = button.getText().toString();

            DialogUtils.showConfirmDialog(LoginActivity.this, getString(R.string.RemoveConfirmation), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    removeGapnFromList(gapn);
                    showGapnList();
                }
            });

            // Consumed, so releasing the long press does not also log in to the GAPN.
            return true;
        }
    };
}
