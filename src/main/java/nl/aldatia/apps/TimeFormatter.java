/*
 * Turns a millisecond count into a clock-style label, using US formatting so the digits are the
 * same in every locale.
 */
package nl.aldatia.apps;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05", 3723000 gives
     * "1:02:03". A negative time shows as "0:00".
     */
    static String format(int milliseconds) {
        // Division truncates, so 1999 ms shows as 0:01; hours have no upper cap.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
