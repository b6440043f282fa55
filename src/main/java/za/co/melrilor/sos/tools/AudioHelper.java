/*
 * Reports the device ringer mode through static checks on an AudioManager. A null manager logs a
 * warning and counts as not silent. isOnSilentOrVibrate matches silent or vibrate; isOnSilent
 * matches silent only.
 */
package za.co.melrilor.sos.tools;

import android.media.AudioManager;

public class AudioHelper {
    private static final String TAG = "AudioHelper";

    public static boolean isOnSilentOrVibrate(AudioManager audioManager) {
        if (audioManager == null) {
            Logger.w(TAG, "isOnSilentOrVibrate: Invalid audio manager.");
            return false;
        }
        // Reads the ringer mode twice, once for each comparison.
        return AudioManager.RINGER_MODE_SILENT == audioManager.getRingerMode() || AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode();
    }

    public static boolean isOnSilent(AudioManager audioManager) {
        if (audioManager == null) {
            Logger.w(TAG, "isOnSilent: Invalid audio manager.");
            return false;
        }
        return AudioManager.RINGER_MODE_SILENT == audioManager.getRingerMode();
    }
}
