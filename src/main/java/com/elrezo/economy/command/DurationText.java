package com.elrezo.economy.command;

/**
 * Short human-readable durations for chat, such as "Next reward in 2h 24m."
 */
public final class DurationText {
    private DurationText() {}

    /**
     * The two largest units, rounded down: 45 gives "45s", 90 gives "1m 30s", 8640 gives "2h 24m"
     * and 90000 gives "1d 1h". Zero or less gives "0s".
     */
    public static String of(long seconds) {
        if (seconds <= 0L) {
            return "0s";
        }
        long days = seconds / 86_400L;
        long hours = seconds % 86_400L / 3_600L;
        long minutes = seconds % 3_600L / 60L;
        long secs = seconds % 60L;
        if (days > 0L) {
            return hours > 0L ? days + "d " + hours + "h" : days + "d";
        }
        if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return secs > 0L ? minutes + "m " + secs + "s" : minutes + "m";
        }
        return secs + "s";
    }
}
