/*
 * Runs queued server requests on the IntentService worker thread and turns each server reply into
 * saved preferences, manager callbacks or local broadcasts. onHandleIntent maps an intent action
 * and its extras to one ServiceCalls request, and every handler passes this service as the
 * response callback, so each reply comes back through parse, which picks a parse method by the
 * reply's service name. The parse methods check the success flag and store results through a
 * shared SharedPrefsManager, the AlertManager or JourneyManager singletons, or the ServiceProvider
 * store. They report to screens with a local broadcast carrying a status code of 0, 1 or 2 and a
 * message. Some replies start further requests: a sync-version mismatch or a successful country
 * change asks for the full sync data, and a newer service-provider version fetches the provider
 * list.
 */
package za.co.melrilor.sos.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.models.ServiceProvider;
import za.co.melrilor.sos.tools.Alert;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PermissionManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;

/**
 * We create a separate service here that does the API work and so on.
 * In the class doing the work, for example, the activity that calls an API.
 *
 * USAGE
 * 1. Add the method to handle the intent (in onHandleIntent)
 * 2. Add the method to do the parsing in the method that parses
 *      (remember to consider the response status, parse the response and then update the views)
 * 3. Add a method that notify the object that called the service (intent with resource id)
 * 4. Register the method that notifies the object that called the service (remember to unregister again)
 */
public class SyncEngine extends IntentService implements ServerCaller.ServerResponseCallback {

    /**
     * Log tag passed to every Logger call in this class.
     */
    static final String TAG = "SyncEngine";
    // IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
    public static final String ACTION_FOO = "za.co.melrilor.sos.services.action.FOO";
    public static final String ACTION_BAZ = "za.co.melrilor.sos.services.action.BAZ";
    /**
     * Intent actions that onHandleIntent dispatches on; each SYNCENGINE_SYNC_ value selects one
     * handler, and so one server request.
     */
    public static final String SYNCENGINE_SYNC_DYNAMIC_BUTTONS = "SYNCENGINE_SYNC_DYNAMIC_BUTTONS";
    public static final String SYNCENGINE_SYNC_APP_VERSION = "SYNCENGINE_SYNC_APP_VERSION";
    public static final String SYNCENGINE_SYNC_GET_SYNC_VERSION = "SYNCENGINE_SYNC_GET_SYNC_VERSION";
    public static final String SYNCENGINE_SYNC_DATA = "SYNCENGINE_SYNC_DATA";
    public static final String SYNCENGINE_SYNC_SERVICE_PROVIDERS_VERSION = "SYNCENGINE_SYNC_SERVICE_PROVIDERS_VERSION";
    public static final String SYNCENGINE_SYNC_EMERGENCY_CONTACTS = "SYNCENGINE_SYNC_EMERGENCY_CONTACTS";

    public static final String SYNCENGINE_SYNC_SOS_SERVICE_PROVIDERS = "SYNCENGINE_SYNC_SOS_SERVICE_PROVIDERS";
    public static final String SYNCENGINE_SYNC_CLEAR_EMERGENCY = "SYNCENGINE_SYNC_CLEAR_EMERGENCY";

    //<editor-fold desc="Activate Emergency">
    public static final String SYNCENGINE_SYNC_ACTIVATE_EMERGENCY = "SYNCENGINE_SYNC_ACTIVATE_EMERGENCY";
    //</editor-fold>


    public static final String SYNCENGINE_SYNC_SET_COUNTRY_CODE = "SYNCENGINE_SYNC_SET_COUNTRY_CODE";
    /**
     * String extra for SYNCENGINE_SYNC_SET_COUNTRY_CODE; if the sender leaves it out,
     * setUserCurrentCountry receives null.
     */
    public static final String SYNCENGINE_PARAM_COUNTRY_CODE = "SYNCENGINE_PARAM_COUNTRY_CODE";
    public static final String SYNCENGINE_SYNC_CHECK_JOURNEY_EMERGENCY = "SYNCENGINE_SYNC_CHECK_JOURNEY_EMERGENCY";
    /**
     * Boolean extra for the journey emergency check; it reads as false when absent.
     */
    public static final String SYNCENGINE_PARAM_JOUNEY_FORCEOVERDUE = "SYNCENGINE_PARAM_JOUNEY_FORCEOVERDUE";
    /**
     * Int extra holding the journey id, read by both the journey check and the stop-journey
     * actions; it reads as 0 when absent.
     */
    public static final String SYNCENGINE_PARAM_JOUNEY_ID = "SYNCENGINE_PARAM_JOUNEY_ID";
    /**
     * Int extra naming the emergency to clear; it reads as 0 when absent.
     */
    public static final String SYNCENGINE_PARAM_EMERGENCY_ID= "SYNCENGINE_PARAM_EMERGENCY_ID";
    /**
     * String extra with the resolution text sent when clearing an emergency; it is null when
     * absent.
     */
    public static final String SYNCENGINE_PARAM_RESOLUTION = "SYNCENGINE_PARAM_RESOLUTION";

    /**
     * One static SharedPrefsManager instance, shared by every SyncEngine instance; it holds the
     * sync version, profile id and saved lists that later replies compare against.
     */
    private static SharedPrefsManager prefsMan = new SharedPrefsManager();

    //<editor-fold desc="Start/End Journey">
    public static final String SYNCENGINE_SYNC_START_JOURNEY = "SYNCENGINE_SYNC_START_JOURNEY";
    /**
     * Planned duration is carried as a String and passed unparsed to ServiceCalls.startJourney.
     */
    public static final String SYNCENGINE_PARAM_PLANNED_DURATION = "SYNCENGINE_PARAM_PLANNED_DURATION";
    /**
     * Stopping a journey needs only the journey id extra.
     */
    public static final String SYNCENGINE_SYNC_STOP_JOURNEY = "SYNCENGINE_SYNC_STOP_JOURNEY";
    //</editor-fold>

    //<editor-fold desc="Local Broadcast">
    public static final String SYNCENGINE_ONPARSE_SERVICE_GET_APP_VERSION = "SYNCENGINE_ONPARSE_SERVICE_GET_APP_VERSION";

