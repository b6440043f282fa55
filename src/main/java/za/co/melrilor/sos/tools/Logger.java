/*
 * Static logging wrappers that write each message to Android logcat and also append it as a
 * Crashlytics log line, so recent messages travel with crash reports. Every level has a
 * two-argument form that passes a null throwable to the three-argument form. Only the error level
 * has a fourth flag that can also record the throwable as a non-fatal exception. Failures inside
 * the Crashlytics calls are caught and reported to logcat rather than passed to the caller.
 */
package za.co.melrilor.sos.tools;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    private static final String TAG = "Logger";

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        // logOnline defaults to false, so only the text reaches Crashlytics and the exception
        // itself is not recorded.
        e(tag, msg, tr, false);
    }

    public static void e(String tag, String msg, Throwable tr, boolean logOnline) {
        try {
            // locally
            Log.e(tag, msg, tr);

            // remotely
            if (null != tr) {
                // The remote line carries only the throwable's message, not its stack trace, e.g.
                // "E/Net: send failed error=timeout"; a null message prints as "null".
                FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg + " error=" + tr.getMessage());

                if (logOnline) {
                    // Recording the exception is opt-in, as it creates a separate non-fatal report
                    // rather than just a log line.
                    FirebaseCrashlytics.getInstance().recordException(tr);
                }
            } else {
                FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg);
            }


        } catch (Exception e) {
            // If the Crashlytics call failed after the first local write, the message appears in
            // logcat twice, followed by a note under this class's own tag.
            Log.e(tag, msg, tr);
            Log.e(TAG, "e logging error: " + e.getMessage());
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        try {
            // locally
            Log.w(tag, msg, tr);

            // remotely
            if (null != tr) {
                // Unlike e, the other levels cannot record the throwable; it contributes only its
                // message text.
                FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg + " error=" + tr.getMessage());
            } else {
                FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg);
            }
        } catch (Exception e) {
            Log.w(tag, msg, tr);
            Log.e(TAG, "w logging error: " + e.getMessage());
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        try {
            // locally
            Log.i(tag, msg, tr);

            // remotely
            if (null != tr) {
                FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg + " error=" + tr.getMessage());
            } else {
                FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg);
            }
        } catch (Exception e) {
            Log.i(tag, msg, tr);
            Log.e(TAG, "i logging error: " + e.getMessage());
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        try {
            // locally
            Log.d(tag, msg, tr);

            // remotely
            if (null != tr) {
                FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg + " error=" + tr.getMessage());
            } else {
                FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg);
            }
        } catch (Exception e) {
            Log.d(tag, msg, tr);
            Log.e(TAG, "d logging error: " + e.getMessage());
        }

    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        try {
            // locally
            Log.v(tag, msg, tr);

            // remotely
            if (null != tr) {
                FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg + " error=" + tr.getMessage());
            } else {
                FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg);
            }
        } catch (Exception e) {
            Log.v(tag, msg, tr);
            Log.e(TAG, "v logging error: " + e.getMessage());
        }
    }
}
