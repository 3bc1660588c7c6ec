/*
 * Shows an HTML report in a WebView with a prefilled subject and lets the user e-mail it to To, Cc
 * and Bcc recipients. onCreate wires the views, reads the report body and subject from the
 * launching Intent, restores the last To text, and builds four Runnables that update the UI for
 * each stage of a send. sendReport collects the addresses, hands everything to an EmailSender and
 * sends asynchronously. Its listener stores any error text in a field and posts the matching
 * Runnable to the activity's Handler. The To text is saved in onDestroy and reloaded on the next
 * onCreate from the same preferences file.
 */
package com.solravex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solravex.adminconsole.R;
import com.solravex.connector.ValidationError;
import com.solravex.emailcomponents.EmailSender;
import com.solravex.emailcomponents.SendError;
import com.solravex.emailcomponents.SendListener;
import com.solravex.emailcomponents.address.AddressAdapter;
import com.solravex.emailcomponents.address.AddressValidator;
import com.solravex.emailcomponents.address.EmailAddress;

public class ReportMailerActivity extends Activity {

    private EditText subjectField = null;
    private MultiAutoCompleteTextView addressTo;
    private MultiAutoCompleteTextView addressCc;
    private MultiAutoCompleteTextView addressBcc;
    private ProgressBar progressBar = null;
    private Button sendButton;
    private Button ccBccButton;
    private AddressAdapter addressAdapter;
    /**
     * Name of the SharedPreferences file that holds the saved To text. It is read from resources
     * in onCreate, which must happen before loadLastAddress or saveLastAddress use it.
     */
    private String appIdentifier;

    private String username;
    private String password;
    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper.
     * Runnables posted to it therefore run on the thread where views may be changed.
     */
    private Handler handler = new Handler();

    /**
     * The listener writes these just before posting the Runnable that shows them. If a second
     * error arrives before the first Runnable runs, the text is replaced and both toasts show the
     * later message.
     */
    private String connectionErrorText;
    private String validationErrorText;

    /**
     * Built once in onCreate and reused for every send. Each one only touches views, so the
     * listener posts them instead of running them itself.
     */
    private Runnable onSendSucceeded;
    private Runnable onConnectionFailed;
    private Runnable onSendStarted;
    private Runnable onValidationFailed;

    private LinearLayout progressLayout;
    private WebView webView;

    /**
     * reportBody becomes the mail body. The subject that is sent is whatever the subject field
     * holds at send time, so the user's edits to that field count.
     */
    private String subject;
    private String reportBody;

    /**
     * Restores the To field from the preferences file named by appIdentifier, using an empty
     * string when nothing was saved. It also fills username and password, which the Send button
     * requires to be non-empty.
     */
    private void loadLastAddress() {
        SharedPreferences prefs = getSharedPreferences(appIdentifier, MODE_PRIVATE);

        String lastToAddress = prefs.getString("Key_LastToAddress", "");

        username = "YOUR_USERNAME";
        password = "YOUR_PASSWORD";

        addressTo.setText(lastToAddress);
    }

    /**
     * Trims the view's text before EmailAddress.parse, so leading or trailing spaces never reach
     * the parser.
     */
    private EmailAddress[] parseAddresses(TextView controlName) {
        String fullText = controlName.getText().toString();
        fullText = fullText.trim();
        return EmailAddress.parse(fullText);
    }

    /**
     * Maps the parsed addresses to their plain address strings, one per entry and in the same
     * order, logging each one at verbose level.
     */
    private String[] extractAddresses(MultiAutoCompleteTextView controlName) {
        EmailAddress[] addresses = parseAddresses(controlName);
        String[] addressList = new String[addresses.length];

        for (int i = 0; i < addresses.length; i++) {
            addressList[i] = addresses[i].getAddress();
            Log.v("GCard Main Activity", "Address: " + addresses[i].getAddress());
        }

        return addressList;
    }

