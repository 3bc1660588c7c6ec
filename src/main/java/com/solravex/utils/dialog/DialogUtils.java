/*
 * Builds and shows an alert dialog with a title, message, icon and a single OK button whose press
 * goes to the caller's listener.
 */
package com.solravex.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class DialogUtils {
    public static void showAlertDialog(Activity activity, String title, String message, int icon, DialogInterface.OnClickListener callback) {
        // With no activity there is no window to attach the dialog to, so the call does nothing.
        if (activity != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setIcon(icon);
            dialogBuilder.setNeutralButton("OK", callback);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }
}
