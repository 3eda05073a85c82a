package com.welvavex.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A point in time (ms since the epoch, UTC) and date helpers. */
public class DateTime {
    private final long mTime;

    public DateTime() {
        this(System.currentTimeMillis());
    }

    public DateTime(long timeMs) {
        mTime = timeMs;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * The date as the server takes it, in UTC: "yyyy-MM-dd'T'HH:mm:ss" with the time, or
     * "yyyy-MM-dd" without.
     */
    public String getDateFormatString(boolean includeTime) {
        SimpleDateFormat format = new SimpleDateFormat(includeTime ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(mTime));
    }

    public static long daysToMilliseconds(int days) {
        return days * 24L * 60L * 60L * 1000L;
    }

    /** The current time in ms, shifted by the local time zone's offset from UTC. */
    public static long getCurrentTimeInLocalTimeZone() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }
}
