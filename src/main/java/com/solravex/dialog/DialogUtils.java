/*
 * Static helpers that build and immediately show AlertDialogs: a Yes/No confirmation, a titled
 * alert with an icon and OK button, and a dialog wrapping a custom view with one button.
 */
package com.solravex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public abstract class DialogUtils {

	public static void showConfirmDialog(Activity parent, String msg,
			DialogInterface.OnClickListener onclickLsitener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
		alertDialogBuilder.setTitle("Confirm");
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("Yes", onclickLsitener);
		// No gets a null listener, so it only dismisses; the supplied action runs only from Yes.
		alertDialogBuilder.setNegativeButton("No", null);
		AlertDialog confirmDialog = alertDialogBuilder.create();
		confirmDialog.show();
	}

	public static void showAlertDialog(Activity parent, String title,
			String message, int iconId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(iconId);
		builder.setNeutralButton("OK", listener);
		// Any exception from create or show is printed and swallowed here, while the other two
		// helpers let it propagate.
		try {
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showViewDialog(Context ctx, String title, View view,
			DialogInterface.OnClickListener onDismiss,
			String positiveButtonName) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(view);
		// The only button; onDismiss runs when it is pressed, not when the dialog is cancelled.
		alertDialogBuilder.setPositiveButton(positiveButtonName, onDismiss);
		alertDialogBuilder.create().show();

	}

}
