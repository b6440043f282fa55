/*
 * Runs one emergency at a time through a state machine that starts, activates and clears it, and
 * persists the state and current alert to shared preferences so they survive an app restart or
 * reboot. Callers start an emergency with activateEmergency or activateJourneyEmergency and end it
 * with clearAlert; server results come back through emergencyActivated and emergencyCleared, which
 * feed PASS or FAIL into nextState. Each transition is reported either to a registered Handler or,
 * when none is set, as a local broadcast. Activation goes through the SyncEngine service, a direct
 * background call, or a USSD event when offline, and can also place a phone call and start
 * breadcrumb tracking.
 */
package za.co.melrilor.sos.tools;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.events.UssdEvent;
import za.co.melrilor.sos.models.EmergencyTrackingData;
import za.co.melrilor.sos.services.AlarmController;
import za.co.melrilor.sos.services.EmergencyBreadcrumbsService;
import za.co.melrilor.sos.services.EmergencyBreadcrumbsServiceManager;
import za.co.melrilor.sos.services.JourneyBreadcrumbsService;
import za.co.melrilor.sos.services.SyncEngine;
import za.co.melrilor.sos.tubes.ConnectionDetector;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;

/**
 * Singleton state machine for an emergency.
 * Call nextState with no arguments to start an emergency from EMERGENCY_NONE;
 * subsequent transitions are driven by calling nextState with the appropriate
 * STATE_RESULT_xxx as the workers complete their tasks.
 * The current state is persisted to shared preferences after each transition.
 */
public class AlertManager {

    static final String TAG = "AlertManager";

    /**
     * Action and extra keys of the local broadcast sent by notifyAlertState when no Handler is
     * registered; both extras carry the int values of the enum, not names.
     */
    public static final String EMERGENCY_STATE_CHANGED = "co.za.mysos.EMERGENCY_STATE_CHANGED";
    public static final String EMERGENCY_STATE_VALUE = "co.za.mysos.EMERGENCY_STATE_VALUE";
    public static final String EMERGENCY_STATE_VALUE_PREVIOUS = "co.za.mysos.EMERGENCY_STATE_VALUE_PREVIOUS";
    /**
     * Result codes passed to nextState and compared with equals, so any other string, including
     * the empty one, takes the "not PASS" or "no match" branch of the current state.
     */
    public static final String STATE_RESULT_PASS = "STATE_RESULT_PASS";
    public static final String STATE_RESULT_FAIL = "STATE_RESULT_FAIL";
    public static final String STATE_RESULT_ABORT = "STATE_RESULT_ABORT";
    public static final String STATE_RESULT_RETRY = "STATE_RESULT_RETRY";

    private static final int MAX_RETRIES_MODAL = 1;
    private static final int MAX_RETRIES_NONMODAL = 5;

    /**
     * The int values, not the ordinals, are what writeCurrentStateToStorage saves and fromInt
     * restores, so changing a value would make previously stored states restore as something else
     * or as EMERGENCY_NONE.
     */
    public enum EmergencyState {
        EMERGENCY_NONE (0),
        EMERGENCY_CALL_START (1),
        EMERGENCY_CALL_PASS (2),
        EMERGENCY_CALL_FAIL (3),
        EMERGENCY_ACTIVATE_START (4),
        EMERGENCY_ACTIVATE_PASS (5),
        EMERGENCY_ACTIVATE_FAIL (6),
        EMERGENCY_ACTIVATED (10),
        EMERGENCY_CLEAR_START (11),
        EMERGENCY_CLEAR_PASS (12),
        EMERGENCY_CLEAR_FAIL (13),
        EMERGENCY_CLEARED (17),
        EMERGENCY_INVALID (9999);

        // These states are considered active even if we are not yet fully activated
        public static final EnumSet<EmergencyState> ACTIVE_OR_PENDING = EnumSet.of(
                EMERGENCY_CALL_START,
                EMERGENCY_CALL_PASS,
                EMERGENCY_CALL_FAIL,
                EMERGENCY_ACTIVATE_START,
                EMERGENCY_ACTIVATE_PASS,
                EMERGENCY_ACTIVATE_FAIL,
                EMERGENCY_ACTIVATED,
                EMERGENCY_CLEAR_START,
                EMERGENCY_CLEAR_PASS,
                EMERGENCY_CLEAR_FAIL,
                EMERGENCY_CLEARED,
                EMERGENCY_INVALID);

        private final int value;

        EmergencyState(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }

        /** Get EmergencyState by int value, or null if none matches */
        public static EmergencyState fromInt(int value) {
            // Linear scan over all constants; for example fromInt(10) returns EMERGENCY_ACTIVATED
            // while fromInt(7) matches nothing and returns null.
            for (EmergencyState state : EmergencyState.values()) {
                if (state.getValue() == value) return state;
            }

            return null;
        }
    }

