package com.pelnenix.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the REST API writes them: UTC, to the second.
 */
public class DateUtility {

    private static SimpleDateFormat restFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.REST_URL_FORMAT, Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format;
    }

    /** Null for a null date. */
    public static String formatDatetimeForRESTURL(Date date) {
        return date == null ? null : restFormat().format(date);
    }

    /** Null for a null or unreadable value. */
    public static Date parseRESTDate(String value) {
        try {
            return value == null ? null : restFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