    //<editor-fold desc="Notifications">
    public static final String SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA = "SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA";
    /**
     * Broadcast actions sent by the Notify methods at the end of the class. A screen hears a
     * result only if it registers a LocalBroadcastManager receiver for the exact action string,
     * and it then reads the "status" and "message" extras.
     */
    public static final String SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS = "SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS";
    public static final String SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION = "SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION";
    public static final String SYNCENGINE_ONPARSE_SERVICE_ACTIVATE_EMERGENCY = "SYNCENGINE_ONPARSE_SERVICE_ACTIVATE_EMERGENCY";
    public static final String SYNCENGINE_ONPARSE_SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS = "SYNCENGINE_ONPARSE_SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS";
    public static final String SYNCENGINE_ONPARSE_SERVICE_SET_USER_CURRENT_COUNTRY = "SYNCENGINE_ONPARSE_SERVICE_SET_USER_CURRENT_COUNTRY";
    public static final String SYNCENGINE_ONPARSE_GET_SOS_SERVICE_PROVIDERS = "SYNCENGINE_ONPARSE_GET_SOS_SERVICE_PROVIDERS";
    public static final String SYNCENGINE_ONPARSE_CLEAR_EMERGENCY= "SYNCENGINE_ONPARSE_CLEAR_EMERGENCY";

    public static final String SYNCENGINE_ONPARSE_SHOW_ALERT = "SYNCENGINE_ONPARSE_SHOW_ALERT";
    //</editor-fold>

    //<editor-fold desc="Parameters">
    public static final String SYNCENGINE_PARAM_INT_SERVICE_TYPE = "SYNCENGINE_PARAM_INT_SERVICE_TYPE";
    /**
     * Int extra with the service provider id for an activation request; it reads as 0 when absent.
     */
    public static final String SYNCENGINE_PARAM_INT_SP_ID = "SYNCENGINE_PARAM_INT_SP_ID";
    /**
     * The event type, event source and entity extras are read as Strings and are null when absent;
     * the entity also narrows the SOS service provider request.
     */
    public static final String SYNCENGINE_PARAM_EVENT_TYPE = "SYNCENGINE_PARAM_EVENT_TYPE";
    public static final String SYNCENGINE_PARAM_EVENT_SOURCE = "SYNCENGINE_PARAM_EVENT_SOURCE";
    public static final String SYNCENGINE_PARAM_ENTITY = "SYNCENGINE_PARAM_ENTITY";

    public static final String SYNCENGINE_PARAM_FLT_COURSE = "SYNCENGINE_PARAM_FLT_COURSE";
    public static final String SYNCENGINE_PARAM_DBL_SPEED = "SYNCENGINE_PARAM_DBL_SPEED";
    public static final String SYNCENGINE_PARAM_DEVICE_TIME = "SYNCENGINE_PARAM_DEVICE_TIME";
    //</editor-fold>

    //</editor-fold>

    public static final String SYNCENGINE_PARAM_BATCH_CODE = "SYNCENGINE_PARAM_BATCH_CODE";

    public static final String EXTRA_PARAM1 = "za.co.melrilor.sos.services.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "za.co.melrilor.sos.services.extra.PARAM2";


    // result status codes
    public static final int SYNCENGINE_STATUS_PASS = 0;
    /**
     * Status codes put in the "status" extra of each broadcast: 0 when the reply was handled, 1
     * when the server reported failure, and 2 when reading or saving the reply threw.
     */
    public static final int SYNCENGINE_STATUS_FAIL = 1;
    public static final int SYNCENGINE_STATUS_EXCEPTION = 2;


    // entry point for the service
    public SyncEngine() {
        // IntentService takes this name for its worker thread, which runs onHandleIntent one
        // intent at a time.
        super("SyncEngine");
    }


    /**
     * Use the intent to start a service using the constants in the intent
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action that matches none of the branches, is ignored without any
        // broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (SYNCENGINE_SYNC_DYNAMIC_BUTTONS.equals(action)) {
                handleActionSyncDynamicButtons();
            } else if (SYNCENGINE_SYNC_APP_VERSION.equals(action)) {
                handleActionSyncAppVersion();
            } else if (SYNCENGINE_SYNC_GET_SYNC_VERSION.equals(action)) {
                handleActionSyncGetSyncVersion();
            } else if (SYNCENGINE_SYNC_DATA.equals(action)) {
                handleActionSyncData();
            } else if (SYNCENGINE_SYNC_SERVICE_PROVIDERS_VERSION.equals(action)) {
                handleActionSyncServiceProvidersVersion();
            }else if (SYNCENGINE_SYNC_SET_COUNTRY_CODE.equals(action)) {
                final String locationCountryCode = intent.getStringExtra(SYNCENGINE_PARAM_COUNTRY_CODE);
                // The country code is not checked here; whatever string or null the sender put in
                // is forwarded.
                handleActionSyncSetCountryCode(locationCountryCode);
            }else if (SYNCENGINE_SYNC_EMERGENCY_CONTACTS.equals(action)) {
                handleActionSyncEmergencyContacts();
            }else if (SYNCENGINE_SYNC_ACTIVATE_EMERGENCY.equals(action)){
                // Int extras default to 0 and String extras to null, so a sender that leaves one
                // out still triggers the request with those values.
                handleActivateAlert(
                        intent.getIntExtra(SYNCENGINE_PARAM_INT_SERVICE_TYPE, 0)
                        , intent.getStringExtra(SYNCENGINE_PARAM_EVENT_TYPE)
                        , intent.getStringExtra(SYNCENGINE_PARAM_EVENT_SOURCE)
                        , intent.getStringExtra(SYNCENGINE_PARAM_ENTITY)
                        , intent.getIntExtra(SYNCENGINE_PARAM_INT_SP_ID, 0)
                );
            }else if (SYNCENGINE_SYNC_SOS_SERVICE_PROVIDERS.equals(action)){
                // The reply comes back as "emergency/providers" and is read by
                // parseGetSosServiceProviders.
                handleSetServiceProviders(
                        intent.getIntExtra(SYNCENGINE_PARAM_INT_SERVICE_TYPE, 0)
                        , intent.getStringExtra(SYNCENGINE_PARAM_ENTITY)
                );
            } else if (SYNCENGINE_SYNC_CLEAR_EMERGENCY.equals(action)){
                // The reply "clear_emergency" goes to parseClearEmergency, and its boolean result
                // is handed to AlertManager.emergencyCleared.
                handleActionClearEmergency(
                        intent.getIntExtra(SYNCENGINE_PARAM_EMERGENCY_ID, 0)
                        , intent.getStringExtra(SYNCENGINE_PARAM_RESOLUTION));
            } else if (SYNCENGINE_SYNC_CHECK_JOURNEY_EMERGENCY.equals(action)){
                // The reply "check_journey_emergency_status" is handed on to JourneyManager by
                // parseCheckJourneyEmergencyStatus.
                handleCheckJourneyEmergency(
                        intent.getIntExtra(SYNCENGINE_PARAM_JOUNEY_ID, 0), intent.getBooleanExtra(SYNCENGINE_PARAM_JOUNEY_FORCEOVERDUE, false)
                );
            } else if (SYNCENGINE_SYNC_START_JOURNEY.equals(action)){
                // The journey type id travels under the SYNCENGINE_PARAM_INT_SERVICE_TYPE key, so
                // senders must use that key, not a journey-specific one.
                handleStartJourney(intent.getStringExtra(SYNCENGINE_PARAM_PLANNED_DURATION),
                        intent.getIntExtra(SYNCENGINE_PARAM_INT_SERVICE_TYPE, 0),
                        intent.getStringExtra(SYNCENGINE_PARAM_BATCH_CODE));
            } else if (SYNCENGINE_SYNC_STOP_JOURNEY.equals(action)) {
                // The reply "end_journey" is read by parseEndJourneyTimer.
                handleStopJourney(
                        intent.getIntExtra(SYNCENGINE_PARAM_JOUNEY_ID, 0)
                );
            }


        }
    }

    //<editor-fold desc="handle services">

    //<editor-fold desc="handleActionSyncDynamicButtons">

    /**
     * Handle action SyncDynamicButtons in the provided background thread
     */
    private void handleActionSyncDynamicButtons() {
        // Each handler below only issues its ServiceCalls request with the SOS application context
        // and this service as callback; any result is handled later in parse.
        ServiceCalls.getDynamicButtons(SOS.getContext(), this);
    }


