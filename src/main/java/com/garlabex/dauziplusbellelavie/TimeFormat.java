/*
 * Turns a millisecond count into a clock-style string and truncates leftover milliseconds;
 * Locale.US keeps the digits ASCII whatever the device locale is.
 */
package com.garlabex.dauziplusbellelavie;

import java.util.Locale;

/**
 * Formats player positions and durations.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Zero and negative values give "0:00".
     * For example 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    static String format(final int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        // Integer division drops partial seconds, so 1999 ms gives "0:01".
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
