/*
 * Picks a relative label by comparing calendar days in the default time zone, and falls back to an
 * absolute date.
 */
package com.tormevex.rtool.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times shown in lists: "刚刚", "N分钟前", "N小时前" today, "昨天", else the date.
 */
public class TimeFormatter {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String format(long time) {
        Date now = new Date();
        if (isSameDay(time, now)) {
            // Clamped at zero, so a time later today than now shows 刚刚; 90 minutes earlier gives
            // 90/60 = 1, so "1小时前".
            long diff = Math.max(0, now.getTime() - time);
            if (diff >= HOUR) {
                return diff / HOUR + "小时前";
            }
            return diff >= MINUTE ? diff / MINUTE + "分钟前" : "刚刚";
        }
        // Adding one day lands on today only for times on the previous calendar day.
        if (isSameDay(time + DAY, now)) {
            return "昨天";
        }
        // Locale.ENGLISH keeps the digits ASCII, whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(time));
    }

    public static boolean isSameDay(long time, Date date) {
        return isSameDay(new Date(time), date);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
