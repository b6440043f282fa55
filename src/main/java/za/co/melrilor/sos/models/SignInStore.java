/*
 * Keeps the sign-in state (user id, mobile number, verification time, Facebook profile JSON,
 * progress step and two flags) in one shared instance, backed by a private SharedPreferences file.
 * Each getter returns the in-memory field and reads the stored value only while the field still
 * holds its unset value, and each setter updates the field and writes to the file. The static
 * checks combine Globals, this store and the current Facebook token to decide whether sign-in is
 * done, in progress or waiting on Facebook verification. resumeProgress reads the saved step and
 * opens the matching sign-in screen, while fetchFacebookMe loads the Facebook profile into this
 * store.
 */
package za.co.melrilor.sos.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.melrilor.sos.activities.signin.EnterDetailsActivity;
import za.co.melrilor.sos.activities.signin.EnterEmergencyContactsActivity;
import za.co.melrilor.sos.activities.signin.TermsAndConditionsActivity;
import za.co.melrilor.sos.activities.signin.VerifyMobileActivity;
import za.co.melrilor.sos.activities.signin.WhyEmergencyContactsActivity;
import za.co.melrilor.sos.constants.Constants;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerHelper;

public class SignInStore {
    private static final String TAG = SignInStore.class.getSimpleName();

    /**
     * Name of the preferences file that every getter, setter and clearAll use; changing it leaves
     * values saved under the old name unread.
     */
    private static final String SIGN_IN_PREFS = "20180626s";

    /**
     * Created eagerly, but clearAll sets it to null and getInstance then builds a fresh one with
     * default fields.
     */
    private static SignInStore instance = new SignInStore();

    private long userId = 0;
    private String mobileNumber = "";
    private long timeVerificationSent = 0;
    private JSONObject facebookDetails;
    private SignInProgress progress = SignInProgress.UNKNOWN;
    private boolean isFacebookMobileVerified;
    private boolean isWelcomeDismissed;

    public static SignInStore getInstance() {
        if (instance == null) {
            instance = new SignInStore();
        }
        return instance;
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(SIGN_IN_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPrefs(context).edit();
    }

    /**
     * Clears the stored values with commit, which writes at once, and then drops the instance so
     * no cached field survives. The next getInstance call starts with defaults and reloads from
     * the now-empty file.
     */
    public static void clearAll(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(SIGN_IN_PREFS, Context.MODE_PRIVATE);
            prefs.edit().clear().commit();
        } catch (Exception e) {
            Logger.e(TAG, "clearAll", e);
        }
        instance = null;
    }

    /**
     * Reads the stored id only while the cached value is 0 or negative, so after a stored id has
     * been cached, later calls skip the file. Before anything is stored the result is 0.
     */
    public long getUserId(Context context) {
        if (userId <= 0) {
            userId = getSharedPrefs(context).getLong("userId", 0);
        }
        return userId;
    }

    public void setUserId(Context context, long userId) {
        this.userId = userId;
        getEditor(context).putLong("userId", userId).apply();
    }

    public String getMobileNumber(Context context) {
        if (TextUtils.isEmpty(mobileNumber)) {
            mobileNumber = getSharedPrefs(context).getString("mobileNumber", "");
        }
        return mobileNumber;
    }

    public void setMobileNumber(Context context, String mobileNumber) {
        this.mobileNumber = mobileNumber;
        getEditor(context).putString("mobileNumber", mobileNumber).apply();
    }

    public JSONObject getFacebookDetails(Context context) {
        // Reloads when nothing is cached or the cached object has no keys. A missing entry
        // defaults to "{}", which gives an empty object, and unreadable stored text is logged and
        // replaced by an empty object, so the result is never null.
        if (facebookDetails == null || facebookDetails.length() == 0) {
            String json = getSharedPrefs(context).getString("facebookDetails", "{}");
            try {
                facebookDetails = new JSONObject(json);
            } catch (JSONException e) {
                Logger.e(TAG, "getFacebookDetails", e, true);
                facebookDetails = new JSONObject();
            }
        }
        return facebookDetails;
    }

    public void setFacebookDetails(Context context, JSONObject facebookDetails) {
        this.facebookDetails = facebookDetails;
        // Stores the JSON as text with apply, which writes in the background. A null argument
        // fails here on toString.
        getEditor(context).putString("facebookDetails", facebookDetails.toString()).apply();
    }

    public long getTimeVerificationSent(Context context) {
        if (timeVerificationSent <= 0) {
            timeVerificationSent = getSharedPrefs(context).getLong("timeVerificationSent", 0);
        }
        return timeVerificationSent;
    }

    public void setTimeVerificationSent(Context context, long timeVerificationSent) {
        this.timeVerificationSent = timeVerificationSent;
        getEditor(context).putLong("timeVerificationSent", timeVerificationSent).apply();
    }

