/*
 * Formats a millisecond count as a clock-style duration string.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter {
    static String format(int millis) {
        // Negative input is clamped to 0, giving "0:00"; partial seconds are dropped by integer
        // division.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms is 3725 s, which gives hours 1, minutes 62 % 60 = 2 and seconds
        // 5, printed as "1:02:05"; 65000 ms prints as "1:05".
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
