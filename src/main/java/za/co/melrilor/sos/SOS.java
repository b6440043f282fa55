/*
 * Application subclass that starts the app's services and follows when a user session ends.
 * onCreate starts Firebase, listens for foreground changes, runs initSingletons (crash reporting,
 * analytics, the Realm database with a size cap, Glide's view tag, journey and alert managers),
 * then registers a receiver for screen on and off. Static fields hold the app context, the screen
 * and foreground flags, the launch mechanism and a cached address. Both the foreground listener
 * and the screen receiver lead into onSessionEnd, which uses both flags to decide whether to store
 * a session end time through Session. initSingletons must run before DebugHelper.writeLogs,
 * because it sets the static context used there.
 */
package za.co.melrilor.sos;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.request.target.ViewTarget;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import za.co.melrilor.sos.models.DatabaseHelper;
import za.co.melrilor.sos.models.Session;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AppForegroundStateManager;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.Logger;

/**
 * SOS Application Class
 */
public class SOS extends Application implements AppForegroundStateManager.OnAppForegroundStateChangeListener
{
  public static final String TAG = "Application class";

  /**
   * Set by initSingletons; null before that runs.
   */
  private static Context context;

  /**
   * Compared with DatabaseHelper.getDatabaseFileSize at startup; a larger Realm file is deleted.
   */
  public static final int MAX_REALM_FILE_SIZE_MEGABYTES = 25;

  public enum LaunchMechanism
  {
    DIRECT, //User launched app directly on device
    NOTIFICATION, //User launched app via notification
    URL, //User launched app by clicking URL in browser
    BACKGROUND //Headless launch app in background to send tracking packet
  }

  /**
   * Shown in foreground change logs and reset to DIRECT when the app leaves the foreground, so a
   * NOTIFICATION or URL launch only labels one foreground period.
   */
  private static LaunchMechanism mLaunchMechanism = LaunchMechanism.DIRECT;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must come before initSingletons, which calls Crashlytics and Analytics.
    FirebaseApp.initializeApp(this);

    AppForegroundStateManager.getInstance().addListener(this);

    // A failure here is reported as non-fatal, so the screen receiver and logging still run, but
    // the init steps after the failing one are skipped.
    try
    {
      initSingletons();
    }
    catch (Exception ex)
    {
      FirebaseCrashlytics.getInstance().recordException(ex); //This transfers the error to Crashlytics as non-fatal
    }

    // Register the receiver with a filter to listen for the screen on/off events
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    ScreenReceiver screenReceiver = new ScreenReceiver();
    // Screen on/off broadcasts reach only receivers registered in code, so this one is created
    // here and lasts as long as the process.
    registerReceiver(screenReceiver, filter);

    DebugHelper.writeLogs(context);

