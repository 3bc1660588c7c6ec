package com.solravex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solravex.adminconsole.R;

/**
 * Shows a help page in a WebView. The "ExtraUrl" extra replaces the default address.
 */
public class HelpActivity extends AppCompatActivity
{
    private WebView webView;
    private ProgressDialog progressDialog;
    private String helpUrl = "http://vehicletracker.example/index.php/help/";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        webView = (WebView) findViewById(R.id.webView);
        // Scripts and DOM storage are enabled for the loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        // enabling DOM storage API
        webView.getSettings().setDomStorageEnabled(true);

        // Every request carries this fixed user agent instead of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Check whether Google Play services are available on the device
        int gPlayServicesAvailable = api.isGooglePlayServicesAvailable(this);
        Intent intent = getIntent();
        if(intent.hasExtra("ExtraUrl"))
           helpUrl = intent.getStringExtra("ExtraUrl");

        // The page loads only when the Play services check succeeds. Otherwise only the error
        // dialog, with request code 10, appears (if Play services offer one) and the WebView
        // stays blank.
        if (gPlayServicesAvailable != ConnectionResult.SUCCESS)
        {
            // display an error dialog; there is none for an error the user cannot resolve
            Dialog errdialog = api.getErrorDialog(this, gPlayServicesAvailable, 10);
            if (errdialog != null)
                errdialog.show();
        }
        else
        {
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // load webview in app itself
                    return false;
                }
            });

            // This client replaces the one set just above, as a WebView holds only one client.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // The dialog is created only once. After the first page finishes it is
                    // dismissed but the field stays set, so later navigations show no dialog.
                    if (progressDialog == null)
                    {
                        progressDialog = ProgressDialog.show(HelpActivity.this,
                                getString(R.string.PleaseWait), getString(R.string.Loading), true);
                        progressDialog.setCancelable(true);
                    }

                    super.onPageStarted(view, url, favicon);
                }
            });

            webView.loadUrl(helpUrl);
        }

    }

    @Override
    protected void onDestroy()
    {
        // A page still loading leaves its dialog up; it goes with the screen.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }
}
