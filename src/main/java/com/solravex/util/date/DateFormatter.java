/*
 * Both overloads build a fresh SimpleDateFormat on every call, so no formatter is shared between
 * callers. The Calendar overload uses only the calendar's instant, not the calendar's own time
 * zone.
 */
package com.solravex.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times with a SimpleDateFormat pattern in the default time zone.
 */
public class DateFormatter {

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String format(Calendar calendar, String pattern) {
        return format(calendar.getTimeInMillis(), pattern);
    }
}
