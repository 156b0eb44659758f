/*
 * Takes one wall-clock reading and gives it both as epoch milliseconds and as text, so the two
 * always agree.
 */
package com.jalralin.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TimeUtils {
    static TimeInfo getTimeInfo() {
        TimeInfo info = new TimeInfo();
        info.Timestamp = System.currentTimeMillis();
        // Locale.US keeps the digits ASCII; the device's default time zone sets the text.
        info.TimestampTableau = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(info.Timestamp));
        return info;
    }
}
