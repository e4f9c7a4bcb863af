/*
 * Turns a millisecond position into a clock string, and shows hours only when there is at least
 * one.
 */
package unnamed;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds: 75000 gives "1:15" and 3675000 gives "1:01:15".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input clamps to "0:00", and the remainder below one second is dropped.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
