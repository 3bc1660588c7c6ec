/*
 * Wraps a TimePickerDialog in a DialogFragment whose starting hour, minute and callback are stored
 * by setTime and setOnTimeSetListener before onCreateDialog builds the dialog.
 */
package com.solravex.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener theTimeListener;
	private int hour;
	private int minute;

	public void setTime(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		// HOUR_OF_DAY gives 0 to 23, which suits the 24-hour dialog built below.
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener timeListener) {
		this.theTimeListener = timeListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new TimePickerDialog(getActivity(),
				theTimeListener, hour, minute, true);
	}
}
