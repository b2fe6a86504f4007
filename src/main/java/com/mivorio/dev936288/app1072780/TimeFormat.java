/*
 * Formats a millisecond count as the clock text shown by the player controls.
 */
package com.mivorio.dev936288.app1072780;

import java.util.Locale;

/**
 * Playing times as the controls show them: "m:ss", or "h:mm:ss" from one hour.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        // Negative times show as 0:00 and fractions of a second are dropped: 3,723,999 ms is 3723
        // s, which gives 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
