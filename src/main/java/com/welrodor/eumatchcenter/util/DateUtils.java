/*
 * Builds calendars for today, yesterday and tomorrow at local midnight and compares dates by
 * calendar day. getDayDifference turns each date into a day count on a UTC calendar, which has no
 * clock changes, so a plain subtraction gives whole days. isToday and isTomorrow compare year and
 * day of year with those midnights.
 */
package com.welrodor.eumatchcenter.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar days in the device's time zone. Every method returns a new Calendar that the caller
 * may change.
 */
public class DateUtils {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** Now, to the millisecond. */
    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    /** Today at local midnight. */
    public static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Yesterday at local midnight. */
    public static Calendar yesterday() {
        Calendar c = today();
        // Calendar.add rolls the month and year as needed, so the first of a month minus one day
        // gives the previous month's last day.
        c.add(Calendar.DATE, -1);
        return c;
    }

    /** Tomorrow at local midnight. */
    public static Calendar tomorrow() {
        Calendar c = today();
        c.add(Calendar.DATE, 1);
        return c;
    }

    /**
     * The number of calendar days from earlier's date to later's date, ignoring the time of day:
     * 23:59 on the 2nd is one day after 00:00 on the 1st. A day with a clock change counts as one
     * day.
     */
    public static int getDayDifference(Calendar later, Calendar earlier) {
        // The result is negative when later falls on an earlier day than earlier, and 0 for the
        // same day.
        return (int) (dayNumber(later) - dayNumber(earlier));
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, today());
    }

    public static boolean isTomorrow(Date date) {
        return isSameDay(date, tomorrow());
    }

    private static boolean isSameDay(Date date, Calendar day) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Comparing year and day of year, not milliseconds, makes any time within that local day
        // match.
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /** Days since 1 January 1970 of the calendar's date, counted on UTC days of equal length. */
    private static long dayNumber(Calendar c) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so the millis fall exactly on a UTC midnight and divide evenly
        // by DAY_MILLIS.
        utc.clear();
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / DAY_MILLIS;
    }
}