    public SignInProgress getProgress(Context context) {
        // UNKNOWN, value -1, is the only constant below zero, so it marks a progress that has not
        // been loaded yet. A missing entry reads as 0, which maps to NONE.
        if (progress.getValue() < 0) {
            // fromInt returns null when the stored int matches no constant.
            progress = SignInProgress.fromInt(getSharedPrefs(context).getInt("progress", 0));
        }
        return progress;
    }

    public void setProgress(Context context, SignInProgress progress) {
        this.progress = progress;
        getEditor(context).putInt("progress", progress.getValue()).apply();
    }

    /**
     * A cached false always triggers a fresh read, so only true is kept between calls. The same
     * holds for isWelcomeDismissed below.
     */
    public boolean isFacebookMobileVerified(Context context) {
        if (!isFacebookMobileVerified) {
            isFacebookMobileVerified = getSharedPrefs(context).getBoolean("isFacebookMobileVerified", false);
        }
        return isFacebookMobileVerified;
    }

    public void setFacebookMobileVerified(Context context, boolean facebookMobileVerified) {
        isFacebookMobileVerified = facebookMobileVerified;
        getEditor(context).putBoolean("isFacebookMobileVerified", facebookMobileVerified).apply();
    }

    public boolean isWelcomeDismissed(Context context) {
        if (!isWelcomeDismissed) {
            isWelcomeDismissed = getSharedPrefs(context).getBoolean("isWelcomeDismissed", false);
        }
        return isWelcomeDismissed;
    }

    public void setWelcomeDismissed(Context context, boolean welcomeDismissed) {
        isWelcomeDismissed = welcomeDismissed;
        getEditor(context).putBoolean("isWelcomeDismissed", isWelcomeDismissed).apply();
    }

    /**
     * Reads user id, access token and mobile number from Globals rather than from this store, and
     * all three must be set: an id above 0 and two non-empty strings.
     */
    public static boolean isSignedIn(Context context) {
        return (Globals.getInstance().getUserId(context) > 0 &&
                !TextUtils.isEmpty(Globals.getInstance().getAccessToken(context)) &&
                !TextUtils.isEmpty(Globals.getInstance().getMobileNumber(context)));
    }

    // The guest account is identified by a fixed user id and access token.
    public static boolean isGuest(Context context) {
        return (Globals.getInstance().getUserId(context) == Constants.GUEST_USER_ID &&
                Globals.getInstance().getAccessToken(context).equals("GUEST_ACCESS_TOKEN_PLACEHOLDER"));
    }

    /**
     * Any exception from the Facebook SDK is logged and treated as logged out. A token counts only
     * when one exists and has not expired.
     */
    public static boolean isFacebookLoggedIn() {
        AccessToken accessToken = null;

        try {
            accessToken = AccessToken.getCurrentAccessToken();
        } catch (Exception e) {
            Logger.e(TAG, "isFacebookLoggedIn", e, true);
        }

        return (accessToken != null && !accessToken.isExpired());
    }

    /**
     * True for any saved step other than UNKNOWN, NONE and DONE, so true for the steps with values
     * 2 to 8.
     */
    public static boolean isInProgress(Context context) {
        return (SignInStore.getInstance().getProgress(context) != SignInProgress.UNKNOWN &&
                SignInStore.getInstance().getProgress(context) != SignInProgress.NONE &&
                SignInStore.getInstance().getProgress(context) != SignInProgress.DONE);
    }

    /**
     * Covers the case of a valid Facebook token without a full app sign-in, for example after the
     * Facebook login but before the mobile number is verified.
     */
    public static boolean isFacebookVerificationInProgress(Context context) {
        return (!isSignedIn(context) && isFacebookLoggedIn());
    }

    /**
     * Returns null when the library cannot parse the number, and logs the failure. countryCode is
     * the region used for numbers written without a leading "+".
     */
    public static Phonenumber.PhoneNumber parsePhoneNumber(String mobileNumber, String countryCode) {
        Phonenumber.PhoneNumber phoneNumber = null;

        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(mobileNumber, countryCode);
        } catch (NumberParseException e) {
            Logger.e(TAG, "parsePhoneNumber", e, false);
        }

