/*
 * Persists the app's login session, onboarding flags, emergency, journey and timer state, tracking
 * settings, country choices and version numbers in Android SharedPreferences files. Every method
 * opens a named preferences file with mode 0 and reads or writes fixed keys in it. The class keeps
 * no fields other than string constants, so static and instance methods behave the same, and the
 * preference files are the only state they share. The grouped getters return HashMaps keyed by the
 * same constants that the matching setters write, with a default filled in for each absent key.
 * Lists of maps are stored as Base64 text of Java-serialized objects, and clearAll empties only
 * the files named in sharedPrefsDomains.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.models.EmergencyTrackingData;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.tubes.ServiceParser;

/**
 * Each method takes the Context it reads through, so any component can call it.
 * getSharedPreferences hands back one cached object per file name within a process, so a value
 * written with apply can be read straight back by the next getter, even before the disk write
 * finishes.
 */
public class SharedPrefsManager {
    /**
     * Only clearAll and getEmergencyState log under this tag; the other methods pass their own
     * method name as the log tag.
     */
    private static final String TAG = "SharedPrefsManager";

    //Shared prefs domain names are bonkers! App will be broken if domain names change!
    private final static String SOS_USER_IS_FIRST_TIME = "20131204";
    /**
     * File that holds the two terms timestamps, read and written as plain strings by the terms
     * getters and setters.
     */
    private final static String SOS_TERMS_DOMAIN = "TERMS";
    /**
     * No method here reads or writes this file. It appears only in sharedPrefsDomains, so clearAll
     * empties it.
     */
    private final static String SOS_SYNCED_DATA = "SYNCED_DATA";
    /**
     * Like SOS_SYNCED_DATA, it is used here only as an entry in sharedPrefsDomains for clearAll.
     */
    private static final String sos_verification_domain = "verification";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String sos_service_provider_types_domain = "POLICY_PROVIDER_TYPE_IDS";
    /**
     * Holds the same text as the AUTOMATIC_TIMER_STATE key. The file that the automatic-timer
     * methods open through that key is therefore the same file that clearAll empties through this
     * entry.
     */
    private static final String sos_automatic_timer_state_domain = "AUTOMATIC_TIMER_STATE";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String sos_automatic_timer_session_times_domain = "AUTOMATIC_TIMER_SESSION_TIMES";
    /**
     * Same text as the MONTHLY_REMINDER_STATE key, so the reminder file is one of the files
     * clearAll wipes.
     */
    private static final String sos_monthly_reminder_state_domain = "MONTHLY_REMINDER_STATE";
    /**
     * Same text as APP_VERSION, which getAppVersionCode and setAppVersionCode use as both the file
     * name and the key.
     */
    private static final String sos_app_version_domain = "app_version";
    /**
     * File opened by getSyncVersion and setSyncVersion. Inside it the value is stored under
     * SYNC_VERSION, which has the same text.
     */
    private static final String sos_sync_version_domain = "sync_version";
    /**
     * Serves as both the file name and the key for the stored version name.
     */
    private static final String sos_app_version_name_domain = "APP_VERSION_NAME";
    /**
     * The emergency-state file. Besides the values written by setEmergencyState, it also holds the
     * tracking duration, interval and new-tracker flag written by setEmergencyTrackingValues.
     */
    private static final String sos_emergency_state = "emergency_state";
    /**
     * Separate file for the track-user flag and its interval and duration. getEmergencyState and
     * getEmergencyTrackingValues both read it through getEmergencyStateTrackUser.
     */
    private static final String sos_emergency_state_track_user = "emergency_state_track_user";
    /**
     * Same text as the JOURNEY_EMERGENCY_STATE key stored inside it.
     */
    private static final String sos_journey_emergency_state = "journey_emergency_state";
    /**
     * Same text as the JOURNEY_TIMER_STATE key. This file holds all six journey-timer values.
     */
    private static final String sos_journey_state = "JOURNEY_TIMER_STATE";
    /**
     * File for the automatic emergency details. Its getter returns fixed fallbacks when a value is
     * absent.
     */
    private static final String sos_automatic_emergency_state = "AUTOMATIC_EMERGENCY_STATE";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String sos_emergency_state_domain = "SOS";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String fall_detection_emergency_state_domain = "FNM";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String sos_journey_emergency_state_domain = "JOURNEY";
    /**
     * Used as both the file name and the key by the GPS format getter and setter.
     */
    private static final String gps_format_option = "gps_format_option";
    /**
     * Used as both the file name and the key. Its getter falls back to null rather than to a
     * country code.
     */
    private static final String current_country = "current_country";
    /**
     * Used as both the file name and the key. Its getter falls back to "ZA".
     */
    private static final String dev_country = "dev_country";
    /**
     * Used as both the file name and the key for the profile id, which reads as -1 when unset.
     */
    private static final String keyProfileId = "profile_id";

    /**
     * Used as both the file name and the key by getAlertedCountryChange and
     * setAlertedCountryChange.
     */
    private static final String location_country_change = "location_country_change";
    /**
     * Used as both the file name and the key by getAlertedCountryNotSupported and
     * setAlertedCountryNotSupported.
     */
    private static final String location_country_not_supported = "location_country_not_supported";

    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String domain_supported_countries = "domain_supported_countries";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String domain_emergency_breadcrumbs = "domain_emergency_breadcrumbs";
    /**
     * Used here only as an entry in sharedPrefsDomains.
     */
    private static final String display_tutorial_cards = "display_tutorial_cards";

