package com.sumup.reader.core.utils;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Locale.US keeps the digits Latin on every device locale. The static block fixes the zone, so
     * the offset part is always +0000.
     */
    private static final SimpleDateFormat GMT_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);

    static {
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Formats date to value like 2016-04-29T12:00:00+0000
     *
     * @param date Date to format
     * @return String representation of GMT date
     */
    public static String getGMTFormatFullDate(Date date) {
        synchronized (GMT_FORMAT_FULL) {
            return GMT_FORMAT_FULL.format(date);
        }
    }

}
