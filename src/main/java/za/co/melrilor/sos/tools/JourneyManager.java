/*
 * Tracks one timed journey in memory, saves it to shared preferences, and drives its life cycle by
 * sending intents to SyncEngine to start, stop and poll it on the server. The on-prefixed methods
 * apply the outcome of each request: they update currentJourney, add or cancel local alarm 0,
 * start or stop JourneyBreadcrumbsService, and send local broadcasts to listeners. The singleton,
 * its currentJourney and the stored preferences are the shared state, and the first getInstance
 * call restores that state from storage before anything else uses it. While a journey is overdue,
 * emergency polling re-schedules itself once a minute through a Handler until the server reports
 * an overdue emergency.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.services.AlarmController;
import za.co.melrilor.sos.services.JourneyBreadcrumbsService;
import za.co.melrilor.sos.services.JourneyBreadcrumbsServiceManager;
import za.co.melrilor.sos.services.SyncEngine;
import za.co.melrilor.sos.tubes.ServiceParser;

public class JourneyManager {

    //App wide messaging
    public static final String JOURNEY_START_STATE_CHANGED = "co.za.mysos.JOURNEY_START_STATE_CHANGED";
    public static final String JOURNEY_STOP_STATE_CHANGED = "co.za.mysos.JOURNEY_STOP_STATE_CHANGED";

    /**
     * Extra key holding one of the JOURNEY_STATUS_* codes.
     */
    public static final String JOURNEY_STATE_VALUE = "co.za.mysos.JOURNEY_STATE_VALUE";
    /**
     * Extra key holding the message text; the failure paths here often send an empty string.
     */
    public static final String JOURNEY_STATE_ERR_MESSAGE = "co.za.mysos.JOURNEY_STATE_ERR_MESSAGE";
    /**
     * Status codes placed under JOURNEY_STATE_VALUE: pass, failure reported by the sync, or an
     * exception during the sync.
     */
    public static final int JOURNEY_STATUS_PASS = 0;
    public static final int JOURNEY_STATUS_FAIL = 1;
    public static final int JOURNEY_STATUS_EXCEPTION = 2;

    static final String TAG = "JourneyManager";

    // ---------------------------------------------------------------------------------------------
    // SINGLETON
    // ---------------------------------------------------------------------------------------------
    private static JourneyManager ourInstance;
    /**
     * Every read and write of journey state goes through this helper, so the preference keys read
     * back in readCurrentStateFromStorage must match what it writes.
     */
    private SharedPrefsManager prefsMan = new SharedPrefsManager();

    private JourneyManager() {
        Logger.i(TAG, "Created");
    }

    /**
     * Uses the app-wide context; the context matters only on the first call, when it is used to
     * restore saved state.
     */
    public static JourneyManager getInstance() {
        return getInstance(SOS.getContext());
    }

    public static JourneyManager getInstance(Context context) {
        // Lazy creation: the first caller builds the instance and loads the stored journey
        // (possibly restarting the breadcrumb service); later calls ignore the context and return
        // the same object.
        if (ourInstance == null) {
            ourInstance = new JourneyManager();
            ourInstance.checkJourneyState(context);
        }
        return ourInstance;
    }

    /**
     * Re-reads the stored journey and restarts the breadcrumb service if a timer was running, so a
     * journey survives a device restart.
     */
    public void setJourneyStateOnBoot(Context context) {
        Logger.i(TAG, "setJourneyStateOnBoot");
        checkJourneyState(context);
    }



    //*********************************************************************************************
    //Current Journey
    //*********************************************************************************************

    public class Journey{ // For holding "in mem" details of the current journey
        /**
         * Set when the journey has become an emergency; saved under the emergency preferences.
         */
        public boolean JOURNEY_EMERGENCY_STATE_FLAG = false;
        /**
         * Server-side journey id; stays 0 until onCreatedJourney supplies it, and polling only
         * runs when it is above 0.
         */
        public int JOURNEY_ID = 0;
        public int JOURNEY_SERVICE_TYPE_ID = 0;
        /**
         * True only after the server has created the journey; this, not JOURNEY_STARTED, decides
         * whether the breadcrumb service is restarted from storage.
         */
        public boolean JOURNEY_TIMER_RUNNING = false;
        public boolean FLAG_JOURNEY_TIMER_RUNNING_OUT = false;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis when createJourney ran;
         * timeRemaining measures from here.
         */
        public long DEVICE_TIME_AT_START_OF_JOURNEY = 0;
        /**
         * Planned length in milliseconds.
         */
        public long JOURNEY_DURATION_TIME = 0;
        public int EMERGENCY_ID = 0;
        /**
         * Set as soon as createJourney accepts a request, before the server answers; blocks a
         * second createJourney.
         */
        public boolean JOURNEY_STARTED = false;
        public String JOURNEY_TIME_TO_SHOW = "";

        /**
         * Starts from the same defaults reset gives.
         */
        Journey() {
            reset();
        }

        public void reset() {
            JOURNEY_EMERGENCY_STATE_FLAG = false;
            JOURNEY_ID = 0;
            JOURNEY_SERVICE_TYPE_ID = 0;
            JOURNEY_TIMER_RUNNING = false;
            FLAG_JOURNEY_TIMER_RUNNING_OUT = false;
            DEVICE_TIME_AT_START_OF_JOURNEY = 0;
            JOURNEY_DURATION_TIME = 0;
            EMERGENCY_ID = 0;
            JOURNEY_STARTED = false;
            JOURNEY_TIME_TO_SHOW = "";
        }

        /**
         * Planned length minus elapsed wall time, in ms; with a 3,600,000 ms plan started 600,000
         * ms ago this gives 3,000,000, and it goes negative once overdue. Changing the device
         * clock shifts the result.
         */
        public long timeRemaining() {
            return JOURNEY_DURATION_TIME - (System.currentTimeMillis() - DEVICE_TIME_AT_START_OF_JOURNEY );
        }

    }

    //Single journey instance for use with SOS
    public Journey currentJourney = new Journey();

    /**
     * Saves the timer group and the emergency group; the in-memory fields
     * FLAG_JOURNEY_TIMER_RUNNING_OUT, EMERGENCY_ID and JOURNEY_TIME_TO_SHOW are not part of either
     * write.
     */
    private void writeCurrentStateToStorage() {
        Logger.i(TAG, "writeCurrentStateToStorage");
        //Write the Journey timer state to shared prefs
        prefsMan.setJourneyTimerState(SOS.getContext(),
                currentJourney.JOURNEY_STARTED,
                currentJourney.JOURNEY_TIMER_RUNNING,
                currentJourney.JOURNEY_ID,
                currentJourney.JOURNEY_SERVICE_TYPE_ID,
                currentJourney.DEVICE_TIME_AT_START_OF_JOURNEY,
                currentJourney.JOURNEY_DURATION_TIME);

        //Write the Emergency called JOURNEY_EMERGENCY_STATE_FLAG state to shared prefs
        prefsMan.setJourneyEmergencyState(SOS.getContext(),
                currentJourney.JOURNEY_EMERGENCY_STATE_FLAG,
                0,
                currentJourney.JOURNEY_ID,
                currentJourney.JOURNEY_SERVICE_TYPE_ID);
    }

    /**
     * Loads the emergency group first and the timer group second, so JOURNEY_ID and
     * JOURNEY_SERVICE_TYPE_ID end up with the timer group's values when both exist.
     */
    private void readCurrentStateFromStorage(Context context) {
        Logger.i(TAG, "readCurrentStateFromStorage");
        try{
            HashMap<String, Object> values;

            //Read the Journey emergency state from shared prefs
            values = prefsMan.getJourneyEmergencyState(context);
            if (values != null) {
                // A missing key makes this unboxing throw; the catch below only logs, so fields
                // set before the failure keep their new values and the rest keep their old ones.
                currentJourney.JOURNEY_EMERGENCY_STATE_FLAG = (boolean) values.get("journey_emergency_state");
                currentJourney.EMERGENCY_ID = ServiceParser.castObjectToInteger(values.get("emergency_id"));
                currentJourney.JOURNEY_ID = ServiceParser.castObjectToInteger(values.get("JOURNEY_ID"));
                currentJourney.JOURNEY_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(values.get("JOURNEY_SERVICE_TYPE_ID"));
            }

            //Read the Journey timer state from shared prefs
            values = prefsMan.getJourneyTimerState(context);
            if (values != null) {
                // The stored keys use the names the preferences helper uses
                // (JOURNEY_TIMER_STARTED, JOURNEY_TIMER_STATE), not the field names.
                currentJourney.JOURNEY_STARTED = (boolean) values.get("JOURNEY_TIMER_STARTED");
                currentJourney.JOURNEY_TIMER_RUNNING= (boolean) values.get("JOURNEY_TIMER_STATE");
                currentJourney.JOURNEY_ID = ServiceParser.castObjectToInteger(values.get("JOURNEY_ID"));
                currentJourney.JOURNEY_SERVICE_TYPE_ID = ServiceParser.castObjectToInteger(values.get("JOURNEY_SERVICE_TYPE_ID"));
                currentJourney.DEVICE_TIME_AT_START_OF_JOURNEY = ServiceParser.castObjectToLong(values.get("DEVICE_TIME"));
                currentJourney.JOURNEY_DURATION_TIME = ServiceParser.castObjectToLong(values.get("JOURNEY_DURATION_TIME"));
            }
        } catch (Exception ex){
            Logger.e(TAG, "readCurrentStateFromStorage", ex, true);
        }
    }

    //*********************************************************************************************
    //Journey Start
    //*********************************************************************************************
    public boolean createJourney(String plannedDuration,
                                 int hours,
                                 int mins,
                                 int servicetype, String batchCode) {
        Logger.i(TAG, "Create Journey");
        // Only one journey at a time: while JOURNEY_STARTED is true the request is refused and
        // false is returned without contacting the server.
        if (!currentJourney.JOURNEY_STARTED) {
            currentJourney.reset();
            currentJourney.JOURNEY_STARTED = true;
            currentJourney.JOURNEY_SERVICE_TYPE_ID = servicetype;
            currentJourney.DEVICE_TIME_AT_START_OF_JOURNEY = System.currentTimeMillis();
            // The timer stays off until the server confirms the journey in onCreatedJourney.
            currentJourney.JOURNEY_TIMER_RUNNING = false;
            currentJourney.FLAG_JOURNEY_TIMER_RUNNING_OUT = false;
            // The milliseconds are computed in int and then widened, e.g. hours=1, mins=30 gives
            // 3,600,000 + 1,800,000 = 5,400,000; hours above about 596 overflow int before
            // widening.
            currentJourney.JOURNEY_DURATION_TIME = (hours * 60 * 60 * 1000) + (mins * 60 * 1000);
            currentJourney.JOURNEY_EMERGENCY_STATE_FLAG = false;
            currentJourney.JOURNEY_ID = 0;
            currentJourney.EMERGENCY_ID = 0;

            //Sync with server to create & run journey
            Intent in = new Intent(SOS.getContext(), SyncEngine.class);
            in.setAction("SYNCENGINE_SYNC_START_JOURNEY");
            in.putExtra("SYNCENGINE_PARAM_PLANNED_DURATION", plannedDuration);
            in.putExtra("SYNCENGINE_PARAM_INT_SERVICE_TYPE", servicetype);
            in.putExtra("SYNCENGINE_PARAM_BATCH_CODE",batchCode);
            SOS.getContext().startService(in);
            // Saved after the service request so a restart before the reply still sees
            // JOURNEY_STARTED and blocks a duplicate create.
            writeCurrentStateToStorage();
            return true;
        }

        Logger.i(TAG, "Cannot create Journey - already started");
        return false;
    }

    /**
     * Sends JOURNEY_START_STATE_CHANGED in-process only, carrying the status code and message.
     */
    private void notifyStartState(final int StateValue, final String Message) {
        Logger.i(TAG, "notifyStartState Value:" + StateValue + "; Message:" + Message);
        Intent localIntent = new Intent(JOURNEY_START_STATE_CHANGED);
        localIntent.putExtra(JOURNEY_STATE_VALUE, StateValue);
        localIntent.putExtra(JOURNEY_STATE_ERR_MESSAGE, Message);
        
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(localIntent);
    }

    private void notifyEndState(final int StateValue, final String Message) {
        Logger.i(TAG, "notifyEndState Value:" + StateValue + "; Message:" + Message);
        Intent localIntent = new Intent(JOURNEY_STOP_STATE_CHANGED);
        localIntent.putExtra(JOURNEY_STATE_VALUE, StateValue);
        localIntent.putExtra(JOURNEY_STATE_ERR_MESSAGE, Message);
        LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(localIntent);
    }

    /**
     * Applies a successful create: records the server id, marks the timer running, arms alarm 0,
     * starts breadcrumbs flagged as a new journey, saves, then tells listeners it passed.
     */
    public void onCreatedJourney(int JourneyID) {
        Logger.i(TAG, "onCreatedJourney ID:" + JourneyID);
        currentJourney.JOURNEY_TIMER_RUNNING= true;
        currentJourney.JOURNEY_ID = JourneyID;
        writeCurrentStateToStorage();

        //Ensure a emergency alarm is running locally
        AlarmController alarmController = new AlarmController(SOS.getContext());
        // Alarm id 0 is the one onStoppedJourney cancels; the two ids must stay in step.
        alarmController.addAlarm(0);

        startJourneyBreadcrumbService(
                currentJourney.JOURNEY_ID,
                currentJourney.JOURNEY_SERVICE_TYPE_ID,
                currentJourney.timeRemaining(), true);

        // Saved a second time after the alarm and service calls, with the same field values as the
        // first save.
        writeCurrentStateToStorage();
        notifyStartState(JOURNEY_STATUS_PASS, "");
    }

    public void onCreateJourneyFail(String Message) {
        // Resetting clears JOURNEY_STARTED, so the user can try createJourney again.
        currentJourney.reset();
        writeCurrentStateToStorage();
        notifyStartState(JOURNEY_STATUS_FAIL, Message);

    }

    public void onCreateJourneyException() {
        currentJourney.reset();
        writeCurrentStateToStorage();
        notifyStartState(JOURNEY_STATUS_EXCEPTION, "");

    }

    //*********************************************************************************************
    //Journey Stop
    //*********************************************************************************************
    public boolean stopJourney() {
        Logger.i(TAG, "Stop Journey");
        boolean result = true;

        // A stop request goes to the server only while a journey is started or running and no
        // alert is active; otherwise the journey is cleared locally and false is returned.
        if ((currentJourney.JOURNEY_STARTED || currentJourney.JOURNEY_TIMER_RUNNING)&&
            (AlertManager.getInstance().getState() == AlertManager.EmergencyState.EMERGENCY_NONE)) {

            //Sync with server to stop journey
            Intent in = new Intent(SOS.getContext(), SyncEngine.class);
            in.setAction("SYNCENGINE_SYNC_STOP_JOURNEY");
            // The extra key is spelled JOUNEY here and in the polling request; the receiver must
            // use the same spelling.
            in.putExtra("SYNCENGINE_PARAM_JOUNEY_ID", currentJourney.JOURNEY_ID);
            SOS.getContext().startService(in);

        } else {
            // Runs the full local stop, including the PASS broadcast, even though nothing was sent
            // to the server.
            onStoppedJourney(); //No journey running or journey in emergency, but pretend it was managed.
            result = false;
        }
        return result;
    }

    public void onStoppedJourney() {
        // Clears the journey before stopping breadcrumbs and cancelling alarm 0, then saves the
        // cleared state so a restart does not resume it.
        currentJourney.reset();
        stopJourneyBreadcrumbService();

        //Cancel emergency alarm
        AlarmController alarmController = new AlarmController(SOS.getContext());
        alarmController.cancelAlarm(0);

        writeCurrentStateToStorage();

        notifyEndState(JOURNEY_STATUS_PASS, "");

    }

    public void OnStopJourneyFail(String Message) {

        // Leaves currentJourney and storage untouched, so the journey still counts as running;
        // listeners get FAIL with an empty message.
        notifyEndState(JOURNEY_STATUS_FAIL, "");
    }

    public void onStopJourneyException(String Message) {
        notifyEndState(JOURNEY_STATUS_EXCEPTION, "");
    }

    //*********************************************************************************************
    //Journey Emergency Polling
    //*********************************************************************************************

    public void checkJourneyEmergencyState() {
        // Only polls once the server has given the journey an id; before onCreatedJourney this
        // does nothing.
        if (currentJourney.JOURNEY_ID > 0) {
            Intent in = new Intent(SOS.getContext(), SyncEngine.class);
            in.setAction("SYNCENGINE_SYNC_CHECK_JOURNEY_EMERGENCY");
            in.putExtra("SYNCENGINE_PARAM_JOUNEY_ID", currentJourney.JOURNEY_ID);
            // Asks the server only for the current status, without forcing it to treat the journey
            // as overdue.
            in.putExtra("SYNCENGINE_PARAM_JOUNEY_FORCEOVERDUE", false);
            SOS.getContext().startService(in);
        }
    }

    public void onJourneyEmergencyCheck(final String Status,
                                         final int EmergencyID,
                                         final int JourneyID,
                                         final int JourneyServiceTypeID) {
        // Status names are compared ignoring case; the running, stopped and interruped branches
        // only log, and only overdue changes state.
        if (Status.equalsIgnoreCase("running") ||
            JourneyID == -1) {
            Logger.i(TAG, "The server hasn't created a journey emergency yet");
        }

        //Journey stopped normally
        if (Status.equalsIgnoreCase("stopped")) {
            Logger.i(TAG, "The journey has been stopped");
        }

        //Journey interrupted via a manual emergency
        if (Status.equalsIgnoreCase("interruped")) {
            Logger.i(TAG, "The journey has been interrupted by the user who created an sos emergency");
        }

        //Journey overdue, emulate an SOS alert
        if (Status.equalsIgnoreCase("overdue")) {
            Logger.i(TAG, "The server has created a journey emergency");
            // A local broadcast, shaped like an SOS emergency message so the
            // existing emergency handling picks it up.
            Intent out = new Intent();
            out.setAction("za.co.melrilor.sos.MESSAGE_PROCESSED");
            out.putExtra("out_type", "emergency_state");
            out.putExtra("journey_emergency_state_flag", true);
            out.putExtra("journey_emergency_service_type_id", JourneyServiceTypeID);
            out.putExtra("emergency_id", EmergencyID);
            out.putExtra("journey_id", JourneyID);
            out.putExtra("emergency_event_type", "journey_overdue");
            LocalBroadcastManager.getInstance(SOS.getContext()).sendBroadcast(out);
            // Also stops the local timer flag and starts an alert unless one is already active.
            JourneyManager.getInstance().setJourneyEmergency(EmergencyID);
        } else {
            //No issues, and back off a bit
            if ((currentJourney.timeRemaining() <= 0) && (AlertManager.getInstance().getState() == AlertManager.EmergencyState.EMERGENCY_NONE)) {
                // A Handler built without a Looper uses the calling thread's Looper, so this
                // callback must run on a thread that has one.
                Handler handler = new Handler();

                // Define the code block to be executed
                Runnable runnableCode = () -> // Be sure to be called after a long delay
                        JourneyManager.getInstance().checkJourneyEmergencyState();
                // Start the initial runnable task by posting through the handler
                handler.postDelayed(runnableCode, TimeUnit.MINUTES.toMillis(1));

            }
        }
    }

    /**
     * Any failed poll retries after one minute, whether or not the journey is overdue.
     */
    public void onJourneyEmergencyCheckFail(String Message) {
        //Not able to sync - back off
        // Be sure to be called after a long delay
        Handler handler = new Handler();
        Runnable runnableCode = () -> JourneyManager.getInstance().checkJourneyEmergencyState();
        // Start the initial runnable task by posting through the handler
        handler.postDelayed(runnableCode, TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Same one-minute retry as the failure path.
     */
    public void onJourneyEmergencyCheckException(String Message) {
        //Not able to sync - back off
        // Be sure to be called after a long delay
        Handler handler = new Handler();
        Runnable runnableCode = () -> JourneyManager.getInstance().checkJourneyEmergencyState();
        // Start the initial runnable task by posting through the handler
        handler.postDelayed(runnableCode, TimeUnit.MINUTES.toMillis(1));

    }

    //*********************************************************************************************
    //Journey Emergency States
    //*********************************************************************************************
    public void setJourneyEmergency(final int EmergencyID) {
        Logger.i(TAG, "Set Journey Emergency");
        // The timer flag changes in memory only; nothing is saved here.
        currentJourney.JOURNEY_TIMER_RUNNING = false;
        // Avoids replacing an alert that is already active.
        if (AlertManager.getInstance().getState() == AlertManager.EmergencyState.EMERGENCY_NONE) {
            AlertManager.getInstance().activateJourneyEmergency(EmergencyID);
        }
    }

    public void clearJourneyEmergency() {
        Logger.i(TAG, "Clear Journey Emergency");
        // With an alert still active, stopJourney takes its local branch and clears the journey
        // without a server request.
        stopJourney(); //A cancelled journey is an stopped journey
    }

    //*********************************************************************************************
    //*********************************************************************************************
    //Start JourneyBreadcrumbsService
    //*********************************************************************************************
    //*********************************************************************************************
    public void checkJourneyState(Context context){
        // Loads stored state first, then restarts breadcrumbs only if the timer was running and
        // the service is not already up, so repeated calls do not start it twice.
        readCurrentStateFromStorage(context);
        if (currentJourney.JOURNEY_TIMER_RUNNING &&
                (!JourneyBreadcrumbsService.isJourneyBreadcrumbsServiceRunning(SOS.getContext()))) {
            startJourneyBreadcrumbService(
                    currentJourney.JOURNEY_ID,
                    currentJourney.JOURNEY_SERVICE_TYPE_ID,
                    currentJourney.timeRemaining()
                    );
        }
    }

    /**
     * Sends no new_journey extra; used when resuming a journey from storage.
     */
    public void startJourneyBreadcrumbService(final int JOURNEY_ID,
                                               final int JOURNEY_SERVICE_TYPE_ID,
                                               final long timeRemaining) {
        //To pass to the service
        Intent in = new Intent(SOS.getContext(), JourneyBreadcrumbsService.class);
        in.putExtra("journey_id", JOURNEY_ID);
        in.putExtra("JOURNEY_SERVICE_TYPE_ID", JOURNEY_SERVICE_TYPE_ID);
        in.setAction("start");
        // Despite the key name, this carries the remaining milliseconds, not a start timestamp.
        in.putExtra("start_time", timeRemaining);

        JourneyBreadcrumbsServiceManager.getInstance().startService(SOS.getContext(), in);
    }

    public void startJourneyBreadcrumbService(final int JOURNEY_ID,
                                              final int JOURNEY_SERVICE_TYPE_ID,
                                              final long timeRemaining,
                                              final boolean newJourney
    ) {
        Logger.d(TAG, "startJourneyBreadcrumbService");
        //To pass to the service
        Intent in = new Intent(SOS.getContext(), JourneyBreadcrumbsService.class);
        in.putExtra("journey_id", JOURNEY_ID);
        in.putExtra("JOURNEY_SERVICE_TYPE_ID", JOURNEY_SERVICE_TYPE_ID);
        in.setAction("start");
        in.putExtra("start_time", timeRemaining);
        // Marks whether the service is starting a fresh journey (true from onCreatedJourney) as
        // opposed to resuming one.
        in.putExtra("new_journey", newJourney);

        JourneyBreadcrumbsServiceManager.getInstance().startService(SOS.getContext(), in);
    }

    public void stopJourneyBreadcrumbService() {
        // Called from onStoppedJourney after currentJourney has been reset.
        JourneyBreadcrumbsServiceManager.getInstance().stopService(SOS.getContext());
    }

}
