/*
 * Runs an emergency location-tracking service that gathers recent fixes into a small rolling batch
 * and periodically uploads them to the server for the current emergency. onStartCommand either
 * reads the emergency parameters from the intent or, when restarted without an action or intent,
 * from shared preferences, then starts fused location updates and a 500 ms timer. Each timer tick
 * turns the elapsed time since tracking started into hours, minutes and seconds and uses them to
 * decide when to collect fixes, when to move the batch into the send backlog and upload it, and
 * when the tracking duration has run out. Location callbacks add crumbs to tempCrumbList, while
 * sendBreadcrumbs moves them into commsArray and removes them again only after a successful server
 * response. Both lists are written to shared preferences after each change so that a restarted
 * service can resume them.
 */
package za.co.melrilor.sos.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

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

import za.co.melrilor.sos.models.EmergencyTrackingData;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.DateHelper;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.LocationHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.RandomnessHelper;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.TimeHelper;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;

/**
 * EmergencyBreadcrumbsService
 * This service collects location updates into a small rolling batch and pushes them to the
 * server each tracking interval.
 */
public class EmergencyBreadcrumbsService extends BreadcrumbsService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Intent actions that onStartCommand acts on; any other non-null action is only logged.
     */
    public final static String ACTION_START = "start";
    public final static String ACTION_STOP = "cancel";
    /**
     * The same id is used for startForeground and for later notify calls, so status updates
     * replace the text of the foreground notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1236;

    private static final String TAG = "EmrgcyBreadcrSrv";
    private static final String SUBTAG = "Emergency tracking -> ";
    /**
     * Tag passed to acquireWakeLock on both start paths.
     */
    private static final String WAKE_LOCK_TAG = "za.co.melrilor.mysos:"+TAG;
    public static LocationHelper loci;
    private static long distanceInterval;
    private static SharedPrefsManager prefsMan = new SharedPrefsManager();
    private static long timeCollectBreadcrumbs = -1;    // Controls the collection of breadcrumbs
    private static long timeSubmitBreadcrumbs = -1;      // Controls the submission of breadcrumbs to the server
    /**
     * Wall-clock time of the last per-minute log line; the timer compares against it so the log
     * fires once per whole minute, even though about two ticks share a zero-second reading.
     */
    private static long timeLastTick = -1;
    /**
     * Static, so it is shared by every instance in the process; the timer task raises it to at
     * least one minute on every tick.
     */
    private static long emergencyTrackingInterval;
    /**
     * Reset to -1 by initTracking and set to startTrackingDeviceTime in createTimer, so elapsed
     * time is measured from the stored start of tracking and not from when this service instance
     * started.
     */
    private static long timeStartEmergency = -1;
    /**
     * Cleared on the first regular submit; the legacy listener start uses it to pick a 30-second
     * request period instead of the tracking interval.
     */
    private static boolean stillUnderTheFirstTwoMinutes = true;

    private TimerTask task;
    private Timer timer;
    /**
     * Set by stopLocationUpdates and cleared by startLocationUpdates; while it is true,
     * handleLocationUpdate drops every fix, and the timer turns updates back on during the first
     * two minutes.
     */
    private boolean stoppedLocationListener = false;
    private Location current = null;
    private Location lastSavedLocation = null;
    private Context context = this;
    private boolean isTrackingStarted = false;
    /**
     * Backlog of crumbs waiting to be sent; it keeps growing across failed uploads and is
     * persisted under key_emergency_tracker_comms_array.
     */
    private ArrayList<HashMap<String, Object>> commsArray;
    /**
     * Crumbs gathered in the current collection window, at most six at a time; it is also the lock
     * object guarding both lists.
     */
    private ArrayList<HashMap<String, Object>> tempCrumbList;
    private int emergencyId;
    private int emergencyServiceTypeId;
    private long emergencyTrackingDuration;
    private long startTrackingDeviceTime;

    /**
     * Clears the static schedule timestamps and the cached fixes so that a new start does not use
     * windows or locations left over from an earlier run in the same process.
     */
    private void initTracking() {
        timeCollectBreadcrumbs = -1;
        timeSubmitBreadcrumbs = -1;
        timeLastTick = -1;
        timeStartEmergency = -1;
        current = null;
        lastSavedLocation = null;
    }

    @Override
    public void onDestroy() {
        isTrackingStarted = false;
        Logger.d(TAG, "onDestroy \u2020");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.d(TAG, "onLowMemory ***");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.d(TAG, "onTrimMemory: level=" + level);
        super.onTrimMemory(level);
    }

    private final long interval = 500;      // Timer tick period in milliseconds
    /**
     * Created during construction on the service's main thread, so its messages run
     * startLocationUpdates on that thread's looper; switchOnLocationListener posts to it from
     * background threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startLocationUpdates();
        }
    };

    /**
     * Callback for fused provider updates; each fix is processed for the batch and also handed to
     * LocationUpdateManager so other parts of the app can read the latest position.
     */
    private LocationListener fusedLocationListener = (location) -> {
        handleLocationUpdate(location);
        LocationUpdateManager.getInstance().setCurrentLocation(location);
    };

    /**
     * Callback for the platform LocationManager, used only by startLocationUpdatesLegacy; it does
     * the same work as the fused listener and ignores provider status changes.
     */
    private android.location.LocationListener locationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocationUpdate(location);
            LocationUpdateManager.getInstance().setCurrentLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * True between connect() in onStartCommand and any of the connection callbacks; while it is
     * set, startLocationUpdates defers itself.
     */
    private boolean isGoogleApiConnectionPending = false;
    /**
     * Set when startLocationUpdates is called before the client has connected, so that onConnected
     * can replay the call.
     */
    private boolean isStartLocationPending = false;

    /**
     * Builds the Play services client once per service instance; onStartCommand connects it, and
     * stopTracking disconnects it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Completes a location start that was deferred because the client was still connecting.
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
     * Only clears the pending flag, so a later startLocationUpdates goes ahead and does not wait
     * for a reconnect.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.i(TAG, "Google API Client: onConnectionSuspended");
        isGoogleApiConnectionPending = false;
    }

    /**
     * A failed connection clears the pending flag the same way; the error message is only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.i(TAG, "Google API Client: onConnectionFailed " + connectionResult.getErrorMessage());
        isGoogleApiConnectionPending = false;
    }

    /**
     * Handles three cases: an explicit start with extras, an explicit stop, and a restart without
     * intent or action. In the last case tracking resumes from shared preferences, but only if it
     * is not already running in this instance.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Connects on every start command if the client is not connected, so location requests can
        // be deferred until onConnected.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            isGoogleApiConnectionPending = true;
        }

        Logger.d(TAG, SUBTAG + "onStartCommand called");
        // Make sure the service is not started incorrectly
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            if(action != null) {
                // A start intent with no extras is rejected with only a log line; the service
                // keeps running and returns START_STICKY.
                if (action.equals(EmergencyBreadcrumbsService.ACTION_START)
                        && (extras == null || extras.isEmpty())
                ){
                    Logger.e(TAG, SUBTAG+"Intent didn't have any extras.");
                } else if(action.equals((EmergencyBreadcrumbsService.ACTION_START))) {
                    //Start the tracking
                    Logger.d(TAG, SUBTAG+"Started service!");
                    boolean newEmergencyTracker;
                    // The wake lock is acquired before the duration check, so a start that ends up
                    // in stopThisService still goes through releaseWakeLock in stopTracking.
                    acquireWakeLock(WAKE_LOCK_TAG);

                    long timeNow = System.currentTimeMillis();
                    EmergencyTrackingData emergencyTrackingData = EmergencyTrackingData.getInstance();
                    this.startTrackingDeviceTime = emergencyTrackingData.getStartTrackingDeviceTime(this);
                    long defaultTrackingTime = AppConstants.default_emergency_tracking_duration_minutes;
                    // The duration extra is in minutes; for example, 30 becomes 30 × 60000 =
                    // 1,800,000 ms.
                    long trackingMins = intent.hasExtra("emergency_tracking_duration") ? intent.getLongExtra("emergency_tracking_duration",defaultTrackingTime) : defaultTrackingTime;
                    emergencyTrackingDuration = trackingMins * TimeUnit.MINUTES.toMillis(1);
                    Logger.d(TAG, SUBTAG+"duration -> ("+timeNow + " - " + startTrackingDeviceTime + " = " + (timeNow - startTrackingDeviceTime) + ") vs " + emergencyTrackingDuration);
                    // Tracking continues only while less time has passed since the stored start
                    // time than the duration allows. For example, a start 40 minutes ago with a
                    // 30-minute duration goes straight to stopThisService.
                    if((timeNow - startTrackingDeviceTime) < emergencyTrackingDuration) {
                        //Put sticky notification to raise the priority of our service
                        Notification persistentNotification = stickyNotification("Your emergency is being tracked.");
                        startForeground(NOTIFICATION_ID, persistentNotification);

                        //Extract our passing variables... that we should be getting ;)
                        emergencyId = intent.hasExtra("emergency_id") ? intent.getIntExtra("emergency_id", 0) : 0;
                        // If the extra is missing, the service type defaults to 1, not 0.
                        emergencyServiceTypeId = intent.hasExtra("SOS_SERVICE_TYPE_ID") ? intent.getIntExtra("SOS_SERVICE_TYPE_ID",0) : 1;

                        long defaultTrackingIncrement = AppConstants.default_emergency_tracking_interval_seconds;
                        long increment = intent.hasExtra("emergency_tracking_interval") ? intent.getLongExtra("emergency_tracking_interval",defaultTrackingIncrement) : defaultTrackingIncrement;
                        // The interval extra is in seconds; for example, 60 becomes 60000 ms. The
                        // timer later raises any value below one minute to 60000 ms.
                        emergencyTrackingInterval = increment * TimeUnit.SECONDS.toMillis(1);

                        //Create our containers
                        if(tempCrumbList == null){
                            tempCrumbList = new ArrayList<>();
                        }
                        if(commsArray == null){
                            commsArray = new ArrayList<>();
                        }

                        // The timestamps must be reset before collection starts, because
                        // timeCollectBreadcrumbs is set again just below and the timer uses
                        // timeStartEmergency.
                        initTracking();
                        // A new tracker (the default) discards any in-memory backlog and persists
                        // the empty list. A continuing tracker reloads unsent crumbs from
                        // preferences when the in-memory backlog is empty, falling back to an
                        // empty list if nothing was stored.
                        newEmergencyTracker =  intent.hasExtra("new_emergency_tracker") ? intent.getBooleanExtra("new_emergency_tracker",true) : true;
                        if(newEmergencyTracker) {
                            if(!commsArray.isEmpty()){
                                commsArray.clear();
                                prefsMan.setSharedPrefsObject(context,"key_emergency_tracker_comms_array", commsArray, "domain_emergency_breadcrumbs");
                            }
                        } else {
                            if (commsArray.isEmpty()){
                                Logger.i(TAG, SUBTAG+"Retrieving unsent comms breadcrumbs.");
                                commsArray = (ArrayList) prefsMan.getSharedPrefsObject(context,"key_emergency_tracker_comms_array", "domain_emergency_breadcrumbs");
                                if (commsArray == null) commsArray = new ArrayList<>();
                            }
                        }

                        // Opens the first collection window now, so fixes from the first location
                        // start pass the time-window check in handleLocationUpdate.
                        timeCollectBreadcrumbs = System.currentTimeMillis();
                        startLocationUpdates();
                        Logger.d(TAG, SUBTAG+"Emergency Breadcrumbs Service fully started.");
                        isTrackingStarted = true;
                        // Saves the duration converted back to minutes, together with the interval
                        // and the new-tracker flag, so startServiceFromSharedPrefs can rebuild the
                        // session after a restart.
                        prefsMan.setEmergencyTrackingValues(context,TimeUnit.MILLISECONDS.toMinutes(emergencyTrackingDuration),emergencyTrackingInterval,newEmergencyTracker);
                        // The timer is created last, after the ids, interval and containers are
                        // set, because its first run happens right away and can send crumbs.
                        createTimer();
                    } else {
                        // If the duration has already run out, the service is stopped instead of
                        // tracking.
                        this.stopThisService();
                    }
                } else if (action.equals((EmergencyBreadcrumbsService.ACTION_STOP))) {
                    // An explicit cancel runs the full shutdown, including a final send of any
                    // collected crumbs.
                    this.stopThisService();
                } else {
                    Logger.e(TAG, SUBTAG+"Intent didn't have any extras.");
                }
            } else{
                //No action on the intent (e.g. restarted by the system), so resume from shared prefs
                Logger.e(TAG, SUBTAG+"Intent didn't have any action.");
                if(!isTrackingStarted) {
                    startServiceFromSharedPrefs();
                }
            }
        } else {
            if(!isTrackingStarted){
                startServiceFromSharedPrefs();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the branches above route to startServiceFromSharedPrefs.
        return START_STICKY;
    }

    /**
     * Rebuilds a tracking session from stored values, but only if the stored emergency state is
     * EMERGENCY_ACTIVATED and the stored duration has not run out since the start time; otherwise
     * the service stops itself.
     */
    private void startServiceFromSharedPrefs(){
        Logger.d(TAG, SUBTAG+"Starting service from shared prefs values.");
        HashMap<String, Object> etv = prefsMan.getEmergencyTrackingValues(context);
        // The stored state decides whether to resume at all; any other value leads to
        // stopThisService further down.
        if(ServiceParser.castObjectToInteger(etv.get("emergency_state")) == AlertManager.EmergencyState.EMERGENCY_ACTIVATED.getValue()){
            //Start the tracking from the stored values
            Logger.d(TAG, SUBTAG+"Started service from Shared Prefs!");
            acquireWakeLock(WAKE_LOCK_TAG);

            EmergencyTrackingData emergencyTrackingData = EmergencyTrackingData.getInstance();
            this.startTrackingDeviceTime = emergencyTrackingData.getStartTrackingDeviceTime(this);
            long trackingMins = ServiceParser.castObjectToLong(etv.get("emergency_tracking_duration"));
            long timeNow = System.currentTimeMillis();
            emergencyTrackingDuration = trackingMins * TimeUnit.MINUTES.toMillis(1);
            Logger.d(TAG, SUBTAG+"duration -> ("+timeNow + " - " + startTrackingDeviceTime + " = " + (timeNow - startTrackingDeviceTime) + ") vs " + emergencyTrackingDuration);
            // Uses the same elapsed-time check as the intent path, with the duration taken from
            // the stored minutes.
            if((timeNow - startTrackingDeviceTime) < emergencyTrackingDuration) {
                //Put sticky notification to raise the priority of our service
                Notification persistentNotification = stickyNotification("Your emergency is being tracked.");
                startForeground(NOTIFICATION_ID, persistentNotification);

                isTrackingStarted = true;

                emergencyId = ServiceParser.castObjectToInteger(etv.get("emergency_id"));
                emergencyServiceTypeId = ServiceParser.castObjectToInteger(etv.get("SOS_SERVICE_TYPE_ID"));

                long increment = ServiceParser.castObjectToLong(etv.get("emergency_tracking_interval"));
                emergencyTrackingInterval = increment * TimeUnit.SECONDS.toMillis(1);

                startLocationUpdates();
                // The crumb lists are reloaded from preferences only when this instance has none
                // in memory; the stored copies are the ones saved after each change in
                // handleLocationUpdate and sendBreadcrumbs.
                if(tempCrumbList == null) {
                    tempCrumbList = (ArrayList<HashMap<String, Object>>) prefsMan.getSharedPrefsObject(context, "key_emergency_tracker_temp_crumb_list", "domain_emergency_breadcrumbs");
                }
                if(commsArray == null) {
                    commsArray = (ArrayList<HashMap<String, Object>>) prefsMan.getSharedPrefsObject(context, "key_emergency_tracker_comms_array", "domain_emergency_breadcrumbs");
                }
                // createTimer sends any restored leftovers straight away before scheduling the
                // ticks.
                createTimer();
                Logger.d(TAG, SUBTAG+"Emergency Breadcrumbs Service fully started from shared prefs.");
            } else {
                this.stopThisService();
            }
        } else {
            Logger.d(TAG, SUBTAG+"No emergency active - don't start service!");
            // No active emergency is stored, so the service stops without ever going to the
            // foreground.
            this.stopThisService();
        }
    }

    /**
     * Shuts tracking down in a fixed order: cancel alarm 0, send what is left, stop the timer,
     * remove the notification, stop location updates, disconnect the client, and release the wake
     * lock.
     */
    @Override
    public void stopTracking() {
        Logger.d(TAG, "stopTracking");
        AlarmController noSleepyAlarmController = new AlarmController(context);
        if(noSleepyAlarmController.alarmExists(0)){
            noSleepyAlarmController.cancelAlarm(0);
        }
        // This runs before the timer is cancelled and location updates are stopped, so crumbs
        // collected up to this point are moved into the backlog and uploaded one last time.
        if(commsArray != null && tempCrumbList != null && emergencyId > 0) {         // Final send ***
            sendBreadcrumbs();
        }
        // task is only ever assigned together with timer in createTimer, so if timer is set, task
        // is too.
        if (timer != null) {
            task.cancel();
            timer.cancel();
            timer.purge();
        }
        removeStickyNotification(this,NOTIFICATION_ID);
        // This sets stoppedLocationListener, so any fix that arrives late is dropped by
        // handleLocationUpdate.
        stopLocationUpdates();
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
        isTrackingStarted = false;
        // Releases the wake lock under TAG.
        releaseWakeLock(TAG);
    }

    /**
     * Used by the stop action, by the expiry checks, and by the timer once the duration has
     * passed; it ends both tracking and the service.
     */
    @Override
    public void stopThisService() {
        stopTracking();
        Logger.i(TAG, SUBTAG+"Stopping service.");
        stopSelf();
    }

    /**
     * Ensures alarm 0 is registered, uploads any leftover backlog, replaces any earlier timer, and
     * schedules the tick task every 500 ms starting at once.
     */
    private void createTimer() {
        AlarmController noSleepyAlarmController = new AlarmController(context);
        if(!noSleepyAlarmController.alarmExists(0)){
            noSleepyAlarmController.addAlarm(0);
        }
        //Send any unsent breadcrumbs from the last active session
        if (commsArray != null && tempCrumbList != null && emergencyId > 0) {
            sendBreadcrumbs();
        }
        // Cancelling an earlier timer keeps two tick loops from running at once when a start
        // command arrives for a service that is already tracking.
        if (timer != null) {
            if(task != null)
                task.cancel();
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Every tick splits the elapsed time into a clock reading. For example, 3,725,000 ms gives
        // H=1, M=2, S=5, and the collect and submit checks below rebuild total seconds from these
        // parts.
        task = new TimerTask() {
            @Override
            public void run() {
                // Elapsed time is measured from the stored start time, so a resumed session
                // continues the same schedule instead of starting again at zero.
                long millis = System.currentTimeMillis() - timeStartEmergency;
                long t_hours = TimeUnit.MILLISECONDS.toHours(millis);
                long t_mins = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
                long t_secs = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
                // Sets a floor of one minute on the interval; for example, a 20-second setting
                // becomes 60000 ms and stays that way from then on.
                emergencyTrackingInterval = emergencyTrackingInterval >= TimeUnit.MINUTES.toMillis(1) ? emergencyTrackingInterval : TimeUnit.MINUTES.toMillis(1);

                // Runs once per whole minute for logging only.
                if(t_secs == 0){
                    if(!TimeHelper.isTimeSimilar(timeLastTick,System.currentTimeMillis(), 1000)) {
                        timeLastTick = System.currentTimeMillis();
                        Logger.i(TAG, SUBTAG+"TimerTask: H=" + t_hours + "  M=" + t_mins + "  S=" + t_secs);
                    }
                }

                // Collection opens 30 seconds before each submit point; see
                // shouldCollectBreadcrumbs.
                if (shouldCollectBreadcrumbs(t_hours,t_mins,t_secs)) {
                    Logger.i(TAG, SUBTAG+"OnTick: H=" + t_hours + "  M=" + t_mins + "  S=" + t_secs);
                    collectBreadcrumbs();
                }
                // When a submit is due and no fix was collected in the window, an empty crumb is
                // added so the server still receives a batch for this interval.
                if (shouldSubmitBreadcrumbs(t_hours,t_mins,t_secs)) {
                    Logger.i(TAG, SUBTAG+"OnTick: H=" + t_hours + "  M=" + t_mins + "  S=" + t_secs);
                    stillUnderTheFirstTwoMinutes = false;
                    if(tempCrumbList != null && tempCrumbList.isEmpty()){
                        Logger.d(TAG,"Adding empty breadcrumb to submission.");
                        tempCrumbList.add(emptyCrumb());
                    }
                    submitBreadcrumbs();
                }   // Switch on location listener if under first 2 mins of tracking
                else if (t_mins < 2 && (t_secs == 0 || t_secs == 30)) {
                    Logger.i(TAG, SUBTAG+"OnTick: H=" + t_hours + "  M=" + t_mins + "  S=" + t_secs);
                    // During the first two minutes, location updates are turned back on every 30
                    // seconds if they were stopped, and the batch is sent each time.
                    if (stoppedLocationListener) {
                        switchOnLocationListener();
                    }
                    stillUnderTheFirstTwoMinutes = true;
                    submitBreadcrumbs();
                }
                // Once the full duration has passed since the start time, the task stops the
                // service, which also cancels this timer.
                if (System.currentTimeMillis() - timeStartEmergency >= emergencyTrackingDuration) {
                    stopThisService();
                }
            }
        };
        // This is set after the task is built but before it is scheduled, so the first run, which
        // has no delay, already sees the correct start time.
        timeStartEmergency = startTrackingDeviceTime;
        // Ticks every 500 ms, so each whole second is usually seen twice; the 5-second guards in
        // the should-methods stop actions from repeating within a window.
        timer.schedule(task, 0, interval);
    }

    /**
     * Timer ticks run on the Timer's own thread, so starting location updates is passed to the
     * main-thread handler; the short-lived thread only posts the message.
     */
    private void switchOnLocationListener() {
        new Thread(() -> {
            try {
                handler.sendMessage(handler.obtainMessage());
            } catch (Exception e) {
                Logger.e(TAG, "switchOnLocationListener handler dispatch exception: "+e.getMessage());
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    /**
     * A bound client that disconnects while no tracking is active also stops the service, so it
     * does not linger with nothing to do.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(TAG, "onUnbind");
        if(!isTrackingStarted){
            Logger.i(TAG, "Tracking was stopped. Stop service.");
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Keeps the better of the new fix and the cached one, checks that it lies within the current
     * collection window, turns it into a crumb map, and adds it to the rolling batch. Consecutive
     * duplicates are skipped, and the batch is persisted after each addition.
     */
    private void handleLocationUpdate(Location location) {
        if (!stoppedLocationListener) {                              // Filter out stored locations when the service is being stopped

            Logger.i(TAG, SUBTAG+"Handling a location update: " + LocationHelper.stringify(location));
            // The comparison uses half the breadcrumb period as its time window.
            if (LocationHelper.isBetterLocation(location, current, getBreadcrumbPeriod() / 2)) {
                Logger.i(TAG, SUBTAG+"Replacing current location: " + LocationHelper.stringify(current));
                current = location;
            } else {
                Logger.i(TAG, SUBTAG+"Retaining current location: " + LocationHelper.stringify(current));
            }
            // No fix has been accepted yet, for example when the first fix does not count as
            // better and no last-known fix was available.
            if(current == null) return;

            // Check if current isn't outside this timeCollectBreadcrumbs-window
            if(!TimeHelper.isTimeSimilar(current.getTime(),timeCollectBreadcrumbs,getBreadcrumbPeriod())) {
                Logger.i(TAG, SUBTAG+"Location is not in window: timeCollectBreadcrumbs = "+ DateHelper.convertTimeToDateString(timeCollectBreadcrumbs)+" current.getTime() = " + DateHelper.convertTimeToDateString(current.getTime()));
                return;
            }

            // Check to see if the location has already been recorded before
            if(!current.equals(lastSavedLocation)) {
                // Remembering the saved fix means the same Location object delivered again is
                // recorded only once.
                lastSavedLocation = current;

                double c_lat = current.getLatitude();
                double c_lon = current.getLongitude();
                // Location speed is in metres per second; for example, 10 m/s gives 36 km/h.
                double c_speed = current.getSpeed() * 3.6; // km per hour
                float c_couse = current.getBearing(); // degrees north
                float c_accuracy = current.getAccuracy();
                String device_time = DateHelper.convertTimeToDateString(current.getTime());

                HashMap<String, Object> crumb = new HashMap<>();
                // Every crumb carries the current batch code, which sendBreadcrumbs replaces after
                // each send, so crumbs can be grouped by batch.
                crumb.put("batch_code", getBatchCode());
                crumb.put("lat", c_lat);
                crumb.put("lon", c_lon);
                crumb.put("speed", c_speed);
                crumb.put("course", c_couse);
                crumb.put("accuracy", c_accuracy);
                crumb.put("device_time", device_time);
                crumb.put("battery", DebugHelper.getBatteryPercentCharged(this));

                try {
                    // The lock keeps this addition from interleaving with sendBreadcrumbs moving
                    // and clearing the same list from the timer thread.
                    synchronized (tempCrumbList) {
                        if (tempCrumbList.size() <= 5) {                // Keep a small rolling backlog of recent crumbs
                            if (tempCrumbList.size() == 0) {
                                tempCrumbList.add(crumb);
                            } else if (!crumb.equals(tempCrumbList.get(tempCrumbList.size() - 1))) {
                                tempCrumbList.add(crumb);
                            }
                        } else if (!crumb.equals(tempCrumbList.get(tempCrumbList.size() - 1))) {
                            tempCrumbList.remove(0);    // Remove the oldest element in the backlog to make room for the new element
                            tempCrumbList.add(crumb);
                        }
                    }
                }catch (Exception e){
                    Logger.e(TAG,"Synchronised update of crumbs failed: "+e.getMessage());
                }
                // Persisting after each change lets startServiceFromSharedPrefs restore the
                // current batch if the process is killed.
                prefsMan.setSharedPrefsObject(context,"key_emergency_tracker_temp_crumb_list",tempCrumbList,"domain_emergency_breadcrumbs");
                // Getting.getAccuracy is a radius in metres; a fix within 30 m triggers
                // pauseLocationUpdates.
                if(c_accuracy <= 30) {
                    Logger.i(TAG, "Accuracy <= 30 - Pause location updates");
                    pauseLocationUpdates();
                }
            } else {
                Logger.i(TAG, SUBTAG+"This location has already been saved.");
            }
        }
    }

    /**
     * Callback for the update response. sent is the snapshot made in sendBreadcrumbs, so crumbs
     * added to the backlog while the request was in flight stay queued for the next upload.
     */
    public void parseUpdateEmergencyLocation(final Map<String, Object> response, final ArrayList<HashMap<String, Object>> sent) {
        try {
            if(ServiceParser.getSuccess(response)) {                // Success, clear breadcrumb counters and containers
                Logger.d(TAG, SUBTAG+"Breadcrumbs successfully sent. Clear breadcrumb counters and containers");
                // Only the sent crumbs are removed from the comms backlog, and only on a success
                // response; on failure or a parse error they are kept and resent with the next batch.
                synchronized (tempCrumbList) {
                    commsArray.removeAll(sent);
                    Logger.d(TAG,SUBTAG+"Clear out breadcrumbs in shared prefs.");
                    // The shortened backlog is saved at once so that a restart does not resend
                    // crumbs the server has already accepted.
                    prefsMan.setSharedPrefsObject(context,"key_emergency_tracker_comms_array", commsArray, "domain_emergency_breadcrumbs");
                }
            }else {
                Logger.e(TAG, SUBTAG+"Service call: update_emergency_location was unsuccessful.");
                Logger.d(TAG, SUBTAG+"Breadcrumbs NOT sent.");
            }
        } catch (Exception e) {
            Logger.e(TAG, SUBTAG+"Parsing problem: "+e.getMessage());
            Logger.d(TAG, SUBTAG+"Breadcrumbs NOT sent.");
        }
    }

    /**
     * Moves every non-null crumb from the current batch into the backlog, clears the batch,
     * persists both lists, starts a new batch code, and uploads a copy of the whole backlog. The
     * response or error callback later updates the notification text.
     */
    private void sendBreadcrumbs(){
        //Move the temporary crumbs into the comms array and persist both lists
        try {
            synchronized (tempCrumbList) {
                if (tempCrumbList != null) {
                    for (int i = 0; i < tempCrumbList.size(); i++) {
                        if (tempCrumbList.get(i) != null) {
                            commsArray.add(tempCrumbList.get(i));
                        }
                    }
                    tempCrumbList.clear();
                    prefsMan.setSharedPrefsObject(context, "key_emergency_tracker_temp_crumb_list", tempCrumbList, "domain_emergency_breadcrumbs");
                    prefsMan.setSharedPrefsObject(context, "key_emergency_tracker_comms_array", commsArray, "domain_emergency_breadcrumbs");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG,SUBTAG+"Synchronised clearing of crumbs failed: "+e.getMessage());
        }
        //Send the breadcrumbs
        batchCode = RandomnessHelper.randomAlphaNumeric(5);  // new reference code for the next batch of crumbs
        // Nothing is sent when there is no backlog list or no positive emergency id.
        if(commsArray == null) return;
        if(emergencyId > 0) {
            // A copy is taken under the lock, so the request and the removal on success both use
            // exactly the crumbs that were sent.
            final ArrayList<HashMap<String, Object>> sent;
            synchronized (tempCrumbList) {
                sent = new ArrayList<>(commsArray);
            }
            // The whole backlog goes up each time, so crumbs from earlier failed sends are retried
            // together with the new ones.
            ServerHelper.updateEmergencyLocation(this, emergencyId, sent, response -> {
                try {
                    ObjectMapper om = new ObjectMapper();
                    // The response body is parsed as JSON into a map with Jackson before the
                    // success check.
                    parseUpdateEmergencyLocation(om.readValue(response, Map.class), sent);
                    if(isTrackingStarted){
                        showStickyNotification("Your emergency is being tracked.");
                    }
                } catch (IOException e ) {
                    Logger.e(TAG,"Response parsing error: "+e.getMessage());
                }
            }, error -> {
                Logger.e(TAG, SUBTAG+"Breadcrumbs NOT sent. "+(error!=null?error.getMessage():""));
                // On a network error the backlog is kept, and the notification tells the user that
                // tracking is waiting for a connection.
                if(isTrackingStarted){
                    showStickyNotification("Your emergency is being tracked but mySOS is waiting for a network connection.");
                }

            });
        }
    }

    /**
     * Re-posts the notification under NOTIFICATION_ID, which changes the text shown by the
     * foreground notification without restarting the foreground state.
     */
    @Override
    protected void showStickyNotification(String notificationStatus) {
        Notification notification = stickyNotification(notificationStatus);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null){
            notificationManager.notify(NOTIFICATION_ID,notification);
        }
    }

    /**
     * Builds the notification for both startForeground and later updates, using the
     * emergency-tracking channel values.
     */
    @Override
    protected Notification stickyNotification(String notificationStatus) {
        return createStickyNotification(this, notificationStatus,"NOTIFICATION_ACTION_EMERGENCY_TRACKING", "emergency-tracking", "Emergency Tracking");
    }

    /**
     * Starts fused updates and takes the last known fix as the current one. If the client is still
     * connecting, it only sets isStartLocationPending, and onConnected makes the call again later.
     */
    private void startLocationUpdates() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && isGoogleApiConnectionPending) {
            Logger.d(TAG, "Google API Client connection pending.");
            isStartLocationPending = true;
            return;
        }
        if (mLocationRequest == null) {
            long longestInterval = TimeUnit.SECONDS.toMillis(30);
            // The request object is built once and reused later. Its first argument is the larger
            // of 30 s and half the tracking interval; for example, a 120000 ms interval gives
            // 60000 ms, while 60000 ms gives 30000 ms.
            long shortestInterval = Math.max(longestInterval, emergencyTrackingInterval / 2);
            mLocationRequest = LocationHelper.createLocationRequest(shortestInterval, longestInterval);
        }
        LocationHelper.startFusedLocationUpdates(mGoogleApiClient, mLocationRequest, fusedLocationListener);
        // Seeding current with the last known fix gives handleLocationUpdate something to compare
        // the first new fix against.
        current = LocationHelper.getLastKnownFusedLocation(mGoogleApiClient);
        // Clearing the flag lets handleLocationUpdate accept fixes again.
        stoppedLocationListener = false;
    }

    private void pauseLocationUpdates() {
        // Intentionally a no-op
    }

    /**
     * Setting the flag also makes handleLocationUpdate drop any fixes still queued after removal.
     */
    private void stopLocationUpdates() {
        LocationHelper.stopFusedLocationUpdates(mGoogleApiClient, fusedLocationListener);
        stoppedLocationListener = true;
    }

    /** @noinspection unused*/
    @Deprecated
    private void startLocationUpdatesLegacy() {
        // Uses the platform LocationManager through LocationHelper instead of the fused client,
        // and keeps the helper in the static loci field.
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        loci = new LocationHelper(service, locationListener);
        // During the first two minutes it asks for updates every 30 s; after that, at the tracking
        // interval.
        if (stillUnderTheFirstTwoMinutes) {
            loci.startListening(this, TimeUnit.MINUTES.toMillis(1) / 2, TimeUnit.MINUTES.toMillis(1) / 2, distanceInterval);
        } else {
            loci.startListening(this, emergencyTrackingInterval, emergencyTrackingInterval, distanceInterval);
        }
        stoppedLocationListener = false;
        current = loci.getLastKnownLocation();
    }

    /** @noinspection unused*/
    @Deprecated
    private void stopLocationUpdatesLegacy() {
        // Does nothing if the legacy listener was never started.
        if (loci != null) {
            loci.stopListening();
            stoppedLocationListener = true;
        }
    }

    /**
     * Collection is due when (total seconds + 30) modulo the interval in seconds is 0, 1 or 2, and
     * no collection started within the last 5 s. With a 60 s interval, a total of 30 s gives
     * (30+30) % 60 = 0, so collection opens 30 seconds before each submit point.
     */
    @Override
    protected boolean shouldCollectBreadcrumbs(long hours, long mins, long secs) {
        long totalSecs = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;
        long intervalInSeconds = TimeUnit.MILLISECONDS.toSeconds(emergencyTrackingInterval);
        long seconds[] = new long[]{0, 1, 2};
        // The 0–2 s tolerance covers ticks that miss the exact second, and the 5-second check
        // stops the roughly six matching ticks from each starting a new collection.
        return ArrayUtils.contains(seconds, ((Math.abs(totalSecs)+30) % intervalInSeconds))
                && !TimeHelper.isTimeSimilar(timeCollectBreadcrumbs, System.currentTimeMillis(), 5000);
    }

    @Override
    protected void collectBreadcrumbs() {
        // Switch on the location listener
        timeCollectBreadcrumbs = System.currentTimeMillis();
        Logger.i(TAG, SUBTAG+"Start location updates.");
        if(tempCrumbList != null) {
            tempCrumbList.clear();                                             //Clear out all previous container data as it may not be up to date yet for sending
        }
        // Clearing the batch and setting timeCollectBreadcrumbs before starting location updates
        // means only fixes from this new window are collected.
        switchOnLocationListener();
    }

    /**
     * Submission is due when total seconds modulo the interval is 0, 1 or 2, the total is not
     * zero, and no submit happened within the last 5 s. With a 60 s interval, this is true at 60,
     * 120 and so on, and ticks at 61 or 62 are held back by the 5-second check.
     */
    @Override
    protected boolean shouldSubmitBreadcrumbs(long hours, long mins, long secs) {
        long totalSecs = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;
        long intervalInSeconds = TimeUnit.MILLISECONDS.toSeconds(emergencyTrackingInterval);
        long seconds[] = new long[]{0, 1, 2};
        // Excluding zero means there is no regular submit at the very start; the first-two-minutes
        // branch in the timer sends at the 0 s and 30 s marks instead.
        return ArrayUtils.contains(seconds, (Math.abs(totalSecs) % intervalInSeconds))
                && totalSecs != 0
                && !TimeHelper.isTimeSimilar(timeSubmitBreadcrumbs, System.currentTimeMillis(), 5000);
    }

    /**
     * Records the submit time for the 5-second check, makes sure alarm 0 exists, and sends the
     * batch plus the backlog when there is a valid emergency.
     */
    @Override
    protected void submitBreadcrumbs() {
        timeSubmitBreadcrumbs = System.currentTimeMillis();
        Logger.i(TAG, SUBTAG+"Submit breadcrumbs.");
        AlarmController simpleAlarmController = new AlarmController(context);
        if(!simpleAlarmController.alarmExists(0)){
            simpleAlarmController.addAlarm(0);
        }
        // The logged backlog size counts crumbs already waiting plus the current batch that
        // sendBreadcrumbs is about to move.
        if(commsArray != null && tempCrumbList != null && emergencyId > 0) {
            int backlogSize = commsArray.size() + tempCrumbList.size();
            Logger.d(TAG, SUBTAG+"There are " + backlogSize + " breadcrumbs in the backlog to be sent to the server.");
            sendBreadcrumbs();
        }

        // After the first two minutes, each submit is followed by pauseLocationUpdates.
        if (!stillUnderTheFirstTwoMinutes) {
            Logger.d(TAG, SUBTAG+"Pause location updates");
            pauseLocationUpdates();
        }
    }

    /**
     * Asks the base class whether this service class is running.
     */
    public static boolean isEmergencyBreadcrumbsServiceRunning(Context context){
        return BreadcrumbsService.isServiceRunning(EmergencyBreadcrumbsService.class,context);
    }
    /**
     * Reads only the stored emergency state, so it reports an active emergency even when the
     * service is not running.
     */
    public static boolean isTrackingEmergency(Context context){
        return ServiceParser.castObjectToInteger(new SharedPrefsManager().getEmergencyTrackingValues(context).get("emergency_state")) == AlertManager.EmergencyState.EMERGENCY_ACTIVATED.getValue();
    }
}