    //</editor-fold>

    //<editor-fold desc="handleActionSyncAppVersion">

    private void handleActionSyncAppVersion() {
        // The reply "get_app_version" leads to a broadcast only when the server reports success.
        ServiceCalls.getAppVersion(SOS.getContext(), this);
    }
    //</editor-fold>

    //<editor-fold desc="handleActionSyncGetSyncVersion">

    /**
     * Handle action SyncVersion in the provided background thread.
     */
    private void handleActionSyncGetSyncVersion() {
        // The reply may end in a CHECK_SYNC_VERSION broadcast, or it may start getSyncData, whose
        // result arrives as a GET_SYNC_DATA broadcast instead.
        ServiceCalls.checkSyncVersion(SOS.getContext(), this);
    }

    //</editor-fold>

    //<editor-fold desc="handleActionSyncData">

    /**
     * Handle action SyncData in the provided background thread.
     */
    private void handleActionSyncData() {
        // The reply "get_sync_data" refreshes most stored settings in parseGetSyncData, then
        // broadcasts its outcome.
        ServiceCalls.getSyncData(SOS.getContext(), this);
    }

    //</editor-fold>

    //<editor-fold desc="handleActionSyncSyncServiceProvidersVersion">
    private void handleActionSyncServiceProvidersVersion() {
        // The reply comes back under the name "sync_auto_activators_version"; this path sends no
        // broadcast, and failures are only logged.
        ServiceCalls.checkServiceProvidersVersion(SOS.getContext(), this);
    }
    //</editor-fold>

    //<editor-fold desc="handleActionSyncSetCountryCode">


    private void handleActionSyncSetCountryCode(String locationCountryCode) {
        // On success, the reply starts a full getSyncData, so listeners learn of a country change
        // through the GET_SYNC_DATA broadcast.
        ServiceCalls.setUserCurrentCountry(SOS.getContext(), locationCountryCode, this);
    }
    //</editor-fold>

    //<editor-fold desc="handleActionSyncEmergencyContacts">

    private void handleActionSyncEmergencyContacts(){
        ServiceCalls.getEmergencyContacts(SOS.getContext(), this);
    }
    //</editor-fold>

    //<editor-fold desc="ActivateEmergency">

    private void handleActivateAlert(int serviceType, String eventType, String eventSource, String entity, int serviceProviderId) {

        // Get location availability

        String providers_available = LocationUpdateManager.getInstance().getEnabledProviders();

        // The enabled-provider string from LocationUpdateManager is sent as it is; the reply's
        // parse result goes to AlertManager.emergencyActivated.
        ServiceCalls.activateSosEmergencyInBackground(SOS.getContext(),
                serviceType,
                eventType, eventSource, entity,
                serviceProviderId,
                providers_available,
                this);
    }



    //</editor-fold>

    //<editor-fold desc="intent providers">
    private void handleSetServiceProviders(int typeId, String entity)
    {

        // The type id and entity are passed straight through; the resulting list ends up in
        // AlertManager.setServiceProviders.
        ServiceCalls.getSosServiceProviders(SOS.getContext(),
                typeId, entity,
                this);
    }
    //</editor-fold>

    //<editor-fold desc="clear emergency">

    private void handleActionClearEmergency(final int emergency_id, final String resolution){
        // The emergency id and resolution come from the intent with defaults 0 and null.
        ServiceCalls.clearEmergency(SOS.getContext(), emergency_id, resolution, this);
    }
    //</editor-fold>

    //<editor-fold desc="handleCheckJourneyEmergency">
    private void handleCheckJourneyEmergency(int journey_id, boolean forceOverdue) {
        // The forceOverdue flag is forwarded unchanged; the server's status decides what
        // JourneyManager does next.
        ServiceCalls.checkJourneyEmergencyStatus(SOS.getContext(),
                journey_id,
                forceOverdue,
                this);
    }

    //</editor-fold>

    //<editor-fold desc="start journey">
    private void handleStartJourney(String plannedJourneyDurationMins, int journey_type_id, String batchCode) {

        // The current location may be null when no fix exists yet; then the defaults set next are
        // sent.
        Location currentLocation = LocationUpdateManager.getInstance().getCurrentLocation();

        // Without a fix, the request carries latitude and longitude 0 and -1 for speed, heading
        // and the third reading, so the server receives a full set of values either way.
        double latitude = 0d;
        double longitude = 0d;
        double Kmh = -1d;
        float deviceCompassHeading = -1f;
        float altitude = -1f;
        // The device time is taken now, when the request is built, not from the location fix.
        long timestamp = System.currentTimeMillis();

        // A new SimpleDateFormat is made per call and formats in the device's default time zone
        // with a 24-hour clock, such as 14:05:09 for the time part.
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date resultdate = new Date(timestamp);
        String deviceTime = sdf.format(resultdate);

        // The reading for altitude is filled from getAccuracy; the request carries whatever that
        // returns.
        if (currentLocation != null){
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
            // Location speed is in metres per second, and multiplying by 3.6 gives km/h; for
            // example, 10 m/s becomes 36 km/h.
            Kmh = currentLocation.getSpeed()*3.6d;
            deviceCompassHeading = currentLocation.getBearing();
            altitude = currentLocation.getAccuracy();

        }

        // Check if we have location available
        String providers_available = LocationUpdateManager.getInstance().getEnabledProviders();
        // leadingchar is shared by both message strings so that the separator stays right when
        // they are joined later. With GPS and coarse permission missing, the result is "no gps"
        // followed by ", no coarse location permission".
        String leadingchar = "";
        String gpsmessage = "";
        String location_current_apps_permissions = ""; // none
        // This is a substring test on the provider list, so a list such as "gps,network" passes
        // both checks and adds nothing.
        if (!providers_available.contains("gps")){
            // we are not getting GPS data
            gpsmessage += leadingchar + "no gps";
            leadingchar = ", ";
        }

        if (!providers_available.contains("network")){
            // we are not getting location and so on
            gpsmessage += leadingchar + "no network";
            leadingchar = ", ";
        }

        // Permission checks go through PermissionManager, and each missing permission adds one
        // phrase to the permission string.
        if (!PermissionManager.getInstance()
                .hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
            // no coarse location permission
            location_current_apps_permissions += leadingchar + "no coarse location permission";
            leadingchar = ", ";
        }

        if(!PermissionManager.getInstance()
                .hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            location_current_apps_permissions += leadingchar + "no fine location permission";
            leadingchar = ", ";
        }

        // The provider list is replaced by the joined problem text, for example "no network, no
        // fine location permission"; when every check passes, the value sent is empty.
        providers_available = gpsmessage + location_current_apps_permissions;

        // The reply "start_journey" is read by parseStartJourneyTimer, which passes the new
        // journey id to JourneyManager.
        ServiceCalls.startJourney(SOS.getContext(),
                plannedJourneyDurationMins,
                journey_type_id,
                latitude,
                longitude,
                Kmh,
                deviceCompassHeading,
                altitude,
                deviceTime,
                batchCode,
                providers_available,
                this);

    }
    //</editor-fold>

