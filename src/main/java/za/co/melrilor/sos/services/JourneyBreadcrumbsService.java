/*
 * Runs a journey timer as a foreground service that counts down the journey duration, counts up
 * past the deadline, and on a three-minute cycle gathers location breadcrumbs and uploads them.
 * onStartCommand starts from intent extras, or rebuilds the journey from shared prefs after a
 * restart; a positive remaining time drives JourneyCountDownTimer, while zero or negative time
 * (and the countdown's onFinish) hands over to a 500 ms java.util.Timer set up by createTimer.
 * Both clocks split the remaining time into hours, minutes and seconds and feed
 * shouldCollectBreadcrumbs and shouldSubmitBreadcrumbs, which start fused location updates and
 * later upload. Fixes pass through handleLocationUpdate into tempCrumbList, and sendBreadcrumbs
 * moves them into commsArray, which is persisted and cleared only on a successful server reply.
 * Location requests wait for the GoogleApiClient connection through pending flags, and
 * stopTracking undoes what a start set up.
 */
package za.co.melrilor.sos.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AudioHelper;
import za.co.melrilor.sos.tools.DateHelper;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.LocationHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.RandomnessHelper;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.TimeHelper;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;

/**
 * Receives the GoogleApiClient connection callbacks itself, so onConnected can resume a location
 * start that arrived while the client was still connecting.
 */
