/*
 * Turns the gap between two epoch-millisecond instants into a localised plural string. It picks
 * minutes, hours or days by the size of the gap and truncates each count toward zero.
 */
package com.welrodor.eumatchcenter.util;

import android.content.Context;
import android.content.res.Resources;

import com.welrodor.eumatchcenter.R;

/**
 * Localised "n minutes ago" text for the time between two instants.
 */
public class TimeAgoUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * then and now are epoch milliseconds. Under an hour counts whole minutes, under a day whole
     * hours, otherwise whole days: 90 minutes gives "1 hour ago".
     */
    public static String timeAgo(Context context, long then, long now) {
        Resources res = context.getResources();
        long elapsed = now - then;
        if (elapsed < HOUR) {
            int minutes = (int) (elapsed / MINUTE);
            // The count goes in twice, once to pick the plural form and once as the format
            // argument; 59 min 59 s gives 59 minutes.
            return res.getQuantityString(R.plurals.time_ago_minutes, minutes, minutes);
        } else if (elapsed < DAY) {
            int hours = (int) (elapsed / HOUR);
            return res.getQuantityString(R.plurals.time_ago_hours, hours, hours);
        }
        // Integer division truncates, so 47 hours gives 1 day.
        int days = (int) (elapsed / DAY);
        return res.getQuantityString(R.plurals.time_ago_days, days, days);
    }
}
