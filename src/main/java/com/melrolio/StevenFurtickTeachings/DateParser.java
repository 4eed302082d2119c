package com.melrolio.StevenFurtickTeachings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an episode's date as feeds and tags write it: RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT"),
 * ISO 8601 date-time or date ("2008-06-03T11:05:30Z", "2008-06-03"), or a year alone ("2008").
 * A date in none of these forms gives the epoch (callers use the result at once).
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    public static Date parse(final String text) {
        for (final String format : FORMATS) {
            final SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(text.trim());
            } catch (final ParseException e) {
                // Try the next form.
            }
        }
        return new Date(0);
    }
}