    //Shared prefs keys
    private final static String NEEDS_FRESH_SIGN_IN = "NEEDS_FRESH_SIGN_IN_2";
    /**
     * The key texts are what sits on disk. Changing any of them makes existing installs read the
     * default in place of the saved value.
     */
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * Written by setLoginSession. No getter in this class reads it back.
     */
    private static final String REGISTRATION_TYPE = "REGISTRATION_TYPE";
    /**
     * Stored with putLong, so any reader of this key must use getLong. Reading it with getInt
     * would throw ClassCastException.
     */
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_FIRST_LOGIN = "FIRST_LOGIN";
    /**
     * Lives in the SOS_USER_IS_FIRST_TIME file next to the first-login flag, and falls back to
     * false when absent.
     */
    private static final String KEY_BACKGROUND_LOCATION_DISCLOSURE_SEEN = "BACKGROUND_LOCATION_DISCLOSURE";
    private static final String PUSH_ID = "PUSH_ID";
    private static final String TERMS_ACCEPTED_AT = "TERMS_ACCEPTED_AT";
    private static final String TERMS_UPDATED_AT = "TERMS_UPDATED_AT";
    /**
     * Serves as both the file name and the enabled-flag key in getAutomaticTimerState and
     * setAutomaticTimerState.
     */
    private static final String AUTOMATIC_TIMER_STATE = "AUTOMATIC_TIMER_STATE";
    private static final String AUTOMATIC_TIMER_SOUND_STATE = "AUTOMATIC_TIMER_SOUND_STATE";
    /**
     * Stored as an int. The getter falls back to 60 when absent.
     */
    private static final String AUTOMATIC_TIMER_TIME = "AUTOMATIC_TIMER_TIME";
    private static final String AUTOMATIC_EMERGENCY_PROVIDER_NUMBER = "AUTOMATIC_EMERGENCY_PROVIDER_NUMBER";
    private static final String AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID = "AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID";
    private static final String AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID = "AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID";
    private static final String AUTOMATIC_EMERGENCY_SERVICE_VOICECALL = "AUTOMATIC_EMERGENCY_SERVICE_VOICECALL";
    private static final String USSD_SERVICE = "USSD_SERVICE";
    private static final String USSD_SERVICE_CODE = "USSD_SERVICE_CODE";
    /**
     * Serves as both the file name and the key. The reminder reads as on (true) until it is set.
     */
    private static final String MONTHLY_REMINDER_STATE = "MONTHLY_REMINDER_STATE";
    /**
     * Same text as sos_app_version_domain, so the version code lands in a file that clearAll
     * wipes.
     */
    private static final String APP_VERSION = "app_version";
    private static final String SYNC_VERSION = "sync_version";
    /**
     * Stored in the SOS_USER_IS_FIRST_TIME file, with "27" as the fallback.
     */
    private static final String KEY_DEFAULT_COUNTRY_DIALLING_CODE = "DEFAULT_COUNTRY_DIALLING_CODE";
    private static final String JOURNEY_TIMER_STARTED = "JOURNEY_TIMER_STARTED";
    private static final String JOURNEY_TIMER_STATE = "JOURNEY_TIMER_STATE";
    private static final String JOURNEY_ID = "JOURNEY_ID";
    /**
     * The text on disk is "DEVICE_TIME", not the constant's name. It holds the device_time
     * argument of setJourneyTimerState.
     */
    private static final String JOURNEY_ELAPSED_DEVICE_TIME = "DEVICE_TIME";
    private static final String JOURNEY_SERVICE_TYPE_ID = "JOURNEY_SERVICE_TYPE_ID";
    private static final String JOURNEY_DURATION_TIME = "JOURNEY_DURATION_TIME";
    /**
     * Same text as sos_emergency_state. It is the file name and also the key for the int emergency
     * state inside that file.
     */
    private static final String EMERGENCY_STATE = "emergency_state";
    private static final String FLAG_EMERGENCY_STATE_TRACK_USER = "flag_emergency_state_track_user";
    private static final String EMERGENCY_STATE_EMERGENCY_ID = "emergency_id";
    private static final String EMERGENCY_STATE_ENTITY = "emergency_entity";
    private static final String EMERGENCY_STATE_SERVICE_PROVIDER_NUMBER = "service_provider_number";
    private static final String EMERGENCY_STATE_USER_NOTIFIED = "emergency_user_notified";
    private static final String EMERGENCY_STATE_VOICE_CALL = "emergency_voice_call";
    private static final String EMERGENCY_STATE_EVENT_TYPE = "emergency_event_type";
    /**
     * A second string, separate from EMERGENCY_STATE_EVENT_TYPE. Both fall back to
     * "emergency_cleared" and are written from separate parameters of setEmergencyState.
     */
    private static final String EMERGENCY_STATE_TYPE = "event_type";
    private static final String EMERGENCY_DYNAMIC_BUTTON_ID = "dynamic_button_emergency_id";
    /**
     * Same text as EMERGENCY_STATE_EMERGENCY_ID, so getEmergencyTrackingValues finds the id that
     * getEmergencyState put into its map under the other constant.
     */
    private static final String EMERGENCY_TRACKING_EMERGENCY_ID = "emergency_id";
    private static final String EMERGENCY_TRACKING_DURATION = "emergency_tracking_duration";
    private static final String EMERGENCY_TRACKING_INTERVAL = "emergency_tracking_interval";
    /**
     * Stored in the emergency-state file. It reads as true until setEmergencyTrackingValues writes
     * it.
     */
    private final static String NEW_EMERGENCY_TRACKER = "new_emergency_tracker";
    /**
     * Serves as both the file name and the on/off key for continuous tracking.
     */
    private final static String CONTINUOUS_USER_TRACKING = "continuous_user_tracking";
    private final static String USER_TRACKING_INTERVAL = "user_tracking_interval";
    private final static String JOURNEY_EMERGENCY_STATE = "journey_emergency_state";
    /**
     * The text on disk differs from the constant's name. It holds the SSD_limit argument of
     * setEmergencyState and reads as 0 when absent.
     */
    private static final String SSD_KEY = "SOS_SERVICE_TYPE_ID";