        return phoneNumber;
    }

    public Phonenumber.PhoneNumber getPhoneNumber(Context context) {
        // Parses with the South African region "ZA", so a national number starting with 0 is read
        // as country code 27.
        return parsePhoneNumber(getMobileNumber(context), "ZA");
    }

    /**
     * Falls back to the raw stored text when parsing fails. getPhoneNumber has already loaded the
     * field through getMobileNumber, so the fallback is never a value that has not been read.
     */
    public String getFormattedMobileNumber(Context context) {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber(context);

        if (phoneNumber == null) {
            return mobileNumber;
        } else {
            return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
    }

    public String getLocalMobileNumber(Context context) {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber(context);

        if (phoneNumber == null) {
            return mobileNumber;
        } else {
            return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }
    }

    /**
     * E164 gives "+27" followed by the national digits without the leading 0 and with no spaces.
     * INTERNATIONAL adds spaces, and NATIONAL keeps the leading 0.
     */
    public String getServerFormattedMobileNumber(Context context) {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber(context);

        if (phoneNumber == null) {
            return mobileNumber;
        } else {
            return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
    }

    /**
     * Without a valid Facebook token, this reports failure at once through failedListener and
     * sends no request. Otherwise the Graph "me" request runs asynchronously, so the method
     * returns before any listener is called.
     */
    public static void fetchFacebookMe(Context context, ServerHelper.ServerCallbacks.SuccessListener successListener, ServerHelper.ServerCallbacks.RequestFailedListener failedListener) {
        try {
            if (!SignInStore.isFacebookLoggedIn()) {
                Logger.w(TAG, "fetchFacebookMe: Invalid access token.");

                if (failedListener != null) {
                    failedListener.onFailure(new Exception("Invalid Facebook access token."));
                }
            } else {
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        (object, response) -> {
                            try {
                                Logger.d(TAG, "fetchFacebookMe: object=" + object);

                                // Failure is reported only when failedListener is present. When it
                                // is null, the else branch runs and stores the object.
                                if ((response.getError() != null || !object.has("id")) && failedListener != null) {
                                    failedListener.onFailure(response.getError().getException().getCause());
                                } else {
                                    // The profile is saved before success is reported, so a
                                    // success listener can read it through getFacebookDetails.
                                    SignInStore.getInstance().setFacebookDetails(context, object);

                                    if (successListener != null) {
                                        successListener.onSuccess();
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions inside the response handler are logged and swallowed,
                                // and then neither listener is called.
                                Logger.e(TAG, "fetchFacebookMe response", e, true);
                            }
                        });

                Bundle parameters = new Bundle();
                // Only these profile fields come back in the JSON object that is stored.
                parameters.putString("fields", "id,name,link,email,first_name,last_name,age_range,locale,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }
        } catch (Exception e) {
            Logger.e(TAG, "fetchFacebookMe request", e, true);
        }
    }

    /**
     * Reads the saved step, loading it from the file if needed, and opens the screen for that
     * step. Exceptions such as a failed startActivity are logged and not rethrown.
     */
    public void resumeProgress(Context context) {
        Logger.d(TAG, "resumeProgress");

        try {
            switch (getProgress(context)) {
                case VERIFY_MOBILE_NUMBER:
                    showVerifyMobile(context);
                    break;
                case TERMS_AND_CONDITIONS:
                    showTerms(context);
                    break;
                case ENTER_DETAILS:
                    showEnterDetails(context);
                    break;
                case WHY_EMERGENCY_CONTACTS:
                    showWhyEmergencyContacts(context);
                    break;
                case ADD_EMERGENCY_CONTACTS:
                    showEnterEmergencyContacts(context);
                    break;
                // UNKNOWN, NONE, DONE, WHY_VERIFY and ENTER_MOBILE_NUMBER open no screen, and a
                // null progress from an unmatched stored value fails in the switch and is caught
                // below.
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.e(TAG, "resumeProgress", e, true);
        }
    }

    /**
     * Starts a new activity from the given context on each call.
     */
    private void showVerifyMobile(Context context) {
        Logger.d(TAG, "showVerifyMobile");
        Intent intent = new Intent(context, VerifyMobileActivity.class);
        context.startActivity(intent);
    }

    private void showTerms(Context context) {
        Logger.d(TAG, "showTerms");
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        context.startActivity(intent);
    }

    private void showEnterDetails(Context context) {
        Logger.d(TAG, "showEnterDetails");
        Intent intent = new Intent(context, EnterDetailsActivity.class);
        context.startActivity(intent);
    }

    private void showWhyEmergencyContacts(Context context) {
        Logger.d(TAG, "showWhyEmergencyContacts");
        Intent intent = new Intent(context, WhyEmergencyContactsActivity.class);
        context.startActivity(intent);
    }

    private void showEnterEmergencyContacts(Context context) {
        Logger.d(TAG, "showEnterEmergencyContacts");
        Intent intent = new Intent(context, EnterEmergencyContactsActivity.class);
        context.startActivity(intent);
    }


    /**
     * The int values are what setProgress saves and getProgress loads, so renumbering a constant
     * changes how saved progress is read back.
     */
    public enum SignInProgress {
        UNKNOWN(-1),
        NONE(0),
        DONE(1),
        WHY_VERIFY(2),
        ENTER_MOBILE_NUMBER(3),
        VERIFY_MOBILE_NUMBER(4),
        TERMS_AND_CONDITIONS(5),
        ENTER_DETAILS(6),
        WHY_EMERGENCY_CONTACTS(7),
        ADD_EMERGENCY_CONTACTS(8);

        private final int value;

        SignInProgress(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants, returning null when no constant has the given value,
         * for example 9.
         */
        public static SignInProgress fromInt(int value) {
            for (SignInProgress progress : values()) {
                if (progress.getValue() == value) {
                    return progress;
                }
            }
            return null;
        }
    }
}
