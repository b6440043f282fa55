/*
 * Parses a mysos URI from another app into launch type, launch level, service provider ids and an
 * optional target screen, and starts emergencies for a given provider. Both entry methods first
 * copy the provider ids into MainActivity's static fields and look up the provider's phone number
 * and emergency id among dynamic buttons stored in shared preferences, then log an analytics
 * event. One then asks whom the emergency is for; the other hands control to a callback. isValid
 * checks only the scheme and is separate from the constructor, which parses any URI.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tubes.ServiceParser;

public class mySOSThirdParty {
    private static final String TAG = "mySOSThirdParty";
    public static final String SCHEME = "mysos";


    // These core constants are fixed: 3rd party apps use them to deep link in.
    // Changing any of these will result in deep linking not being possible.
    public static final String LAUNCH_TYPE_KEY     = "launch_type";
    public static final String LAUNCH_LEVEL_KEY    = "launch_level";
    public static final String SERVICE_PROVIDER_ID_KEY = "service_provider_id";
    public static final String SERVICE_PROVIDER_TYPE_ID_KEY = "service_provider_type_id";
    public static final String LAUNCH_TYPE_EMERGENCY_VALUE    = "emergency";
    public static final String LAUNCH_TYPE_DEEP_LINK_VALUE    = "deep_link";
    public static final String LAUNCH_LEVEL_HOME_VALUE      = "home";
    public static final String LAUNCH_LEVEL_FOR_WHOM_VALUE  = "choose_entity";
    public static final String LAUNCH_LEVEL_VOICE_CALL_VALUE = "voice_call";
    /**
     * Launch types use the codes 10 to 12 and levels use 20 to 23, with 10 and 20 meaning an
     * absent or unrecognised query value.
     */
    public static final int    LAUNCH_TYPE_EMERGENCY   = 11;
    public static final int    LAUNCH_TYPE_DEEP_LINK   = 12;
    public static final int    LAUNCH_TYPE_UNKNOWN     = 10;
    public static final int    LAUNCH_LEVEL_UNKNOWN    = 20;
    public static final int    LAUNCH_LEVEL_HOME       = 21;
    public static final int    LAUNCH_LEVEL_FOR_WHOM   = 22;
    public static final int    LAUNCH_LEVEL_VOICE_CALL = 23;

    public static final String DEEP_LINK_SCREEN_KEY   = "screen";
    public static final String DEEP_LINK_SCREEN_TERMS = "terms";

    private Uri    data              = null;
    private int    launchType;
    private int    launchLevel;
    private int    serviceProviderTypeID;
    private int    serviceProviderID;
    /**
     * Stays empty unless the launch type is deep link. It then holds the screen parameter, which
     * is null if that parameter is absent.
     */
    private String deepLinkScreen    = "";


    public mySOSThirdParty(Uri data) {
        this.data = data;

        Set<String> parameterNames = data.getQueryParameterNames();
        for(String n : parameterNames)
            Logger.d(TAG, "URL parameter: " + n);

        // Get launch type
        String strParameter = data.getQueryParameter(LAUNCH_TYPE_KEY);
        // Values are matched ignoring case, e.g. launch_type=Emergency gives 11. A missing
        // parameter yields null, which matches nothing and gives 10.
        if(LAUNCH_TYPE_EMERGENCY_VALUE.equalsIgnoreCase(strParameter))
            launchType = LAUNCH_TYPE_EMERGENCY;
        else if(LAUNCH_TYPE_DEEP_LINK_VALUE.equalsIgnoreCase(strParameter))
            launchType = LAUNCH_TYPE_DEEP_LINK;
        else
            launchType = LAUNCH_TYPE_UNKNOWN;

        // Get launch level
        strParameter = data.getQueryParameter(LAUNCH_LEVEL_KEY);
        if(LAUNCH_LEVEL_HOME_VALUE.equalsIgnoreCase(strParameter))
            launchLevel = LAUNCH_LEVEL_HOME;
        else if(LAUNCH_LEVEL_FOR_WHOM_VALUE.equalsIgnoreCase(strParameter))
            launchLevel = LAUNCH_LEVEL_FOR_WHOM;
        else if(LAUNCH_LEVEL_VOICE_CALL_VALUE.equalsIgnoreCase(strParameter))
            launchLevel = LAUNCH_LEVEL_VOICE_CALL;
        else
            launchLevel = LAUNCH_LEVEL_UNKNOWN;

        // Get service provider ID
        strParameter = data.getQueryParameter(SERVICE_PROVIDER_ID_KEY);
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing or malformed id such as service_provider_id=abc becomes -1.
        try {
            serviceProviderID = Integer.parseInt(strParameter);
        }catch(NumberFormatException e) {
            serviceProviderID = -1;
        }

        // Get service provider type ID
        strParameter = data.getQueryParameter(SERVICE_PROVIDER_TYPE_ID_KEY);
        try {
            serviceProviderTypeID = Integer.parseInt(strParameter);
        }catch(NumberFormatException e) {
            serviceProviderTypeID = -1;
        }
        // Deep links also carry the target screen
        if(launchType == LAUNCH_TYPE_DEEP_LINK) {
            strParameter = data.getQueryParameter(DEEP_LINK_SCREEN_KEY);
            deepLinkScreen = strParameter;

        }

    }

    /**
     * Only the scheme is compared, ignoring case, so any mysos: URI passes regardless of its
     * parameters.
     */
    public static boolean isValid(Uri data) {
        return SCHEME.equalsIgnoreCase(data.getScheme());
    }

    public int getLaunchType() {
        return launchType;
    }
    public int getLaunchLevel() {
        return launchLevel;
    }
    public int getServiceProviderID() { return serviceProviderID; }
    public int getServiceProviderTypeID() { return serviceProviderTypeID; }
    public String getDeepLinkScreen() { return deepLinkScreen; }


    /**
     * Dialog text and button labels go into MainActivity's static fields rather than into the
     * dialog, and a new AlertDialogFragment replaces MainActivity.alert. A failed show is logged
     * and the fields stay set; a null activity leaves everything untouched.
     */
    private void checkForEmergencyPerson(FragmentActivity activity) {
        if(activity == null)
            return;

        MainActivity.alert = new AlertDialogFragment();
        MainActivity.alert.setParentFragment(false);

        MainActivity.oneButton = false;
        MainActivity.message = activity.getResources().getString(R.string.dialog_message_emergency_for_who);
        MainActivity.title = activity.getResources().getString(R.string.dialog_title_activate_emergency);
        MainActivity.positiveButton = activity.getResources().getString(R.string.action_myself);
        MainActivity.negativeButton = activity.getResources().getString(R.string.action_someone_else);
        try {
            MainActivity.alert.show(((FragmentActivity) activity).getSupportFragmentManager(), "ACTIVATE SOS EMERGENCY");
        }catch(Exception e) {
            Logger.e(TAG, "Could not display alert.");
            e.printStackTrace();
        }
    }

    /**
     * Resets the number to null and the emergency id to -1 first, so a provider missing from the
     * stored list keeps those values. Every stored entry whose service_provider_id equals the
     * given id overwrites them, so with duplicates the last match wins.
     */
    private void setServiceProviderDetails(Context context, int serviceProviderTypeID, int serviceProviderID) {
        MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID = serviceProviderTypeID;
        MainActivity.sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID = serviceProviderID;
        MainActivity.sos_fragment_DYNAMIC_BUTTON_SP_NUMBER = null;
        MainActivity.sos_fragment_EMERGENCY_EVENT_TYPE = "emergency_dynamic";
        MainActivity.sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID = -1;

        // Get the service provider number from preferences
        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager();
        // These two names select the stored list of dynamic SOS buttons, returned as maps holding
        // the keys read below.
        String tableName = "key_dynamic_buttons_sos";
        String domainName = "domain_dynamic_buttons_sos";
        List<HashMap<String,Object>> sosMetadataList = sharedPrefsManager.getSharedPrefsObject(context, tableName, domainName);
        for(HashMap<String,Object> map : sosMetadataList) {
            Integer SPId = ServiceParser.castObjectToInteger(map.get("service_provider_id"));
            if(SPId == serviceProviderID) {
                MainActivity.sos_fragment_DYNAMIC_BUTTON_SP_NUMBER = String.valueOf(map.get("service_provider_telephone"));
                MainActivity.sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID = ServiceParser.castObjectToInteger(map.get("id"));
            }
        }
    }

    /**
     * A null activity returns before any shared state changes. The analytics parameters are read
     * back from the MainActivity fields just set, so setServiceProviderDetails must run first, and
     * the who-for prompt is shown last.
     */
    public void checkForEmergencyPersonWithServiceProvider(FragmentActivity activity, int serviceProviderTypeID, int serviceProviderID) {
        if(activity == null)
            return;

        setServiceProviderDetails(activity, serviceProviderTypeID, serviceProviderID);

        HashMap<String, String> params = new HashMap<>();
        params.put("type_id", String.valueOf(MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID));
        params.put("service_provider_id", String.valueOf(MainActivity.sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID));
        // Log analytics event
        AnalyticsHelper.getInstance().logEvent(activity, "CLICK_EMERGENCY_DYNAMIC_BUTTON", params);

        checkForEmergencyPerson(activity);
    }

    /**
     * Same state setup and analytics event as checkForEmergencyPersonWithServiceProvider, but with
     * no prompt: the callback continues the flow, and any exception from it is logged rather than
     * propagated. With a null callback only the state and the event are recorded.
     */
    public void activateEmergencyWithServiceProvider(Context context, int serviceProviderTypeID, int serviceProviderID, ThirdPartyEmergencyCallback thirdPartyEmergencyCallback) {
        setServiceProviderDetails(context, serviceProviderTypeID, serviceProviderID);

        HashMap<String, String> params = new HashMap<>();
        params.put("type_id", String.valueOf(MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID));
        params.put("service_provider_id", String.valueOf(MainActivity.sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID));
        // Log analytics event
        AnalyticsHelper.getInstance().logEvent(context, "CLICK_EMERGENCY_DYNAMIC_BUTTON", params);

        if(thirdPartyEmergencyCallback != null) {
            try {
                thirdPartyEmergencyCallback.onActivateEmergency();
            }catch (Exception e) {
                Logger.e(TAG, "Could not activate emergency.", e);
            }
        }
    }

    public interface ThirdPartyEmergencyCallback {
        void onActivateEmergency();
    }
}
