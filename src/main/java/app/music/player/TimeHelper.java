package app.music.player;

import java.util.Locale;

public class TimeHelper {

    /**
     * Formats a time in milliseconds as m:ss, or as h:mm:ss from one hour on.
     */
    public String formatTime(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
