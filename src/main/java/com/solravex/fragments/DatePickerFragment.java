/*
 * Wraps a DatePickerDialog in a DialogFragment. setDate and setOnDateSetListener store the
 * starting day and the callback, and onCreateDialog builds the dialog from them, so both setters
 * must run before the fragment is shown.
 */
package com.solravex.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	
	private DatePickerDialog.OnDateSetListener theDateListener;
	private int year;
	private int month;
	private int day;

	public void setDate(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value is
		// passed on unchanged.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateListener) {
		this.theDateListener = dateListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return new DatePickerDialog(getActivity(),
				theDateListener, year, month, day);
	}
}
