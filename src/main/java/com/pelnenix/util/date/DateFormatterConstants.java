/*
 * The shared UTC zone and the REST timestamp pattern that DateUtility formats and parses with.
 */
package com.pelnenix.util.date;

import java.util.TimeZone;

public class DateFormatterConstants {
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
    public static final String REST_URL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
