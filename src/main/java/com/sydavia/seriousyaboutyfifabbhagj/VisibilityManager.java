package com.sydavia.seriousyaboutyfifabbhagj;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Whether one of the app's screens is in the foreground, and when the current session started.
 */
public class VisibilityManager {
    private static boolean isVisible;
    private static String startTime = getDateTimeNow();

    public static boolean getIsVisible() {
        return isVisible;
    }

    public static void setIsVisible(boolean visible) {
        isVisible = visible;
    }

    public static String getStartTime() {
        return startTime;
    }

    public static void setStartTime() {
        startTime = getDateTimeNow();
    }

    public static String getDateTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}