    //<editor-fold desc="stop journey">
    private void handleStopJourney(int journeyId){
        // The server's answer reaches JourneyManager through parseEndJourneyTimer, as a stop, a
        // failure or an exception callback.
        ServiceCalls.endJourney(SOS.getContext(),
                journeyId,
                this);
    }
    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Implementation of parse in inteface">
    @Override
    public void parse(Context contextData, String serviceName, Map<String, Object> mapData) {
        // The checks are independent ifs rather than an else chain, so a name runs every branch it
        // matches. The first eight ignore case; "emergency/providers", "clear_emergency",
        // "start_journey" and "end_journey" must match exactly.
        if (serviceName.equalsIgnoreCase("get_sync_data")) parseGetSyncData(mapData);
        if (serviceName.equalsIgnoreCase("get_dynamic_buttons")) parseGetDynamicButtons(mapData);
        if (serviceName.equalsIgnoreCase("check_sync_version")) parseCheckSyncVersion(mapData);
        if(serviceName.equalsIgnoreCase("sync_auto_activators_version")) parseCheckServiceProvidersVersion(mapData);
        // parseActivateEmergency is static and returns a boolean, which is passed on; this branch
        // sends no broadcast.
        if (serviceName.equalsIgnoreCase("activate_sos_emergency")) { AlertManager.getInstance().emergencyActivated(parseActivateEmergency(mapData)); }
        if (serviceName.equalsIgnoreCase("check_journey_emergency_status")) parseCheckJourneyEmergencyStatus(mapData);
        if (serviceName.equalsIgnoreCase("set_user_current_country")) parseSetUserCurrentCountry(mapData);
        if (serviceName.equalsIgnoreCase("get_app_version")) parseGetAppVersion(mapData);
        if (serviceName.equals("emergency/providers")) parseGetSosServiceProviders(mapData);
        if (serviceName.equals("clear_emergency")) {AlertManager.getInstance().emergencyCleared(parseClearEmergency(mapData)); }

        if (serviceName.equals("start_journey")) parseStartJourneyTimer(mapData);
        if (serviceName.equals("end_journey")) parseEndJourneyTimer(mapData);

    }

    //</editor-fold>

