/*
 * Main console screen that authenticates the stored session and only allows features once
 * authentication has succeeded. On create it reads the current GAPN, its connection token and its
 * user id from AppPrefs. When the token and user id are both present, it authenticates and also
 * fetches a fresh token, authenticating again if the token has changed; otherwise it opens
 * LoginActivity. authenticate records the outcome in authState, and each gated button or menu item
 * checks that value first and sends any state other than connected to handleAuthState. A
 * successful connection loads the registration requests and posts a notification with the number
 * still pending.
 */
package com.solravex.activities;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.JsonArrayListener;
import com.solravex.dialog.DialogUtils;
import com.solravex.utils.ui.ActivityHelper;
import com.solravex.connector.ConnectionListener;
import com.solravex.connector.MessageListener;
import com.solravex.vtlib.VehicleTrackerActivity;
import com.solravex.vtlib.VtlibHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    private NotificationManager notificationManager;
    private ProgressDialog progressDialog;

    /**
     * Passed to HelpActivity as ExtraUrl when the help menu item is selected.
     */
    private String helpUrl = "http://help.vendor.example/adminconsole/";
    /**
     * 0 until authenticate reports back. onConnected sets 1, onAccessDenied sets 2 and onError
     * sets 3.
     */
    private int authState = 0;
    private AppPrefs prefs;

    /**
     * State 0 means no result yet, so this retries authentication with the stored token and user
     * id for the current GAPN. States 2, 3 and 4 each show their own warning. Any other value does
     * nothing.
     */
    private void handleAuthState(int authState){
        switch (authState){
            case 0:
                String gapn = prefs.load("pref_gapn", "");
                String token = prefs.load("pref_connection_token" + gapn, "");
                String userId = prefs.load("pref_user_id" + gapn, "");

                authenticate(userId, token);
                break;

            case 2:
                DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.Warning),
                        getString(R.string.AuthenticationFailed), 0, null);
                break;

            case 3:
                DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.Warning),
                        getString(R.string.FailedToAuthenticate), 0, null);
                break;

            case 4:
                DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.Warning),
                        getString(R.string.BadConnectionToken), 0, null);
                break;
        }
    }

    /**
     * Shows a non-cancellable dialog while initializeConnection runs, then records the outcome in
     * authState. On success it requests the registrations, and the reply goes to requestsListener.
     */
    private void authenticate(String userId, String connectionToken){
        // A second authenticate (a refreshed token) takes over the first one's dialog.
        dismissProgress();
        progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.PleaseWait),
                getString(R.string.Authenticating), true);
        progressDialog.setCancelable(false);

        TheApp.getServerApi().initializeConnection(userId, connectionToken, new ConnectionListener() {
            // onAccessDenied is the failure path here, matching LoginActivity.
            @Override
            public void onAccessDenied() {
                authState = 2;
                dismissProgress();
                DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.Warning),
                        getString(R.string.AuthenticationFailed), 0, null);
            }

            @Override
            public void onConnected(boolean blnIsAdmin) {
                authState = 1;
                dismissProgress();
                TheApp.getServerApi().getRegistrations(requestsListener);
            }

            @Override
            public void onError() {
                authState = 3;
                dismissProgress();
                DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.NetworkError),
                        getString(R.string.FailedToAuthenticate), 0, null);
            }
        });
    }


    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    private void dismissProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reads the admin type that LoginActivity saved under pref_admintype + GAPN + "_" + user id,
     * with "0" as the default. A stored "2" returns 2. Integer.parseInt throws
     * NumberFormatException on a value that is not numeric.
     */
    private int getAdminType(){

        String gapn = prefs.load("pref_gapn", "");
        String userId = prefs.load("pref_user_id" + gapn, "");
        String strAdminType = prefs.load("pref_admintype" + gapn + "_" + userId, "0");

        Log.v("MainActivity", "strGAPN "+gapn+", strUserId "+userId+", strAdminType"+strAdminType);
        return Integer.parseInt(strAdminType);
    }

    /**
     * Opens the daily trip report or the movement trace report. Any other item is still reported
     * as handled.
     */
    private PopupMenu.OnMenuItemClickListener reportsMenuListener = new PopupMenu.OnMenuItemClickListener() {

        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mnuMain_ReportVehicleDailyTrip:
                    Intent newIntent = new Intent(MainActivity.this, DailyTripReportActivity.class);
                    startActivity(newIntent);
                    return true;
                case R.id.mnuMain_ReportVehicleMovementTrace:
                    newIntent = new Intent(MainActivity.this, MovementTraceActivity.class);
                    startActivity(newIntent);
                    return true;
            }

            return true;
        }
    };

    /**
     * Null until the first getRegistrations reply. requestsListener stores the array here before
     * it calls updateRequestNotification.
     */
    JSONArray registrationRequests = null;

    /**
     * Counts entries whose state is 1 as pending. An entry without a readable integer state is
     * logged and skipped. Three pending gives "3 request(s) pending" and one gives "1 request
     * pending". With none pending, nothing is posted and any earlier notification stays as it is.
     */
    public void updateRequestNotification(){
        int requestPending = 0;
        for(int index = 0; index < registrationRequests.length(); index++){
            try {
                JSONObject jsonRequest = registrationRequests.getJSONObject(index);
                int state = jsonRequest.getInt("state");
                if(state == 1)
                    requestPending ++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(requestPending != 0){
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this request code and
            // replaces its extras.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, RegistrationRequestsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_blue_32);
            String messageText = "" + requestPending + (requestPending == 1 ? " request pending" : " request(s) pending");
            // setOngoing stops the notification from being swiped away, and setAutoCancel removes
            // it when it is tapped, which opens RegistrationRequestsActivity.
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setContentTitle("Driver Registration Request")
                    .setContentText(messageText)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.driver_reg_req_icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setTicker(messageText)
                    .setOngoing(true);

            // Posting under the fixed id 11000 replaces the earlier notification instead of adding
            // another.
            notificationManager.notify(11000, notificationBuilder.build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        prefs = new AppPrefs(getApplicationContext());

        Intent newIntent = getIntent();
        if(newIntent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        final String gapn = prefs.load("pref_gapn", "");
        final String token = prefs.load("pref_connection_token" + gapn, "");
        String userId = prefs.load("pref_user_id" + gapn, "");

        ActivityHelper.init(this);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        // Without Play services none of the rest of onCreate runs: no button gets a listener and
        // no authentication starts.
        if(status != ConnectionResult.SUCCESS) {
            // Play services give no dialog for an error the user cannot resolve.
            Dialog errorDialog = apiAvailability.getErrorDialog(this, status, 10);
            if (errorDialog != null) errorDialog.show();
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The stored token is used at once, while fetchToken asks for a fresh one at the same
            // time. Only a token that differs from the stored one is saved and triggers a second
            // authenticate.
            if (token.length() != 0 && userId.length() != 0) {
                authenticate(userId, token);

                TheApp.getServerApi().fetchToken(gapn, userId, new MessageListener() {
                    @Override
                    public void onTokenFailed() {

                    }

                    @Override
                    public void onTokenReceived(String newToken) {
                        // The GAPN, old token and user id are read again from prefs when the reply
                        // arrives, not taken from the values captured in onCreate.
                        String gapn = prefs.load("pref_gapn", "");
                        String oldToken = prefs.load("pref_connection_token" + gapn, "");
                        if (oldToken.compareTo(newToken) != 0) {
                            prefs.save("pref_connection_token" + gapn, newToken);
                            String userId = prefs.load("pref_user_id" + gapn, "");
                            authenticate(userId, newToken);
                        }
                    }
                });
            } else {
                // A missing token or user id opens the login screen. This activity still sets up
                // its buttons below, and they stay gated while authState is 0.
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

            final Button btnVehiclesOnMap = (Button) findViewById(R.id.btnVehiclesOnMap);
            final Button btnRegisterVehicles = (Button) findViewById(R.id.btnVehicleRegister);
            final Button btnImportData = (Button) findViewById(R.id.btnImportConfigurationData);
            final Button btnReports = (Button) findViewById(R.id.btnReports);
            final Button btnAlerts = (Button) findViewById(R.id.btnAlerts);
            final Button btnAPIInterface = (Button) findViewById(R.id.btnAPIInterface);

            TextView txtGAPN = (TextView) findViewById(R.id.txtGAPN);
            txtGAPN.setText(gapn);

            btnReports.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Every gated button repeats this check. Any value other than 1 goes to
                    // handleAuthState, which starts a new authentication when the value is 0.
                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    PopupMenu menu = new PopupMenu(MainActivity.this, btnReports);
                    Menu MyMenu = menu.getMenu();
                    menu.getMenuInflater().inflate(R.menu.context_menu_reports,
                            MyMenu);

                    menu.setOnMenuItemClickListener(reportsMenuListener);
                    menu.show();
                }
            });

            btnVehiclesOnMap.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    VtlibHelper.setDebug(true);
                    Intent newIntent = new Intent(MainActivity.this, VehicleTrackerActivity.class);
                    startActivity(newIntent);
                }
            });

            btnRegisterVehicles.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    Intent newIntent = new Intent(MainActivity.this, VehicleHealthActivity.class);
                    startActivity(newIntent);
                }
            });

            btnImportData.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    Intent newIntent = new Intent(MainActivity.this, SystemSetupActivity.class);
                    // SystemSetupActivity receives the stored admin type: 2 when LoginActivity saw
                    // an admin, otherwise 0.
                    newIntent.putExtra("AdminType", getAdminType());
                    startActivity(newIntent);
                }
            });

            btnAlerts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    Intent newIntent = new Intent(MainActivity.this, SetAlertsActivity.class);
                    startActivity(newIntent);
                }
            });

            btnAPIInterface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(authState != 1){
                        handleAuthState(authState);
                        return;
                    }

                    Intent apiIntent = new Intent(MainActivity.this, APIInterfaceActivity.class);
                    startActivity(apiIntent);
                }
            });

            PackageInfo pInfo;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String appVersion = pInfo.versionName;

                // The title is a space, the app name, four spaces, "V" and the version name. The
                // half-size span starts right after the leading space and the name, so a
                // five-character app name puts the start at index 6 and shrinks only the version
                // part.
                String appVersionText = " " + getString(R.string.app_name) + "    V" + appVersion;
                Spannable spannableText = new SpannableString(appVersionText);
                spannableText.setSpan(new RelativeSizeSpan(0.5f),
                        (" " + getString(R.string.app_name)).length(),
                        appVersionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                setTitle(spannableText);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions_menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_about:
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                    String aboutString = "" + getString(R.string.app_name) + " Version: "
                            + " " + pInfo.versionName;

                    DialogUtils.showAlertDialog(MainActivity.this, getString(R.string.About),
                            aboutString, 0, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_change_gapn: {
                // Opens LoginActivity on top of this one to pick or enter another GAPN.
                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
            break;

            case R.id.action_drq : {
                Intent newIntent = new Intent(MainActivity.this, RegistrationRequestsActivity.class);
                // ExtraDriverRequests set to true is passed to RegistrationRequestsActivity with
                // the request.
                newIntent.putExtra("ExtraDriverRequests", true);
                startActivity(newIntent);
            }
            break;

            case R.id.action_help: {
                Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
                helpIntent.putExtra("ExtraUrl", helpUrl);
                startActivity(helpIntent);
            }
            break;

            case R.id.action_announcement: {
                if(authState != 1){
                    handleAuthState(authState);
                    break;
                }
                Intent newIntent = new Intent(MainActivity.this, AnnouncementActivity.class);
                startActivity(newIntent);
            }
            break;

            case R.id.action_students: {
                if(authState != 1){
                    handleAuthState(authState);
                    break;
                }
                startActivity(new Intent(MainActivity.this, StudentsListActivity.class));
            }
            break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    Handler handler = new Handler();
    /**
     * Recomputes the pending-request notification when it is posted to handler.
     */
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            updateRequestNotification();
        }
    };

    /**
     * Receives the registration request list from getRegistrations, stores it in
     * registrationRequests and refreshes the notification.
     */
    JsonArrayListener requestsListener = new JsonArrayListener() {

        @Override
        public void onJsonArray(JSONArray jsonArray) {
            registrationRequests = jsonArray;
            updateRequestNotification();
        }
    };
}