    /**
     * This file is not in sharedPrefsDomains, so the developer-mode flag survives clearAll.
     */
    final private static String DEVELOPER_PREFS_DOMAIN = "DEVELOPER_PREFS";
    final private static String DEVELOPER_MODE_KEY = "DEVELOPER_MODE";
    /**
     * The list of file names that clearAll empties. Files opened elsewhere in this class through
     * USSD_SERVICE, CONTINUOUS_USER_TRACKING, DEVELOPER_PREFS_DOMAIN and the literal
     * "AUTOMATIC_TIMER_ENABLE" are not listed, so their values outlive clearAll. A new file must
     * be added here if it should be wiped.
     */
    private static final String[] sharedPrefsDomains = {SOS_USER_IS_FIRST_TIME,
            SOS_TERMS_DOMAIN,
            SOS_SYNCED_DATA,
            sos_verification_domain,
            sos_service_provider_types_domain,
            sos_automatic_timer_state_domain,
            sos_automatic_timer_session_times_domain,
            sos_monthly_reminder_state_domain,
            sos_app_version_domain,
            sos_sync_version_domain,
            sos_app_version_name_domain,
            sos_emergency_state,
            sos_emergency_state_track_user,
            sos_journey_emergency_state,
            sos_journey_state,
            sos_automatic_emergency_state,
            sos_emergency_state_domain,
            fall_detection_emergency_state_domain,
            sos_journey_emergency_state_domain,
            gps_format_option,
            current_country,
            dev_country,
            keyProfileId,
            location_country_change,
            location_country_not_supported,
            domain_supported_countries,
            domain_emergency_breadcrumbs,
            display_tutorial_cards
    };

    /**
     * Each file is cleared on its own. An exception on one file is logged and the loop goes on to
     * the next, so one failure does not stop the rest from being wiped.
     */
    public static void clearAll(Context context) {
        for (String domain : sharedPrefsDomains) {
            try {
                // Mode 0 is MODE_PRIVATE, the same mode every method in this class uses.
                SharedPreferences sharedPreferences = context.getSharedPreferences(domain, 0);
                // apply empties the in-memory copy at once and writes to disk in the background,
                // so reads right after clearAll already see empty files and get their defaults.
                sharedPreferences.edit().clear().apply();
            } catch (Exception e) {
                Logger.e(TAG, "Could not get and clear prefs for domain " + domain, e);
            }
        }
    }

