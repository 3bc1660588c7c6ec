package com.solravex.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.dialog.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GAPN's API URLs (setup, route and students-list exchange). Each is kept in AppPrefs under
 * "pref_" + key + GAPN, where the other screens read it, and on the server under Data/Admin/API
 * by key. The server's values replace the stored ones when they arrive.
 */
public class APIInterfaceActivity extends AppCompatActivity {

    private static final String[] KEYS = {"api_int_setup_import_url", "api_int_setup_export_url",
            "api_int_route_import_url", "api_int_route_export_url", "api_students_list_import_url"};
    private static final int[] FIELDS = {R.id.edtSetupImportUrl, R.id.edtSetupExportUrl,
            R.id.edtRouteImportUrl, R.id.edtRouteExportUrl, R.id.edtStudentsListImportUrl};

    private AppPrefs prefs;
    private String gapn;
    private ProgressDialog progressDialog;

    private EditText field(int index) {
        return (EditText) findViewById(FIELDS[index]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_interface);

        prefs = TheApp.getPrefs();
        gapn = prefs.load("pref_gapn", "");

        for (int i = 0; i < KEYS.length; i++) {
            field(i).setText(prefs.load("pref_" + KEYS[i] + gapn, ""));
        }

        TheApp.getServerApi().getApiData(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                for (int i = 0; i < KEYS.length; i++) {
                    if (response.has(KEYS[i])) {
                        String url = response.optString(KEYS[i]);
                        prefs.save("pref_" + KEYS[i] + gapn, url);
                        field(i).setText(url);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.showAlertDialog(APIInterfaceActivity.this, getString(R.string.NetworkError),
                        getString(R.string.FailedToLoad), 0, null);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Stores the URLs at once for the screens that read them, then puts them on the server.
     */
    private void save() {
        JSONObject api = new JSONObject();
        for (int i = 0; i < KEYS.length; i++) {
            String url = field(i).getText().toString().trim();
            prefs.save("pref_" + KEYS[i] + gapn, url);
            try {
                api.put(KEYS[i], url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait),
                getString(R.string.Publishing), true);

        TheApp.getServerApi().postApi(api, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                DialogUtils.showAlertDialog(APIInterfaceActivity.this, getString(R.string.NetworkError),
                        getString(R.string.FailedToPublish), 0, null);
            }
        });
    }
}