    String launchMessage = " -> onCreate mySOS version " + DebugHelper.getAppVersion(context) + " on " + DebugHelper.getDeviceName() + " Android " + DebugHelper.getOSVersion()
            + " Signed-in " + (SignInStore.isSignedIn(context) ? "YES" : "NO")
            + " Facebook " + (SignInStore.isFacebookLoggedIn() ? "YES" : "NO")
            + " Battery " + DebugHelper.getBatteryPercentCharged(context);
    Logger.d(TAG, launchMessage);

  }

  public static void setLaunchMechanism(LaunchMechanism launchMechanism)
  {
    mLaunchMechanism = launchMechanism;
  }

  @Override
  public void onTrimMemory(int level)
  {
    String message = "onTrimMemory: level=" + level;
    Logger.d(TAG, message);
    super.onTrimMemory(level);
  }

  @Override
  public void onLowMemory()
  {
    String message = "onLowMemory ***";
    Logger.d(TAG, message);
    super.onLowMemory();
  }

  @Override
  public void onTerminate()
  {
    String message = "onTerminate \u2020\u2020\u2020"; //dagger
    Logger.d(TAG, message);
    super.onTerminate();
  }

  /**
   * Assumes the screen is on when the process starts; ScreenReceiver updates it afterwards.
   */
  private static boolean isScreenOn = true;
  /**
   * False until the foreground listener reports IN_FOREGROUND.
   */
  private static boolean isInForeground = false;
  /**
   * Null until setAddress; later cleared but not nulled, so after a clear getAddress returns an
   * empty map.
   */
  private static HashMap<String, Object> addressMap = null;

  public static void onSessionStart(Context context)
  {
    String message = " -> onSessionStart mySOS version " + DebugHelper.getAppVersion(context) + " on " + DebugHelper.getDeviceName() + " Android " + DebugHelper.getOSVersion()
            + " Battery " + DebugHelper.getBatteryPercentCharged(context);
    Logger.i(TAG, message);

    if (addressMap != null)
    {
      Logger.i(TAG, " -> Clear address...");
      addressMap.clear();
    }
  }

  public static void onSessionEnd(Context context)
  {
    boolean locationPermissionGranted = (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    String message = " -> onSessionEnd: locationPermissionGranted: " + (locationPermissionGranted ? "YES" : "NO");
    Logger.i(TAG, message);

    // The background location permission exists only from Android 10 (API 29), so it is checked
    // and logged only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      boolean backgroundLocationPermissionGranted = (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
      message = " -> onSessionEnd: Android API " + Build.VERSION.SDK_INT + " backgroundLocationPermissionGranted: " + (backgroundLocationPermissionGranted ? "YES" : "NO");
      Logger.i(TAG, message);
    }

    long sessionEndTime;
    // Reached from ScreenReceiver: the app is still in the foreground but the screen went dark, so
    // that moment ends the session. In the foreground with the screen on, none of the branches
    // runs.
    if (isInForeground && !isScreenOn) //The screen has been turned off so it's the end of the foreground session
    {
      sessionEndTime = System.currentTimeMillis();
      Session.getInstance().setEndTime(context, sessionEndTime);
      message = " -> onSessionEnd: Screen turned off. sessionEndTime = " + sessionEndTime;
      Logger.i(TAG, message);
    }
    else
    if (!isInForeground)
    {
      if (addressMap != null)
      {
        Logger.i(TAG, " -> Clear address.");
        addressMap.clear();
      }

      // Screen still on means the user left the app while using the device.
      if (isScreenOn)
      {
        //Check if we recently set session end time
        sessionEndTime = System.currentTimeMillis();
        long lastSessionEndTime = Session.getInstance().getEndTime(context);
        // A screen-off end time within the last 31 s is kept: screen off at 100000 ms and
        // background at 120000 ms gives 20000 ≤ 31000, so 100000 stays; background at 140000 ms
        // gives 40000, so 140000 is stored.
        if ((sessionEndTime - lastSessionEndTime) <= TimeUnit.SECONDS.toMillis(31))
        {
          message = " -> onSessionEnd: App going to background. Recently set sessionEndTime = " + String.valueOf(lastSessionEndTime);
          Logger.i(TAG, message);
        }
        else
        {
          Session.getInstance().setEndTime(context, sessionEndTime);
          message = " -> onSessionEnd: App going to background. sessionEndTime = " + String.valueOf(sessionEndTime);
          Logger.i(TAG, message);
        }
      }
      else
      {
        // No time is stored; an earlier screen-off while in the foreground would already have
        // stored one.
        message = " -> onSessionEnd: App going to background after screen turned off.";
        Logger.i(TAG, message);
      }
    }
  }

  public static boolean isInForeground()
  {
    return isInForeground;
  }

  public static boolean isInLimitedBackground()
  {
    // True when not in the foreground on Android 8 (API 26) or later, where the platform limits
    // background work.
    return (isInForeground() == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
  }

  protected void initSingletons()
  {
    // Set first so the later steps and the rest of onCreate can use the static context.
    SOS.context = getApplicationContext();

    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

    FirebaseAnalytics.getInstance(this); //Init Firebase

    new FlurryAgent.Builder()
            .withLogEnabled(false)
            .build(this, "YOUR_FLURRY_API_KEY");

    Realm.init(context);
    // A schema change wipes the local data instead of failing the migration.
    RealmConfiguration config = new RealmConfiguration
            .Builder()
            .deleteRealmIfMigrationNeeded()
            .build();

    Realm.setDefaultConfiguration(config);

    double dbFileSizeMB = DatabaseHelper.getDatabaseFileSize();
    DecimalFormat decimalFormat = new DecimalFormat("#.###");
    String fileSizeStr = decimalFormat.format(dbFileSizeMB);
    String message = "Realm file size (MB): " + fileSizeStr;
    Logger.d(TAG, message);

    // Only sizes above the cap are deleted: 25.4 MB formats as "25.4" and is deleted, while
    // exactly 25 MB is kept.
    if (dbFileSizeMB > MAX_REALM_FILE_SIZE_MEGABYTES)
    {
      message = "Deleted Realm with file size " + fileSizeStr + "MB";
      Logger.e(TAG, message, new Throwable(message), true);

      try
      {
        // Deletion fails if a Realm instance is already open; that failure is logged and startup
        // goes on.
        Realm.deleteRealm(config);
      }
      catch (Exception ex)
      {
        Logger.e(TAG, "deleteRealm", ex, true);
      }
    }

    // Glide keeps its request under this tag id, leaving each view's plain tag free for app use.
    ViewTarget.setTagId(R.id.glide_tag);

    // Called only so that the journey singleton is created at startup.
    JourneyManager.getInstance();

    if (AlertManager.getInstance().isEmergencyActiveOrPending())
    {
      // After a process restart, tracking resumes if an alert is still active or pending.
      AlertManager.getInstance().checkEmergencyTrackingState(); //Init tracking if user still has active alert.
    }

  }

  public static Context getContext()
  {
    return context;
  }

  public static void setAddress(HashMap<String, Object> addressBundleMap)
  {
    // Stores the caller's map, so later clears empty that same map.
    addressMap = addressBundleMap;
  }

  public static HashMap<String, Object> getAddress() //Returns null if no address has been cached locally
  {
    return addressMap;
  }

  @Override
  public void onAppForegroundStateChange(AppForegroundStateManager.AppForegroundState newState)
  {
    if (AppForegroundStateManager.AppForegroundState.IN_FOREGROUND.equals(newState))
    {
      isInForeground = true;
      String message = " -> onAppForegroundStateChange: IN_FOREGROUND with launch mechanism " + mLaunchMechanism;
      Logger.i(TAG, message);
    }
    else //Background
    {
      isInForeground = false;

      String message = " -> onAppForegroundStateChange: NOT_IN_FOREGROUND with launch mechanism " + mLaunchMechanism;
      Logger.i(TAG, message);

      // Reset after logging, so the next foreground period reads DIRECT unless a launcher sets it
      // again.
      setLaunchMechanism(LaunchMechanism.DIRECT);

      // Moving to the background always goes through the session-end checks.
      onSessionEnd(this);
    }
  }

  //Listen for when screen has been turned on or off
  public class ScreenReceiver extends BroadcastReceiver
  {
    /**
     * The flag is updated before onSessionEnd so that a screen-off in the foreground takes the
     * branch that stores the end time.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction()
              .equals(Intent.ACTION_SCREEN_OFF))
      {
        Logger.i(TAG, " -> The screen is darken.");
        isScreenOn = false;
        onSessionEnd(context);
      }
      else
      if (intent.getAction()
              .equals(Intent.ACTION_SCREEN_ON))
      {
        Logger.i(TAG, " -> On screen.");
        // Turning the screen on only sets the flag; it does not start a session.
        isScreenOn = true;
      }
    }
  }

}
