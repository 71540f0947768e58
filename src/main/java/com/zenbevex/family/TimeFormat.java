package com.zenbevex.family;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. A negative time counts
     * as 0.
     */
    static String format(int ms) {
        // Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