    /**
     * This constant represents a message subcode for showing a dialog.
     */
    public static final int MSG_SHOW_DIALOG = 1;
    /**
     * Used as the Message what code in notifyAlertState, with MSG_SHOW_DIALOG as arg1.
     */
    public static final int MSG_WHAT = 4609089;

    /**
     * The same id is used to post the activation notification and to cancel an earlier one, so a
     * new notification replaces the previous one.
     */
    private static final int EMERGENCY_NOTIFICATION_ID = 1233;

    /**
     * Created lazily by getInstance; the first creation also restores state from preferences.
     */
    private static AlertManager ourInstance = null;
    /**
     * When non-null, state changes go to this Handler instead of the local broadcast; set by
     * activateEmergency and clearAlert, and cleared by activateJourneyEmergency.
     */
    private Handler messageHandler = null;

    private SharedPrefsManager prefsMan = new SharedPrefsManager();

    /**
     * Held only by the activate and clear entry points; emergencyActivated, emergencyCleared and
     * the connectivity callback call nextState without taking it.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * currentAlert is the alert being handled and is what gets persisted; lastAlert receives a
     * copy of it when clearing completes.
     */
    private Alert currentAlert = new Alert();
    private Alert lastAlert = new Alert();

    /**
     * Activation retry counter and its limit, both reset when an emergency starts from
     * EMERGENCY_NONE.
     */
    private int Retries = 0;
    private int MaxRetries = 0;
    /**
     * Global tracking switch, overwritten from stored tracking values by
     * checkEmergencyTrackingState; it stays true when no values are stored.
     */
    public boolean EMERGENCY_TRACKING = true;

    // current alert state
    EmergencyState currentState = EmergencyState.EMERGENCY_NONE;
    /**
     * The state before the most recent setCurrentState call, sent alongside the current state in
     * every notification.
     */
    EmergencyState previousState = EmergencyState.EMERGENCY_NONE;
    public ArrayList<HashMap<String, Object>> emergencyContactsArray;

