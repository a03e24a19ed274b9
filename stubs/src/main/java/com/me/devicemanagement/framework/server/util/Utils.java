// Stand-in for the host: display formats of the web client, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Utils {
    private static final DateTimeFormatter EVENT_TIME_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm a", Locale.ENGLISH);

    /** An event time in milliseconds shown in the server's time zone; no time gives "--". */
    public static String getEventTime(Long timeInMillis) {
        if (timeInMillis == null || timeInMillis <= 0) {
            return "--";
        }
        return EVENT_TIME_FORMAT.format(Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()));
    }
}