public class JourneyBreadcrumbsService extends BreadcrumbsService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = "JourneyBCService";  //tag for the logs
    private static final String SUBTAG = "Journey tracking -> "; //subtag for the logs
    private static final String WAKE_LOCK_TAG = "za.co.melrilor.mysos:JourneyBCService";
    /**
     * Intent actions understood by onStartCommand: ACTION_START begins tracking only when the
     * intent also carries non-empty extras, ACTION_STOP tears tracking down, and
     * ACTION_JOURNEY_TIMER_RUNNING replies with a local status broadcast.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "cancel";
    public static final String ACTION_JOURNEY_TIMER_RUNNING = "journey_timer_running";
    /**
     * PARAM_OUT_TIME and PARAM_OUT_CURRENT_TIME hold the same string "time", so used as extra keys
     * they name one slot.
     */
    public static final String PARAM_OUT_TIME = "time";
    public static final String PARAM_OUT_RUNNING_OUT = "journey_timer_running_out";
    public static final String PARAM_OUT_TYPE = "out_type";
    public static final String PARAM_OUT_TIME_TEXT = "time_text";
    public static final String PARAM_OUT_EMERGENCY_STATE = "emergency_state";
    public static final String PARAM_OUT_CURRENT_TIME = "time";
    private final long interval = 500;  //how frequently to send out a broadcast message
    /**
     * Counts countdown ticks; a new journey resets it to 0, so the thirtieth onTick (about 15 s in
     * at 500 ms per tick) sends one early upload, while the starting value 31 lets a resumed
     * journey count upward past 30 without triggering it.
     */
    private int tick = 31;
    boolean alertedInternetThisSession;
    public static LocationHelper loci;  //location tracker - reference to the LocationHelper
    /**
     * Static, so every instance of the service shares this one manager.
     */
    private static SharedPrefsManager prefsMan = new SharedPrefsManager();
    private boolean isTrackingStarted;  //lets us know that tracking was started
    private static final int lowPowerThreshold = -1;
    /**
     * Gate read by handleLocationUpdate: fixes are ignored while it is true; startLocationUpdates
     * clears it and stopLocationUpdates sets it again.
     */
    private boolean stoppedLocationListener = true;  //stop lowPower mode or not
    /**
     * Best fix so far in the current collection window, seeded from the last known fused location
     * and replaced only when LocationHelper.isBetterLocation prefers the newcomer.
     */
    private Location current = null;  //current best location
    /**
     * Compared with current so that a retained fix is stored as a crumb only once.
     */
    private Location lastSavedLocation = null;  //Last saved by JourneyBCService as temporary crumb, if it was new
    private float distanceInterval;
    private long networkTimerInterval = 1000L;
    private long gpsTimerInterval = 1000L;

    private LocationRequest mLocationRequest;  //the actual Fused location request
    private LocationRequest mLocationRequestPassive;  //the passive fused location request
    private GoogleApiClient mGoogleApiClient;  //Google API client
    /**
     * True while mGoogleApiClient.connect() is outstanding; startLocationUpdates then defers
     * itself through isStartLocationPending instead of requesting updates, and onConnected replays
     * it.
     */
    private boolean isGoogleApiConnectionPending = false;
    private boolean isStartLocationPending = false;

    /**
     * Reference instant for the count-up: createTimer sets it to now plus the remaining time, and
     * each timer run subtracts the current time, which turns negative once the deadline has
     * passed. Static, like the other time markers, so it outlives a single service instance in the
     * same process.
     */
    private static long timeStartJourneyEmergency = -1;
    private boolean journeyEmergencyActive;
    /**
     * When collection and submission last fired, -1 meaning not yet; the 5 s
     * TimeHelper.isTimeSimilar guard in the should-checks compares against these, because several
     * 500 ms ticks fall into one due second and each step must fire once.
     */
    private static long timeCollectBreadcrumbs = -1;
    private static long timeSubmitBreadcrumbs = -1;
    private boolean journeyTimerRunningOut;
    private boolean journeyTimerRunning;
    /**
     * Set by handleLocationUpdate when a new crumb is stored and cleared by schedule30sCheck; the
     * 30 s check task reads it.
     */
    private boolean validLocationIn30s;
    /**
     * timer and task drive the count-up after the deadline (see createTimer); timer30s and task30s
     * run the one-shot check 30 s after location collection starts.
     */
    private Timer timer;
    private TimerTask task;
    private Timer timer30s;
    private TimerTask task30s;
    /**
     * Backlog uploaded by sendBreadcrumbs: crumbs move here from tempCrumbList, the list is
     * persisted under key_journey_comms_array, and only a successful server reply clears it, so a
     * failed upload is resent with the next batch.
     */
    private ArrayList<HashMap<String, Object>> commsArray;
    /**
     * Limits the seconds == 0 log line to one per second, since two 500 ms ticks can land in the
     * same second.
     */
    private static long timeLastTick = -1;
    /**
     * Crumbs gathered in the current collection window, capped at six by handleLocationUpdate and
     * persisted under key_journey_temp_crumb_list so a restart can restore them.
     */
    private ArrayList<HashMap<String, Object>> tempCrumbList;
    private static final int NOTIFICATION_ID = 1235;  //the journey timer notification id
    private String showTimeToCountDown;
    private MediaPlayer journeyTimerAlarmSound;  //this will be for 30 sec timer alarm
    private Vibrator vibrator;
    private AudioManager audio;
    private boolean isSoundPlaying;
    private int emergencyId;
    private int journeyId;
    private int journeyServiceTypeId;

    /**
     * Non-null once started; a new countdown is created only while it is null, so repeated start
     * commands reuse the running one.
     */
    CountDownTimer countDownTimer;
    private Context context = this;

    /**
     * isTrackingStarted stays false until a start command completes, which lets onUnbind and
     * onStartCommand tell an idle service from a tracking one.
     */
    public JourneyBreadcrumbsService() {
        super();
        isTrackingStarted = false;   //initially start as false
        validLocationIn30s = false;
        alertedInternetThisSession = true;
    }


    /**
     * Resets the collection and submission markers to -1 so the 5 s repeat guard cannot suppress
     * the first due tick, also resets timeLastTick and timeStartJourneyEmergency, and drops
     * remembered locations so the first fix of this run becomes current.
     */
    private void initTracking() {
        timeCollectBreadcrumbs = -1;
        timeSubmitBreadcrumbs = -1;
        timeLastTick = -1;
        timeStartJourneyEmergency = -1;

        validLocationIn30s = false;

        current = null;
        lastSavedLocation = null;
    }


    @Override
    public void onDestroy() {
        isTrackingStarted = false;  //set to false this flag, since service is destroyed
        Logger.d(TAG, "onDestroy †");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.d(TAG, "onLowMemory ***");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level){
        Logger.d(TAG, "onTrimMemory: level=" + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Builds the client once with this service as both connection listeners; the connect
        // itself happens in onStartCommand.
        if (this.mGoogleApiClient == null) {
            this.mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }


    /**
     * Ends the pending state and replays a startLocationUpdates call that arrived before the
     * connection was ready.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.i(TAG, "Google API Client: onConnected");
        isGoogleApiConnectionPending = false;
        if (isStartLocationPending) {
            isStartLocationPending = false;
            startLocationUpdates();
        }
    }

    /**
     * Clearing the pending flag lets the next startLocationUpdates go ahead instead of deferring
     * again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.i(TAG, "Google API Client: onConnectionSuspended");
        isGoogleApiConnectionPending = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.i(TAG, "Google API Client: onConnectionFailed " + connectionResult.getErrorMessage());
        isGoogleApiConnectionPending = false;
    }


    /**
     * Dispatches on the intent action and returns START_STICKY on every path. A null intent (a
     * sticky restart) or an action-less intent falls back to restoring the journey from shared
     * prefs when tracking is not already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Logger.i(TAG, SUBTAG + "onStartCommand");

        // Connect is asynchronous; the pending flag makes the startLocationUpdates calls below
        // defer until onConnected.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            isGoogleApiConnectionPending = true;
        }

        if(intent != null){
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            if(action != null){
                // A start intent with empty extras matches none of the branches and reaches the
                // final else, which only logs.
                if(ACTION_START.equals(action) && extras != null && !extras.isEmpty()){
                    Logger.i(TAG, SUBTAG + "Started service!");

                    // Paired with releaseWakeLock in stopTracking.
                    acquireWakeLock(WAKE_LOCK_TAG);

                    // start_time is the remaining journey time in ms; a missing extra gives 0,
                    // which takes the emergency branch below.
                    long duration = intent.getLongExtra("start_time", 0);
                    Logger.i(TAG, SUBTAG + "Start time = " + duration);
                    boolean newJourney = intent.getBooleanExtra("new_journey", false);

                    // Initialise the sounds from raw folder
                    initSound();

                    // A positive remainder, e.g. 1,800,000 ms, counts down for 30 minutes with 500
                    // ms ticks; zero or negative means the deadline has passed and createTimer
                    // counts up from it.
                    if (duration > 0) {
                        journeyTimerRunning = true;
                        journeyEmergencyActive = false;
                        if (countDownTimer == null){
                            countDownTimer = new JourneyCountDownTimer(Math.abs(duration), 500);
                            countDownTimer.start();
                        }
                    } else {
                        journeyTimerRunning = false;
                        journeyEmergencyActive = true;
                        createTimer(duration);
                    }

                    journeyId = intent.getIntExtra("journey_id",0);
                    // Defaults to 1 when the extra is absent; it travels with the emergency status
                    // broadcast.
                    journeyServiceTypeId = intent.getIntExtra("JOURNEY_SERVICE_TYPE_ID",1);
                    alertedInternetThisSession = false;

                    //----CommsArray check---------------------------------------
                    //To deal with comms list, first check if this is a new journey, else check if the comms list is populated for us.
                    if (tempCrumbList == null) tempCrumbList = new ArrayList<>();
                    // Created lazily so a repeated start keeps crumbs already queued in this
                    // instance.
                    if (commsArray == null) commsArray = new ArrayList<>();

                    // Initialise variables and counters etc
                    initTracking();

                    // Clear unsent comms breadcrumbs from old journeys
                    if (newJourney){
                        // A new journey restarts the tick counter, enabling the early upload at
                        // tick 30, and discards the old backlog both in memory and in shared
                        // prefs.
                        tick = 0;
                        if (!commsArray.isEmpty()){
                            Logger.i(TAG, SUBTAG + "Clearing unsent comms breadcrumbs from old journey.");
                            commsArray.clear();
                            prefsMan.setSharedPrefsObject(context, "key_journey_comms_array", commsArray, "domain_journey_breadcrumbs");
                        }
                    } else {
                        // Else check if the comm crumb list is populated for us
                        if (commsArray.isEmpty()) {
                            Logger.i(TAG, SUBTAG + "Retrieving unsent comms breadcrumbs.");
                            // A continuing journey with an empty in-memory backlog reloads it from
                            // shared prefs, falling back to an empty list when nothing was stored.
                            commsArray = SharedPrefsManager.<HashMap<String, Object>>getSharedPrefsObject(context, "key_journey_comms_array", "domain_journey_breadcrumbs");
                            if (commsArray == null) commsArray = new ArrayList<>();
                        }
                    }


                    ///----Kick off Location services connection---------------------------------------
                    timeCollectBreadcrumbs = System.currentTimeMillis();
                    // timeCollectBreadcrumbs was just set to now, so fixes arriving after this
                    // start fall inside the collection window that handleLocationUpdate checks.
                    this.startLocationUpdates();

                    Logger.i(TAG, SUBTAG + "Journey Breadcrumbs Service fully started.");

                    // Runs in the foreground with the journey notification; showStickyNotification
                    // and onFinish later update the same NOTIFICATION_ID.
                    this.startForeground(NOTIFICATION_ID, this.stickyNotification("The mySOS journey timer is running."));
                    isTrackingStarted = true;
                }
                else if(ACTION_STOP.equals(action)){
                    // Goes through stopTracking before stopSelf.
                    stopThisService();
                }
                else if(ACTION_JOURNEY_TIMER_RUNNING.equals(action)){
                    Logger.i(TAG, SUBTAG + "Checking journey timer status!");
                    Intent broadCast = new Intent();
                    broadCast.setAction("za.co.melrilor.sos.MESSAGE_PROCESSED");
                    // Check for emergency
                    if (journeyEmergencyActive){
                        broadCast.putExtra(PARAM_OUT_TYPE, PARAM_OUT_EMERGENCY_STATE);
                        broadCast.putExtra("journey_emergency_state_flag", journeyEmergencyActive);
                        broadCast.putExtra("journey_emergency_service_type_id", journeyServiceTypeId);
                        // Without an emergency id, check the journey emergency state instead of broadcasting
                        if (emergencyId == 0){
                            JourneyManager.getInstance().checkJourneyEmergencyState();
                        } else {
                            broadCast.putExtra("emergency_id", emergencyId);
                            broadCast.putExtra("journey_id", journeyId);
                            broadCast.putExtra("emergency_event_type", "journey_overdue");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadCast);
                        }
                    }
                    else {
                        Logger.i(TAG, SUBTAG + "Broadcast Status");
                        // Before the deadline the reply carries the running-out flag and
                        // showTimeToCountDown.
                        broadCast.putExtra(PARAM_OUT_TYPE, PARAM_OUT_TIME);
                        broadCast.putExtra(PARAM_OUT_RUNNING_OUT, journeyTimerRunningOut);
                        broadCast.putExtra(PARAM_OUT_CURRENT_TIME, PARAM_OUT_TIME);
                        broadCast.putExtra(PARAM_OUT_TIME_TEXT, showTimeToCountDown);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadCast);
                    }

                    // A status query also marks tracking as started, which blocks the shared-prefs
                    // restore and the stop in onUnbind.
                    isTrackingStarted = true;
                }
                else {
                    Logger.e(TAG, SUBTAG + "Intent didn't have any extras.");
                }

            }
            else {
                Logger.e(TAG, SUBTAG + "Intent didn't have any action.");

                // Restores only when not already tracking, so a stray intent does not rebuild a
                // running journey.
                if(!isTrackingStarted){
                    startServiceFromSharedPrefs();
                }
            }
        }
        else { //assume service died and was restarted by the system

            // START_STICKY restarts deliver a null intent; the journey is rebuilt from shared
            // prefs unless this instance is already tracking.
            if(!isTrackingStarted){
                startServiceFromSharedPrefs();
            }
         }

        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }



    /**
     * Rebuilds a journey after a restart from the saved timer state; if that state says no timer
     * is running, the service stops itself.
     */
    private void startServiceFromSharedPrefs() {
        Logger.i(TAG, SUBTAG + "Starting service from shared prefs values.");
        HashMap<String, Object> journeyState = prefsMan.getJourneyTimerState(this.context);
        boolean isJourneyTimerRunning = (boolean) journeyState.get("JOURNEY_TIMER_STATE");

        if (isJourneyTimerRunning) {
            Logger.i(TAG, SUBTAG + "Started service from Shared Prefs!");
            acquireWakeLock(WAKE_LOCK_TAG);

            long startTime = ServiceParser.castObjectToLong(journeyState.get("DEVICE_TIME"));
            // Remaining time is the saved duration minus the time elapsed since DEVICE_TIME:
            // 3,600,000 ms saved and started 600,000 ms ago gives 3,000,000 ms of countdown;
            // started 4,000,000 ms ago gives -400,000, so the count-up starts 400 s past the
            // deadline.
            long duration = (ServiceParser.castObjectToLong(journeyState.get("JOURNEY_DURATION_TIME")) - (System.currentTimeMillis() - startTime));
            Logger.i(TAG, SUBTAG + "Start time = " + duration);

            // Initialise the sounds from raw folder
            initSound();

            journeyId = ServiceParser.castObjectToInteger(journeyState.get("JOURNEY_ID"));
            journeyServiceTypeId = ServiceParser.castObjectToInteger(journeyState.get("JOURNEY_SERVICE_TYPE_ID"));
            alertedInternetThisSession = false;

            //----CommsArray check---------------------------------------
            //Restore the crumb lists from shared prefs, or start with empty ones.
            if (tempCrumbList == null) tempCrumbList = SharedPrefsManager.<HashMap<String, Object>>getSharedPrefsObject(this.context, "key_journey_temp_crumb_list", "domain_journey_breadcrumbs");
            // Unlike ACTION_START, both lists are restored from shared prefs so crumbs gathered
            // before the restart still get sent; missing entries become empty lists.
            if (commsArray == null) commsArray = SharedPrefsManager.<HashMap<String, Object>>getSharedPrefsObject(this.context, "key_journey_comms_array", "domain_journey_breadcrumbs");
            if (tempCrumbList == null) tempCrumbList = new ArrayList<>();
            if (commsArray == null) commsArray = new ArrayList<>();

            ///----Kick off Location services connection---------------------------------------
            timeCollectBreadcrumbs = System.currentTimeMillis();
            this.startLocationUpdates();

            Logger.i(TAG, SUBTAG + "Journey Breadcrumbs Service fully started.");
            isTrackingStarted = true;

            // Same split as in onStartCommand: countdown while time remains, count-up through
            // createTimer otherwise.
            if (duration > 0) {
                journeyTimerRunning = true;
                journeyEmergencyActive = false;
                if (countDownTimer == null){
                    countDownTimer = new JourneyCountDownTimer(Math.abs(duration), 500);
                    countDownTimer.start();
                }
            } else {
                journeyTimerRunning = false;
                journeyEmergencyActive = true;
                createTimer(duration);
            }
            this.startForeground(NOTIFICATION_ID, this.stickyNotification("The mySOS journey timer is running."));
        } else {
            stopThisService();
        }
    }


    /**
     * Undoes a start: cancels alarm 0, flushes pending crumbs, cancels the count-up Timer and the
     * countdown, silences the alarm, removes the notification, stops location updates, disconnects
     * the API client and releases the wake lock. It does not stop the service; stopThisService
     * adds stopSelf.
     */
    @Override
    public void stopTracking() {
        Logger.d(TAG, "stopTracking");
        AlarmController alarmMan = new AlarmController( this.context );
        if(alarmMan.alarmExists(0)){  //cancel the alarm
            alarmMan.cancelAlarm(0);
        }
        // Final flush so crumbs collected since the last submission are queued and sent before
        // tracking ends; needs a journey id above 0.
        if(commsArray != null
                && tempCrumbList != null
                && journeyId > 0){
            sendBreadcrumbs();
        }

        // createTimer assigns task right after timer, so task is set whenever timer is.
        if (timer != null){
            task.cancel();
            timer.cancel();
            timer.purge();
        }

        if (countDownTimer!=null) countDownTimer.cancel();
        else Logger.e(TAG, SUBTAG + "Tried to cancel a null count down timer!");

        // Turn off the alarmSound and vibrator
        stopSound();
        removeStickyNotification(this, NOTIFICATION_ID );
        stopLocationUpdates();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        isTrackingStarted = false;
        releaseWakeLock(TAG);
    }


    @Override
    public void stopThisService() {
        // stopTracking runs first so the final upload starts and resources are released before
        // stopSelf.
        this.stopTracking();
        Logger.i(TAG, SUBTAG + "Stopping service.");
        stopSelf();  //stop this Service
    }

    @Override
    protected void showStickyNotification(String message){
        // Reusing NOTIFICATION_ID replaces the foreground notification's text in place.
        Notification sticky = stickyNotification(message);
        NotificationManager mNot = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNot != null)
            mNot.notify(NOTIFICATION_ID, sticky);
    }

    @Override
    protected Notification stickyNotification(String message){
        // Shared builder for startForeground and showStickyNotification, so both produce the same
        // journey notification.
        return createStickyNotification(this, message, "JOURNEY_TIMER", "journey-tracking", "Journey Tracking");
    }


    /**
     * Requests fused updates into fusedLocationListener and opens the handleLocationUpdate gate;
     * while the API client is still connecting it records isStartLocationPending and returns,
     * leaving onConnected to call it again.
     */
    private void startLocationUpdates() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && isGoogleApiConnectionPending) {
            Logger.d(TAG, "Google API Client connection pending.");
            isStartLocationPending = true;
            return;
        }

        if (mLocationRequest == null) {
            // interval is 60,000 ms and the first argument becomes max(60,000, 180,000 / 2) =
            // 90,000 ms; the request is built once and reused on later calls.
            long interval = TimeUnit.SECONDS.toMillis(60);
            mLocationRequest = LocationHelper.createLocationRequest(Math.max(interval, TimeUnit.MINUTES.toMillis(3) / 2), interval);
        }

        LocationHelper.startFusedLocationUpdates(mGoogleApiClient, mLocationRequest, this.fusedLocationListener);

        // Seeds current with the last known fix so isBetterLocation has something to compare the
        // first update against.
        current = LocationHelper.getLastKnownFusedLocation(mGoogleApiClient);

        stoppedLocationListener = false;
    }

    private void pauseLocationUpdates() {
        //TODO Check if google api client exists
        //TODO pause location requests, if you can pause them
    }

    private void stopLocationUpdates() {
        // Setting the flag afterwards makes handleLocationUpdate drop any fix delivered after the
        // stop.
        LocationHelper.stopFusedLocationUpdates(mGoogleApiClient, this.fusedLocationListener);

        stoppedLocationListener = true;
    }

    @Override
    protected boolean shouldCollectBreadcrumbs(long hours, long minutes, long seconds) {
        return ArrayUtils.contains(new long[]{0, 1, 2}, Math.abs(seconds)) &&
                (minutes - 1) % 3 == 0 &&
                !TimeHelper.isTimeSimilar(timeCollectBreadcrumbs, System.currentTimeMillis(), 5000);
    }

    @Override
    protected void collectBreadcrumbs() {
        timeCollectBreadcrumbs = System.currentTimeMillis();
        Logger.i(TAG, SUBTAG + "Start location updates.");

        if (tempCrumbList != null) tempCrumbList.clear();
        this.switchOnLocationListener();
    }

    @Override
    protected boolean shouldSubmitBreadcrumbs(long hours, long minutes, long seconds) {
        return (
                (ArrayUtils.contains(new long[]{0, 1, 2}, Math.abs(seconds)) && minutes % 3 == 0) ||
                        (hours == 0 && minutes == 0 && seconds == 1)
        ) &&!TimeHelper.isTimeSimilar(timeSubmitBreadcrumbs, System.currentTimeMillis(), 5000);
    }

    @Override
    protected void submitBreadcrumbs() {
        timeSubmitBreadcrumbs = System.currentTimeMillis();

        Logger.i(TAG, SUBTAG + "Submit breadcrumbs.");

        // Set the Alarm if not already existing AND send the comms if the list is populated
        AlarmController alarmMan = new AlarmController( this.context );
        if(!alarmMan.alarmExists(0)){  //check and recreate if necessary
            alarmMan.addAlarm(0);
        }
        //send the Breadcrumbs for uploading
        if (commsArray != null && tempCrumbList != null && journeyId>0){
            // An empty window still yields one entry, so the upload goes out even when no fix
            // arrived.
            if (tempCrumbList.isEmpty()){
                Logger.d(TAG, "Adding empty breadcrumb to submission.");
                tempCrumbList.add(emptyCrumb());
            }
            Logger.i(TAG, SUBTAG + "There are " + Integer.toString(commsArray.size() + tempCrumbList.size()) + " breadcrumbs in the backlog to be sent to the server.");
            sendBreadcrumbs();
        }

        this.pauseLocationUpdates();
    }

    /**
     * Drives the journey before the deadline: onTick receives the remaining ms every 500 ms, and
     * onFinish hands over to the count-up timer.
     */
    private class JourneyCountDownTimer extends CountDownTimer{
        private JourneyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish(){
            Logger.i(TAG, SUBTAG + "Journey timer ran out");
            journeyTimerRunning = false;
            // Stop sound
            stopSound();
            journeyEmergencyActive = true; // This will allow UI to check for emergency
            journeyTimerRunning = false;
            // Update the sticky notification to say timer ran out
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, BreadcrumbsService.createStickyNotification(JourneyBreadcrumbsService.this, "The mySOS journey timer has run out!", "JOURNEY_TIMER_RAN_OUT", "journey-tracking", "Journey Tracking"));
            // Check for journey emergency
            JourneyManager.getInstance().checkJourneyEmergencyState();
            // Continue with a timer counting from zero
            createTimer(0);
        }

        @Override
        public void onTick(long timeToCountDown) {
            journeyTimerRunning = true;

            tick++;

            // Fires only when tick equals exactly 30 (see the tick field): an early alarm check
            // and upload shortly after a new journey starts.
            if (tick==30){
                //Set the Alarm & trigger/pull the comms
                AlarmController alarmMan = new AlarmController( context );
                if(!alarmMan.alarmExists(0)){
                    alarmMan.addAlarm(0);
                }
                if (commsArray != null && tempCrumbList != null && journeyId>0)
                    sendBreadcrumbs();

                pauseLocationUpdates();
            }

            // Calculate hours, minutes, seconds to countDown
            long hours    = TimeUnit.MILLISECONDS.toHours(timeToCountDown);
            // Splits the remainder into clock parts by subtracting whole larger units: 3,725,000
            // ms gives hours 1, minutes 62 - 60 = 2, seconds 3,725 - 3,720 = 5, shown as 01:02:05.
            long minutes  = TimeUnit.MILLISECONDS.toMinutes(timeToCountDown)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeToCountDown));
            long seconds  = TimeUnit.MILLISECONDS.toSeconds(timeToCountDown)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToCountDown));

            // The 1 s guard on timeLastTick stops the second 500 ms tick of the same second from
            // logging again.
            if (seconds == 0 && !TimeHelper.isTimeSimilar(timeLastTick, System.currentTimeMillis(), 1000)){
                timeLastTick = System.currentTimeMillis();
                Logger.i(TAG, SUBTAG + "OnTick: H=" + hours + "  M=" + minutes + "  S=" + seconds);
            }

            // Both checks run on every tick, but the 5 s guards inside them let each fire once per
            // due second.
            if (shouldCollectBreadcrumbs(hours, minutes, seconds)){
                Logger.i(TAG, SUBTAG +  "OnTick: H=" + hours + "  M=" + minutes + "  S=" + seconds);
                collectBreadcrumbs();
            }

            if (shouldSubmitBreadcrumbs(hours, minutes, seconds)){
                Logger.i(TAG, SUBTAG +  "OnTick: H=" + hours + "  M=" + minutes + "  S=" + seconds);
                submitBreadcrumbs();
            }

            // Update the sticky notification based on time remaining
            if (seconds == 0){
                // Warns in the notification exactly at 5, 3 and 1 minutes remaining.
                if (hours == 0) {
                    if ( minutes == 5 || minutes == 3 || minutes == 1 ) {
                        showStickyNotification( "The mySOS journey timer is about to run out!" );
                    }
                }
            }

            // Alarm sound during the last 5 minutes
            if (seconds == 55 || seconds == 58 || seconds == 59) {
                if (hours == 0 && minutes < 5) {
                    // Posted to this thread's looper, so the sound starts after the tick has
                    // finished its updates and broadcast.
                    new Handler().post(() -> startSound());
                }
            }

            // Show remaining time in UI
            JourneyManager.getInstance().currentJourney.JOURNEY_TIME_TO_SHOW = timeToCountDown > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : "00:00:00";
            // True once hours is 0 and fewer than five minutes remain.
            JourneyManager.getInstance().currentJourney.FLAG_JOURNEY_TIMER_RUNNING_OUT = (hours == 0 && minutes < 5) && seconds <= 59;

            //send an Intent to let the main Activity know that the time was updated.
            Intent broadCast = new Intent();
            broadCast.setAction("za.co.melrilor.sos.MESSAGE_PROCESSED");
            broadCast.putExtra(PARAM_OUT_TYPE, PARAM_OUT_TIME);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadCast);
        }


    }

    private void switchOnLocationListener() {
        // Uses a new thread only to post a message to handler, so startLocationUpdates and
        // schedule30sCheck run on the handler's looper.
        Thread t = new Thread(() -> {
            try {
                handler.sendMessage(handler.obtainMessage());
            } catch (Exception e) {
                Logger.e(TAG, "switchOnLocationListener: " + e.getMessage());
            }
        });
        t.start();
    }

    //the handler that starts location updates and schedules the 30 second check
    private Handler handler = new Handler() {
        // Built without a Looper argument, the handler runs on the thread that constructs the
        // service, which is the main thread for an Android service; the count-up task posts its
        // work here as well.
        @Override
        public void handleMessage(Message msg) {
            startLocationUpdates();
            schedule30sCheck();
        }
    };

    /**
     * Starts the count-up phase: ensures alarm 0 exists, cancels any earlier Timer, sets the
     * emergency flags, and every 500 ms computes the time left against timeStartJourneyEmergency
     * and runs the same collect and submit checks as onTick.
     */
    private void createTimer(long timeRemainingMilli){
        Logger.i(TAG, SUBTAG + "Create Timer");
        AlarmController alarmMan = new AlarmController( this.context );

        if (!alarmMan.alarmExists(0)){
            Logger.i(TAG, SUBTAG + "There isn't an existing alarm, so recreate it.");
            alarmMan.addAlarm(0);
        } else {
            Logger.i(TAG, SUBTAG + "There is an alarm ! ");
        }


        // A second call replaces the earlier count-up instead of adding another one.
        if (timer != null) {
            if (task != null) task.cancel();
            timer.cancel();
            timer.purge();
        }
        JourneyBreadcrumbsService.this.journeyEmergencyActive = true;
        JourneyBreadcrumbsService.this.journeyTimerRunning = false;

        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The work runs on the main thread, where location updates and network callbacks
                // also change the crumb lists.
                handler.post(() -> {
                    JourneyBreadcrumbsService.this.journeyTimerRunning = true;
                    // Calculate countdown hours
                    long timeToCountDown = timeStartJourneyEmergency - System.currentTimeMillis();
                    long hours   = TimeUnit.MILLISECONDS.toHours(timeToCountDown);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(timeToCountDown) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeToCountDown));
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(timeToCountDown) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToCountDown));

                    if (seconds == 0 && !TimeHelper.isTimeSimilar(timeLastTick, System.currentTimeMillis(), 1000)){
                        timeLastTick = System.currentTimeMillis();
                        Logger.i(TAG, SUBTAG + "TimerTask: H=" + hours + "  M=" + minutes + "  S=" + seconds);
                    }
                    if (shouldCollectBreadcrumbs(hours, minutes, seconds)){
                        Logger.i(TAG, SUBTAG + "(minutes-1)%3 -> " + (minutes-1) + "%3=" + (minutes-1)%3);
                        collectBreadcrumbs();

                    }

                    if (shouldSubmitBreadcrumbs(hours, minutes, seconds)){
                        Logger.i(TAG, SUBTAG + "minutes%3 -> " + minutes + "%3=" + minutes%3);
                        submitBreadcrumbs();
                    }
                });
            }
        };

        // Set before scheduling because the task runs at once (delay 0); a remaining time of
        // -300,000 ms puts the reference 300 s in the past.
        timeStartJourneyEmergency = System.currentTimeMillis() + timeRemainingMilli;
        // Runs immediately, then every 500 ms on the Timer's own thread; each run only posts the
        // work to handler.
        timer.schedule(task, 0, 500);

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returns the binder inherited from BreadcrumbsService.
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        Logger.i(TAG, "onUnbind");
        // An unbinding client stops an idle service, while a tracking one keeps running until
        // stopThisService.
        if(!isTrackingStarted){  //if tracking isn't running, then stop the service here.
            Logger.i(TAG, "Tracking was stopped. Stop service.");
            this.stopSelf();
        }
        return super.onUnbind(intent);
    }


    //Location Listener Fused: called every time a GPS location is returned
    private LocationListener fusedLocationListener = location -> {
        // Each fused fix is filtered into a crumb and also published to LocationUpdateManager.
        handleLocationUpdate(location);
        LocationUpdateManager.getInstance().setCurrentLocation(location);
    };

    //Location Listener: called every time a GPS location is returned
    private android.location.LocationListener locationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocationUpdate(location);
            LocationUpdateManager.getInstance().setCurrentLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };


    /**
     * Turns a fix into a crumb: keeps the better of the new fix and current, drops it when outside
     * the collection window or already saved, then appends a crumb map to tempCrumbList and
     * persists the list. Does nothing while the listener gate is closed.
     */
    private void handleLocationUpdate(Location location) {
        if (!stoppedLocationListener) {
            Logger.i(TAG, SUBTAG + "Handling a location update: " + LocationHelper.stringify(location));

            //decide if this location reading is better than the previous one
            if (LocationHelper.isBetterLocation(location, current, this.getBreadcrumbPeriod() / 2)) {
                Logger.i(TAG, SUBTAG + "Replacing current location: " + LocationHelper.stringify(current));
                current = location;
            }
            else {
                Logger.i(TAG, SUBTAG + "Retaining current location: " + LocationHelper.stringify(current));
            }

            // Nothing to store without any fix; past this point the fix must lie within
            // getBreadcrumbPeriod() of timeCollectBreadcrumbs, so a last-known fix from before the
            // window is dropped.
            if (current == null) return;

            //Throw away location updates outside the collection window
            if (!TimeHelper.isTimeSimilar(current.getTime(), timeCollectBreadcrumbs, this.getBreadcrumbPeriod())) {
                Logger.i(TAG, SUBTAG + "Location is not in window: timeCollectBreadcrumbs = " + DateHelper.convertTimeToDateString(timeCollectBreadcrumbs) + " current.getTime() = " + DateHelper.convertTimeToDateString(current.getTime()));
                return;
            }

            // Only a fix different from lastSavedLocation becomes a crumb, so a retained current
            // is not stored again on each later update.
            if (!current.equals(lastSavedLocation)) {

                this.lastSavedLocation = current;  //set the last saved location so we can avoid saving doubles being returned
                //move the Breadcrumb data into a hashmap
                double latitude = current.getLatitude();
                double longitude = current.getLongitude();
                // 3.6 converts m/s to km/h: 10 m/s is stored as 36 km/h.
                double speed = current.getSpeed() * 3.6;  //m/s into km/h
                float course = current.getBearing();
                float accuracy = current.getAccuracy();

                String time = DateHelper.convertTimeToDateString(current.getTime());
                Logger.i(TAG, SUBTAG + "Time: " + time + " lat=" + String.valueOf(latitude)
                        + ";  long=" + String.valueOf(longitude) + ";  accuracy=" + String.valueOf(accuracy)
                        + ";  speed=" + String.valueOf(speed) + ";  bearing=" + String.valueOf(course) + ";  provider=" + location.getProvider()
                        + " battery=" + DebugHelper.getBatteryPercentCharged(this));

                HashMap<String, Object> crumb = new HashMap<String, Object>();
                crumb.put("batch_code", getBatchCode());
                crumb.put("lat", latitude);
                crumb.put("lon", longitude);  //must match the actual server end params
                crumb.put("speed", speed);
                crumb.put("course", course);
                crumb.put("accuracy", accuracy);
                // device_time is the fix time formatted by DateHelper, not the time the crumb was
                // stored.
                crumb.put("device_time", time);
                crumb.put("battery", DebugHelper.getBatteryPercentCharged(this));

                //add the map to your list
                try {
                    // Locked on the list because sendBreadcrumbs copies and clears it under the
                    // same lock; any exception is logged and the crumb lost.
                    synchronized (tempCrumbList) {
                        // Keeps at most six crumbs: while the size is 5 or less a crumb is
                        // appended (5 becomes 6); at 6 the oldest is removed before appending.
                        // Either way a crumb equal to the last one is skipped.
                        if (tempCrumbList.size() <= 5) {
                            if (tempCrumbList.size() == 0) {
                                tempCrumbList.add(crumb);
                            } else if (!crumb.equals(tempCrumbList.get(tempCrumbList.size() - 1))) { //just making sure that you aren't adding doubles into the stack
                                tempCrumbList.add(crumb);
                            }
                        } else if (!crumb.equals(tempCrumbList.get(tempCrumbList.size() - 1))) { //just making sure that you aren't adding doubles into the stack
                            tempCrumbList.remove(0);
                            tempCrumbList.add(crumb);
                        }
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "Synchronised update of crumbs failed: " + e.getMessage());
                }

                //Put the Breadcrumb array into SharedPrefs
                prefsMan.setSharedPrefsObject(this.context, "key_journey_temp_crumb_list", tempCrumbList, "domain_journey_breadcrumbs");
                if (accuracy <= 30.0f) {
                    Logger.i(TAG, "Accuracy <= 30 - Pause location updates");
                    pauseLocationUpdates();
                }

                // Tells the 30 s check scheduled by collection that a crumb arrived in this
                // window.
                validLocationIn30s = true;
            }
            else {
                Logger.i(TAG, SUBTAG + "This location has already been saved.");
            }
        }

    }

    /**
     * Handles the upload reply: success clears the backlog in memory and in shared prefs; a
     * failure or parse exception leaves it, so the next sendBreadcrumbs resends it with new crumbs
     * appended.
     */
    public void parseUpdateJourneyLocation(Map<String, Object> props){
        try{
            if(ServiceParser.getSuccess(props)){
                Logger.i(TAG, SUBTAG + "Breadcrumbs SUCCESSFULLY sent. Clear breadcrumb counters and containers");
                //clear the comms containers if you successfully transmitted some crumbs
                this.commsArray.clear();
                prefsMan.setSharedPrefsObject(this.context, "key_journey_comms_array", this.commsArray, "domain_journey_breadcrumbs");
            }
            else{
                Logger.e(TAG, SUBTAG + "Breadcrumbs NOT sent.");
            }
        }
        catch(Exception e){
            Logger.e(TAG, SUBTAG + "Breadcrumbs NOT sent.");
        }
    }
    /**
     * Moves tempCrumbList into commsArray, persists both lists, draws a new five-character
     * batchCode and uploads the whole backlog for journeyId; the reply is parsed into a Map for
     * parseUpdateJourneyLocation and the notification text follows success or network failure.
     */
    private void sendBreadcrumbs() {
        //Copy the Temp location crumbs into the comms list
        try {
            synchronized (tempCrumbList) {
                if (null != tempCrumbList) {
                    for (int i = 0; i < this.tempCrumbList.size(); ++i) { //we don't clear as soon as the comm goes, since that would mean we might lose data if comm didn't go through
                        // Null entries are skipped so they never reach the upload.
                        if (tempCrumbList.get(i) != null) {
                            this.commsArray.add(tempCrumbList.get(i));
                        }
                    }
                    // Cleared inside the lock right after the copy, so a crumb from
                    // handleLocationUpdate lands either in this copy or in the next window.
                    this.tempCrumbList.clear();

                    //Delete the TempBreadcrumb array and disk values
                    prefsMan.setSharedPrefsObject(this.context, "key_journey_temp_crumb_list", tempCrumbList, "domain_journey_breadcrumbs");
                    //Put the comms array into disk
                    prefsMan.setSharedPrefsObject(this.context, "key_journey_comms_array", this.commsArray, "domain_journey_breadcrumbs");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Synchronised copy of temp crumbs failed: " + e.getMessage());
        }
        //Run the update using the comm list
        batchCode = RandomnessHelper.randomAlphaNumeric(5);
        // Without a positive journeyId nothing is uploaded and the crumbs stay queued in
        // commsArray.
        if(commsArray != null && journeyId>0){
            ServerHelper.updateJourneyLocation(JourneyBreadcrumbsService.this, this.journeyId, this.commsArray, response -> {
                try {
                    parseUpdateJourneyLocation(new ObjectMapper().readValue(response, Map.class));

                    // Restores the normal notification text, which the error path may have
                    // replaced, while tracking is still on.
                    if (isTrackingStarted){
                        showStickyNotification("The mySOS journey timer is running.");
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Response parsing error: " + e.getMessage());
                }
            }, error -> {
                // A failure leaves commsArray untouched for the next attempt and, while tracking,
                // switches the notification to the waiting-for-network text.
                Logger.e(TAG, SUBTAG + "Breadcrumbs NOT sent. " + (error!=null?error.getMessage():""));
                if (isTrackingStarted){
                    showStickyNotification("The mySOS journey timer is running but waiting for a network connection.");
                }
            });
        }
    }
    /**
     * Re-arms the one-shot check 30 s after collection starts: clears validLocationIn30s, cancels
     * any earlier check, and schedules a new one that reads the flag.
     */
    private void schedule30sCheck(){
        validLocationIn30s = false;
        if (timer30s != null) {
            if (task30s != null) task30s.cancel();
            timer30s.cancel();
            timer30s.purge();
        }
        timer30s = new Timer();
        // After 30 seconds, pause location updates if a valid location came in

        task30s = new TimerTask() {
            @Override
            public void run() {
                if (validLocationIn30s) {
                    Logger.d(TAG, "Valid location in 30. Pause location updates.");
                    pauseLocationUpdates();
                } else {
                    Logger.d(TAG, "No location in 30. Keep listening.");
                }
            }
        };
        // Runs once, 30,000 ms later, on timer30s's own thread.
        timer30s.schedule(task30s, 30000);
    }

    /**
     * Prepares the looping alarm player and the audio and vibrator services; runs on each start
     * before any tick can call startSound. MediaPlayer.create returns null when the resource
     * cannot be prepared, hence the null checks here and in startSound.
     */
    private void initSound() {
        isSoundPlaying = false;
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        journeyTimerAlarmSound = MediaPlayer.create(this, R.raw.alarm_30s);
        if(journeyTimerAlarmSound!=null) journeyTimerAlarmSound.setLooping(true);
    }

    /**
     * Starts the looping alarm and a repeating vibration; isSoundPlaying blocks repeat calls until
     * stopSound clears it.
     */
    private void startSound(){
        if (isSoundPlaying){
            Logger.d(TAG, "Alarm sound is already playing.");
            return;
        }
        isSoundPlaying = true;
        Logger.d(TAG, "startSound");
        if (journeyTimerAlarmSound != null) {
            // On silent or vibrate the player still starts, at volume 0; otherwise at full volume.
            if(AudioHelper.isOnSilentOrVibrate(audio)) {
                journeyTimerAlarmSound.setVolume(0f, 0f);
            }
            else{
                journeyTimerAlarmSound.setVolume(1f, 1f);
            }
            journeyTimerAlarmSound.start();
        }
        if (vibrator != null){
            // Vibration is cancelled only in silent mode, so vibrate mode still vibrates.
            if(AudioHelper.isOnSilent(audio)){ //silent mode only
                vibrator.cancel();
            }
            else{
                // Pattern: wait 0 ms, vibrate 100 ms, pause 1,000 ms; repeat index 0 loops it
                // until cancel.
                long[] VIBRATOR_PATTERN = {0, 100, 1000};
                vibrator.vibrate(VIBRATOR_PATTERN, 0);  // 0 means repeat
            }
        }
    }

    private void stopSound(){
        // Called from onFinish and stopTracking; clearing the flag lets the next startSound run.
        isSoundPlaying = false;
        if (journeyTimerAlarmSound != null)journeyTimerAlarmSound.stop();
        if (vibrator != null)vibrator.cancel();
    }

    public static boolean isJourneyBreadcrumbsServiceRunning(Context context) {
        // Delegates to BreadcrumbsService.isServiceRunning for this class.
        return isServiceRunning(JourneyBreadcrumbsService.class, context);
    }
    public static boolean isTrackingJourney(Context context) {
        // Retrieve current state from shared prefs
        HashMap<String, Object> journeyState = new SharedPrefsManager().getJourneyTimerState(context);
        // Answers from the saved JOURNEY_TIMER_STATE rather than from a live instance, so it works
        // while the service is stopped.
        boolean isJourneyTimerRunning = (boolean) journeyState.get("JOURNEY_TIMER_STATE");
        return isJourneyTimerRunning;
    }
}
