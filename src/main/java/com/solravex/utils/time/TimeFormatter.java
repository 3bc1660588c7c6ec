/*
 * Formats a calendar's time with a pattern, and tells whether a timestamp falls on the current
 * local date.
 */
package com.solravex.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time helpers for the tracker screens.
 */
public class TimeFormatter {

    public static String formatTime(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * An arrival time counts only when it falls on today's date.
     */
    public static boolean isValidTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        // The check compares year and day of year, not the gap in millis: 23:59 yesterday fails
        // even when it is only minutes earlier, while 00:01 today passes.
        return time.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
