/*
 * Converts instants to and from UTC text for the library. Every call goes through format, which
 * builds a new SimpleDateFormat set to Locale.US and UTC, so no formatter is shared between calls
 * or threads. Parsing tries the pattern without milliseconds first and falls back to the one with
 * them.
 */
package com.lansarix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as text, in UTC: ISO 8601 ("2014-05-01T12:30:00Z") and compact ("20140501T123000Z").
 */
public final class Utils {
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String ISO_8601_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * The Z here is a literal, so the text is only right because format forces the zone to UTC;
     * for example 0 millis gives 19700101T000000Z.
     */
    private static final String COMPACT = "yyyyMMdd'T'HHmmss'Z'";

    private Utils() {
    }

    private static SimpleDateFormat format(String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatAsCompactTime(long millis) {
        return format(COMPACT).format(new Date(millis));
    }

    public static String formatAsISO8601Time(Date date) {
        return date == null ? null : format(ISO_8601).format(date);
    }

    /**
     * Reads an ISO 8601 time with or without milliseconds; null when the text is none.
     */
    public static Date parseISO8601DateTime(String text) {
        if (text != null) {
            for (String pattern : new String[]{ISO_8601, ISO_8601_MILLIS}) {
                try {
                    return format(pattern).parse(text);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return null;
    }
}
