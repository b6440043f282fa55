/*
 * Checks Google Play services on the device. checkPlayServices reports whether they are available,
 * prompting the user or finishing the activity when not, and checkTlsSupport, on old Android
 * levels, updates the security provider through Play services or warns the user with
 * showTlsSupportError.
 */
package za.co.melrilor.sos.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class GooglePlayServicesHelper {

    private static final String TAG = GooglePlayServicesHelper.class.getSimpleName();

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        // A user-resolvable error shows the Play services resolution dialog with
        // PLAY_SERVICES_RESOLUTION_REQUEST as request code, so its result comes back to the
        // activity; any other error finishes the activity. Both paths return false.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, AppConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.i(TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static void checkTlsSupport(Context context){
        // Acts only below API 20: levels 16 to 19 install the provider, lower levels get the
        // warning dialog, and newer levels do nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                Logger.d(TAG, "checkTlsSupport");
                // Success returns at once; a not-available error is only logged, with no prompt to
                // the user.
                ProviderInstaller.installIfNeeded(context);
                return;

            } catch (GooglePlayServicesRepairableException e) {
                Logger.e(TAG, "checkTlsSupport GooglePlayServicesRepairableException", e, true);
                // Indicates that Google Play services is out of date, disabled, etc.
                // Prompt the user to install/update/enable Google Play services.
                GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());
            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.e(TAG, "checkTlsSupport GooglePlayServicesNotAvailableException", e, true);
            }
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Logger.e(TAG, "checkTlsSupport < Build.VERSION_CODES.JELLY_BEAN", new Throwable("checkTlsSupport: unsupported version API "+Build.VERSION.SDK_INT), true);
            showTlsSupportError(context);
        }
    }
    public static void showTlsSupportError(Context context){
        try{

                   // The OK button has an empty handler, and pressing an AlertDialog button still
                   // dismisses it; the context must be able to host a dialog, and any failure is
                   // logged.
                   final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle("Unsupported Android Version");
                    dialog.setMessage("Unfortunately, this version of Android no longer supports the secure communications required by mySOS. We recommend updating your device to the latest operating system.");
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            (dialog1, which) -> {

                            });
                    dialog.show();
                    
        }catch (Exception e){
            Logger.e(TAG,"showTlsSupportError", e, true);
        }
    }
}
