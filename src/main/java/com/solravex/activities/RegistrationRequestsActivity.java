/*
 * Lists driver registration requests from the server in a grid, one row per request, each with
 * accept and reject buttons. Accepting opens ConfigureVehicleActivity and sets the login state to
 * true on the server. If that screen returns OK, its result is forwarded to SystemSetupActivity
 * together with the stored admin type. Rejecting sets the login state to false. Each successful
 * state change reloads the whole list.
 */
package com.solravex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.callbacks.JsonArrayListener;
import com.solravex.callbacks.StateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationRequestsActivity extends AppCompatActivity {

    private AppPrefs appHelper;
    private ProgressDialog progressDialog;

    JSONArray requests = null;
    private RegistrationAdapter requestAdapter = null;
    private GridView requestGridView = null;
    private String lastQuery = "";

    /**
     * Reads three preferences in a chain, each key built from the values before it. For example, a
     * stored gapn of "X" and user id "u1" give the key "pref_admintypeX_u1". The value defaults to
     * "0", and a stored value that is not numeric makes parseInt throw.
     */
    private int getAdminType() {
        String gapn = appHelper.load("pref_gapn", "");
        String userIdKey = "pref_user_id" + gapn;
        String userId = appHelper.load(userIdKey, "");
        String adminTypeKey = "pref_admintype" + gapn + "_" + userId;
        String strAdminType = appHelper.load(adminTypeKey, "0");
        return Integer.parseInt(strAdminType);
    }

    /**
     * Replaces the whole requests array and then notifies. requestAdapter must already exist when
     * the reply arrives.
     */
    private void loadRequests() {
        TheApp.getServerApi().getRegistrations(new JsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray array) {
                requests = array;
                requestAdapter.notifyDataSetChanged();
            }
        });
    }

    private class RegistrationItemView extends LinearLayout {

        /**
         * Assigned by the adapter in getView before the row can be clicked. The click handlers
         * read its "id".
         */
        JSONObject request;
        private TextView driverIdView;
        private final Button acceptButton;
        private final Button rejectButton;

        public RegistrationItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.list_item_reg_req, this);
            driverIdView = (TextView) findViewById(R.id.txtDriverId);
            acceptButton = (Button) findViewById(R.id.btnAccept);
            rejectButton = (Button) findViewById(R.id.btnReject);
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If the request has no "id", the exception is caught, nothing is started
                        // and no state is sent.
                        String reqId = request.getString("id");
                        Intent intent = new Intent(getApplicationContext(), ConfigureVehicleActivity.class);
                        intent.putExtra("ExtraPersonDetail", request.toString());
                        // Request code 0 tells onActivityResult to continue to
                        // SystemSetupActivity. The state update below runs without waiting for
                        // that screen.
                        RegistrationRequestsActivity.this.startActivityForResult(intent, 0);
                        TheApp.getServerApi().setLoginState(reqId, true, new StateListener() {
                            @Override
                            public void onSuccess() {
                                // On success this row swaps which button is enabled, then the
                                // reload rebuilds every row from the server's state. On failure
                                // nothing changes.
                                acceptButton.setEnabled(false);
                                acceptButton.setBackgroundColor(Color.GRAY);
                                rejectButton.setEnabled(true);
                                rejectButton.setBackgroundResource(R.drawable.btn_background);
                                loadRequests();
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            rejectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final String reqId = request.getString("id");
                        // Reject only updates the login state. No configuration screen is opened.
                        TheApp.getServerApi().setLoginState(reqId, false, new StateListener() {
                            @Override
                            public void onSuccess() {
                                rejectButton.setEnabled(false);
                                rejectButton.setBackgroundColor(Color.GRAY);
                                acceptButton.setEnabled(true);
                                acceptButton.setBackgroundResource(R.drawable.btn_background);
                                loadRequests();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class RegistrationAdapter extends BaseAdapter {

        private Context context;

        public RegistrationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return requests == null ? 0 : requests.length();
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row on each call, so button states come only from the request's "state"
            // value below.
            RegistrationItemView itemView = new RegistrationItemView(context, null);
            JSONObject request;
            try {
                request = requests.getJSONObject(position);
                itemView.request = request;
                String driverId = request.getString("id");
                int state = request.getInt("state");
                itemView.driverIdView.setText(" " + driverId);
                // State 2 disables reject and state 3 disables accept. Any other state leaves both
                // buttons enabled.
                if (state == 2) {
                    itemView.rejectButton.setEnabled(false);
                    itemView.rejectButton.setBackgroundColor(Color.GRAY);
                } else if (state == 3) {
                    itemView.acceptButton.setEnabled(false);
                    itemView.acceptButton.setBackgroundColor(Color.GRAY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result continues, and its data is read for the request detail.
        if (resultCode == RESULT_OK) {
            String vehicleRequestDetail = data.getStringExtra("ExtraPersonDetail");
            switch (requestCode) {
                // Code 0 comes from the accept button. The returned detail is passed on as
                // ExtraAddVehicle along with the admin type.
                case 0: {
                    Intent intent = new Intent(this, SystemSetupActivity.class);
                    intent.putExtra("ExtraAddVehicle", vehicleRequestDetail);
                    intent.putExtra("AdminType", getAdminType());
                    startActivity(intent);
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_requests);
        requestGridView = (GridView) findViewById(R.id.gridRequestList);
        appHelper = new AppPrefs(getApplicationContext());
        // The adapter is created and attached before loadRequests, so the reply's
        // notifyDataSetChanged reaches the grid.
        requestAdapter = new RegistrationAdapter(getApplicationContext());
        try {
            requestGridView.setAdapter(requestAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadRequests();
    }
}
