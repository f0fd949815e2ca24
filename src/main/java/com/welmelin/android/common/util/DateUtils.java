package com.welmelin.android.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * Calendar days from the given date to today, in local time: 0 for today, 1 for yesterday,
     * negative for a future day.
     */
    public static long daysDiffFromCurrentDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // Noon of each day, so a daylight-saving shift cannot change the count.
        setToNoon(day);
        setToNoon(today);
        return Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
    }

    private static void setToNoon(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