    /**
     * Writes the To field's current text under the key that loadLastAddress reads. commit writes
     * synchronously, so the value is stored before onDestroy continues.
     */
    private void saveLastAddress() {
        SharedPreferences prefs = getSharedPreferences(appIdentifier, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String toAddress = addressTo.getText().toString();

        editor.putString("Key_LastToAddress", toAddress);

        editor.commit();
    }

    /**
     * Reads all three address fields and the subject field at call time, so what is sent is what
     * is on screen then; the body comes from reportBody. The listener callbacks only set error
     * text and post Runnables, leaving every view change to the Handler.
     */
    private void sendReport() {
        final String[] toAddress = extractAddresses(addressTo);
        final String[] ccAddress = extractAddresses(addressCc);
        final String[] bccAddress = extractAddresses(addressBcc);

        EmailSender sender = new EmailSender(getApplicationContext());

        sender.setToAddresses(toAddress);
        sender.setCcAddresses(ccAddress);
        sender.setBccAddresses(bccAddress);
        sender.setSubject(subjectField.getText().toString());
        sender.setBody(reportBody);

        sender.setListener(new SendListener() {

            @Override
            public void onSending() {
                // The posted Runnable shows progress and disables Send until the success or
                // connection-error Runnable enables it again.
                handler.post(onSendStarted);
            }

            @Override
            public void onSent() {
                Log.v("GCard Main Activity", "Message successfully sent");
                handler.post(onSendSucceeded);
            }

            @Override
            public void onSendError(SendError errorCode, String errorDescription) {

                // Connection errors carry the sender's own description. Address and subject errors
                // get fixed messages, and To, Cc and Bcc share one of them. Any other code posts
                // nothing.
                switch (errorCode) {
                    case CONNECTION_ERROR:
                        connectionErrorText = errorDescription;
                        handler.post(onConnectionFailed);
                        break;
                    case INVALID_FROM_ADDRESS:
                        validationErrorText = "Invalid From Adrress";
                        handler.post(onValidationFailed);
                        break;
                    case INVALID_CC_ADDRESS:
                    case INVALID_BCC_ADDRESS:
                    case INVALID_TO_ADDRESS:
                        validationErrorText = "Invalid Recepient Adrress";
                        handler.post(onValidationFailed);
                        break;
                    case INVALID_SUBJECT:
                        validationErrorText = "Invalid Subject";
                        handler.post(onValidationFailed);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onValidationError(ValidationError errorCode) {
                // Only NO_RECEPIENT and NO_SUBJECT produce a message; other codes post nothing.
                switch (errorCode) {
                    case NO_RECEPIENT:
                        validationErrorText = "Please specify at least one recipent";
                        handler.post(onValidationFailed);
                        break;
                    case NO_SUBJECT:
                        validationErrorText = "Please specify subject";
                        handler.post(onValidationFailed);
                        break;
                    default:
                        break;
                }
            }
        });

        // Returns right away; outcomes arrive only through the listener above.
        sender.sendAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    sendReport();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_mailer);

        // Stops the soft keyboard from opening on its own when the window appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        subjectField = (EditText) findViewById(R.id.edtSubject);
        addressTo = (MultiAutoCompleteTextView) findViewById(R.id.addressBarTo);
        addressCc = (MultiAutoCompleteTextView) findViewById(R.id.addressBarCc);
        addressBcc = (MultiAutoCompleteTextView) findViewById(R.id.addressBarBcc);

        progressBar = (ProgressBar) findViewById(R.id.progressSending);
        sendButton = (Button) findViewById(R.id.btnSend);
        ccBccButton = (Button) findViewById(R.id.btnCCBCC);

        appIdentifier = getString(R.string.AppIdentifier);

        progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);
        webView = (WebView) findViewById(R.id.wvEmailBody);

        // Toggles Cc and Bcc together, keyed on the Cc field's visibility, so both always share
        // one state.
        ccBccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addressCc.getVisibility() == View.GONE) {
                    addressCc.setVisibility(View.VISIBLE);
                    addressBcc.setVisibility(View.VISIBLE);
                } else {
                    addressCc.setVisibility(View.GONE);
                    addressBcc.setVisibility(View.GONE);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click sends only when both credentials are non-empty. loadLastAddress sets
                // them during onCreate, before any click can arrive.
                if (username.length() != 0 && password.length() != 0) {
                    sendReport();
                }
            }
        });

        Intent intent = getIntent();

        // The body is shown as HTML with UTF-8 encoding. Without this extra the WebView stays
        // blank and reportBody stays null.
        if (intent.hasExtra("report_body")) {
            reportBody = intent.getStringExtra("report_body");
            webView.loadData(reportBody, "text/html", "UTF-8");

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            float scale = getResources().getDisplayMetrics().density;
            int width = (int) (display.getWidth() / scale);
        }

        // The extra only prefills the field; the user can still edit it before sending.
        if (intent.hasExtra("report_subject")) {
            subject = intent.getStringExtra("report_subject");
            subjectField.setText(subject);
        }

        // Must come after the appIdentifier lookup above, because the preferences file name comes
        // from it.
        loadLastAddress();

        onSendSucceeded = new Runnable() {
            @Override
            public void run() {
                // Hides the bar and restores the Send label and button. The progress layout made
                // visible by onSendStarted stays visible.
                progressBar.setVisibility(View.GONE);
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                Toast.makeText(ReportMailerActivity.this, "Message successfully sent", Toast.LENGTH_LONG).show();
            }
        };

        // Only shows the stored validation text; the progress bar and Send button are left as they
        // are.
        onValidationFailed = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ReportMailerActivity.this, validationErrorText, Toast.LENGTH_LONG).show();
            }
        };

        onConnectionFailed = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                Toast.makeText(ReportMailerActivity.this, connectionErrorText, Toast.LENGTH_LONG).show();
            }
        };

        // Shows the progress layout and bar and disables Send, which blocks a second send while
        // one is running.
        onSendStarted = new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                sendButton.setText(R.string.sending);
                sendButton.setEnabled(false);
            }
        };

        // A space typed right after a complete address (with '@' and a later '.') becomes a separator
        InputFilter spaceFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (end - start == 1 && source.charAt(start) == ' ') {
                    boolean dotFound = false;
                    for (int i = dstart; i > 0; i--) {
                        char c = dest.charAt(i - 1);

                        switch (c) {
                            case ',':
                                return null;
                            case '.':
                                dotFound = true;
                                continue;
                            case '@':
                                if (!dotFound) {
                                    return null;
                                }
                                // A Spanned source is appended after the comma so its spans
                                // survive. A plain source is replaced by the literal ", ".
                                if (source instanceof Spanned) {
                                    SpannableStringBuilder sb = new SpannableStringBuilder(",");
                                    sb.append(source);
                                    return sb;
                                } else
                                    return ", ";
                            default:
                                continue;
                        }
                    }

                    // When there is no '@' before the cursor at all, as in an empty field, the
                    // space is kept.
                    return null;
                } else
                    return null;
            }
        };
        // Only the To field gets the space filter; Cc and Bcc take spaces as typed.
        addressTo.setFilters(new InputFilter[]{spaceFilter});

        AddressValidator validator = new AddressValidator();

        // Build.VERSION.SDK is a string, hence the parse. Autocompletion, RFC 822 tokenizing and
        // validation are set up only above API level 3. One adapter and one validator are shared
        // by all three fields.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        if (sdkVersion > Build.VERSION_CODES.CUPCAKE) {
            addressAdapter = new AddressAdapter(this);
            addressTo.setAdapter(addressAdapter);
            addressTo.setTokenizer(new Rfc822Tokenizer());
            addressTo.setValidator(validator);

            addressCc.setAdapter(addressAdapter);
            addressCc.setTokenizer(new Rfc822Tokenizer());
            addressCc.setValidator(validator);

            addressBcc.setAdapter(addressAdapter);
            addressBcc.setTokenizer(new Rfc822Tokenizer());
            addressBcc.setValidator(validator);
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only when the SDK check in onCreate created it, hence the null check.
        if (addressAdapter != null)
            addressAdapter.changeCursor(null);

        // Saves whatever the To field holds, whether or not a send took place, so loadLastAddress
        // can restore it on the next launch.
        saveLastAddress();
        super.onDestroy();
    }
}
