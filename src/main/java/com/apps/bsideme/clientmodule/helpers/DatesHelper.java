package com.apps.bsideme.clientmodule.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the event screens use them: days at midnight, and text in a given pattern.
 */
public class DatesHelper {

    /**
     * A new formatter each call, since SimpleDateFormat keeps state while it works and one shared
     * instance would mix concurrent calls.
     */
    public static String getFormattedDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Parses the text with the pattern; null when it does not parse. */
    public static Date getFormattedDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getTodayDate() {
        return getDateWithIncrement(null, 0);
    }

    /** The day at midnight that lies the given number of days after date (after today when null). */
    public static Date getDateWithIncrement(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        // The time is cleared before the days are added, so the result is always midnight; add
        // rolls over months and years, e.g. 31 January plus 1 gives 1 February, and negative days
        // go back.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** False only when both dates are set and the start lies after the end. */
    public static boolean validateStartEndDates(Date startDate, Date endDate) {
        // Equal dates pass, and a missing date never fails the check.
        return startDate == null || endDate == null || !startDate.after(endDate);
    }
}
