package za.co.melrilor.sos.tools;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns times into the date strings the server expects, in the device's time zone, and back.
 */
public class DateHelper {

    private static final String TAG = "DateHelper";

    /**
     * For example "2024-03-01 14:05:09".
     */
    public static String convertTimeToDateString(long timeInMillis) {
        return format(AppConstants.format_date_long, timeInMillis);
    }

    /**
     * As convertTimeToDateString, with milliseconds: "2024-03-01 14:05:09.123".
     */
    public static String convertTimeToDetailedDateString(long timeInMillis) {
        return format(AppConstants.format_date_very_long, timeInMillis);
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string. Empty or unreadable text gives 0.
     */
    public static long convertDateStringToTime(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return 0;
        }
        try {
            // Locale.ENGLISH keeps the digits ASCII whatever the device language. parse reads from
            // the start and may ignore trailing text, so "2024-03-01 14:05:09xyz" still parses.
            return new SimpleDateFormat(AppConstants.format_date_long, Locale.ENGLISH).parse(dateString).getTime();
        } catch (ParseException e) {
            Logger.e(TAG, "Could not parse date: " + dateString);
            return 0;
        }
    }

    public static String getCurrentDeviceTime() {
        return convertTimeToDateString(System.currentTimeMillis());
    }

    /**
     * For example "+0200".
     */
    public static String getCurrentTimezoneOffset() {
        return format(AppConstants.format_date_timezone_offset, System.currentTimeMillis());
    }

    private static String format(String pattern, long timeInMillis) {
        // A new SimpleDateFormat is made for each call because instances are not thread-safe. It
        // uses the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(timeInMillis));
    }
}