    //region parse Get app version
    private void parseGetAppVersion(Map<String, Object> mapData) {
        // A failed reply is only logged here, and no broadcast goes out, so listeners hear nothing
        // in that case.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");
                // Get app version code from Prefs
                int appVersionCode = SharedPrefsManager.getAppVersionCode(this);

                // Get NEW app version code from service
                int newAppVersionCode = ServiceParser.castObjectToInteger(mapData.get("version"));
                // String.valueOf turns a missing "message" into the text "null", not a null extra.
                String newAppVersionMessage = String.valueOf(mapData.get("message"));

                // if prefs doesn't contain the code, get the current version,
                // save it and notify UI. If it does contain the code,
                // just notify UI with both codes.
                if (appVersionCode == -1) {
                    // -1 marks that no version code is stored yet. The installed code is read
                    // once, saved, and from then on the stored value is reported.
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                        appVersionCode = pInfo.versionCode;
                        SharedPrefsManager.setAppVersionCode(this, appVersionCode);
                        NotifyParseAppVersion(appVersionCode, newAppVersionCode, newAppVersionMessage, SYNCENGINE_STATUS_PASS);
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package lookup fails, nothing is saved and no broadcast is sent.
                        Logger.e(TAG, ">>> Couldn't find app version name.", e);
                    }
                } else {
                    NotifyParseAppVersion(appVersionCode, newAppVersionCode, newAppVersionMessage, SYNCENGINE_STATUS_PASS);
                }
            } else {
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);
                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
        }
    }
    //endregion

    //region parse Get Sync Data
    public void parseGetSyncData(Map<String, Object> mapData) {
        // These start empty but are replaced by the server's lists; a missing key leaves null in
        // them.
        ArrayList<HashMap<String, Object>> sosList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> fnmList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> journeyList = new ArrayList<>();


        // The first step checks the success flag only. Failure or a thrown error broadcasts FAIL
        // or EXCEPTION and returns before anything is stored.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                // continue parsing
            } else {
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);
                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);
                // need to handle the form validation problem here (902)
                if (code == 902) {
                    // For error code 902, the server's message is replaced by the validation
                    // errors joined with a newline and a space; errors "a" and "b" give "a\n b".
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }
                NotifyParseSyncData(SYNCENGINE_STATUS_FAIL, message);

                // exit prematurely
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseSyncData(SYNCENGINE_STATUS_EXCEPTION, "");

            // exit prematurely
            return;
        }

        // The second step reads and stores every setting. If anything throws midway, EXCEPTION is
        // broadcast, and values saved before that point stay saved.
        try {
            // get latest sync version code from server
            int serverSyncVersion = ServiceParser.castObjectToInteger(mapData.get("sync_version"));
            // save the server sync version to prefs
            prefsMan.setSyncVersion(SOS.getContext(), serverSyncVersion);
            Logger.d(TAG, "parseGetSyncData: serverSyncVersion" + Integer.toString(serverSyncVersion));

            // The stored profile id and sync version are what parseCheckSyncVersion compares later
            // to decide whether a full sync is needed.
            int profileId = ServiceParser.castObjectToInteger(mapData.get("profile_id"));
            prefsMan.setProfileId(SOS.getContext(), profileId);
            Logger.d(TAG, "parseGetSyncData: profileId" + Integer.toString(profileId));

            //<editor-fold desc="sos fnm journey">

            // sos_list: array
            sosList = (ArrayList<HashMap<String, Object>>)mapData.get("sos_list");
            // fnm_list: array
            fnmList = (ArrayList<HashMap<String, Object>>)mapData.get("fnm_list");
            // journey_list
            journeyList= (ArrayList<HashMap<String, Object>>)mapData.get("journey_list");

            //</editor-fold>

            //<editor-fold desc="save sos fnm contacts journeys">

            //<editor-fold desc="save sos, fnmm, and journey">
            prefsMan.setSharedPrefsObject(this, "sos_list",
                    sosList, "SOS");

            // Each list is saved under its own key and domain; the lists are cast without checks,
            // so their element types are only trusted, not tested.
            prefsMan.setSharedPrefsObject(this, "fnm_list",
                    fnmList, "FNM");

            prefsMan.setSharedPrefsObject(this, "journey_list",
                    journeyList, "JOURNEY");

            //</editor-fold>

            //<editor-fold desc="save supported countries">

            // supported_countries: array
            ArrayList<HashMap<String, String>> supportedCountries
                    = (ArrayList<HashMap<String, String>>)mapData.get("supported_countries");

            // the list is stored as a map inside a list
            ArrayList<HashMap<String, Object>> arrayObjectList = new ArrayList<>();
            // Supported countries are stored wrapped, as a one-element list whose map holds the
            // country list under "supported_countries".
            HashMap<String, Object> objectList = new HashMap<>();
            objectList.put("supported_countries", supportedCountries);
            arrayObjectList.add(objectList);

            // save the list to prefs
            prefsMan.setSharedPrefsObject(this, "key_supported_countries",
                    arrayObjectList, "domain_supported_countries");

            //</editor-fold>

            //<editor-fold desc="Save country">
            String currentCountry = String.valueOf(mapData.get("current_country"));
            // A missing "current_country" is stored as the text "null", because of String.valueOf.
            prefsMan.setCurrentCountry(this, currentCountry);
            //</editor-fold>

            //<editor-fold desc="settings">

            if(mapData.get("continuous_emergency_tracking") != null
                    && mapData.get("emergency_tracking_interval") != null
                    && mapData.get("emergency_tracking_duration") != null) {

                // Emergency tracking is updated only when all three keys are present. Otherwise
                // the previously stored setting is left alone.
                long isTrackUser = AppConstants.default_emergency_tracking_interval_seconds;
                long trackUserDurationMinutes = AppConstants.default_emergency_tracking_duration_minutes;
                boolean enabled = false;
                // Any flag value other than 1 stores tracking as disabled with the AppConstants
                // defaults. For example, flag 1, interval 30 and duration 10 store enabled, 30
                // seconds and 10 minutes.
                if(ServiceParser.castObjectToInteger(mapData.get("continuous_emergency_tracking")) == 1)
                {
                    enabled = true;
                    // interval in seconds
                    isTrackUser = ServiceParser.castObjectToLong(mapData.get("emergency_tracking_interval"));
                    // duration is in minutes
                    trackUserDurationMinutes = ServiceParser.castObjectToLong(mapData.get("emergency_tracking_duration"));
                }
                prefsMan.setEmergencyStateTrackUser(this, enabled, isTrackUser, trackUserDurationMinutes);
            }



            // Continuous user track
            if(mapData.get("continuous_user_tracking") != null && mapData.get("user_tracking_interval") != null) {
                // Continuous user tracking needs both keys present; a flag other than 1 stores
                // disabled with a period of 0.
                boolean enableContinuousUserTracking = false;
                long periodContinuousUserTracking = 0;
                if(ServiceParser.castObjectToInteger(mapData.get("continuous_user_tracking")) == 1)
                {
                    enableContinuousUserTracking = true;
                    periodContinuousUserTracking = ServiceParser.castObjectToLong(mapData.get("user_tracking_interval"));
                }
                prefsMan.setUserTracking(this, enableContinuousUserTracking, periodContinuousUserTracking);
            }



            // The automatic-emergency details go into AlertManager's fields first, and those same
            // fields are then persisted, so memory and prefs hold the same values. A voicecall
            // value of 1 means true.
            AlertManager.getInstance().AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID = ServiceParser.castObjectToInteger(mapData.get("default_auto_service_provider_id"));
            AlertManager.getInstance().AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(mapData.get("default_auto_service_provider_type_id"));
            AlertManager.getInstance().AUTOMATIC_EMERGENCY_PROVIDER_NUMBER = (String) mapData.get("default_auto_service_provider_number");
            AlertManager.getInstance().AUTOMATIC_EMERGENCY_VOICECALL = ServiceParser.castObjectToInteger(mapData.get("default_auto_service_provider_voicecall")) == 1;
            // save to prefs
            prefsMan.setAutomaticEmergencyDetails(this,
                    AlertManager.getInstance().AUTOMATIC_EMERGENCY_PROVIDER_NUMBER,
                    AlertManager.getInstance().AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID,
                    AlertManager.getInstance().AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID,
                    AlertManager.getInstance().AUTOMATIC_EMERGENCY_VOICECALL);

            // The USSD code is written only when the key exists, so an older stored code survives
            // a reply without it.
            if(mapData.containsKey("ussd_code"))
            {
                prefsMan.setUssdService(this, String.valueOf(mapData.get("ussd_code")));
            }

            //</editor-fold>

            //<editor-fold desc="save the updated at terms">

            String termsUpdatedAt = "";
            // A missing key stores an empty string. A non-String value throws on the cast and ends
            // in an EXCEPTION broadcast.
            if (mapData.containsKey("terms_updated_at")) {
                termsUpdatedAt = (String) mapData.get("terms_updated_at");
            }
            Logger.d(TAG, "getSyncDetails: termsUpdatedAt=" + termsUpdatedAt);
            SharedPrefsManager.setTermsUpdatedAt(getApplicationContext(), termsUpdatedAt);
            //</editor-fold>

            // ready to load the main form
            Logger.d(TAG, "Load the UI with the latest app content");

        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseSyncData(SYNCENGINE_STATUS_EXCEPTION, "");

            // exit prematurely
            return;
        }

        // PASS is broadcast only after every save above has completed.
        try {
            // notify success
            NotifyParseSyncData(SYNCENGINE_STATUS_PASS, "");
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseSyncData(SYNCENGINE_STATUS_EXCEPTION, "");
        }
    }
    //endregion

    //region parse Get Dynamic Buttons
    public void parseGetDynamicButtons(Map<String, Object> mapData) {
        // Replies are split into the fnm and sos button lists, saved, and announced only when
        // something changed.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {

                //<editor-fold desc="save the buttons">

                // {dynamic_buttons: [{id: integer, etc...}, {}, {},...]}
                ArrayList<HashMap<String, Object>> allButtons =
                        (ArrayList<HashMap<String, Object>>)mapData.get("dynamic_buttons");

                // The fnm and sos lists to populate
                ArrayList<HashMap<String, Object>> listFnm = new ArrayList<>();
                ArrayList<HashMap<String, Object>> listSos = new ArrayList<>();

                // loop through the mapData and add the fnm and sos lists
                for (HashMap<String, Object> btn: allButtons) {
                    // fnm
                    int fnm = ServiceParser.castObjectToInteger(btn.get("fnm"));
                    // A button flagged with both fnm 1 and sos 1 is added to both lists.
                    if (fnm == 1) {
                        listFnm.add(btn);
                    }
                    // sos
                    int sos = ServiceParser.castObjectToInteger(btn.get("sos"));
                    if (sos == 1) {
                        listSos.add(btn);
                    }
                }

                // load saved lists to do comparison
                ArrayList<HashMap<String, Object>> prevSos =
                        SharedPrefsManager.getSharedPrefsObject(
                                this, "key_dynamic_buttons_sos", "domain_dynamic_buttons_sos");
                // Saved lists are compared with List.equals, which checks order and each map's
                // entries, so a reordered reply counts as a change.
                ArrayList<HashMap<String, Object>>  prevFnm =
                        SharedPrefsManager.getSharedPrefsObject(
                                this, "key_dynamic_buttons_fnm", "domain_dynamic_buttons_fnm");

                // only continue if we have data to compare
                if (prevSos != null && prevFnm != null) {
                    // check to see if the dynamic buttons have changed
                    if (!prevSos.equals(listSos) || !prevFnm.equals(listFnm)) {
                        // save the new buttons
                        prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_sos",
                                listSos, "domain_dynamic_buttons_sos");
                        // A changed set is saved and announced with PASS; an unchanged set gets no
                        // broadcast at all.
                        prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_fnm",
                                listFnm, "domain_dynamic_buttons_fnm");

                        // notify UI
                        NotifyParseDynamicButtons(SYNCENGINE_STATUS_PASS, "");
                    }
                    // otherwise the two sources match - so, do nothing
                } else {
                    // the previous lists don't exist yet - so, we can save
                    prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_sos",
                            listSos, "domain_dynamic_buttons_sos");
                    // If either saved list is missing, both are written and PASS is sent, so the
                    // first sync always notifies listeners.
                    prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_fnm",
                            listFnm, "domain_dynamic_buttons_fnm");

                    // notify UI
                    NotifyParseDynamicButtons(SYNCENGINE_STATUS_PASS, "");
                }

                //</editor-fold>

            } else {

                // Failure broadcasts FAIL with the server message, or with the joined validation
                // errors when the code is 902.
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);
                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);

                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }

                // notify failure to UI
                NotifyParseDynamicButtons(SYNCENGINE_STATUS_FAIL, message);
            }
        } catch (Exception e) {
            // A missing "dynamic_buttons" list makes the loop throw, and it lands here as an
            // EXCEPTION broadcast.
            Logger.e(TAG, "Parsing problem.", e);

            // notify failure due to exception
            NotifyParseDynamicButtons(SYNCENGINE_STATUS_EXCEPTION, "");
        }
    }
    //endregion

    //region parse Check Sync Version
    public void parseCheckSyncVersion(Map<String, Object> mapData) {
        // PASS is broadcast only when both the profile id and the sync version match the stored
        // values. Any mismatch starts getSyncData instead.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");
                // get latest sync version code from server
                // first check profile id
                int serverProfileId = ServiceParser.castObjectToInteger(mapData.get("profile_id"));
                // get saved profile id
                int savedProfileId = prefsMan.getProfileId(SOS.getContext());
                // compare
                if (savedProfileId == serverProfileId) {
                    // When the profile ids match, the server's sync version is compared with the
                    // value that parseGetSyncData last stored.
                    Logger.d(TAG, "Sync -> profile ids matched " + Integer.toString(serverProfileId));
                    // now check to see if there have been any updates to the sync values
                    // get server value
                    int serverSyncVersion = ServiceParser.castObjectToInteger(mapData.get("sync_version"));
                    // compare
                    if (prefsMan.getSyncVersion(SOS.getContext()) == serverSyncVersion) {
                        // success
                        NotifyParseSyncVersion(SYNCENGINE_STATUS_PASS, "");
                    } else {
                        // On a sync-version mismatch, no CHECK_SYNC_VERSION broadcast is sent;
                        // listeners must wait for the GET_SYNC_DATA broadcast that follows.
                        Logger.d(TAG, "Sync -> profile ids did not match serverSyncVersion=" + Integer.toString(serverSyncVersion)
                                +", shared prefs sync version=" + Integer.toString(prefsMan.getSyncVersion(SOS.getContext())));
                        // get the sync details and then continue on
                        ServiceCalls.getSyncData(SOS.getContext(), this);
                    }
                } else {
                    // the server profile id does not match the saved profile id
                    Logger.d(TAG, "Sync -> profile ids did not match serverProfileVersion=" + Integer.toString(serverProfileId)
                            +", shared prefs profile version=" + Integer.toString(prefsMan.getProfileId(SOS.getContext())));
                    // get the sync details and then continue on
                    ServiceCalls.getSyncData(SOS.getContext(), this);
                }
            } else {
                // Failure is reported on the CHECK_SYNC_VERSION channel with status FAIL.
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);
                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);

                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }
                NotifyParseSyncVersion(SYNCENGINE_STATUS_FAIL, message);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseSyncVersion(SYNCENGINE_STATUS_EXCEPTION, "");

        }

    }
    //endregion

    //<editor-fold desc="Check and Get service provider providers (intent locations)">
    public void parseCheckServiceProvidersVersion(Map<String, Object> mapData) {
        // The provider list is fetched only when the server version is higher than the stored one.
        // For example, server 5 and stored 3 fetch, while 3 against 3 does nothing.
        try {
            ServiceParser parser = new ServiceParser();
            boolean success = parser.getSuccess(mapData);
            if (success) {
                //get latest service providers version from server
                int serverVersion = parser.castObjectToInteger(mapData.get("version"));

                int savedVersion = ServiceProvider.getLatestVersion();

                Logger.d(TAG, "parseCheckServiceProvidersVersion: serverVersion=" + serverVersion
                        + "; savedVersion=" + savedVersion);

                // compare
                if(serverVersion > savedVersion) {
                    // This request uses a lambda callback instead of parse, so the reply bypasses
                    // the name dispatch. The captured serverVersion is stamped on every saved row.
                    ServiceCalls.getServiceProvidersData(
                            SOS.getContext(),
                            (contextData, serviceName, data) -> {
                                parseGetServiceProvidersData(data, serverVersion);
                            });
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseCheckServiceProvidersVersion", e);
        }
    }

    /**
     * A null list leaves the stored providers untouched.
     */
    public void parseGetServiceProvidersData(ArrayList<Map<String, Object>> listData, final int newVersion) {

        // returns array of service providers facilities
        if(listData != null) {
            try {
                // Rows are built in full first, and the store is cleared only after the loop;
                // clearList still runs when no row parsed, and addOrUpdateAll then receives an
                // empty list.
                ArrayList<ServiceProvider> serviceProviders = new ArrayList<>();
                // loop through them. each service provider facility looks like:
                // {
                // "id": 2,
                // "service_provider_id": 1,
                // "type_id": 2,
                // "name": "string",
                // "telephone": "string"
                //}
                for (Map<String, Object> listItem: listData) {
                    // Each row has its own try, so one bad row is logged and skipped while the
                    // others are kept.
                    try {
                        // parse the fields
                        int ServiceProviderFacilityId, serviceProviderId, typeId;
                        String name, telephone;

                        ServiceProviderFacilityId = ServiceParser.castObjectToInteger(listItem.get("id"));
                        serviceProviderId = ServiceParser.castObjectToInteger(listItem.get("service_provider_id"));
                        typeId = ServiceParser.castObjectToInteger(listItem.get("type_id"));
                        name = (String) listItem.get("name");
                        telephone = (String) listItem.get("telephone");

                        // save to the database
                        ServiceProvider serviceProvider = new ServiceProvider();
                        serviceProvider.setId(ServiceProviderFacilityId);
                        serviceProvider.setServiceProviderId(serviceProviderId);
                        serviceProvider.setTypeId(typeId);
                        serviceProvider.setName(name);
                        serviceProvider.setTelephone(telephone);
                        // All rows from one fetch share newVersion, which
                        // ServiceProvider.getLatestVersion reads on the next version check.
                        serviceProvider.setVersion(newVersion);
                        serviceProvider.setTimestamp(System.currentTimeMillis());

                        // add to list
                        serviceProviders.add(serviceProvider);
                    } catch (Exception e) {
                        Logger.e(TAG, "ServiceProvider parsing", e);
                    }
                }

                // clear the list prior to making insertions or updates
                ServiceProvider.clearList();

                // update or insert the Service Providers
                ServiceProvider.addOrUpdateAll(serviceProviders);

            } catch (Exception e) {
                Logger.e(TAG, "parseGetServiceProvidersData", e);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Parse activted alert">
    public static boolean parseActivateEmergency(Map<String, Object> mapData) {
        // Returns true only if a current alert exists, the server reports success, and the
        // emergency id is above 0.
        Alert a = AlertManager.getInstance().getCurrentAlert();
        AlertManager am = AlertManager.getInstance();
        boolean result = false;
        if (a != null) {
            try {
                boolean success = ServiceParser.getSuccess(mapData);
                if (success) {

                    // get the emergency id
                    a.EMERGENCY_ID = ServiceParser.castObjectToInteger(mapData.get("emergency_id"));

                    // check the ID
                    if (a.EMERGENCY_ID > 0) {

                        // record the time we captured the emergency
                        a.EMERGENCY_START_TIME = System.currentTimeMillis();

                        // EMERGENCY_ID is already written by this point. If EVENT_TYPE is null,
                        // the call throws, the catch logs it, and the method returns false.
                        if (!a.EVENT_TYPE.equalsIgnoreCase("emergency_dynamic")) {
                            a.DYNAMIC_BUTTON_EMERGENCY_ID = 0;
                        }

                        // get emergency/navigation URLs
                        am.emergencyUrl = (String) mapData.get("emergency_url");
                        // The emergency and navigation URLs are stored on the AlertManager
                        // singleton, not on the alert itself.
                        am.navigationUrl = (String) mapData.get("navigation_url");

                        // success
                        result = true;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Did not create an emergency - parsing problem", e);
            }
        }

        // false is also returned when no alert is current, and no request result is recorded then.
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="Parse journey status">
    public void parseCheckJourneyEmergencyStatus(Map<String, Object> mapData) {
        // Success hands the status and the three ids to JourneyManager.onJourneyEmergencyCheck.
        // Failure and exceptions use its separate fail and exception callbacks.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");

                //<editor-fold desc="parsing">

                String status = (String)mapData.get("status");
                // The ids are cast to int and then boxed.
                Integer emergency_id = ServiceParser.castObjectToInteger(mapData.get("emergency_id"));
                Integer journey_id = ServiceParser.castObjectToInteger(mapData.get("journey_id"));
                Integer journey_type_id = ServiceParser.castObjectToInteger(mapData.get("journey_type_id"));

                //</editor-fold>

                JourneyManager.getInstance().onJourneyEmergencyCheck(status, emergency_id, journey_id, journey_type_id);

            } else {

                Logger.e(TAG, "Service call: check_journey_emergency_status was unsuccessful");

                // This is the only sender of the journey-status broadcast, and its message is the
                // current journey id as text. A null currentJourney throws here and goes to the
                // exception callback instead of the fail callback.
                NotifyParseCheckJourneyEmergencyStatus(SYNCENGINE_STATUS_PASS, String.valueOf(JourneyManager.getInstance().currentJourney.JOURNEY_ID));
                JourneyManager.getInstance().onJourneyEmergencyCheckFail("");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            JourneyManager.getInstance().onJourneyEmergencyCheckException("");
        }
    }

    //</editor-fold>

    //region parse Set User Current Country
    public void parseSetUserCurrentCountry(Map<String, Object> mapData) {
        // Success sends no broadcast of its own and starts a full getSyncData instead.
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");
                // get all the content
                ServiceCalls.getSyncData(SOS.getContext(), this);
            } else {
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);
                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);

                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }
                NotifyParseSetUserCurrentCountry(SYNCENGINE_STATUS_FAIL, message);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseSetUserCurrentCountry(SYNCENGINE_STATUS_EXCEPTION, "");

        }

    }
    //endregion

    //<editor-fold desc="Get Service providers agents (intents)">
    public void parseGetSosServiceProviders(Map<String, Object> mapData) {
        // A successful reply still counts as failure when it lacks "service_providers".
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");

                //<editor-fold desc="parse the providers">

                // {"service_providers":[{
                // "id":"integer",
                // "service_provider_id": "integer",
                // "type_id":"integer",
                // "name":"string","
                // telephone":"string","latitude":"string","longitude":"string",
                // "distance":"integer",
                // "unit":"string"}]}

                ArrayList<HashMap<String,Object>> providersList = (ArrayList<HashMap<String,Object>>)mapData.get("service_providers");

                // The list is passed on before the null check, so AlertManager also receives null
                // when the key is missing.
                AlertManager.getInstance().setServiceProviders(providersList);

                if(providersList != null)
                {
                    NotifyParseGetServiceProviders(SYNCENGINE_STATUS_PASS, "");
                } else
                {
                    // The error code and message come from a reply whose success flag was true, so
                    // they reflect whatever it contains.
                    int code = ServiceParser.getErrorCode(mapData);
                    String message = ServiceParser.getErrorMessage(mapData);

                    if(code == 902)
                    {
                        message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    }

                    NotifyParseGetServiceProviders(SYNCENGINE_STATUS_FAIL, message);

                }




                //</editor-fold>

            } else {
                // The server's failure reply is broadcast as FAIL, with validation errors joined
                // when the code is 902.
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);

                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);
                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }

                NotifyParseGetServiceProviders(SYNCENGINE_STATUS_FAIL, message);

            }

        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            NotifyParseGetServiceProviders(SYNCENGINE_STATUS_EXCEPTION, "");

        }
    }
    //</editor-fold>

    //region parse Clear Emergency
    public boolean parseClearEmergency(Map<String, Object> mapData) {
        // The boolean result goes to AlertManager.emergencyCleared in parse; this method sends no
        // broadcast.
        boolean result = false;
        try {
            boolean success = ServiceParser.getSuccess(mapData);
            if (success) {
                Logger.v(TAG, "API call successful.");

                    // With no current alert, the next assignment throws, and the catch returns
                    // false.
                    Alert a = AlertManager.getInstance().getCurrentAlert();

                    // get the timestamp
                    a.EMERGENCY_CLEAR_TIME = (String)mapData.get("cleared_at");

                    // return success
                result = true;


            } else {

                Logger.d(TAG, "Did not clear the emergency.");
            }

        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            Logger.d(TAG, "Did not clear the emergency.");

        }
        // true means the server confirmed success and the clear time was recorded on the alert.
        return result;
    }
    //endregion

    //<editor-fold desc="Start/Stop Journeys">
    public void parseStartJourneyTimer(Map<String, Object> mapData) {

        // JourneyManager gets exactly one of three callbacks: created, failed with a message, or
        // exception.
        try{

            boolean success = ServiceParser.getSuccess(mapData);

            // The journey id is cast straight to int, so it must arrive as an Integer; a Long or
            // Double throws, and the catch reports it through onCreateJourneyException.
            if (success){
                // the jouney was created and started.
                // we have a jouney id to keep track of the journey
                final int journey_id = (int)mapData.get("journey_id");

                // inform the manager
                JourneyManager.getInstance().onCreatedJourney(journey_id);


            } else {

                // The failure message passed to onCreateJourneyFail is the joined validation list
                // when the code is 902.
                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);

                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);
                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }

                JourneyManager.getInstance().onCreateJourneyFail(message);
            }

        }
        catch(Exception e){
            Logger.e(TAG, "Parsing problem.", e);

            JourneyManager.getInstance().onCreateJourneyException();
        }

    }

    /**
     * On success JourneyManager is told the journey stopped; otherwise the server message or the
     * joined validation errors go to OnStopJourneyFail.
     */
    public void parseEndJourneyTimer(Map<String, Object> mapData) {

        try{

            boolean success = ServiceParser.getSuccess(mapData);

            if (success){

                // inform the manager that the journey has been stopped.
                JourneyManager.getInstance().onStoppedJourney();

            } else {

                int code = ServiceParser.getErrorCode(mapData);
                String message = ServiceParser.getErrorMessage(mapData);

                Logger.v(TAG, "API call failed: " + String.valueOf(code) + " - " + message);
                // need to handle the form validation problem here (902)
                if (code == 902) {
                    message = TextUtils.join("\n ", ServiceParser.getValidationErrors(mapData));
                    Logger.v(TAG, "Form validation errors: " + message);
                }

                JourneyManager.getInstance().OnStopJourneyFail(message);

            }

        }
        catch(Exception e){
            Logger.e(TAG, "Parsing problem.", e);

            JourneyManager.getInstance().onStopJourneyException("");
        }

    }
    //</editor-fold>

    //<editor-fold desc="Utilités">

    //region notify Get app Version
    private void NotifyParseAppVersion(int appVersionCode, int serverAppVersionCode, String newAppVersionMessage, int status) {
        // Sent only from parseGetAppVersion's success path, always with PASS, along with the
        // stored and server version codes for the listener to compare.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_GET_APP_VERSION);
        intent.putExtra("status", status);
        intent.putExtra("appVersionCode", appVersionCode);
        intent.putExtra("serverAppVersionCode", serverAppVersionCode);
        intent.putExtra("newAppVersionMessage", newAppVersionMessage);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify Get Sync Data
    private void NotifyParseSyncData(int status, String message) {
        // On PASS and EXCEPTION the message is empty; on FAIL it holds the server or validation
        // text.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify dynamic buttons
    // This is a local BroadCast that will Notify the views
    // the listeners are in all the views. We register/unregister with this Notify
    private void NotifyParseDynamicButtons(int status, String message) {
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify sync version
    private void NotifyParseSyncVersion(int status, String message) {
        // Receivers get PASS only when nothing needs syncing, because mismatches chain into the
        // sync-data request.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify journey status
    private void NotifyParseCheckJourneyEmergencyStatus(int status, String message) {
        // The message carries the current journey id as text, not an error description.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify set current country
    private void NotifyParseSetUserCurrentCountry(int status, String message) {
        // Sent only on failure or exception; success is reported later through the sync-data
        // broadcast.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_SERVICE_SET_USER_CURRENT_COUNTRY);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion

    //region notify Get Service Providers
    // This is a local BroadCast that will Notify the views
    // the listeners are in all the views. We register/unregister with this Notify
    private void NotifyParseGetServiceProviders(int status, String message) {
        // PASS means the provider list was already handed to AlertManager.setServiceProviders, so
        // receivers read it from there.
        Intent intent = new Intent(SYNCENGINE_ONPARSE_GET_SOS_SERVICE_PROVIDERS);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
    }
    //endregion
    //</editor-fold>

}