    public String emergencyUrl;
    public String navigationUrl;
    public  int AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID;
    public  int    AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID;
    public  String AUTOMATIC_EMERGENCY_PROVIDER_NUMBER;
    public  boolean    AUTOMATIC_EMERGENCY_VOICECALL;
    public ArrayList<HashMap<String,Object>> serviceProviders = new ArrayList<>();

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return getInstance(SOS.getContext());
    }

    /**
     * The context is used only for the first restore; later calls return the existing instance and
     * ignore it.
     */
    public static AlertManager getInstance(Context context) {

        // Application may have been killed and restarted, so must restore state
        if (ourInstance == null) {
            ourInstance = new AlertManager();
            ourInstance.readCurrentStateFromStorage(context);
        }

        return ourInstance;
    }

    /**
     * Saves the current state value together with the alert fields listed; SERVICE_PROVIDER_ID and
     * EMERGENCY_RESOLUTION are not among them.
     */
    private void writeCurrentStateToStorage() {
        prefsMan.setEmergencyState(SOS.getContext(),
                currentState.getValue(),
                currentAlert.EMERGENCY_ID,
                currentAlert.SOS_SERVICE_TYPE_ID,
                currentAlert.EMERGENCY_ENTITY,
                currentAlert.EMERGENCY_EVENT_TYPE,
                currentAlert.EVENT_TYPE,
                currentAlert.DYNAMIC_BUTTON_EMERGENCY_ID,
                currentAlert.EMERGENCY_START_TIME,
                currentAlert.EMERGENCY_SP_NUMBER,
                currentAlert.VOICE_CALL,
                currentAlert.USER_NOTIFIED
        );
    }

    /**
     * Restores the state and alert from preferences and then forces any state other than NONE or
     * ACTIVATED back to NONE with a reset alert, since an in-flight start or clear cannot be
     * resumed after a restart.
     */
    private void readCurrentStateFromStorage(Context context) {
        try
        {
            HashMap<String, Object> s = prefsMan.getEmergencyState(context);
            if(s != null) {
                // An unknown stored value gives null from fromInt, which setCurrentState turns
                // into EMERGENCY_NONE; a missing key fails the Integer unboxing and lands in the
                // catch below.
                setCurrentState(EmergencyState.fromInt((Integer) s.get("emergency_state")));

                currentAlert.EMERGENCY_TRACKING = ((Boolean)s.get("flag_emergency_state_track_user"));
                currentAlert.EMERGENCY_ID = ServiceParser.castObjectToInteger(s.get("emergency_id"));
                currentAlert.SOS_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(s.get("SOS_SERVICE_TYPE_ID"));
                currentAlert.EMERGENCY_ENTITY = (String) s.get("emergency_entity");
                currentAlert.EMERGENCY_EVENT_TYPE = (String) s.get("emergency_event_type");
                currentAlert.EVENT_TYPE = (String) s.get("event_type");
                currentAlert.DYNAMIC_BUTTON_EMERGENCY_ID = ServiceParser.castObjectToInteger(s.get("dynamic_button_emergency_id"));

                currentAlert.EMERGENCY_SP_NUMBER = (String) s.get("service_provider_number");
                currentAlert.VOICE_CALL = (Boolean) s.get("emergency_voice_call");
                currentAlert.USER_NOTIFIED = (Boolean) s.get("emergency_user_notified");
                // The start time is taken from the tracking data store rather than from the
                // preference map.
                currentAlert.EMERGENCY_START_TIME = EmergencyTrackingData.getInstance().getStartTrackingDeviceTime(context);

                //Let's make sure the emergency state is valid and if it isn't None then it should be Activated.
                if(currentState != EmergencyState.EMERGENCY_NONE && currentState != EmergencyState.EMERGENCY_ACTIVATED)
                {
                    setCurrentState(EmergencyState.EMERGENCY_NONE);
                    currentAlert.Reset();
                }
            }
            else
            {
                // Nothing stored means no emergency, so the alert is reset as well.
                setCurrentState(EmergencyState.EMERGENCY_NONE);
                currentAlert.Reset();
            }
        }
        catch (Exception e){
            // Fields assigned before the exception keep their values; the remaining ones keep what
            // they held before.
            Logger.e(TAG, "readCurrentStateFromStorage", e, true);
        }
    }

    public boolean isEmergencyActive() {
        // True only once activation has passed; the starting and clearing states do not count.
        return currentState == EmergencyState.EMERGENCY_ACTIVATED;
    }

    public boolean isEmergencyActiveOrPending() {
        // Every state except EMERGENCY_NONE counts, including failed and clearing states.
        return currentState != EmergencyState.EMERGENCY_NONE;
    }


    // called from OnBootReceiver
    public void setEmergencyStateOnBoot(Context context){
        // Re-reads storage even if the singleton already exists, so the stored state replaces
        // whatever is in memory.
        readCurrentStateFromStorage(context);

        // Tracking restarts only for a fully activated emergency whose stored tracking flag is
        // set; the manager is given a null intent here, unlike the explicit start intent built in
        // startEmergencyBreadcrumbService.
        if(isEmergencyActive() && currentAlert.EMERGENCY_TRACKING) {

            Logger.d(TAG, "Starting CET service from OnBootReceiver");

            EmergencyBreadcrumbsServiceManager.getInstance()
                    .startService(SOS.getContext(), null);
        }
    }

    public EmergencyState getState() {
        return currentState;
    }

    public void startEmergencyTelephoneCall() {
        // launch the phone call to the service provider
        Logger.i(TAG, "startEmergencyTelephoneCall");
        // Permission is checked twice, once through PermissionManager and once directly against
        // the platform; the call is placed only if both pass, otherwise a warning is logged and
        // the method returns normally.
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.CALL_PHONE)) {
            // The number is appended unencoded to a tel: URI; an empty number yields just "tel:".
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + currentAlert.EMERGENCY_SP_NUMBER));
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.i(TAG, "startEmergencyTelephoneCall: tel:" + currentAlert.EMERGENCY_SP_NUMBER);
            if (ActivityCompat.checkSelfPermission(SOS.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Logger.i(TAG, "startEmergencyTelephoneCall: " + "Telephone call start");
                    SOS.getContext().startActivity(call);
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to make emergency call", e, true);
                }
            } else {
                Logger.w(TAG, "startEmergencyTelephoneCall: " + "Call permission not granted.");
            }
        } else {
            Logger.w(TAG, "startEmergencyTelephoneCall: " + "Call permission not granted.");
        }
        Logger.i(TAG, "startEmergencyTelephoneCall complete");
    }

    /**
     * Sends the current alert to the server, either directly when the app is in limited background
     * mode or by starting the SyncEngine service with an activate action. The direct path reports
     * its result straight into emergencyActivated; any exception while dispatching is treated as a
     * failed activation.
     */
    public void handleStateEmergencyActivate() {
        try {
            // Send the emergency alert to the server
            // In limited background operation the service can't be started, so call directly
            if (SOS.isInLimitedBackground()) {
                Logger.d(TAG, "In limited background operation on Android 8.");
                // The enabled location providers are passed along with the alert on the direct
                // path only.
                String providers = LocationUpdateManager.getInstance().getEnabledProviders();

                ServiceCalls.activateSosEmergencyInBackground(
                        SOS.getContext(),
                        currentAlert.SOS_SERVICE_TYPE_ID,
                        currentAlert.EMERGENCY_EVENT_TYPE,
                        currentAlert.EVENT_TYPE,
                        currentAlert.EMERGENCY_ENTITY,
                        currentAlert.SERVICE_PROVIDER_ID,
                        providers,
                        (context, responseString, response) -> {
                            // The callback looks up the singleton afresh and feeds the parsed pass
                            // or fail into emergencyActivated, which acts only if the state is
                            // still EMERGENCY_ACTIVATE_START.
                            AlertManager alertService = AlertManager.getInstance();
                            boolean emergencyPostPass = SyncEngine.parseActivateEmergency(response);
                            alertService.emergencyActivated(emergencyPostPass);
                        });
            } else {

                // Extras carry the same alert fields as the direct call, keyed by the names
                // SyncEngine reads.
                Intent intent = new Intent(SOS.getContext(), za.co.melrilor.sos.services.SyncEngine.class);
                intent.setAction("SYNCENGINE_SYNC_ACTIVATE_EMERGENCY");
                intent.putExtra("SYNCENGINE_PARAM_INT_SERVICE_TYPE", currentAlert.SOS_SERVICE_TYPE_ID);
                intent.putExtra("SYNCENGINE_PARAM_EVENT_TYPE", currentAlert.EMERGENCY_EVENT_TYPE);
                intent.putExtra("SYNCENGINE_PARAM_EVENT_SOURCE", currentAlert.EVENT_TYPE);
                intent.putExtra("SYNCENGINE_PARAM_ENTITY", currentAlert.EMERGENCY_ENTITY);
                intent.putExtra("SYNCENGINE_PARAM_INT_SP_ID", currentAlert.SERVICE_PROVIDER_ID);
                SOS.getContext().startService(intent);
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleStateEmergencyActivate", e, true);
            // Treating a dispatch error as a failed result lets nextState apply its retry or fail
            // handling.
            emergencyActivated(false);
        }
    }

    /**
     * Result handler for activation. It acts only while the state is still
     * EMERGENCY_ACTIVATE_START, so late or duplicate results are ignored apart from the storage
     * write. On success it starts or stops tracking, silences alarms, replaces any earlier
     * emergency notification, posts the activation notification and advances to
     * EMERGENCY_ACTIVATED.
     */
    public void emergencyActivated(boolean StatusPass) {
        //is this still valid?
        if (currentState == EmergencyState.EMERGENCY_ACTIVATE_START) {
            if (StatusPass) {

                // Also check if we are tracking the user or not
                checkEmergencyTrackingState();

                AlarmController alarmController = new AlarmController(SOS.getContext());
                //cancel any sounds
                alarmController.cancelAlarm(0);
                // Cancel any scheduled emergency notification
                try {
                    // Failures while cancelling are swallowed so the state transition below still
                    // happens.
                    NotificationManager notificationManager = (NotificationManager) SOS.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(EMERGENCY_NOTIFICATION_ID);

                } catch (Exception ex){}


                notifyEmergencyActivated();

                // Force ahead to trigger user notification
                nextState(STATE_RESULT_PASS);
            } else {
                nextState(STATE_RESULT_FAIL);
            }
        }
        // Runs even when the result was ignored, rewriting the unchanged state.
        writeCurrentStateToStorage();
    }

    private void notifyEmergencyActivated() {
        String message = "";
        // EMERGENCY_ENTITY must be non-null here; the comparison ignores case, so "Myself" also
        // gets the contacts message.
        if(getInstance().getCurrentAlert().EMERGENCY_ENTITY.equalsIgnoreCase("myself")) {
            message = "An emergency has been activated and your emergency contacts have been notified.";
        }else{
            message = "An emergency has been activated.";
        }
        Notifications.notify(message, "EMERGENCY_ACTIVATED", EMERGENCY_NOTIFICATION_ID, "emergency", "Emergencies");
    }

    /**
     * Asks SyncEngine to clear the emergency on the server using the stored emergency id and
     * resolution; the outcome is expected to arrive through emergencyCleared.
     */
    private void handleStateEmergencyClear() {
        // send "Im OK" to the server
        Intent intent = new Intent(SOS.getContext(), SyncEngine.class);
        intent.setAction("SYNCENGINE_SYNC_CLEAR_EMERGENCY");
        intent.putExtra("SYNCENGINE_PARAM_EMERGENCY_ID", currentAlert.EMERGENCY_ID);
        intent.putExtra("SYNCENGINE_PARAM_RESOLUTION", currentAlert.EMERGENCY_RESOLUTION);
        SOS.getContext().startService(intent);
    }

    /**
     * Result handler for clearing, acting only while the state is EMERGENCY_CLEAR_START. On
     * success it silences alarms, stops any running journey or emergency breadcrumb service,
     * clears journey state for overdue-journey emergencies and advances to EMERGENCY_NONE; on
     * failure it moves to EMERGENCY_CLEAR_FAIL.
     */
    public void emergencyCleared(boolean StatusPass) {
        if (currentState == EmergencyState.EMERGENCY_CLEAR_START) {
            if (StatusPass) {

                // Cancel any sounds
                AlarmController alarmController = new AlarmController(SOS.getContext());
                alarmController.cancelAlarm(0);

                
                // Each service is stopped only if it is reported running, so clearing an untracked
                // emergency does nothing here.
                if(JourneyBreadcrumbsService.isJourneyBreadcrumbsServiceRunning(SOS.getContext()))
                {
                    Logger.d(TAG, "journey tracking ->>>>>>>>>>>>>>>>>>>Ending JourneyBreadcrumbsService service!!!");
                    JourneyManager.getInstance().stopJourneyBreadcrumbService();
                    Logger.d(TAG, "journey tracking ->>>>>>>>>>>>>>>>>>Start service called...to stop the service");
                }

                if(EmergencyBreadcrumbsService.isEmergencyBreadcrumbsServiceRunning(SOS.getContext())) {
                    Logger.d(TAG, ">>>>>>>>>>>>>>>>>>Ending EmergencyBreadcrumbsService!!!");
                    getInstance().stopEmergencyBreadcrumbService();
                    Logger.d(TAG, ">>>>>>>>>>>>>>>>>>Start service called...to stop the service");
                }


                // Only emergencies raised from an overdue journey need the journey manager to
                // clear its own emergency state.
                if("journey_overdue".equals(currentAlert.EVENT_TYPE)) {
                    // handle journey manager here for clearing the automatic journey tracking ..
                    JourneyManager.getInstance().clearJourneyEmergency();
                }

                nextState(STATE_RESULT_PASS);
            } else {
                nextState(STATE_RESULT_FAIL);
            }
        }
        writeCurrentStateToStorage();
    }

    /**
     * The copy must come before the reset, otherwise lastAlert would receive an empty alert.
     */
    public void handleStateEmergencyClearDone() {
        lastAlert.Copy(currentAlert);
        currentAlert.Reset();
        writeCurrentStateToStorage();
    }

    /**
     * The empty result starts an emergency from EMERGENCY_NONE and starts clearing from
     * EMERGENCY_ACTIVATED; in the other states it takes the not-PASS or no-match path.
     */
    public EmergencyState nextState() {
        return nextState("");
    }

    /**
     * Applies one transition based on the current state and the result, runs the work tied to the
     * new state, and always persists the state before returning it. In the initial state the
     * transition happens inside the connectivity callback, so the returned and stored state
     * reflects it only if that callback has already run.
     */
    public EmergencyState nextState(String Result) {

        Logger.d(TAG, "nextState Start: currentState = " + currentState.name() + " result = " + Result);

        switch (currentState) {

            case EMERGENCY_NONE:

                // starting a new alert

                if (Result.equals(AlertManager.STATE_RESULT_ABORT)) {
                    // Cannot abort on initial condition
                    Logger.d(TAG, "Cannot abort EMERGENCY_NONE. Ignoring signal.");
                } else {

                    // Retries
                    Retries = 0;
                    // With MaxRetries of 1, one failed activation is retried once in the
                    // background before giving up.
                    MaxRetries = 1;

                    // If a USSD code is set and there is no Internet connection, use USSD instead of online.
                    final String ussdServiceCode = SharedPrefsManager.getUssdServiceCode(SOS.getContext());

                    Logger.d("BENCHMARK", "isInternetConnectionActive?");
                    // Offline with a USSD code configured sends the emergency by USSD; every other
                    // case, including no code while offline, uses the online activation path.
                    ConnectionDetector.checkInternetConnection(SOS.getContext(), isOnline -> {
                        Logger.d("BENCHMARK", "isInternetConnectionActive? " + ((isOnline) ? "YES" : "NO"));

                        // For example an empty code while offline still goes online, and a set
                        // code while online also goes online.
                        if (!TextUtils.isEmpty(ussdServiceCode) && !isOnline) {
                            // Get string and broadcast it
                            String ussdString = UssdHelper.ussdEmergencyString(SOS.getContext(), ussdServiceCode,
                                    currentAlert.EMERGENCY_ENTITY, currentAlert.SERVICE_PROVIDER_ID);
                            Logger.d(TAG, "Post USSD event: ussdString=" + ussdString);
                            // The phone number is attached only when a voice call was requested;
                            // the state stays EMERGENCY_NONE because no online emergency exists.
                            EventBus.getDefault().post(new UssdEvent(ussdString, (currentAlert.VOICE_CALL) ? currentAlert.EMERGENCY_SP_NUMBER : null));

                            // Sent via USSD, so no online emergency is kept
                            currentAlert.Reset();
                        } else {
                            // The state is set before activation is dispatched so that
                            // emergencyActivated finds EMERGENCY_ACTIVATE_START when the result
                            // comes back.
                            setCurrentState(EmergencyState.EMERGENCY_ACTIVATE_START);
                            notifyAlertState();
                            handleStateEmergencyActivate();
                            if (currentAlert.VOICE_CALL) {
                                startEmergencyTelephoneCall();
                            }
                        }
                    });
                }
                break;

            case EMERGENCY_ACTIVATE_START:

                // Success moves to EMERGENCY_ACTIVATED; every other result goes through the retry
                // rules below.
                if (Result.equals(STATE_RESULT_PASS)) {
                    Logger.d(TAG, "EMERGENCY_ACTIVATE_START: STATE_RESULT_PASS");
                    setCurrentState(EmergencyState.EMERGENCY_ACTIVATED);
                    notifyAlertState();
                }
                // Retry on fail only while retries remain and the app is in the background.
                else {
                    Logger.d(TAG, "EMERGENCY_ACTIVATE_START: NOT STATE_RESULT_PASS");
                    // Trace with MaxRetries 1 in the background: the first failure sets Retries to
                    // 1 and resends, and the second failure falls through to the last branch.
                    if (Retries < MaxRetries && !AppForegroundStateManager.getInstance().isAppInForeground()) {
                        Retries++;
                        Logger.d(TAG, "EMERGENCY_ACTIVATE_START: Retry = " + Retries);
                        handleStateEmergencyActivate();
                    } else if (AppForegroundStateManager.getInstance().isAppInForeground()) {
                        // App is in foreground, so transition to fail and let the user decide
                        Logger.d(TAG, "EMERGENCY_ACTIVATE_START: App in foreground. Going to EMERGENCY_ACTIVATE_FAIL.");
                        setCurrentState(EmergencyState.EMERGENCY_ACTIVATE_FAIL);
                        notifyAlertState();
                    } else {
                        // Retries are exhausted and the app is not in foreground,
                        // so explicitly trigger the ABORT code below
                        Logger.d(TAG, "EMERGENCY_ACTIVATE_START: App in background, retries exhausted. Going to EMERGENCY_ACTIVATE_FAIL.");
                        // The recursive ABORT resets the alert and sets EMERGENCY_NONE, so the
                        // notification below reports NONE with EMERGENCY_ACTIVATE_FAIL as the
                        // previous state.
                        setCurrentState(EmergencyState.EMERGENCY_ACTIVATE_FAIL);
                        nextState(STATE_RESULT_ABORT);
                        notifyAlertState();
                    }
                }

                break;

            case EMERGENCY_ACTIVATE_FAIL:
                Logger.d(TAG, "EMERGENCY_ACTIVATE_FAIL: Result = " + Result);
                // RETRY resends without touching the retry counter; any result other than RETRY or
                // ABORT leaves the failed state unchanged.
                if (Result.equals(STATE_RESULT_RETRY)) {
                    setCurrentState(EmergencyState.EMERGENCY_ACTIVATE_START);
                    handleStateEmergencyActivate();
                } else if (Result.equals(STATE_RESULT_ABORT)) {
                    // Not retrying, so go back to normal operation
                    currentAlert.Reset();
                    setCurrentState(EmergencyState.EMERGENCY_NONE);
                }

                break;

            // Any result, including the empty one, starts clearing from this state.
            case EMERGENCY_ACTIVATED:

                setCurrentState(EmergencyState.EMERGENCY_CLEAR_START);
                handleStateEmergencyClear();

                break;

            case EMERGENCY_CLEAR_START:

                // On success the alert is archived and reset after the state becomes NONE, and the
                // notification is sent last so listeners see the final state.
                if (Result.equals(STATE_RESULT_PASS)) {
                    setCurrentState(EmergencyState.EMERGENCY_NONE);
                    handleStateEmergencyClearDone();
                    notifyAlertState();
                } else {
                    setCurrentState(EmergencyState.EMERGENCY_CLEAR_FAIL);
                    notifyAlertState();
                }

                break;

            case EMERGENCY_CLEAR_FAIL:

                // RETRY resends the clear request; ABORT returns to the activated state without
                // notifying; any other result keeps the failed state.
                if (Result.equals(STATE_RESULT_RETRY)) {
                    setCurrentState(EmergencyState.EMERGENCY_CLEAR_START);
                    handleStateEmergencyClear();
                } else if (Result.equals(STATE_RESULT_ABORT)) {
                    // Revert to activated
                    setCurrentState(EmergencyState.EMERGENCY_ACTIVATED);
                }

                break;

            // No transition leads to EMERGENCY_CLEARED, so it and the remaining states do nothing.
            case EMERGENCY_CLEARED:
            default:
                break;
        }

        Logger.d(TAG, "nextState End: currentState = " + currentState.name());

        // Standardize writing current state to storage when it ends
        writeCurrentStateToStorage();

        // The returned state is the one after this call and any recursive call it made.
        return currentState;
    }

    /**
     * Replaces the list contents in place, so references obtained earlier from getServiceProviders
     * see the new entries.
     */
    public void setServiceProviders(ArrayList<HashMap<String, Object>> newList) {
        serviceProviders.clear();
        serviceProviders.addAll(newList);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<HashMap<String,Object>> getServiceProviders() {
        return serviceProviders;
    }

    /**
     * Emergency from an overdue journey.
     * The emergency is already activated, so the state goes straight to EMERGENCY_ACTIVATED
     * and is broadcast.
     *
     * @param EmergencyID id of the activated emergency
     */
    void activateJourneyEmergency(final int EmergencyID) {
        // Used when the server has already raised the emergency, so it skips the call and
        // activation states and sets EMERGENCY_ACTIVATED directly with fixed overdue-journey alert
        // values; it does nothing unless the state is EMERGENCY_NONE.
        try {
            lock.lock();
            if (currentState == EmergencyState.EMERGENCY_NONE) {
                Alert newAlert = new Alert();
                newAlert.EMERGENCY_EVENT_TYPE = "journey_overdue";
                newAlert.EVENT_TYPE = "journey_overdue";
                newAlert.EMERGENCY_ENTITY = "myself";
                newAlert.SOS_SERVICE_TYPE_ID = 0;
                newAlert.SERVICE_PROVIDER_ID = 0;
                newAlert.EMERGENCY_SP_NUMBER = "";
                newAlert.VOICE_CALL = false;
                newAlert.USER_NOTIFIED = false;
                newAlert.EMERGENCY_ID = EmergencyID;
                newAlert.EMERGENCY_START_TIME = System.currentTimeMillis();
                currentAlert = newAlert;
                lastAlert.Reset();

                setCurrentState(EmergencyState.EMERGENCY_ACTIVATED);
                // Clearing the handler makes notifyAlertState broadcast rather than send the
                // change to a handler left over from an earlier emergency.
                messageHandler = null; // Just in case called directly to update state
                notifyAlertState();
            }
        } finally {
            lock.unlock();
        }

        // Written even when the state was not NONE and nothing changed.
        writeCurrentStateToStorage();
    }

    /**
     * Activates an emergency and reports state changes to the given handler.
     * The emergency is only started when no emergency is active or pending.
     *
     * @param EmergencyEventType
     * @param EventType
     * @param Entity
     * @param ServiceTypeID
     * @param ServiceProviderID
     * @param VoiceCall
     * @param handler
     * @param DynamicButtonEmergencyID
     */
    public void activateEmergency(final String EmergencyEventType, final String EventType, final String Entity,
                                  final int ServiceTypeID, final int ServiceProviderID, final String ServiceProviderNumber, final boolean VoiceCall,
                                  Handler handler, final int DynamicButtonEmergencyID) {
        // The handler is stored before the state check, so it replaces any earlier handler even
        // when no new emergency is started.
        messageHandler = handler;
        activateEmergency(EmergencyEventType, EventType, Entity, ServiceTypeID, ServiceProviderID, ServiceProviderNumber, VoiceCall
                , DynamicButtonEmergencyID);
    }

    /**
     * Starts a new emergency under the lock if no emergency is active or pending.
     *
     * @param EmergencyEventType
     * @param EventType
     * @param Entity
     * @param ServiceTypeID
     * @param ServiceProviderID
     * @param VoiceCall
     * @param DynamicButtonEmergencyID
     */
    private void activateEmergency(final String EmergencyEventType, final String EventType, final String Entity,
                                   final int ServiceTypeID, final int ServiceProviderID, final String ServiceProviderNumber, final boolean VoiceCall,
                                   final int DynamicButtonEmergencyID) {
        // The lock covers building the alert and the first nextState call, so two concurrent
        // starts cannot both see EMERGENCY_NONE; the connectivity callback inside nextState may
        // still run outside it.
        try {
            lock.lock();
            if (currentState == EmergencyState.EMERGENCY_NONE) {
                Alert newAlert = new Alert();
                newAlert.EMERGENCY_EVENT_TYPE = EmergencyEventType;
                newAlert.EVENT_TYPE = EventType;
                newAlert.EMERGENCY_ENTITY = Entity;
                newAlert.SOS_SERVICE_TYPE_ID = ServiceTypeID;
                newAlert.SERVICE_PROVIDER_ID = ServiceProviderID;
                newAlert.EMERGENCY_SP_NUMBER = ServiceProviderNumber;

                newAlert.VOICE_CALL = VoiceCall;
                newAlert.USER_NOTIFIED = false;
                newAlert.DYNAMIC_BUTTON_EMERGENCY_ID = DynamicButtonEmergencyID;
                currentAlert = newAlert;
                lastAlert.Reset();

                // Drives the EMERGENCY_NONE branch, which chooses USSD or online activation.
                nextState();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks the current alert as acknowledged and persists it; ignored when no emergency exists.
     */
    public void notifiedAcknowledge() {
        if ( currentState != EmergencyState.EMERGENCY_NONE ) {
            currentAlert.USER_NOTIFIED = true;
            writeCurrentStateToStorage();
        }
    }

    /**
     * Starts clearing the emergency under the lock, reporting state changes to the given handler.
     *
     * @param h
     */
    public void clearAlert(Handler h) {

        // Any state other than EMERGENCY_ACTIVATED is first forced to it, so nextState always
        // moves to EMERGENCY_CLEAR_START and sends the clear request, even for an emergency only
        // known from the server.
        lock.lock();
        messageHandler = h;
        try {
            if (currentState == EmergencyState.EMERGENCY_ACTIVATED) {
                nextState();
            } else {
                // New from server
                setCurrentState(EmergencyState.EMERGENCY_ACTIVATED);
                nextState();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets up location tracking for a newly activated emergency. Overdue-journey emergencies are
     * left to the journey manager; for others, any journey is stopped and the stored tracking
     * values decide whether the breadcrumb service starts with the stored duration and interval or
     * is stopped.
     */
    public void checkEmergencyTrackingState()
    {
        HashMap<String, Object> values = null;

        if(currentAlert == null)
            return;

        // Journey emergencies are tracked by the journey manager
        if (!"journey_overdue".equals(currentAlert.EVENT_TYPE))
        {
            //journey tracker should not activate

            JourneyManager.getInstance().stopJourney();

            //Check state of emergency tracker from local db.
            values = prefsMan.getEmergencyTrackingValues(SOS.getContext());
            // The global switch is updated only when tracking values are stored; otherwise it
            // keeps its previous value.
            if(values != null) {
                Logger.d(TAG, "emergencyTrackingValues: "+values.toString());
                EMERGENCY_TRACKING = (Boolean) values.get("flag_emergency_state_track_user");
            }

            // check the general state of tracking:
            if(EMERGENCY_TRACKING)
            {
                currentAlert.EMERGENCY_TRACKING = true;
                // With tracking on but no stored values, the alert is flagged for tracking yet no
                // service is started.
                if(values != null) {

                    // obtain the elements
                    long trackingDuration = AppConstants.default_emergency_tracking_duration_minutes;
                    // Duration falls back to the app default when absent, while the interval is
                    // always read from the values.
                    if(values.containsKey("emergency_tracking_duration")) {
                        trackingDuration = ServiceParser.castObjectToLong(values.get("emergency_tracking_duration"));
                    }

                    long trackingInterval = ServiceParser.castObjectToLong(values.get("emergency_tracking_interval"));
                    getInstance().startEmergencyBreadcrumbService(trackingDuration, trackingInterval); //Start the emergency breadcrumb service with the Duration and the Interval
                }
            }
            else
            {
                // ensure tracking is off
                getInstance().stopEmergencyBreadcrumbService();
            }
        }
    }

    /**
     * Starts the breadcrumb service through its manager with the duration, interval and the
     * current emergency id and service type; "new_emergency_tracker" and the "start" action mark
     * it as a fresh tracker.
     */
    private void startEmergencyBreadcrumbService(final long emergencyTrackingDuration, final long emergencyTrackingInterval ){
        Logger.d(TAG, "startEmergencyBreadcrumbService");
        Intent emergencyBreadcrumbService = new Intent(SOS.getContext(), EmergencyBreadcrumbsService.class);
        emergencyBreadcrumbService.putExtra("emergency_tracking_duration", emergencyTrackingDuration);
        emergencyBreadcrumbService.putExtra("emergency_id", currentAlert.EMERGENCY_ID);
        emergencyBreadcrumbService.putExtra("SOS_SERVICE_TYPE_ID", currentAlert.SOS_SERVICE_TYPE_ID);
        emergencyBreadcrumbService.putExtra("emergency_tracking_interval", emergencyTrackingInterval);
        emergencyBreadcrumbService.putExtra("new_emergency_tracker", true);
        emergencyBreadcrumbService.setAction("start");
        EmergencyBreadcrumbsServiceManager.getInstance().startService(SOS.getContext(), emergencyBreadcrumbService);

    }

    private void stopEmergencyBreadcrumbService()
    {
        // Stopping goes through the same manager that starts the service.
        EmergencyBreadcrumbsServiceManager.getInstance().stopService(SOS.getContext());
    }

    public Alert getCurrentAlert() { return currentAlert; }

    public Alert getLastAlert() { return lastAlert; }


    /**
     * A null state is treated as EMERGENCY_NONE; previousState always receives the outgoing state,
     * even when the new state equals it.
     */
    private void setCurrentState(EmergencyState state) {
        if (state == null) {
            Logger.e(TAG, "setCurrentState was null, defaulting to EMERGENCY_NONE.");
            state = EmergencyState.EMERGENCY_NONE;
        }

        Logger.d(TAG, "State update from " + currentState.name() + " to " + state.name());
        previousState = currentState;
        currentState = state;
    }

    /**
     * Reports the current and previous state either as a local broadcast of int values or, when a
     * Handler is set, as a Message.
     */
    private void notifyAlertState() {
        Logger.i(TAG, "***** notifyAlertState state = " + currentState.name() + " value = " + Integer.toString(currentState.getValue()));

        if (messageHandler == null) {
            // No handler registered, so broadcast the state change locally
            Logger.d(TAG, "Broadcasting AlertManager State = " + currentState.name());

            Intent intent = new Intent(EMERGENCY_STATE_CHANGED);
            intent.putExtra(EMERGENCY_STATE_VALUE, currentState.getValue());
            intent.putExtra(EMERGENCY_STATE_VALUE_PREVIOUS, previousState.getValue());
            LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(intent);
        } else {
            // Pass the state to the registered handler
            Logger.d(TAG, "Sending message delayed AlertManager State = " + currentState.name());
            // Delivered 50 ms later with arg2 holding the current state value and obj holding the
            // previous state as the enum itself, not its int value.
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_WHAT, MSG_SHOW_DIALOG, currentState.getValue(), previousState),50);
        }
    }
}
