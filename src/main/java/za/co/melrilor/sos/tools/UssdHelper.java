/*
 * Builds and dials a USSD emergency string that packs the user, service provider, receiver
 * category and current location, with a normal voice call as the fallback. showUssdDialog lets the
 * user choose: accepting dials the USSD code and records the provider number as pending in static
 * state, while any other outcome calls that number at once. handlePendingCall later places the
 * pending call, so setCallPending must come first.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.models.Globals;

public class UssdHelper {
    public interface PendingCallListener {
        void onWillPlaceCall();
    }

    private static final String TAG = UssdHelper.class.getSimpleName();

    /**
     * The result has the form *code*user*provider*category*lat*lon*accuracy%23, with # URI-encoded
     * for dialing. Latitude -26.2041 becomes 26.2041, is formatted as "026.2041" and then becomes
     * "0262041" after dot removal, so the sign of each coordinate is dropped.
     */
    public static String ussdEmergencyString(Context context, String ussdCode, String receiver, int serviceProviderId) {

        List<String> ussdComponents = new ArrayList<String>();

        ussdComponents.add(ussdCode);

        ussdComponents.add(String.valueOf(Globals.getInstance().getUserId(context)));
        ussdComponents.add(String.valueOf(serviceProviderId));
        ussdComponents.add(CategoryForReceiver(receiver));


        DecimalFormat format = decimalFormatForLocation();

        double latitude = LocationUpdateManager.getInstance().getCurrentLocation().getLatitude();
        double longitude = LocationUpdateManager.getInstance().getCurrentLocation().getLongitude();

        ussdComponents.add(format.format(Math.abs(latitude)));
        ussdComponents.add(format.format(Math.abs(longitude)));
        ussdComponents.add(String.valueOf(accuracyCodeForLocationAccuracy(LocationUpdateManager.getInstance().getAccuracy())));

        String ussdString =  "*" + TextUtils.join("*",ussdComponents) + Uri.encode("#");
        // Dot removal applies to the whole string, including the USSD code and the ids, not only
        // the coordinates.
        ussdString = ussdString.replace(".", "");

        return ussdString;
    }

    private static DecimalFormat decimalFormatForLocation() {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, so the dot
        // removal in ussdEmergencyString finds it. The pattern gives three integer and four
        // fraction digits.
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        format.applyPattern("000.0000");
        return format;
    }

    public static void showUssdDialog(FragmentActivity activity, String ussdCode, String phoneNumber) {
        FriendlyAlertDialogFragment alertDialogFragmentDeviceNotSupported = FriendlyAlertDialogFragment.build(
                FriendlyAlertDialogFragment.Settings.okCancelSettings("USSD Emergency",
                        "There is no data available – activate a free USSD emergency?", "Dial USSD", "Cancel"),

                new FriendlyAlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onButtonPressed(DialogFragment dialog, int buttonTypePressed) {
                        // Positive button dials the USSD code, any other calls the service provider
                        if (buttonTypePressed == FriendlyAlertDialogFragment.ButtonType.POSITIVE) {
                            CallHelper.call(SOS.getContext(), ussdCode);

                            UssdHelper.setCallPending(phoneNumber);
                        } else {
                            CallHelper.call(SOS.getContext(), phoneNumber);
                        }
                    }

                    @Override
                    public void onBackPressed(DialogFragment dialog) {
                        CallHelper.call(SOS.getContext(), phoneNumber);
                    }
                },
                (dialogInterface) -> {
                    CallHelper.call(SOS.getContext(), phoneNumber);
                },
                (dialogInterface) -> {
                    CallHelper.call(SOS.getContext(), phoneNumber);
                });

        try {
            alertDialogFragmentDeviceNotSupported.show(activity.getSupportFragmentManager(), "ConfirmUssd");
        } catch(Exception e) {
            Logger.e(TAG, "Could not display alert", e);
        }
    }

    private static String pendingServiceProviderNumber;
    private static boolean didCallUssd = false;

    public static void setCallPending(String serviceProviderNumber) {
        Logger.d(TAG, "setCallPending: " + serviceProviderNumber);
        didCallUssd = true;
        pendingServiceProviderNumber = serviceProviderNumber;
    }

    /**
     * The flag is cleared before the listener and the call run, so each setCallPending leads to at
     * most one call. Without a pending call nothing happens.
     */
    public static void handlePendingCall(PendingCallListener pendingCallListener) {
        if (!didCallUssd) {
            return;
        }

        didCallUssd = false;

        Logger.d(TAG, "handlePendingCall");

        if (pendingCallListener != null) {
            pendingCallListener.onWillPlaceCall();
        }

        CallHelper.call(SOS.getContext(), pendingServiceProviderNumber);

        pendingServiceProviderNumber = null;
    }

    /**
     * Buckets the accuracy value by exclusive upper bounds: 30 gives 2, 1000 gives 8, and 5000 or
     * more gives 9. Anything below 10, negatives included, gives 0.
     */
    private static int accuracyCodeForLocationAccuracy(int accuracy) {
        if (accuracy < 10) return 0;
        if (accuracy < 25) return 1;
        if (accuracy < 50) return 2;
        if (accuracy < 100) return 3;
        if (accuracy < 150) return 4;
        if (accuracy < 250) return 5;
        if (accuracy < 500) return 6;
        if (accuracy < 1000) return 7;
        if (accuracy < 5000) return 8;
        return 9;
    }

    private static String CategoryForReceiver(String receiver) {
        // Only "MYSELF", in any letter case, maps to "0"; any other value, null included, maps to
        // "1".
        return "MYSELF".equalsIgnoreCase(receiver) ? "0":"1";
    }

}
