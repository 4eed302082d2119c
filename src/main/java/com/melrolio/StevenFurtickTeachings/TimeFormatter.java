package com.melrolio.StevenFurtickTeachings;

import java.util.Locale;

/**
 * Formats a play position for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 75000 -> "1:15" (minutes go past 59: an hour is "60:00").
     */
    public static String format(final int milliseconds) {
        final int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