    /**
     * Shares the SOS_USER_IS_FIRST_TIME file with the session, push id, disclosure and
     * dialling-code values.
     */
    public void setFirstTime(Context context, boolean first_time) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FIRST_LOGIN, first_time);
        editor.apply();
    }

    public boolean getFirstTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        // Falls back to true, so a fresh install or a wiped file reports a first login until
        // setFirstTime(context, false) runs.
        return preferences.getBoolean(KEY_FIRST_LOGIN, true);
    }

    public void setBackgroundLocationDisclosureSeen(Context context, boolean seen) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_BACKGROUND_LOCATION_DISCLOSURE_SEEN, seen);
        editor.apply();
    }

    /**
     * Falls back to false, so the disclosure counts as unseen until it is recorded.
     */
    public boolean getBackgroundLocationDisclosureSeen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        return preferences.getBoolean(KEY_BACKGROUND_LOCATION_DISCLOSURE_SEEN, false);
    }

    /**
     * All four values go through one editor and one apply, so they are replaced together. The same
     * write also sets NEEDS_FRESH_SIGN_IN to false.
     */
    public void setLoginSession(Context context, String access_token, long user_id, String registration_type) {
        SharedPreferences settings = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NEEDS_FRESH_SIGN_IN, false)
                .putLong(KEY_USER_ID, user_id)
                .putString(ACCESS_TOKEN, access_token)
                .putString(REGISTRATION_TYPE, registration_type);
        editor.apply();
    }

    /**
     * Returns a map with three entries under the AUTOMATIC_TIMER_* constants; callers cast the
     * Object values. On a fresh install it yields state=false, sound=true, time=60.
     */
    public static HashMap<String, Object> getAutomaticTimerState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AUTOMATIC_TIMER_STATE, 0);
        HashMap<String, Object> automatic_timer_state = new HashMap<>();
        automatic_timer_state.put(AUTOMATIC_TIMER_STATE,
                preferences.getBoolean(AUTOMATIC_TIMER_STATE, false));
        automatic_timer_state.put(AUTOMATIC_TIMER_SOUND_STATE,
                preferences.getBoolean(AUTOMATIC_TIMER_SOUND_STATE, true));
        automatic_timer_state.put(AUTOMATIC_TIMER_TIME,
                preferences.getInt(AUTOMATIC_TIMER_TIME, 60));
        return automatic_timer_state;
    }

    /**
     * Always writes all three values in one apply, so a caller that changes one must pass the
     * current values of the other two.
     */
    public static void setAutomaticTimerState(Context context, boolean automatic_timer_state,
                                              boolean automatic_timer_sound_state,
                                              int automatic_timer_time) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(AUTOMATIC_TIMER_STATE, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean(AUTOMATIC_TIMER_STATE, automatic_timer_state)
                .putBoolean(AUTOMATIC_TIMER_SOUND_STATE, automatic_timer_sound_state)
                .putInt(AUTOMATIC_TIMER_TIME, automatic_timer_time);
        editor.apply();
    }

    public boolean getMonthlyReminderState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MONTHLY_REMINDER_STATE, 0);
        // Falls back to true, so the reminder counts as on until it is switched off.
        return preferences.getBoolean(MONTHLY_REMINDER_STATE, true);
    }

    public void setMonthlyReminderState(Context context, boolean monthly_reminder) {
        SharedPreferences preferences = context.getSharedPreferences(MONTHLY_REMINDER_STATE, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MONTHLY_REMINDER_STATE, monthly_reminder);
        editor.apply();
    }

    /**
     * Reads the installed versionCode, stores it, and then returns the stored value. Because apply
     * updates the cached preferences at once, the result is the installed code whenever the
     * package lookup succeeds.
     */
    public static int getAppVersionCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP_VERSION, 0);
        int default_app_version = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            default_app_version = ServiceParser.castObjectToInteger(packageInfo.versionCode);
            // Writing here means every call, including each getDefaultRequestParams call,
            // refreshes the stored code as a side effect.
            setAppVersionCode(context, default_app_version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the package lookup fails, default_app_version stays -1. A previously stored value
        // such as 42 is then returned, and -1 is returned only if nothing was ever stored.
        return preferences.getInt(APP_VERSION, default_app_version);
    }

    public static void setAppVersionCode(Context context, int app_version) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(APP_VERSION, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(APP_VERSION, app_version);
        editor.apply();
    }

    public int getSyncVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sos_sync_version_domain, 0);
        // Reads -1 when no sync version has been stored.
        return preferences.getInt(SYNC_VERSION, -1);
    }

    public void setSyncVersion(Context context, int sync_app_version) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_sync_version_domain, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putInt(SYNC_VERSION, sync_app_version);
        editor.apply();
    }

    public int getProfileId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(keyProfileId, 0);
        // Reads -1 when no profile id has been stored.
        return preferences.getInt(keyProfileId, -1);
    }

    public void setProfileId(Context context, int profile_id) {
        SharedPreferences preferences = context.getSharedPreferences(keyProfileId, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(keyProfileId, profile_id);
        editor.apply();
    }

    /*EMERGENCY state*/
    HashMap<String, Object> getEmergencyState(Context context) {
        // If anything below throws, the error is logged and the map is returned holding only the
        // entries put before the failure, so callers can get a partial or empty map.
        HashMap<String, Object> emergency_state_values = new HashMap<>();
        try {
            SharedPreferences preferences = context.getSharedPreferences(sos_emergency_state, 0);
            // Read first, from the separate track-user file. That getter always supplies a
            // Boolean, falling back to true, so this unboxing gets a value.
            boolean trackUser = (Boolean) getEmergencyStateTrackUser(context).get(FLAG_EMERGENCY_STATE_TRACK_USER);
            try {
                // getInt throws ClassCastException when the key was stored with another type. The
                // inner catch then records 0 instead of abandoning the whole map.
                emergency_state_values.put(EMERGENCY_STATE, preferences.getInt(EMERGENCY_STATE, 0));
            } catch (Exception ignored) {
                emergency_state_values.put(EMERGENCY_STATE, 0);
            }
            emergency_state_values.put(FLAG_EMERGENCY_STATE_TRACK_USER, trackUser);
            emergency_state_values.put(EMERGENCY_STATE_EMERGENCY_ID, preferences.getInt(EMERGENCY_STATE_EMERGENCY_ID, 0));
            emergency_state_values.put(SSD_KEY, preferences.getInt(SSD_KEY, 0));
            // Entity falls back to "myself". Both event-type strings fall back to
            // "emergency_cleared".
            emergency_state_values.put(EMERGENCY_STATE_ENTITY, preferences.getString(EMERGENCY_STATE_ENTITY, "myself"));
            emergency_state_values.put(EMERGENCY_STATE_EVENT_TYPE, preferences.getString(EMERGENCY_STATE_EVENT_TYPE, "emergency_cleared"));
            emergency_state_values.put(EMERGENCY_STATE_TYPE, preferences.getString(EMERGENCY_STATE_TYPE, "emergency_cleared"));
            emergency_state_values.put(EMERGENCY_DYNAMIC_BUTTON_ID, preferences.getInt(EMERGENCY_DYNAMIC_BUTTON_ID, 0));
            // The provider number falls back to an empty string, and both booleans below fall back
            // to false.
            emergency_state_values.put(EMERGENCY_STATE_SERVICE_PROVIDER_NUMBER, preferences.getString(EMERGENCY_STATE_SERVICE_PROVIDER_NUMBER, ""));
            emergency_state_values.put(EMERGENCY_STATE_VOICE_CALL, preferences.getBoolean(EMERGENCY_STATE_VOICE_CALL, false));
            emergency_state_values.put(EMERGENCY_STATE_USER_NOTIFIED, preferences.getBoolean(EMERGENCY_STATE_USER_NOTIFIED, false));
        } catch (Exception e) {
            // The extra true argument is passed through to Logger.e unchanged.
            Logger.e(TAG, "getEmergencyState", e, true);
        }
        return emergency_state_values;
    }

    /**
     * Writes every field in a single apply, so an emergency state is replaced as a whole.
     * device_time is not stored in this file.
     */
    public void setEmergencyState(Context context, int emergency_state, int emergency_id, int SSD_limit, String entity, String emergency_event_type, String event_type, int dynamic_button_id, long device_time, String emergency_provider_number, boolean emergency_voice_call, boolean emergency_user_notified) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(sos_emergency_state, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(EMERGENCY_STATE, emergency_state)
                .putInt(EMERGENCY_STATE_EMERGENCY_ID, emergency_id)
                .putInt(SSD_KEY, SSD_limit)
                .putString(EMERGENCY_STATE_ENTITY, entity)
                .putString(EMERGENCY_STATE_EVENT_TYPE, emergency_event_type)
                .putString(EMERGENCY_STATE_TYPE, event_type)
                .putInt(EMERGENCY_DYNAMIC_BUTTON_ID, dynamic_button_id)
                .putString(EMERGENCY_STATE_SERVICE_PROVIDER_NUMBER, emergency_provider_number)
                .putBoolean(EMERGENCY_STATE_VOICE_CALL, emergency_voice_call)
                .putBoolean(EMERGENCY_STATE_USER_NOTIFIED, emergency_user_notified);
        editor.apply();
        //also save device time for emergency to getStartTrackingDeviceTime
        EmergencyTrackingData.getInstance().setStartTrackingDeviceTime(context, device_time);
    }

    /**
     * Combines the state, id and SSD value from getEmergencyState with the track flag, duration
     * and interval from the track-user file, plus the new-tracker flag from the emergency-state
     * file.
     */
    public HashMap<String, Object> getEmergencyTrackingValues(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sos_emergency_state, 0);
        HashMap<String, Object> emergency_tracking_values = new HashMap<>();
        HashMap<String, Object> emergency_state = getEmergencyState(context);
        int emergency_state_type = ServiceParser.castObjectToInteger(emergency_state.get(EMERGENCY_STATE));
        // EMERGENCY_TRACKING_EMERGENCY_ID has the same "emergency_id" text that getEmergencyState
        // used, so this lookup gets the stored id.
        int emergency_id = ServiceParser.castObjectToInteger(emergency_state.get(EMERGENCY_TRACKING_EMERGENCY_ID));
        int SSD_limit = ServiceParser.castObjectToInteger(emergency_state.get(SSD_KEY));

        emergency_tracking_values.put(EMERGENCY_STATE, emergency_state_type);
        emergency_tracking_values.put(EMERGENCY_TRACKING_EMERGENCY_ID, emergency_id);
        emergency_tracking_values.put(SSD_KEY, SSD_limit);
        HashMap<String, Object> tracking_values = getEmergencyStateTrackUser(context);

        // Duration and interval come from the map returned by getEmergencyStateTrackUser, whose
        // defaults are the AppConstants values. They are converted to long before being stored in
        // the result.
        long emergency_tracking_duration = ServiceParser.castObjectToLong(tracking_values.get(EMERGENCY_TRACKING_DURATION));
        long emergency_tracking_interval = ServiceParser.castObjectToLong(tracking_values.get(EMERGENCY_TRACKING_INTERVAL));
        emergency_tracking_values.put(FLAG_EMERGENCY_STATE_TRACK_USER, (Boolean) tracking_values.get(FLAG_EMERGENCY_STATE_TRACK_USER));
        emergency_tracking_values.put(EMERGENCY_TRACKING_DURATION, emergency_tracking_duration);
        emergency_tracking_values.put(EMERGENCY_TRACKING_INTERVAL, emergency_tracking_interval);
        // Falls back to true when setEmergencyTrackingValues has never written the flag.
        emergency_tracking_values.put(NEW_EMERGENCY_TRACKER, preferences.getBoolean(NEW_EMERGENCY_TRACKER, true));
        return emergency_tracking_values;
    }

    /**
     * Writes to the emergency-state file, not to the track-user file.
     */
    public void setEmergencyTrackingValues(Context context, long emergency_tracking_duration, long emergency_tracking_interval, boolean new_emergency_tracker) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_emergency_state, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putLong(EMERGENCY_TRACKING_DURATION, emergency_tracking_duration)
                .putLong(EMERGENCY_TRACKING_INTERVAL, emergency_tracking_interval)
                .putBoolean(NEW_EMERGENCY_TRACKER, new_emergency_tracker);
        editor.apply();
    }

    /**
     * Returns the track flag (default true) together with the interval and duration, whose
     * fallbacks come from AppConstants' seconds and minutes defaults.
     */
    public HashMap<String, Object> getEmergencyStateTrackUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sos_emergency_state_track_user, 0);
        HashMap<String, Object> emergency_track_user_state = new HashMap<>();
        emergency_track_user_state.put(FLAG_EMERGENCY_STATE_TRACK_USER,
                preferences.getBoolean(FLAG_EMERGENCY_STATE_TRACK_USER, true));
        emergency_track_user_state.put(EMERGENCY_TRACKING_INTERVAL,
                preferences.getLong(EMERGENCY_TRACKING_INTERVAL, AppConstants.default_emergency_tracking_interval_seconds));
        emergency_track_user_state.put(EMERGENCY_TRACKING_DURATION,
                preferences.getLong(EMERGENCY_TRACKING_DURATION, AppConstants.default_emergency_tracking_duration_minutes));
        return emergency_track_user_state;
    }

    /**
     * The parameter order is state, then interval, then duration. Swapping the two longs at a call
     * site would store each value under the other's key.
     */
    public void setEmergencyStateTrackUser(Context context, boolean state, long emergency_tracking_interval, long emergency_tracking_duration) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(sos_emergency_state_track_user, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(FLAG_EMERGENCY_STATE_TRACK_USER, state)
                .putLong(EMERGENCY_TRACKING_INTERVAL, emergency_tracking_interval)
                .putLong(EMERGENCY_TRACKING_DURATION, emergency_tracking_duration);
        editor.apply();
    }

    /**
     * Continuous tracking reads as off with interval 0 until setUserTracking is called.
     */
    public HashMap<String, Object> getUserTracking(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CONTINUOUS_USER_TRACKING, 0);
        HashMap<String, Object> continuous_user_tracking = new HashMap<>();
        continuous_user_tracking.put(CONTINUOUS_USER_TRACKING,
                preferences.getBoolean(CONTINUOUS_USER_TRACKING, false));
        continuous_user_tracking.put(USER_TRACKING_INTERVAL,
                preferences.getLong(USER_TRACKING_INTERVAL, 0));
        return continuous_user_tracking;
    }

    /**
     * The interval argument is stored under USER_TRACKING_INTERVAL in the continuous-tracking
     * file.
     */
    public void setUserTracking(Context context, boolean state, long emergency_tracking_interval) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(CONTINUOUS_USER_TRACKING, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(CONTINUOUS_USER_TRACKING, state)
                .putLong(USER_TRACKING_INTERVAL, emergency_tracking_interval);
        editor.apply();
    }

    /**
     * Defaults are false and three zeros, so a zero id means no value has been stored.
     */
    public HashMap<String, Object> getJourneyEmergencyState(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_journey_emergency_state, 0);
        HashMap<String, Object> journey_emergency_state = new HashMap<>();
        journey_emergency_state.put(JOURNEY_EMERGENCY_STATE,
                mSharedpreferences.getBoolean(JOURNEY_EMERGENCY_STATE, false));
        journey_emergency_state.put(EMERGENCY_STATE_EMERGENCY_ID,
                mSharedpreferences.getInt(EMERGENCY_STATE_EMERGENCY_ID, 0));
        journey_emergency_state.put(JOURNEY_ID,
                mSharedpreferences.getInt(JOURNEY_ID, 0));
        journey_emergency_state.put(JOURNEY_SERVICE_TYPE_ID,
                mSharedpreferences.getInt(JOURNEY_SERVICE_TYPE_ID, 0));
        return journey_emergency_state;
    }

    /**
     * All four values are written together in one apply.
     */
    public void setJourneyEmergencyState(Context context, boolean journey_state, int emergency_id, int journey_id, int journey_type_id) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_journey_emergency_state, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean(JOURNEY_EMERGENCY_STATE, journey_state)
                .putInt(EMERGENCY_STATE_EMERGENCY_ID, emergency_id)
                .putInt(JOURNEY_ID, journey_id)
                .putInt(JOURNEY_SERVICE_TYPE_ID, journey_type_id);
        editor.apply();
    }

    /**
     * When nothing is stored, the map holds the literal fallbacks "10177", 2, 1 and false.
     */
    public HashMap<String, Object> getAutomaticEmergencyDetails(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sos_automatic_emergency_state, 0);
        HashMap<String, Object> automatic_emergency_details = new HashMap<>();
        automatic_emergency_details.put(AUTOMATIC_EMERGENCY_PROVIDER_NUMBER,
                preferences.getString(AUTOMATIC_EMERGENCY_PROVIDER_NUMBER, "10177"));
        automatic_emergency_details.put(AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID,
                preferences.getInt(AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID, 2));
        automatic_emergency_details.put(AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID,
                preferences.getInt(AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID, 1));
        automatic_emergency_details.put(AUTOMATIC_EMERGENCY_SERVICE_VOICECALL,
                preferences.getBoolean(AUTOMATIC_EMERGENCY_SERVICE_VOICECALL, false));
        return automatic_emergency_details;
    }

    /**
     * Replaces all four automatic-emergency values in one apply.
     */
    public void setAutomaticEmergencyDetails(Context context, String provider_number, int service_provider_id, int service_type_id, boolean voicecall) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_automatic_emergency_state, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString(AUTOMATIC_EMERGENCY_PROVIDER_NUMBER, provider_number)
                .putInt(AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID, service_provider_id)
                .putInt(AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID, service_type_id)
                .putBoolean(AUTOMATIC_EMERGENCY_SERVICE_VOICECALL, voicecall);
        editor.apply();
    }

    public static String getUssdServiceCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(USSD_SERVICE, 0);
        // Returns an empty string when no USSD code has been saved.
        return preferences.getString(USSD_SERVICE_CODE, "");
    }

    public void setUssdService(Context context, String ussd_service_code) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(USSD_SERVICE, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USSD_SERVICE_CODE, ussd_service_code);
        editor.apply();
    }

    /**
     * The timestamp is kept as the caller's raw string and is neither parsed nor checked here. An
     * empty string means none was stored.
     */
    public static String getTermsAcceptedAt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_TERMS_DOMAIN, 0);
        return preferences.getString(TERMS_ACCEPTED_AT, "");
    }

    /**
     * Stores the string exactly as given. The file is in sharedPrefsDomains, so clearAll erases
     * it.
     */
    public static void setTermsAcceptedAt(Context context, String timestamp) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(SOS_TERMS_DOMAIN, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(TERMS_ACCEPTED_AT, timestamp);
        editor.apply();
    }

    /**
     * Returns an empty string when no update timestamp has been stored.
     */
    public static String getTermsUpdatedAt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SOS_TERMS_DOMAIN, 0);
        return preferences.getString(TERMS_UPDATED_AT, "");
    }

    public static void setTermsUpdatedAt(Context context, String timestamp) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(SOS_TERMS_DOMAIN, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(TERMS_UPDATED_AT, timestamp);
        editor.apply();
    }

    /**
     * Returns six entries. The booleans default to false and the numbers to 0, so an untouched
     * file reads as a timer that has not started.
     */
    public HashMap<String, Object> getJourneyTimerState(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_journey_state, 0);
        HashMap<String, Object> journey_timer_state = new HashMap<>();
        journey_timer_state.put(JOURNEY_TIMER_STARTED,
                mSharedpreferences.getBoolean(JOURNEY_TIMER_STARTED, false));
        journey_timer_state.put(JOURNEY_TIMER_STATE,
                mSharedpreferences.getBoolean(JOURNEY_TIMER_STATE, false));
        journey_timer_state.put(JOURNEY_ID,
                mSharedpreferences.getInt(JOURNEY_ID, 0));
        journey_timer_state.put(JOURNEY_SERVICE_TYPE_ID,
                mSharedpreferences.getInt(JOURNEY_SERVICE_TYPE_ID, 0));
        journey_timer_state.put(JOURNEY_ELAPSED_DEVICE_TIME,
                mSharedpreferences.getLong(JOURNEY_ELAPSED_DEVICE_TIME, 0));
        journey_timer_state.put(JOURNEY_DURATION_TIME,
                mSharedpreferences.getLong(JOURNEY_DURATION_TIME, 0));
        return journey_timer_state;
    }

    /**
     * device_time is stored under the "DEVICE_TIME" key and duration_time under
     * JOURNEY_DURATION_TIME. All six values are replaced together.
     */
    public void setJourneyTimerState(Context context, boolean journey_timer_started, boolean timer_state, int journey_id, int service_type_id, long device_time, long duration_time) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_journey_state, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putBoolean(JOURNEY_TIMER_STARTED, journey_timer_started)
                .putBoolean(JOURNEY_TIMER_STATE, timer_state)
                .putInt(JOURNEY_ID, journey_id)
                .putInt(JOURNEY_SERVICE_TYPE_ID, service_type_id)
                .putLong(JOURNEY_ELAPSED_DEVICE_TIME, device_time)
                .putLong(JOURNEY_DURATION_TIME, duration_time);
        editor.apply();
    }

    /**
     * Saves the list under the parameter key in the chosen domain file as Base64 text of its Java
     * serialization. Any exception is logged and nothing is written, so the earlier value stays.
     */
    public void setSharedPrefsObject(Context context, String parameter, ArrayList<HashMap<String, Object>> arrayList, String domain) {
        try {
            Logger.d("setSharedPrefsObject", "About to save object: " + (arrayList == null ? "null" : arrayList.toString()));
            SharedPreferences mSharedPreferences = context.getSharedPreferences(domain, 0);
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // Every map value must be Serializable. Otherwise writeObject throws
            // NotSerializableException, and the catch below logs it and skips the save.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(arrayList);
            final byte[] objectBytes = baos.toByteArray();
            oos.close();
            baos.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // DEFAULT flags wrap the output with line breaks, which the DEFAULT decoder in the
            // readers accepts.
            Base64OutputStream b642 = new Base64OutputStream(out, android.util.Base64.DEFAULT);
            b642.write(objectBytes);
            // Closing the Base64 stream flushes the final partial group and its padding into out.
            // Reading out before this close would drop the tail.
            b642.close();
            out.close();

            // Base64 output is ASCII, so turning the bytes into a String with the platform charset
            // keeps them unchanged.
            editor.putString(parameter, new String(out.toByteArray()));
            editor.apply();

            Logger.d("setSharedPrefsObject", "Object saved for key: " + parameter);

        } catch (Exception e) {
            Logger.e("setSharedPrefsObject", "Failed to save object for key: " + parameter, e);
        }
    }

    /**
     * Reverses setSharedPrefsObject: it decodes the Base64 text and deserializes the list. Each
     * failure is logged and gives null.
     */
    public static ArrayList<HashMap<String, Object>> getSharedPrefsObject(Context context, String parameter, String domain) {
        Logger.d("getSharedPrefsObject", "About to get object with key: " + parameter);

        SharedPreferences mSharedPreferences = context.getSharedPreferences(domain, 0);
        // "{}" is returned when the key is absent. It does not decode to a serialized list, so a
        // missing key ends in one of the catch blocks and a null result.
        String previous = mSharedPreferences.getString(parameter, "{}");
        byte[] objectBytes = previous.getBytes();
        ArrayList<HashMap<String, Object>> arrayList = null;
        ByteArrayInputStream bais;
        ObjectInputStream ois;

        // Only an empty stored string reaches this early null return.
        if (objectBytes.length == 0) {
            return null;
        }

        bais = new ByteArrayInputStream(objectBytes);
        Base64InputStream b64 = new Base64InputStream(bais, android.util.Base64.DEFAULT);

        try {
            ois = new ObjectInputStream(b64);
            // The cast checks only that the object is an ArrayList. The element types are
            // unchecked, so a mismatch shows up later as ClassCastException in the caller.
            arrayList = (ArrayList<HashMap<String, Object>>) ois.readObject();
            // If the stored list was null, toString throws NullPointerException. The final catch
            // logs it and arrayList stays null.
            Logger.d("getSharedPrefsObject", "Got object: " + arrayList.toString());
        } catch (StreamCorruptedException e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
            //TODO handle StreamCorruptedException
            //TODO need to decide if or when to erase the object. For now, leave it.
        } catch (OptionalDataException e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
        } catch (ClassNotFoundException e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
        } catch (IOException e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
        } catch (Exception e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
        }

        return arrayList;
    }

    /**
     * Same decoding as getSharedPrefsObject, without the debug logging. Every failure goes through
     * one catch that logs and returns null.
     */
    public static ArrayList<HashMap<String, Object>> getObject(Context context, String parameter, String domain) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(domain, 0);
        String previous = mSharedPreferences.getString(parameter, "{}");
        byte[] objectBytes = previous.getBytes();
        ArrayList<HashMap<String, Object>> arrayList;
        ByteArrayInputStream bais;
        ObjectInputStream ois;
        if (objectBytes.length == 0) {
            return null;
        }

        bais = new ByteArrayInputStream(objectBytes);
        Base64InputStream b64 = new Base64InputStream(bais, android.util.Base64.DEFAULT);

        try {
            ois = new ObjectInputStream(b64);
            arrayList = (ArrayList<HashMap<String, Object>>) ois.readObject();
            return arrayList;
        } catch (Exception e) {
            Logger.e("getSharedPrefsObject", "Failed to get object for key: " + parameter, e);
            return null;
        }
    }

    /**
     * Builds the common request fields from Globals, the build SDK level, the stored version code
     * and push id, the device time and timezone, the current location and the address. Calling it
     * refreshes the stored app version code as a side effect.
     */
    public static HashMap<String, Object> getDefaultRequestParams(Context context) {
        HashMap<String, Object> requestParams = new HashMap<>();
        //UDID
        requestParams.put("udid", Globals.getInstance().getUDID(context));
        //User ID
        requestParams.put("user_id", Globals.getInstance().getUserId(context));
        //Access Token
        requestParams.put("access_token", Globals.getInstance().getAccessToken(context));
        //OS_PLATFORM
        requestParams.put("os_platform", "ANDROID");
        //OS_VERSION
        requestParams.put("os_version", Build.VERSION.SDK_INT);
        //APP_VERSION
        requestParams.put("app_version", SharedPrefsManager.getAppVersionCode(context));
        //PUSH_ID
        requestParams.put("push_id", SharedPrefsManager.getPushID(context));
        //DEVICE TIME
        requestParams.put("device_time", DateHelper.getCurrentDeviceTime());
        //device timezone
        requestParams.put("device_timezone", DateHelper.getCurrentTimezoneOffset());
        //lat
        requestParams.put("lat", String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLatitude()));
        //lon
        requestParams.put("lon", String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLongitude()));
        //accuracy
        requestParams.put("accuracy", LocationUpdateManager.getInstance().getAccuracy());
        //timestamp
        requestParams.put("location_time", DateHelper.convertTimeToDateString(LocationUpdateManager.getInstance().getCurrentLocation().getTime()));
        //address
        requestParams.put("address", SOS.getAddress());
        return requestParams;
    }

    /**
     * The push id shares the SOS_USER_IS_FIRST_TIME file with the session values, so clearAll
     * removes it too.
     */
    public static void setPushID(Context context, String push_id) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        SharedPreferences.Editor editor = mSharedpreferences.edit();
        editor.putString(PUSH_ID, push_id);
        editor.apply();
    }

    public static String getPushID(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        // Returns an empty string until a push id has been saved. getDefaultRequestParams then
        // sends that empty string.
        return mSharedpreferences.getString(PUSH_ID, "");
    }

    public String getDefaultCountryCode(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        // Falls back to "27" when no dialling code has been stored.
        return mSharedpreferences.getString(KEY_DEFAULT_COUNTRY_DIALLING_CODE, "27");
    }

    public void setDefaultCountryCode(Context context, String country_dialing_code) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(SOS_USER_IS_FIRST_TIME, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(KEY_DEFAULT_COUNTRY_DIALLING_CODE, country_dialing_code);
        mEditor.apply();
    }

    public String getAppVersionName(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_app_version_name_domain, 0);
        // Returns an empty string when no version name has been stored.
        return mSharedpreferences.getString(sos_app_version_name_domain, "");
    }

    public void setAppVersionName(Context context, String app_version_name) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(sos_app_version_name_domain, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(sos_app_version_name_domain, app_version_name);
        mEditor.apply();
    }

    public String getPreferredGPSFormat(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(gps_format_option, 0);
        // Falls back to "Decimal degrees". The value is stored exactly as given, so a reader must
        // compare against the same text.
        return mSharedpreferences.getString(gps_format_option, "Decimal degrees");
    }

    public void setPreferredGPSFormat(Context context, String gps_format) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(gps_format_option, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(gps_format_option, gps_format);
        mEditor.apply();
    }

    public String getCurrentCountry(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(current_country, 0);
        // Falls back to null, unlike the other country getters, so callers must handle a missing
        // current country.
        return mSharedpreferences.getString(current_country, null);
    }

    public void setCurrentCountry(Context context, String country_code) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(current_country, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(current_country, country_code);
        mEditor.apply();
    }

    public String getDevCountry(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(dev_country, 0);
        // Falls back to "ZA" when no developer country is set.
        return mSharedpreferences.getString(dev_country, "ZA");
    }

    public void setDevCountry(Context context, String country_code) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(dev_country, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(dev_country, country_code);
        mEditor.apply();
    }

    public String getAlertedCountryNotSupported(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(location_country_not_supported, 0);
        // Falls back to "ZA" when no code has been recorded.
        return mSharedpreferences.getString(location_country_not_supported, "ZA");
    }

    public void setAlertedCountryNotSupported(Context context, String country_code) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(location_country_not_supported, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(location_country_not_supported, country_code);
        mEditor.apply();
    }

    public String getAlertedCountryChange(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(location_country_change, 0);
        // Falls back to "ZA" when no code has been recorded.
        return mSharedpreferences.getString(location_country_change, "ZA");
    }

    public void setAlertedCountryChange(Context context, String country_code) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(location_country_change, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putString(location_country_change, country_code);
        mEditor.apply();
    }

    public boolean getAutomaticTimerEnabled(Context context) {
        // The file name is a literal that is not in sharedPrefsDomains, so this flag is not reset
        // by clearAll.
        SharedPreferences mSharedpreferences = context.getSharedPreferences("AUTOMATIC_TIMER_ENABLE", 0);
        return mSharedpreferences.getBoolean("AUTOMATIC_TIMER_ENABLE", false);
    }

    public void setAutomaticTimerEnabled(Context context, boolean new_value) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences("AUTOMATIC_TIMER_ENABLE", 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putBoolean("AUTOMATIC_TIMER_ENABLE", new_value);
        mEditor.apply();
    }

    public static boolean getDeveloperModeEnabled(Context context) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(DEVELOPER_PREFS_DOMAIN, 0);
        // Developer mode reads as off until it is enabled. Its file is outside the list that
        // clearAll wipes.
        return mSharedpreferences.getBoolean(DEVELOPER_MODE_KEY, false);
    }

    public static void setDeveloperModeEnabled(Context context, boolean new_value) {
        SharedPreferences mSharedpreferences = context.getSharedPreferences(DEVELOPER_PREFS_DOMAIN, 0);
        SharedPreferences.Editor mEditor = mSharedpreferences.edit();
        mEditor.putBoolean(DEVELOPER_MODE_KEY, new_value);
        mEditor.apply();
    }
}
