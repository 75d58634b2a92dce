/*
 * Compares dates by calendar day and formats a date or a time in the device's chosen style for a
 * given zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        Calendar cb = Calendar.getInstance();
        // Both calendars use the default zone, so "same day" means the same local day; a null date
        // fails in setTime.
        ca.setTime(a);
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // The zone decides which wall-clock time is shown, while the pattern follows the device's
        // 12/24-hour setting.
        format.setTimeZone(zone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
