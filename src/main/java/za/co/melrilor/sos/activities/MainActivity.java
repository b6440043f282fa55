/*
 * Runs the app's main screen: three tab fragments swapped in one container, a settings drawer, a
 * location bar fed by location fixes and reverse geocoding, and an automatic emergency countdown
 * with alarm sound and vibration. Most dialogs go through one AlertDialogFragment whose title,
 * message and button texts are read back from static fields of this class through the
 * AlertDialogListener callbacks, so each caller sets those fields just before show, and the button
 * callbacks route by the dialog's tag. A dialog whose show throws is queued and retried on the
 * next onResume or onActivityResult. Emergency state changes arrive through a pausable handler and
 * a local broadcast, and sync results through another local broadcast registered only between
 * onResume and onPause; both end in ShowAlert and updateUI. The lifecycle methods start and stop
 * location listening, the Google API client, EventBus registration and the countdown.
 */
package za.co.melrilor.sos.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.activities.registration.RegisterTutorialActivity;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.activities.settings.SettingsAutomaticTriggersActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyDetailsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyEmergencyContactsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyLocationActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyServiceProvidersActivity;
import za.co.melrilor.sos.activities.settings.SettingsTestMySOSActivity;
import za.co.melrilor.sos.activities.settings.SettingsTutorialActivity;
import za.co.melrilor.sos.activities.signin.EnterMobileActivity;
import za.co.melrilor.sos.activities.signin.TermsAndConditionsActivity;
import za.co.melrilor.sos.events.AutomaticTriggerEvent;
import za.co.melrilor.sos.events.UssdEvent;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.frag.JourneyFragment;
import za.co.melrilor.sos.frag.SosFragment;
import za.co.melrilor.sos.models.DatabaseHelper;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.services.FetchAddressIntentService;
import za.co.melrilor.sos.services.SyncEngine;
import za.co.melrilor.sos.tools.Alert;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.AudioHelper;
import za.co.melrilor.sos.tools.CountryPickerHelper;
import za.co.melrilor.sos.tools.DateHelper;
import za.co.melrilor.sos.tools.GPSStringFormatter;
import za.co.melrilor.sos.tools.GooglePlayServicesHelper;
import za.co.melrilor.sos.tools.ImageHelper;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.LocationHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PauseHandler;
import za.co.melrilor.sos.tools.PermissionManager;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.ScrollViewListener;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.UssdHelper;
import za.co.melrilor.sos.tools.mySOSThirdParty;
import za.co.melrilor.sos.tubes.ConnectionDetector;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.GestureProofScrollView;
import za.co.melrilor.sos.ui.TextViewPlus;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;

/**
 * The activity is its own click, dialog, Google API connection, country picker, scroll and layout
 * listener, so each callback below is wired by passing this.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CountryPickerListener,
        ScrollViewListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Text of the next AlertDialogFragment, read back through onDialogTitleSet and
     * onDialogMessageSet; it must be set before show, and the next dialog set up overwrites it.
     */
    public static String title, message;

    /**
     * oneButton is what onDialogSetNeutral reports for the next dialog; badDialog is set only by
     * showNoGPSInternetPopup.
     */
    public static boolean oneButton = true, badDialog;

    /**
     * Index of the selected tab, 0 to 2, matching arrayOfFragmentTags; goFrag records it after the
     * fragment transaction and header update.
     */
    public static int currentFrag;
    /**
     * The most recently created alert; DismissActiveDialogue dismisses it when visible and then
     * clears the field.
     */
    public static AlertDialogFragment alert;
    /**
     * Button labels for the next alert, read back through onDialogPositiveButtonSet and
     * onDialogNegativeButtonSet.
     */
    public static String positiveButton = "OK", negativeButton = "CANCEL";

    /**
     * Count of shown dialogs per tag, used only for the journey status check: set to 1 when that
     * dialog appears and back to 0 on any button, cancel or dismiss, so no second copy opens while
     * one is up.
     */
    public static HashMap<String, Integer> alertCount = new HashMap<>();

    /**
     * True between onResume and onPause; showJourneyEmergencyAlert refuses to show its dialog
     * while it is false.
     */
    public static boolean mainActivityInFocus = false;
    /**
     * Static, so after the journey emergency alert has shown once it stays suppressed across
     * activity instances until the dialog's neutral button resets it.
     */
    private static boolean haveShownJourneyEmergencyAlert = false;

    /**
     * Registered once by CheckEmergencyState while this is null; being static, it outlives any
     * single activity instance.
     */
    public static JourneyTrackingBroadcastReceiver journeyTrackingBroadcastReceiver;
    /**
     * Shared location source; onResume, setupActivity and the ERROR LOCATION retry create it when
     * missing and restart its listening.
     */
    public static LocationHelper loci;

    /**
     * Captured in onCreate so static code, such as showJourneyEmergencyAlert, can show dialogs;
     * each recreated activity replaces it.
     */
    public static FragmentManager FRAGMENT_MANAGER;
    /**
     * These banners are static so the static receivers and clearAutomaticTimer can change their
     * visibility without an activity reference.
     */
    public static RelativeLayout JOURNEY_TIMER_BANNER;
    public static RelativeLayout AUTOMATIC_TIMER_BANNER;

    private static TextView automaticTimerCountDown;

    /**
     * Dialogs whose show threw, each kept as a map with keys alert_dialog_fragment and
     * alert_string; drained by showAlertsThatCouldNotBeShownEarlier.
     */
    private static ArrayList<HashMap<String, Object>> arrayOfAlertsToShow = new ArrayList<>();

    /**
     * Details of the SOS button chosen on the SOS tab, read when the ACTIVATE SOS EMERGENCY dialog
     * is answered and by activateDynamicButtonEmergencyForMyself.
     */
    public static int sos_fragment_SOS_SERVICE_TYPE_ID;
    public static String sos_fragment_EMERGENCY_ENTITY;
    public static String sos_fragment_EMERGENCY_EVENT_TYPE;
    public static String sos_fragment_DYNAMIC_BUTTON_SP_NUMBER;
    public static int sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID;
    public static int sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID;

    /**
     * Delivers AlertManager messages to this screen; paused in onPause and resumed in onResume,
     * with its listener attached in onResume and removed in onDestroy.
     */
    public static ConcreteHandler handler = new ConcreteHandler();
    /**
     * Written from the checkInternet worker thread; it holds the result of the last completed
     * connectivity check.
     */
    public static boolean HAVE_INTERNET;

    /**
     * Countdown length in seconds, taken from the saved automatic timer state.
     */
    private long automaticTimerStartTime;

    /**
     * Fragment tags indexed by tab number; goFrag finds the current fragment with
     * arrayOfFragmentTags[currentFrag], and showTutorialShort passes one as the source.
     */
    private String[] arrayOfFragmentTags = {"sosFragment", "fnmFragment", "journeyFragment"};

    private ImageView selectedSos, selectedFnm, selectedJourney;
    private RelativeLayout HEADER_SETTINGS, HEADER_SOS, HEADER_FIND_NEAR_ME, HEADER_JOURNEY;
    public static RelativeLayout EMERGENCY_LAYOUT;
    private RelativeLayout CLEAR_EMERGENCY_LAYOUT;
    private RelativeLayout noContentScreen;
    private DrawerLayout drawerLayout;
    private ListView settingsListView;
    public static GestureProofScrollView scrollView;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and codes
     * without a case there fall to its default branch.
     */
    private final static int REQUEST_CODE_TUTORIAL = 3;
    private final static int REQUEST_CODE_SETTINGS = 4;
    private final static int REQUEST_CODE_CLEAR_EMERGENCY = 0;
    private final static int REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS = 7;
    private final static int REQUEST_CODE_SETTINGS_TEST_MY_SOS = 8;
    private final static int REQUEST_CODE_SETTINGS_AUTOMATIC_TRIGGERS = 9;
    private final static int REQUEST_CODE_SETTINGS_MY_LOCATION = 10;
    private final static int REQUEST_CODE_SETTINGS_MY_DETAILS = 11;
    private final static int REQUEST_CODE_SETTINGS_MY_EMERGENCY_CONTACTS = 12;
    private final static int REQUEST_CODE_SETTINGS_MY_SERVICE_PROVIDERS = 14;

    private ImageView ivDevCountryFlag;
    private TextViewPlus tvDevCountryName;

    private ImageView scrollIndicatorDown;
    private ImageView scrollIndicatorUp;

    private TextViewPlus locationIndicationGPS;
    private TextViewPlus locationIndicationAddress;

    private ArrayList<String> listOfSupportedCountries;

    private ArrayList<HashMap<String, Object>> sosList;
    private ArrayList<HashMap<String, Object>> fnmList;
    private ArrayList<HashMap<String, Object>> journeyList;

    /**
     * Drawer entries; selectSettingsItem matches the tapped row's text against these exact
     * strings, so renaming an entry needs the matching case changed too.
     */
    private static final String[] settingsOptions = {"My Location", "My Details", "My Emergency Contacts", "My Service Providers", "Automatic Triggers",
            "History", "Test mySOS", "Share mySOS", "Tutorial", "About mySOS", "Support", "Sign Out"};
    /**
     * Shown instead of the full list when the user is not signed in, so sign-out, history and
     * account screens are not offered.
     */
    private static final String[] settingsOptionsSignedOut = {"My Location", "Automatic Triggers", "Test mySOS", "Share mySOS", "Tutorial", "About mySOS", "Support"};

    ProgressDialogFragment mProgressDialog;
    private static SharedPrefsManager prefsMan = new SharedPrefsManager();

    static final String TAG = "MainActivity";

    /**
     * True from the moment showAutomaticTimer starts the countdown until clearAutomaticTimer
     * cancels it; many handlers check it and clear the timer on any user interaction.
     */
    public static boolean AUTOMATIC_TIMER_RUNNING = false;
    /**
     * Guards startSound, so the repeated ticks of the last ten seconds start the alarm only once
     * per countdown.
     */
    private static boolean isSoundPlaying = false;
    public static CountDownTimer AUTOMATIC_COUNT_DOWN_TIMER;
    private static MediaPlayer automaticTimerAlarmSound;
    private static Vibrator vibrator;

    /**
     * Last country code passed to checkCurrentCountry; static so it survives activity recreation
     * and can be sent with the country update from onDialogPositive.
     */
    private static String locationCountryCode;
    private CountryPicker picker;

    /**
     * Loaded by getAutomaticTimerValuesOnStart: soundState lets startSound play audibly, and
     * showAutomaticTimer is the first gate in showAutomaticTimer().
     */
    boolean soundState;
    boolean showAutomaticTimer;

    /**
     * Lock objects for the check-and-set of the alerted flags, because checkInternet and checkGPS
     * can run on a worker thread.
     */
    Object locationAlertMutex = new Object();
    Object internetAlertMutex = new Object();
    private boolean showingDialog = false;

    /**
     * Starts true and is cleared in onResume before checkInternet; after a no-internet or sync
     * parse error dialog it blocks further ones until the next resume or a successful connectivity
     * check.
     */
    boolean alertedInternetThisSession = true;

    /**
     * Starts true; onCreate clears it at its end, checkGPS sets it after showing NO GPS and clears
     * it whenever both providers are on.
     */
    boolean alertedLocationThisSession = true;

    /**
     * Set in onActivityResult and cleared in onStop; the background-location warning that onStart
     * posts is skipped while it is set.
     */
    private boolean onResumeAfterOnActivityResult = false;
    /**
     * True after checkGPS showed NO GPS; the NO GPS negative button then returns without the
     * follow-up NO LOCATION alert.
     */
    private boolean checkingGPSInMainActivity = false;

    /**
     * Set when an address is wanted but the Google API client is not connected; onConnected then
     * starts the fetch.
     */
    private boolean mAddressRequested = false;
    private AddressResultReceiver mResultReceiver;

    private GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;
    private ServiceCalls call;

    private ArrayList<Fragment> arrayOfFragments = new ArrayList<>();

    private boolean scrolling = false;

    /**
     * Welcome popup backgrounds, cycled by nextSlide every four seconds while the popup shows.
     */
    private static final int[] slides = new int[]{R.drawable.signin_background_carseat, R.drawable.signin_background_wits, R.drawable.signin_background_helicopter, R.drawable.signin_background_stretcher, R.drawable.signin_background_neckbrace};

    @BindView(R.id.v_announcement_bar)
    View announcementBar;

    @BindString(R.string.sign_in_mobile)
    String signInWithMobileString;

    @BindString(R.string.sign_in_finish)
    String finishSignInString;

    /**
     * Starts at the default interval and switches to the run interval after the first location
     * fix; onResume, setupActivity and the location retry set it back to the default.
     */
    private long LocationUpdateInterval = AppConstants.default_location_time_interval;

    /**
     * Keeps the retry of queued alerts to once per start cycle; onStop and onDestroy clear it.
     */
    private boolean haveShownAlertThatCouldNotBeShownEarlier = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted from
     * checkInternet's worker thread runs on the UI thread.
     */
    Handler mHandler = new Handler();

    @BindView(R.id.tv_header_sos)
    TextViewPlus tvHeaderSos;
    @BindView(R.id.tv_header_fnm)
    TextViewPlus tvHeaderFnm;
    @BindView(R.id.tv_header_journey)
    TextViewPlus tvHeaderJourney;

    @BindView(R.id.switcher_popup_background)
    ViewSwitcher popupBackgroundSwitcher;

    @BindView(R.id.iv_popup_background_0)
    ImageView popupBackground0;
    @BindView(R.id.iv_popup_background_1)
    ImageView popupBackground1;

    @BindView(R.id.button_popup_close)
    ImageButton closePopup;
    @BindView(R.id.button_facebook_login)
    LoginButton facebookButton;
    @BindView(R.id.button_sign_in_mobile)
    AppCompatButton signInMobileButton;
    @BindView(R.id.v_popup)
    View popup;
    @BindView(R.id.v_sign_in_bar)
    View signInBar;

    /**
     * Parameter map reused for analytics events; cleared before each use so earlier parameters do
     * not leak into the next event.
     */
    private HashMap<String, String> flurryParams = new HashMap<>();

    /**
     * Slideshow state: the runnable checks isSlideShowRunning before each slide, and currentSlide
     * indexes slides.
     */
    private boolean isSlideShowRunning = false;
    private int currentSlide = 0;

    private Handler slideShowHandler = new Handler();
    /**
     * Shows the next slide and reposts itself every 4000 ms; the finally block keeps the cycle
     * going even if nextSlide throws, and stopWelcomeSlideShow ends it by clearing the flag and
     * removing the pending post.
     */
    private Runnable slideShowRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSlideShowRunning) {
                Logger.d(TAG, "Slideshow has been turned off.");
                return;
            }
            try {
                runOnUiThread(MainActivity.this::nextSlide);
            }
            finally {
                slideShowHandler.postDelayed(slideShowRunnable, 4000);
            }
        }
    };

    /**
     * Back first cancels any automatic countdown and closes the country picker, then collapses an
     * expanded card on the SOS or find-near-me tab, returns to the SOS tab from the other tabs,
     * and finishes the activity only from a collapsed SOS tab.
     */
    @Override
    public void onBackPressed() {
        if (AUTOMATIC_TIMER_RUNNING) {
            MainActivity.clearAutomaticTimer("onBackPressed");
        }
        try {
            if (picker != null) {
                picker.dismiss();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not dismiss country picker.", e);
        }

        switch (currentFrag) {
            case 0:
                // if it's expanded
                if (SosFragment.scrollView != null && SosFragment.scrollView.getVisibility() == View.VISIBLE) {
                    SosFragment.contractingAnimation();
                } else {
                    Logger.d(TAG, "Exit the application.");
                    finish();
                }
                break;
            case 1:
                if (FindNearMeFragment.scrollView != null && FindNearMeFragment.scrollView.getVisibility() == View.VISIBLE) {
                    FindNearMeFragment.contractingAnimation();
                }
                else {
                    goFrag(0);
                }
                break;
            default:
                goFrag(0);
                break;
        }
    }

    /**
     * Registers for EventBus events, handles any pending USSD call, shows the short tutorial on
     * first use, runs setupActivity, records the version name for analytics, and starts the
     * countdown for a fresh automatic trigger.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Guarded because EventBus throws when an already registered subscriber registers again,
        // and onStart can run more than once per instance.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        UssdHelper.handlePendingCall(this::DismissActiveDialogue);

        Logger.i(TAG, "onStart - ");
        // The first-run tutorial is shown only to users who have finished signing in; its result
        // clears the first-time flag in onActivityResult.
        if (prefsMan.getFirstTime(this)) {
            if (SignInStore.isSignedIn(this) && !SignInStore.isInProgress(this)) {
                showTutorialShort();
            }
        }

        Logger.i(TAG, "onStart - Setup Activity");
        setupActivity();

        Logger.d(TAG, "Main Activity onStart");

        String appVersionName = prefsMan.getAppVersionName(this);
        // The version name is looked up once and cached in preferences; a failed lookup leaves it
        // null, which String.valueOf turns into the text null for analytics.
        if (appVersionName == null || appVersionName.equalsIgnoreCase("")) {
            try {
                appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                prefsMan.setAppVersionName(this, appVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, ">>> Couldn't find app version name.", e);
            }
        }

        FlurryAgent.setVersionName(String.valueOf(appVersionName));
        FlurryAgent.setUserId(String.valueOf(Globals.getInstance().getUserId(this)));

        // Sticky event from an automatic trigger that fired before this activity started; it is
        // removed whether or not it is used. Example: an event stamped 4000 ms ago starts the
        // countdown, one stamped 12000 ms ago is dropped.
        AutomaticTriggerEvent event = EventBus.getDefault().removeStickyEvent(AutomaticTriggerEvent.class);
        if (event != null) {
            long age = System.currentTimeMillis() - event.triggerTime;
            // only if it was created in the last 10 seconds
            if (age < TimeUnit.SECONDS.toMillis(10)) {
                Logger.d(TAG, "showAutomaticTimer > Received sticky event flag.");
                showAutomaticTimer("MainActivty onStart sticky AutomaticTriggerEvent");
            }
        }
        // Posted so it runs after onStart returns; by then onActivityResult may have set the flag,
        // which suppresses the warning when the user is returning from another screen.
        mHandler.post(() -> {
            if (! onResumeAfterOnActivityResult) {
                warnGooglePlayBackgroundLocation();
            }
        });
    }

    /**
     * Undoes onStart: stops the slideshow, disconnects the Google client, stops location updates
     * and the countdown, resets the per-start flags, ends analytics sessions and unregisters from
     * EventBus, all before the superclass call.
     */
    @Override
    protected void onStop() {
        Logger.d(TAG, "Main Activity onStop");

        stopWelcomeSlideShow();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        stopLocationUpdates();

        if (AUTOMATIC_TIMER_RUNNING) {
            MainActivity.clearAutomaticTimer("onStop");
        }

        // Cleared so the warning posted by the next onStart is shown again.
        onResumeAfterOnActivityResult = false;

        haveShownAlertThatCouldNotBeShownEarlier = false;

        stopAsyncTasks();

        FlurryAgent.onEndSession(this);
        SOS.onSessionEnd(this);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    /**
     * Detaches the emergency listener so the static handler no longer reaches this instance, then
     * stops the countdown and location updates and drops the shared LocationHelper.
     */
    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");

        handler.setEmergencyStateChangedListener(null);

        if (AUTOMATIC_TIMER_RUNNING) {
            MainActivity.clearAutomaticTimer("onDestroy");
        }

        onResumeAfterOnActivityResult = false;

        stopAsyncTasks();

        haveShownAlertThatCouldNotBeShownEarlier = false;

        stopLocationUpdates();

        // The stored address is cleared only when a helper existed, so the next instance does not
        // show an address from an earlier session.
        if (loci != null) {
            LocationUpdateManager.getInstance().setUserAddress("");
        }
        loci = null;

        Logger.d(TAG, "Destroy Main Activity");
        super.onDestroy();
    }

    /**
     * Reattaches the emergency listener and resumes the handler, reconnects the Google client,
     * checks connectivity, restarts location listening, requests an address, reloads timer values,
     * retries queued alerts, refreshes the UI and emergency state, and registers the two local
     * receivers that onPause removes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");

        handler.setEmergencyStateChangedListener(emergencyStateChangedListener);
        handler.resume();

        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        mainActivityInFocus = true;

        Logger.v(TAG, "> Resetting Internet check flag.");
        // Reset before checkInternet so this resume may show the no-internet dialog again.
        alertedInternetThisSession = false;
        checkInternet();

        LocationUpdateInterval = AppConstants.default_location_time_interval;
        // Listening is stopped before restarting so only one registration runs, and the interval
        // is back at the default until the next fix.
        stopLocationUpdates();
        if (loci == null || locationListener == null) {
            loci = new LocationHelper(locationListener);
        }
        loci.startListening(this, LocationUpdateInterval, LocationUpdateInterval, AppConstants.default_distance_interval);

        // With a stored location the address is fetched now if the client is connected, otherwise
        // deferred to onConnected through mAddressRequested.
        if (LocationUpdateManager.getInstance().getCurrentLocation() != null) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Logger.d(TAG, "Get the address - OnResume");
                startFetchAddressIntentService();
            } else {
                mAddressRequested = true;
            }
        }

        getAutomaticTimerValuesOnStart("onResume");

        if (!haveShownAlertThatCouldNotBeShownEarlier) {
            if (arrayOfAlertsToShow.size() > 0) {
                showAlertsThatCouldNotBeShownEarlier();
            }
        }

        updateUI();

        CheckEmergencyState(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(SyncEngineReceiver, makeSyncEngineIntentFilter());

        LocalBroadcastManager.getInstance(this).registerReceiver(AlertStateReceiver, new IntentFilter("co.za.mysos.EMERGENCY_STATE_CHANGED"));
    }

    /**
     * Pauses the handler and unregisters exactly the two receivers that onResume registered, so
     * each stays registered once per resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.d(TAG, "onPause");

        handler.pause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(AlertStateReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(SyncEngineReceiver);

        mainActivityInFocus = false;

        stopAsyncTasks();
    }

    /**
     * Sends the current location and mResultReceiver to FetchAddressIntentService; the answer
     * arrives in AddressResultReceiver.onReceiveResult. The log line reads latitude and longitude
     * from the stored location directly, so a location must already exist, and mResultReceiver
     * must be created first, as setupActivity does.
     */
    protected void startFetchAddressIntentService() {
        Logger.d(TAG, "Location is " + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + ", " + LocationUpdateManager.getInstance().getCurrentLocation().getLongitude());
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("za.co.melrilor.sos.RECEIVER", mResultReceiver);
        intent.putExtra("za.co.melrilor.sos.LOCATION_DATA_EXTRA", LocationUpdateManager.getInstance().getCurrentLocation());
        try {
            startService(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Start FetchAddressIntentService", e);
        }
    }

    /**
     * Warns the user about background location access before the permissions are requested.
     */
    private void warnGooglePlayBackgroundLocation() {
        // On Android 10 and later the disclosure is skipped once background location is granted;
        // on older versions it is skipped once the disclosure has been seen. Both skip paths go
        // straight to the regular permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // do nothing
            }
            else {
                checkPermissions();
                return;
            }
        }
        else {
            if (prefsMan.getBackgroundLocationDisclosureSeen(this)) {
                checkPermissions();
                return;
            }
        }

        alert = new AlertDialogFragment();
        alert.setParentFragment(false);
        title = getResources().getString(R.string.dialog_title_warn_background_location);
        message = getResources().getString(R.string.dialog_message_warn_background_location);

        // A user who has seen the disclosure gets a two-button reminder whose positive button
        // opens location settings; a first-time user gets a single OK, answered through
        // onDialogNeutral. Every answer goes on to checkPermissions.
        if (prefsMan.getBackgroundLocationDisclosureSeen(this)) {
            Logger.d(TAG, "Showing background location disclosure reminder.");
            oneButton = false;
            positiveButton = getResources().getString(R.string.action_settings_enable);
            negativeButton = getResources().getString(R.string.action_cancel);
        }
        else {
            Logger.d(TAG, "Showing background location disclosure for the first time.");
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
        }

        // A failed show is queued and retried on the next resume.
        try {
            alert.show(FRAGMENT_MANAGER, "WARN BACKGROUND LOCATION");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display alert. " + "WARN BACKGROUND LOCATION", e);
            addAlertToArray(alert, "WARN BACKGROUND LOCATION");
        }
    }

    /**
     * Collects rationale text for each needed permission the system wants explained. If any text
     * results, one combined PERMISSION_REQUEST_ALL dialog is shown and its positive button makes
     * the request; otherwise all needed permissions are requested at once with request code 1,
     * handled in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        List<String> permissionsList = new ArrayList<String>();
        List<PermissionManager.DangerousPermission> permissionsNeeded = PermissionManager.getInstance().getPermissionsNeeded();
        StringBuilder pref = new StringBuilder();

        for (PermissionManager.DangerousPermission permission: permissionsNeeded) {
            // Check for Permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.PermissionName)) {
                pref.append(GetRationale(permission.PermissionName));
            }
        }

        // Example: if only location needs a rationale, pref holds one line and the dialog shows;
        // if none needs one but two permissions are missing, both are requested directly; with
        // none missing nothing happens. Permissions GetRationale does not list add empty text and
        // never force the dialog.
        if (pref.length() > 0) {
            showRationale(pref.toString());
        } else if (permissionsNeeded.size() > 0) {
            for (PermissionManager.DangerousPermission permission: permissionsNeeded) {
                permissionsList.add(permission.PermissionName);
            }
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    1);
        }

    }

    /**
     * Feeds each fix into handleLocationUpdate, then on the first fix at the default interval
     * re-registers at the run interval; later fixes leave listening alone because the interval no
     * longer equals the default.
     */
    private LocationListener locationListener = new LocationListener() {
        // One field shared by all providers, so a status is logged only when it differs from the
        // last status of any provider.
        private int lastStatus = -1;

        @Override
        public void onLocationChanged(Location location) {
            Logger.i(TAG, "Location changed event: " + location.getProvider());

            handleLocationUpdate(location);

            if (LocationUpdateInterval == AppConstants.default_location_time_interval) {
                stopLocationUpdates();

                LocationUpdateInterval = AppConstants.default_run_location_time_interval;
                loci.startListening(MainActivity.this, LocationUpdateInterval, LocationUpdateInterval, AppConstants.default_distance_interval);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (this.lastStatus == status) {
                return;
            }
            this.lastStatus = status;
            Logger.d(TAG, "Location provider status changed: " + provider + "; value: " + getStatusString(status));
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.i(TAG, "Location provider enabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.i(TAG, "Location provider disabled: " + provider);
        }

        // Maps the LocationProvider status codes to names for logging; any other value gives
        // UNKNOWN.
        private String getStatusString(int status) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    return "OUT_OF_SERVICE";
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    return "TEMPORARILY_UNAVAILABLE";
                case LocationProvider.AVAILABLE:
                    return "AVAILABLE";
            }
            return "UNKNOWN";
        }
    };

    /**
     * Counts location as available only when both the GPS and network providers are enabled. With
     * either one off it shows NO GPS once per session under locationAlertMutex; with both on it
     * rearms that alert. Called from checkInternet's worker thread after a successful check and
     * from the NO INTERNET neutral button.
     */
    private void checkGPS() {
        Logger.d(TAG, "Checking for GPS...");
        LocationManager mLocationManager = (LocationManager) this.getSystemService(
                Context.LOCATION_SERVICE);

        boolean hasGPS = mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!hasGPS) {
            synchronized (locationAlertMutex) {
                if (!alertedLocationThisSession) {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    title = getResources().getString(R.string.dialog_title_no_gps);
                    message = getResources().getString(R.string.dialog_message_error_no_gps);
                    oneButton = false;
                    positiveButton = getResources().getString(R.string.action_settings);
                    negativeButton = getResources().getString(R.string.action_continue);

                    try {
                        alert.show(FRAGMENT_MANAGER, "NO GPS");

                        alertedLocationThisSession = true;

                        // Tells the NO GPS negative button not to follow up with the NO LOCATION
                        // alert.
                        checkingGPSInMainActivity = true;
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert. " + "NO GPS", e);
                        e.printStackTrace();
                        addAlertToArray(alert, "NO GPS");

                        checkingGPSInMainActivity = false;
                    }
                }
            }
        } else {
            alertedLocationThisSession = false;
        }
    }

    /**
     * Keeps the new fix only if LocationHelper.isBetterLocation ranks it above the stored one,
     * then acts on whatever is stored. A valid stored location refreshes the bar and fetches an
     * address, now or after the client connects; an invalid one dismisses the current alert and
     * shows the location error popup.
     */
    private void handleLocationUpdate(Location location) {
        Logger.d(TAG, "We have an update in the user's location! " + location.toString());

        // check if it's better!
        Location currentLocation = LocationUpdateManager.getInstance().getCurrentLocation();
        if (LocationHelper.isBetterLocation(location, currentLocation)) {
            Logger.d(TAG, "New location is better than the current location.");
            LocationUpdateManager.getInstance().setCurrentLocation(location);
        }
        if (LocationUpdateManager.isCurrentLocationValid()) {

            updateLocationBarText();

            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Logger.d(TAG, "Get the address - handleLocationUpdate");
                startFetchAddressIntentService();
            } else {
                mAddressRequested = true;
            }

        } else {

            if (alert != null) {
                alert.dismiss();
            }

            showNoGPSInternetPopup();
        }
    }

    /**
     * Runs the connectivity test on a new thread because it goes to the network. On failure it
     * sets HAVE_INTERNET false and, once per session, posts the NO INTERNET dialog to the main
     * thread through mHandler; on success it rearms that alert, sets HAVE_INTERNET true and checks
     * GPS. onResume and every goFrag call start a new test.
     */
    private void checkInternet() {
        new Thread(() -> {
            try {
                if (!ConnectionDetector.hasActiveInternetConnection(MainActivity.this)) {
                    Logger.v(TAG, "> Internet detected : false");

                    HAVE_INTERNET = false;
                    // The flag is tested and set inside the lock, so two overlapping checks cannot
                    // both post the dialog.
                    synchronized (internetAlertMutex) {
                        if (!alertedInternetThisSession) {
                            alertedInternetThisSession = true;
                            mHandler.post(() -> {
                                FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                                if (fm == null) {
                                    return;
                                }
                                alert = new AlertDialogFragment();
                                alert.setParentFragment(false);
                                oneButton = true;
                                title = getResources().getString(R.string.dialog_title_internet_access);
                                message = getResources().getString(R.string.dialog_message_no_internet);
                                positiveButton = getResources().getString(R.string.action_ok);

                                try {
                                    alert.show(fm, "NO INTERNET");
                                } catch (Exception e) {
                                    Logger.e(TAG, "Could not display alert. " + "NO INTERNET", e);
                                    addAlertToArray(alert, "NO INTERNET");
                                }
                            });
                        }
                    }
                } else {
                    alertedInternetThisSession = false;
                    Logger.v(TAG, "> Internet detected : true");

                    HAVE_INTERNET = true;

                    // May as well check GPS here...
                    checkGPS();
                }
            } catch (Exception e) {
                Logger.e(TAG, "checkInternet", e);
            }
        }).start();
    }

    /**
     * Binds views and listeners, reads the timer values, creates the Facebook callback manager,
     * acts on a launch URL, and resets the welcome and sign-in state; the heavier setup runs later
     * from onStart through setupActivity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");

        // Must come before super.onCreate and setContentView, since a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Stored statically so static methods and receivers can show dialogs; it belongs to this
        // instance and is replaced when the activity is recreated.
        FRAGMENT_MANAGER = getSupportFragmentManager();

        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);
        scrollView = (GestureProofScrollView) findViewById(R.id.sv_content);
        // The scroll and layout listeners drive the up and down scroll indicators.
        scrollView.setScrollViewListener(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        scrollIndicatorDown = (ImageView) findViewById(R.id.iv_scroll_indicator_down);
        scrollIndicatorUp = (ImageView) findViewById(R.id.iv_scroll_indicator_up);

        HEADER_SETTINGS = (RelativeLayout) findViewById(R.id.rl_header_settings);
        HEADER_SOS = (RelativeLayout) findViewById(R.id.rl_header_sos);
        selectedSos = (ImageView) findViewById(R.id.iv_selector_line_sos);
        HEADER_FIND_NEAR_ME = (RelativeLayout) findViewById(R.id.rl_header_fnm);
        selectedFnm = (ImageView) findViewById(R.id.iv_selector_line_fnm);
        HEADER_JOURNEY = (RelativeLayout) findViewById(R.id.rl_header_journey);
        selectedJourney = (ImageView) findViewById(R.id.iv_selector_line_journey);
        EMERGENCY_LAYOUT = (RelativeLayout) findViewById(R.id.rl_emergency_alert);
        CLEAR_EMERGENCY_LAYOUT = (RelativeLayout) findViewById(R.id.rl_clear_emergency);

        JOURNEY_TIMER_BANNER = (RelativeLayout) findViewById(R.id.rl_journey_timer_banner);
        JOURNEY_TIMER_BANNER.setBackgroundResource(R.color.sos_blue);

        automaticTimerCountDown = (TextView) findViewById(R.id.tv_automatic_emergency_timer);
        AUTOMATIC_TIMER_BANNER = (RelativeLayout) findViewById(R.id.rl_automatic_emergency);

        noContentScreen = (RelativeLayout) findViewById(R.id.rl_no_content);
        RelativeLayout tryAgain = (RelativeLayout) findViewById(R.id.rl_button_try_again);
        tryAgain.setOnClickListener(this);

        LinearLayout LOCATION_BANNER = (LinearLayout) findViewById(R.id.rl_location_banner);
        LOCATION_BANNER.setBackgroundColor(getResources().getColor(R.color.sos_grey));

        this.locationIndicationAddress = (TextViewPlus) this.findViewById(R.id.tv_location_address);
        this.locationIndicationGPS = (TextViewPlus) this.findViewById(R.id.tv_location_gps);
        // Run now so the bar shows any location already stored before a new fix arrives.
        updateLocationBarText();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        settingsListView = (ListView) findViewById(R.id.lv_settings_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        HEADER_SETTINGS.setOnClickListener(this);
        HEADER_SOS.setOnClickListener(this);
        HEADER_FIND_NEAR_ME.setOnClickListener(this);
        HEADER_JOURNEY.setOnClickListener(this);
        tvHeaderSos.setOnClickListener(this);
        tvHeaderFnm.setOnClickListener(this);
        tvHeaderJourney.setOnClickListener(this);

        EMERGENCY_LAYOUT.setOnClickListener(this);
        CLEAR_EMERGENCY_LAYOUT.setOnClickListener(this);
        JOURNEY_TIMER_BANNER.setOnClickListener(this);
        LOCATION_BANNER.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        AUTOMATIC_TIMER_BANNER.setOnClickListener(this);

        getAutomaticTimerValuesOnStart("loadUI");

        callbackManager = CallbackManager.Factory.create();

        // A launch URL accepted by mySOSThirdParty.isValid picks a path by launch type: 11 opens
        // the SOS tab and then, by launch level, asks who the emergency is for (22) or starts a
        // voice-call emergency (23); 12 opens a deep-link screen, of which only terms is handled.
        Uri url = getIntent().getData();
        if (url != null) {
            Logger.d(TAG, "Received url: " + url.toString());
            if (mySOSThirdParty.isValid(url)) {
                mySOSThirdParty party = new mySOSThirdParty(url);
                if (party.getLaunchType() == 11) {
                    goFrag(0);
                    switch (party.getLaunchLevel()) {
                        case 22:
                            Logger.d(TAG, "Third party: For Whom");
                            if (AUTOMATIC_TIMER_RUNNING) {
                                MainActivity.clearAutomaticTimer("mySOSThirdParty.LAUNCH_LEVEL_FOR_WHOM");
                            }
                            party.checkForEmergencyPersonWithServiceProvider(this, party.getServiceProviderTypeID(), party.getServiceProviderID());
                            break;
                        case 23:
                            Logger.d(TAG, "Third party: Voice Call");
                            if (AUTOMATIC_TIMER_RUNNING) {
                                MainActivity.clearAutomaticTimer("mySOSThirdParty.LAUNCH_LEVEL_FOR_WHOM");
                            }
                            // The method reference is the callback that activates the
                            // dynamic-button emergency for the user once the third party has set
                            // it up.
                            party.activateEmergencyWithServiceProvider(this, party.getServiceProviderTypeID(), party.getServiceProviderID(), this::activateDynamicButtonEmergencyForMyself);
                            break;
                        default:
                            Logger.d(TAG, "Third party: Home");
                            break;
                    }
                }
                else if (party.getLaunchType() == 12) {
                    Logger.d(TAG, "Deep link: " + party.getDeepLinkScreen());
                    switch (party.getDeepLinkScreen()) {
                        case "terms":
                            showTerms();
                            break;
                    }
                }
            }
        }

        // Each creation reshows the welcome popup for signed-out users, and a sign-in left in
        // progress is resumed.
        SignInStore.getInstance().setWelcomeDismissed(this,  false);
        if (SignInStore.isInProgress(this)) {
            SignInStore.getInstance().resumeProgress(this);
        }

        Logger.v(TAG, "> Resetting location check flag.");
        // Cleared last so the first connectivity check after this start may show NO GPS.
        alertedLocationThisSession = false;
    }

    /**
     * Runs on every onStart and after sign-out: builds the Google client once, creates the address
     * receiver and fetches an address, restarts location listening, picks the drawer entries for
     * the sign-in state, loads cached tab lists, stores the push token, starts sync services,
     * prunes expired dynamic buttons, acts on a notification intent, checks the country, and
     * configures the welcome popup and announcement bar.
     */
    private void setupActivity() {
        Logger.i(TAG, "setupActivity - Start");

        AnalyticsHelper.getInstance().setUserID(this, String.valueOf(Globals.getInstance().getUserId(this)));

        if (mGoogleApiClient == null)
            buildGoogleApiClient();

        // Created before startFetchAddressIntentService, which hands it to the service; the
        // Handler made here binds its results to the main thread.
        mResultReceiver = new AddressResultReceiver(new Handler());
        startFetchAddressIntentService();

        LocationUpdateInterval = AppConstants.default_location_time_interval;
        stopLocationUpdates();
        if (loci == null || locationListener == null) {
            loci = new LocationHelper(locationListener);
        }
        loci.startListening(this, LocationUpdateInterval, LocationUpdateInterval, AppConstants.default_distance_interval);

        noContentScreen = (RelativeLayout) findViewById(R.id.rl_no_content);

        // -1 means no version code is stored yet; a failed lookup leaves it unset, so the next
        // start tries again.
        if (SharedPrefsManager.getAppVersionCode(this) == -1) {
            try {
                SharedPrefsManager.setAppVersionCode(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Rebuilt on each call, so signing out switches the drawer to the shorter list.
        settingsListView.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                SignInStore.isSignedIn(this) ? settingsOptions : settingsOptionsSignedOut));

        // Set the list's click listener
        settingsListView.setOnItemClickListener(new DrawerItemClickListener());

        Logger.d(TAG, "******************************* sosList ***************************");

        sosList = SharedPrefsManager.getSharedPrefsObject(this, "sos_list", "SOS");
        fnmList = SharedPrefsManager.getSharedPrefsObject(this, "fnm_list", "FNM");
        journeyList = SharedPrefsManager.getSharedPrefsObject(this, "journey_list", "JOURNEY");

        getAutomaticTimerValuesOnStart("onCreate");

        long millis = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date resultdate = new Date(millis);
        String simple = simpleDateFormat.format(resultdate);
        System.out.println(simple);
        simpleDateFormat.format(resultdate);

        try {
            // The push token is requested only with usable Play Services and stored only when
            // non-empty; a failed task is logged and ignored.
            if (GooglePlayServicesHelper.checkPlayServices(this)) {
                GooglePlayServicesHelper.checkTlsSupport(this);
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Logger.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult() == null ? "" : task.getResult().getToken();
                            Logger.d(TAG, "FCM device push token received: " + !TextUtils.isEmpty(token));

                            if (!TextUtils.isEmpty(token)) {
                                SharedPrefsManager.setPushID(MainActivity.this, token);
                            }
                        });

            } else {
                Logger.i(TAG, "No valid Google Play Services APK found.");
            }
        } catch (Exception e) {
            Logger.e(TAG, "checkPlayServices error", e, true);
        }

        // Asks SyncEngine to refresh dynamic buttons; the outcome comes back to SyncEngineReceiver
        // as the GET_DYNAMIC_BUTTONS action.
        Intent syncDynamicButtons = new Intent(MainActivity.this, SyncEngine.class);
        syncDynamicButtons.setAction("SYNCENGINE_SYNC_DYNAMIC_BUTTONS");
        try {
            startService(syncDynamicButtons);
        } catch (Exception e) {
            Logger.e(TAG, "SYNCENGINE_SYNC_DYNAMIC_BUTTONS error", e, true);
        }

        try {
            ArrayList<HashMap<String, Object>> ARRAY_DYNAMIC_BUTTONS_SOS = SharedPrefsManager.getSharedPrefsObject(this, "key_dynamic_buttons_sos", "domain_dynamic_buttons_sos");
            ArrayList<HashMap<String, Object>> ARRAY_DYNAMIC_BUTTONS_FNM = SharedPrefsManager.getSharedPrefsObject(this, "key_dynamic_buttons_fnm", "domain_dynamic_buttons_fnm");

            if (ARRAY_DYNAMIC_BUTTONS_SOS != null && !ARRAY_DYNAMIC_BUTTONS_SOS.isEmpty()) {
                for (int i = 0; i < ARRAY_DYNAMIC_BUTTONS_SOS.size(); i++) {
                    HashMap<String, Object> dbBtn = ARRAY_DYNAMIC_BUTTONS_SOS.get(i);
                    SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd");
                    long millis2 = System.currentTimeMillis();
                    Date resultdate2 = new Date(millis2);
                    // Round-tripping now through the yyyy-MM-dd format drops the time of day, so
                    // today and end_date both sit at local midnight.
                    Date todayDate = simpDate.parse(simpDate.format(resultdate2));
                    Date dbBtnDate = simpDate.parse(String.valueOf(dbBtn.get("end_date")));
                    // getDateDiffString returns today minus end_date in whole days. Example: an
                    // end_date one day before today gives 1 and the button is removed; an end_date
                    // of today gives 0 and it stays.
                    long dateDiffString = getDateDiffString(dbBtnDate, todayDate);
                    if (dateDiffString > 0) {
                        // After each removal the shortened list is saved and i steps back, so the
                        // element shifted into slot i is checked next.
                        ARRAY_DYNAMIC_BUTTONS_SOS.remove(i);
                        prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_sos", ARRAY_DYNAMIC_BUTTONS_SOS, "domain_dynamic_buttons_sos");
                        i--;
                    }
                }
            }

            // Same pruning for find-near-me buttons; if the SOS pass throws on an unparseable
            // end_date, control leaves the try and this pass does not run.
            if (ARRAY_DYNAMIC_BUTTONS_FNM != null && !ARRAY_DYNAMIC_BUTTONS_FNM.isEmpty()) {
                for (int i = 0; i < ARRAY_DYNAMIC_BUTTONS_FNM.size(); i++) {
                    HashMap<String, Object> dbBtn = ARRAY_DYNAMIC_BUTTONS_FNM.get(i);
                    SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd");
                    long millis2 = System.currentTimeMillis();
                    Date resultdate2 = new Date(millis2);
                    Date todayDate = simpDate.parse(simpDate.format(resultdate2));
                    Date dbBtnDate = simpDate.parse(String.valueOf(dbBtn.get("end_date")));
                    long dateDiffString = getDateDiffString(dbBtnDate, todayDate);
                    if (dateDiffString > 0) {
                        ARRAY_DYNAMIC_BUTTONS_FNM.remove(i);
                        prefsMan.setSharedPrefsObject(this, "key_dynamic_buttons_fnm", ARRAY_DYNAMIC_BUTTONS_FNM, "domain_dynamic_buttons_fnm");
                        i--;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not get dynamic buttons from shared prefs.", e);
        }

        Intent newIntent = getIntent();
        // A launch from a notification carries the notifications extra and its kind in the intent
        // action: message shows the text, the journey actions recheck journey state and open the
        // journey tab, and TEST_APP opens the SOS tab and the test screen.
        if (newIntent.hasExtra("notifications")) {
            try {
                String notificationType = newIntent.getAction();
                if (notificationType != null) {
                    SOS.setLaunchMechanism(SOS.LaunchMechanism.NOTIFICATION);

                    if (notificationType.equalsIgnoreCase("message")) {
                        String text = newIntent.getStringExtra("message_text");
                        Logger.d(TAG, "Notification message text : " + text);
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.dialog_title_notice);
                        MainActivity.message = text;
                        oneButton = true;
                        positiveButton = getResources().getString(R.string.action_ok);

                        try {
                            alert.show(getSupportFragmentManager(), "NOTIFICATION");
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert. " + "NOTIFICATION", e);
                            addAlertToArray(alert, "NOTIFICATION");
                            e.printStackTrace();
                        }
                    } else if (notificationType.equalsIgnoreCase("JOURNEY_TIMER")
                            || notificationType.equalsIgnoreCase("JOURNEY_TIMER_RAN_OUT")) {

                        JourneyManager.getInstance().checkJourneyEmergencyState();

                        int newFrag = getResources().getInteger(R.integer.FRAG_JOURNEY_INT);
                        if (currentFrag != newFrag) {
                            goFrag(newFrag);
                        }
                    }
                    if (notificationType.equalsIgnoreCase("TEST_APP")) {
                        int newFrag = getResources().getInteger(R.integer.FRAG_SOS_INT);
                        if (currentFrag != newFrag) {
                            goFrag(newFrag);
                        }

                        startActivityForResult(new Intent(MainActivity.this, SettingsTestMySOSActivity.class), REQUEST_CODE_SETTINGS_TEST_MY_SOS);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Problem consuming action from intent", e);
            }
        }

        // Rechecks the last known country now that the supported-country list may be loaded.
        if (locationCountryCode != null) {
            checkCurrentCountry(locationCountryCode);
        }

        try {
            DatabaseHelper.cleanUp();
        } catch (Exception e) {
            Logger.e(TAG, "DatabaseHelper cleanUp error", e, true);
        }

        Intent checkSyncIntent = new Intent(MainActivity.this, SyncEngine.class);
        checkSyncIntent.setAction("SYNCENGINE_SYNC_GET_SYNC_VERSION");
        try {
            startService(checkSyncIntent);
        } catch (Exception e) {
            Logger.e(TAG, "SYNCENGINE_SYNC_GET_SYNC_VERSION error", e, true);
        }

        Intent providersIntent = new Intent(MainActivity.this, SyncEngine.class);
        providersIntent.setAction("SYNCENGINE_SYNC_SERVICE_PROVIDERS_VERSION");
        try {
            startService(providersIntent);
        } catch (Exception e) {
            Logger.e(TAG, "SYNCENGINE_SYNC_SERVICE_PROVIDERS_VERSION error", e, true);
        }

        JourneyManager.getInstance().checkJourneyEmergencyState();

        // Uses currentFrag, which still holds the tab shown before, so the popup matches the
        // visible tab.
        configureWelcomePopup(currentFrag);

        configureAnnouncement();

        Logger.i(TAG, "setupActivity - Complete");
    }

    /**
     * Signed-out users on tabs 0 and 2 see exactly one of the welcome popup and the sign-in bar:
     * the popup until they close it, the bar after. On tab 1 or when signed in both are hidden.
     * Listeners are reassigned on each call, and once a Facebook login exists its button hides and
     * the mobile button reads as the finish step.
     */
    private void configureWelcomePopup(int selectedFragmentId) {
        boolean shouldHidePopup = SignInStore.isSignedIn(this)
                || selectedFragmentId == 1
                || SignInStore.getInstance().isWelcomeDismissed(this);
        popup.setVisibility(shouldHidePopup ? View.GONE : View.VISIBLE);
        if (! shouldHidePopup) {
            startWelcomeSlideShow();
        }
        else {
            stopWelcomeSlideShow();
        }

        boolean shouldHideSignInBar = SignInStore.isSignedIn(this)
                || selectedFragmentId == 1
                || ! SignInStore.getInstance().isWelcomeDismissed(this);
        signInBar.setVisibility(shouldHideSignInBar ? View.GONE : View.VISIBLE);

        signInMobileButton.setOnClickListener(view -> {
            Logger.d(TAG, "Sign in with mobile pressed.");
            startActivity(new Intent(this, EnterMobileActivity.class));
        });

        // Closing records the dismissal, so later calls keep the popup hidden and show the bar.
        closePopup.setOnClickListener(view -> {
            Logger.d(TAG, "Sign in dismissed.");
            SignInStore.getInstance().setWelcomeDismissed(this, true);
            popup.setVisibility(View.GONE);
            stopWelcomeSlideShow();
            signInBar.setVisibility(View.VISIBLE);
        });

        // Tapping the bar reverses the dismissal; the bar goes INVISIBLE here rather than GONE,
        // keeping its space until the next configure call.
        signInBar.setOnClickListener(view -> {
            Logger.d(TAG, "Sign in bar pressed.");
            SignInStore.getInstance().setWelcomeDismissed(this, false);
            popup.setVisibility(View.VISIBLE);
            startWelcomeSlideShow();
            signInBar.setVisibility(View.INVISIBLE);
        });

        facebookButton.setVisibility(SignInStore.isFacebookLoggedIn() ? View.INVISIBLE : View.VISIBLE);
        signInMobileButton.setText(SignInStore.isFacebookLoggedIn() ? finishSignInString : signInWithMobileString);

        facebookButton.setReadPermissions(Arrays.asList("public_profile","email"));
        // On login success a pending phone verification continues in EnterMobileActivity; the
        // login result reaches this callback through callbackManager, which onActivityResult
        // feeds.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logger.d(TAG, "Facebook callbackManager onSuccess");

                if (SignInStore.isFacebookVerificationInProgress(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, EnterMobileActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
    }

    /**
     * Shows the announcement bar when the acceptance time converts to 0 or the terms were updated
     * after acceptance. Example: accepted at 1000 and updated at 2000 shows it; updated at 500
     * hides it. A tap opens the terms and hides the bar until the next configure call.
     */
    private void configureAnnouncement() {
        String termsAcceptedAt = SharedPrefsManager.getTermsAcceptedAt(this);
        String termsUpdatedAt = SharedPrefsManager.getTermsUpdatedAt(this);
        long acceptedTimeStamp = DateHelper.convertDateStringToTime(termsAcceptedAt);
        long updatedTimeStamp = DateHelper.convertDateStringToTime(termsUpdatedAt);
        boolean hasNoUpdateForUser = acceptedTimeStamp == 0 || updatedTimeStamp > acceptedTimeStamp;
        announcementBar.setVisibility(hasNoUpdateForUser ? View.VISIBLE : View.GONE);
        announcementBar.setOnClickListener(view -> {
            Logger.d(TAG, "Announcement bar pressed.");
            showTerms();
            // faked until the user restarts the app
            announcementBar.setVisibility(View.INVISIBLE);
        });

    }

    private void showTerms() {
        startActivity(new Intent(this, TermsAndConditionsActivity.class));
    }

    /**
     * Fetches the user from the server, stores terms_accepted_at, empty when absent, and redraws
     * the announcement bar; a failed response or error is only logged. Called after each
     * successful data sync.
     */
    private void getUserDetails() {
        ServerHelper.getUserDetails(this, userDetails -> {
            boolean success = ServiceParser.getSuccess(userDetails);
            if (success) {
                String termsAcceptedAt = userDetails.containsKey("terms_accepted_at")
                        ? (String) userDetails.get("terms_accepted_at") : "";
                Logger.d(TAG, "getUserDetails: termsAcceptedAt=" + termsAcceptedAt);
                SharedPrefsManager.setTermsAcceptedAt(getApplicationContext(), termsAcceptedAt);
                configureAnnouncement();
            }
            else {
                String errorMessage = ServiceParser.getErrorMessage(userDetails);
                Logger.e(TAG, "getUserDetails server error: " + errorMessage);
            }

        }, error -> {
            Logger.e(TAG, "getUserDetails", error);
        });
    }

    /**
     * Advances with wraparound over the five slides, so index 4 goes to 0, loads the image into
     * whichever switcher child is hidden, then flips the switcher to that child.
     */
    private void nextSlide() {
        int nextSlideIndex = currentSlide + 1 < slides.length ? currentSlide + 1 : 0;

        this.currentSlide = nextSlideIndex;
        RequestOptions requestOptions = new RequestOptions().centerCrop();
        Glide.with(this).load(slides[currentSlide]).apply(requestOptions).into(popupBackgroundSwitcher.getDisplayedChild() == 0 ? popupBackground1 : popupBackground0);
        if (popupBackgroundSwitcher.getDisplayedChild() == 0) {
            popupBackgroundSwitcher.showNext();
        }
        else {
            popupBackgroundSwitcher.showPrevious();
        }
    }

    /**
     * Runs the first slide at once, after which the runnable reposts itself; the flag keeps a
     * second call from starting a parallel chain.
     */
    private void startWelcomeSlideShow() {
        Logger.d(TAG, "startWelcomeSlideShow");
        if (! isSlideShowRunning) {
            isSlideShowRunning = true;
            if (slideShowRunnable != null) {
                slideShowRunnable.run();
            }
        }
    }

    /**
     * Clearing the flag stops a run already in progress at its next check, and removeCallbacks
     * drops the pending post.
     */
    private void stopWelcomeSlideShow() {
        Logger.d(TAG, "stopWelcomeSlideShow");
        isSlideShowRunning = false;

        if (slideShowHandler != null && slideShowRunnable != null) {
            slideShowHandler.removeCallbacks(slideShowRunnable);
        }
    }

    /**
     * Invoked when the user selects a country in the picker.
     *
     * @param name - Name of the selected country.
     * @param code - Code of the selected country.
     * @param dialCode - Dial code of the selected country.
     * @param flagDrawableResID - Resource Id of the selected country flag drawable.
     */
    @Override
    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID){
        // The chosen code is stored as the dev country, which checkCurrentCountry uses in place of
        // the detected code when the API URL resource contains the string checked there.
        prefsMan.setDevCountry(this, code);
        displayCountryFlag(code);

        tvDevCountryName.setText(name);
        checkCurrentCountry(code);

        try {
            picker.dismiss();
        } catch(Exception e) {
            Logger.e(TAG, "Could not dismiss country picker.", e);
        }
    }

    /**
     * Connects at once; onConnected follows and, with a valid location, starts any deferred
     * address fetch.
     */
    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Without a platform Geocoder no address can be fetched, so a toast explains it and the
     * pending request stays flagged.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (LocationUpdateManager.isCurrentLocationValid()) {
            // Determine whether a Geocoder is available.
            if (!Geocoder.isPresent()) {
                Toast.makeText(this, R.string.no_geocoder_available,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (mAddressRequested) {
                startFetchAddressIntentService();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns date2 minus date1 in whole days, with integer division truncating toward zero: 36
     * hours gives 1, and a date2 before date1 gives zero or a negative count.
     */
    public long getDateDiffString(Date date1, Date date2) {
        long oldTime = date1.getTime();
        long newTime = date2.getTime();

        // 86,400,000 ms per day; the int product fits because it is below 2,147,483,647.
        long dayMilli = 1000 * 60 * 60 * 24;

        long diffDays = (newTime - oldTime) / (dayMilli);

        return diffDays;
    }

    /**
     * A running countdown forces the SOS tab. The full goFrag path runs only when all three cached
     * lists are loaded and non-empty; otherwise only headers and banners are refreshed and the
     * fragments stay as they are.
     */
    public void updateUI() {
        if (AUTOMATIC_TIMER_RUNNING) {
            currentFrag = 0;
        }
        if (sosList != null && fnmList != null && journeyList != null) {
            if (!sosList.isEmpty() && !fnmList.isEmpty() && !journeyList.isEmpty()) {
                goFrag(currentFrag);
            } else {
                switchHeaders(currentFrag);
            }
        } else {
            switchHeaders(currentFrag);
        }
    }

    /**
     * Colours the selected tab red during an active emergency and blue otherwise, shows its
     * underline and greys the other two; a selection outside 0 to 2 greys all three.
     */
    private void setSelectedHeader(int selection) {
        int colorSelected = AlertManager.getInstance().isEmergencyActive() ? getResources().getColor(R.color.sos_red) : getResources().getColor(R.color.sos_blue);
        int colorUnselected = getResources().getColor(R.color.sos_grey);
        HEADER_SOS.setBackgroundColor(selection == 0 ? colorSelected : colorUnselected);
        selectedSos.setVisibility(selection == 0 ? View.VISIBLE : View.INVISIBLE);
        HEADER_FIND_NEAR_ME.setBackgroundColor(selection == 1 ? colorSelected : colorUnselected);
        selectedFnm.setVisibility(selection == 1 ? View.VISIBLE : View.INVISIBLE);
        HEADER_JOURNEY.setBackgroundColor(selection == 2 ? colorSelected : colorUnselected);
        selectedJourney.setVisibility(selection == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Routes a drawer row by its text. Screens that edit settings start with their own request
     * code, web pages go to SettingsActivity with an option extra and REQUEST_CODE_SETTINGS, and
     * My Location and History show an alert instead when no valid location exists or an emergency
     * is active.
     */
    private void selectSettingsItem(String drawerItemSelected) {
        Intent intent = new Intent(this, SettingsActivity.class);
        switch (drawerItemSelected) {
            case "My Location":
                if (!LocationUpdateManager.isCurrentLocationValid()) {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    title = getResources().getString(R.string.dialog_title_location_unknown);
                    message = getResources().getString(R.string.dialog_message_error_no_location);
                    oneButton = true;
                    positiveButton = getResources().getString(R.string.action_ok);
                    try {
                        alert.show(getSupportFragmentManager(), "NO ADDRESS");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert. " + "NO ADDRESS", e);
                        addAlertToArray(alert, "NO ADDRESS");
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(MainActivity.this, SettingsMyLocationActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS_MY_LOCATION);
                }
                break;
            case "My Details":
                intent = new Intent(MainActivity.this, SettingsMyDetailsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_MY_DETAILS);
                break;
            case "My Emergency Contacts":
                intent = new Intent(MainActivity.this, SettingsMyEmergencyContactsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_MY_EMERGENCY_CONTACTS);
                break;
            case "My Service Providers":
                intent = new Intent(MainActivity.this, SettingsMyServiceProvidersActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_MY_SERVICE_PROVIDERS);
                break;
            case "Automatic Triggers":
                intent = new Intent(MainActivity.this, SettingsAutomaticTriggersActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_AUTOMATIC_TRIGGERS);
                break;
            case "History":
                if (AlertManager.getInstance().isEmergencyActive()) {
                    alert = new AlertDialogFragment();
                    title = getResources().getString(R.string.dialog_title_active_emergency);
                    message = getResources().getString(R.string.dialog_message_active_emergency_history);
                    oneButton = true;
                    positiveButton = getResources().getString(R.string.action_ok);
                    try {
                        alert.show(FRAGMENT_MANAGER, "CANNOT VIEW HISTORY NOW");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert. " + "CANNOT VIEW HISTORY NOW", e);
                        addAlertToArray(alert, "CANNOT VIEW HISTORY NOW");
                    }
                } else {
                    intent.putExtra("option", "webview/emergency_history");
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                }
                break;
            case "Test mySOS":
                startActivityForResult(new Intent(MainActivity.this, SettingsTestMySOSActivity.class), REQUEST_CODE_SETTINGS_TEST_MY_SOS);
                break;
            case "Share mySOS":
                String text = getResources().getString(R.string.share_app_text_1)
                        + getResources().getString(R.string.share_app_url)
                        + getResources().getString(R.string.share_app_text_2)
                        + getResources().getString(R.string.share_app_url_google_play)
                        + getResources().getString(R.string.share_app_text_3)
                        + getResources().getString(R.string.share_app_url_app_store);

                HashMap<String, String> params = new HashMap<>();
                
                AnalyticsHelper.getInstance().logEvent(this, "CLICK_SHARE_MYSOS", params);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share mySOS via..."));
                break;
            case "Tutorial":
                HashMap<String, String> params1 = new HashMap<>();
                
                AnalyticsHelper.getInstance().logEvent(this, "VIEW_TUTORIAL", params1);

                showTutorialComplete();
                break;
            case "About mySOS":
                intent.putExtra("option", "webview/about_this_app");
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                break;
            case "Support":
                intent.putExtra("option", "webview/support");
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                break;
            // Sign out only asks here; the LOGOUT branch of onDialogPositive does the work.
            case "Sign Out":
                oneButton = false;
                title = getResources().getString(R.string.dialog_title_warning);
                message = getResources().getString(R.string.dialog_message_logout);
                positiveButton = getResources().getString(R.string.action_ok);
                negativeButton = getResources().getString(R.string.action_cancel);
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                try {
                    alert.show(getSupportFragmentManager(), "LOGOUT");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert. " + "LOGOUT", e);
                    addAlertToArray(alert, "LOGOUT");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both differences reduce to minus the scroll offset, so any offset above 0 shows the up
     * indicator and an offset of 0 shows the down one and clears scrolling. Example: scrollY 120
     * gives -120 for both.
     */
    @Override
    public void onScrollChanged(GestureProofScrollView scrollView, int l, int t, int oldl, int oldt) {
        scrolling = true;
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (view.getBottom() + scrollView.getScrollY()));
        int diffTop = (view.getTop() - (view.getTop() + scrollView.getScrollY()));
        if (diff < 0 && diffTop < 0) {
            scrollIndicatorDown.setVisibility(View.GONE);
            scrollIndicatorUp.setVisibility(View.VISIBLE);
        } else if (diff == 0 && diffTop == 0) {
            scrollIndicatorDown.setVisibility(View.VISIBLE);
            scrollIndicatorUp.setVisibility(View.GONE);
            scrolling = false;
        }
    }

    /**
     * Shows the down indicator when content is taller than the viewport, for example 1200 px
     * inside 800 px gives -400, and hides both otherwise; skipped while scrolling so it does not
     * override onScrollChanged.
     */
    @Override
    public void onGlobalLayout() {
        int scrollViewHeight = scrollView.getMeasuredHeight();
        int internalLayoutHeight = scrollView.getChildAt(0).getHeight();
        if (!scrolling && scrollViewHeight-internalLayoutHeight<0) {
            scrollIndicatorDown.setVisibility(View.VISIBLE);
            scrollIndicatorUp.setVisibility(View.GONE);
        } else if (!scrolling){
            scrollIndicatorDown.setVisibility(View.GONE);
            scrollIndicatorUp.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the tab fragment in the main container, then logs a view event, refreshes headers,
     * records the new tab and rechecks connectivity. The three fragments are built together and
     * retained. Switching removes the current fragment and adds the target; reselecting the same
     * tab removes and re-adds it. Transactions allow state loss so a switch after the state is
     * saved does not throw.
     */
    public void goFrag(final int fragNumber) {
        try {
            Fragment fragment_replace = getSupportFragmentManager().findFragmentByTag(arrayOfFragmentTags[currentFrag]);
            // First run or lost state: all three fragments are created, but only the requested one
            // is added.
            if (fragment_replace == null || arrayOfFragments.size() <= 0) {
                arrayOfFragments.clear();
                for (int i = 0; i < arrayOfFragmentTags.length; i++) {
                    Fragment fragment;
                    if (i == 0) {
                        fragment = SosFragment.newInstance("");
                        fragment.setRetainInstance(true);
                    } else if( i == 1){
                        fragment = FindNearMeFragment.newInstance("");
                        fragment.setRetainInstance(true);
                    } else {
                        fragment = JourneyFragment.newInstance("");
                        fragment.setRetainInstance(true);
                    }
                    arrayOfFragments.add(fragment);
                }

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.framelayout_main_container, arrayOfFragments.get(fragNumber), arrayOfFragmentTags[fragNumber]).attach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
            } else {
                if (currentFrag != fragNumber) {
                    if (!fragment_replace.isAdded()) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.framelayout_main_container, arrayOfFragments.get(fragNumber), arrayOfFragmentTags[fragNumber]).attach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(fragment_replace).detach(fragment_replace).commitAllowingStateLoss();
                        // Executed at once so the removal has finished before the target's isAdded
                        // is read and the target is added again.
                        getSupportFragmentManager().executePendingTransactions();
                        if (arrayOfFragments.get(fragNumber).isAdded()) {
                            getSupportFragmentManager().beginTransaction().remove(arrayOfFragments.get(fragNumber)).detach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.framelayout_main_container, arrayOfFragments.get(fragNumber), arrayOfFragmentTags[fragNumber]).attach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
                    }
                } else {
                    getSupportFragmentManager().beginTransaction().attach(fragment_replace).show(fragment_replace).commitAllowingStateLoss();
                    if (fragment_replace.isAdded()) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(fragment_replace).detach(fragment_replace).commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        if (arrayOfFragments != null) {
                            Fragment fragmentAtPos = arrayOfFragments.get(fragNumber);
                            if (fragmentAtPos != null) {
                                if (fragmentAtPos.isAdded()) {
                                    getSupportFragmentManager().beginTransaction().remove(arrayOfFragments.get(fragNumber)).detach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
                                    getSupportFragmentManager().executePendingTransactions();
                                }
                            } else {
                                Logger.e(TAG, "************************* Fragment IS NULL ********************");
                            }
                        } else {
                            Logger.e(TAG, "************************* arrayOfFragments IS NULL ********************");
                        }
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.framelayout_main_container, arrayOfFragments.get(fragNumber), arrayOfFragmentTags[fragNumber]).attach(arrayOfFragments.get(fragNumber)).commitAllowingStateLoss();
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "goFrag", e, true);
        }
        try {
            if (flurryParams != null) {
                flurryParams.clear();
            }

            // Each goFrag call starts an analytics session, which onStop ends.
            FlurryAgent.onStartSession(this);

            switch(fragNumber) {
                case 0:
                    AnalyticsHelper.getInstance().logEvent(this, "VIEW_EMERGENCY", flurryParams);
                    break;
                case 1:
                    AnalyticsHelper.getInstance().logEvent(this, "VIEW_FNM", flurryParams);
                    break;
                case 2:
                    AnalyticsHelper.getInstance().logEvent(this, "VIEW_JOURNEY", flurryParams);
                    break;
                default:
                    AnalyticsHelper.getInstance().logEvent(this, "VIEW_EMERGENCY", flurryParams);
                    break;
            }

            switchHeaders(fragNumber);

            // Set only after the transaction and headers; if this block throws earlier,
            // currentFrag keeps the previous tab.
            this.currentFrag = fragNumber;
        }
        catch (Exception e) {
            Logger.e(TAG, "goFrag: Could not replace frag.", e);
        }
        scrolling = false;
        checkInternet();

    }

    /**
     * An active or pending emergency cancels the countdown and shows the emergency and clear
     * banners in place of the journey banner; otherwise those banners hide and the journey banner
     * shows while a journey timer runs. Tabs 1 and 2 also cancel the countdown, then tabs 0 to 2
     * update the header and welcome popup; other numbers skip that step.
     */
    private void switchHeaders(int fragNumber) {
        if (AlertManager.getInstance().isEmergencyActiveOrPending()) {
            if (AUTOMATIC_TIMER_RUNNING) {
                MainActivity.clearAutomaticTimer("switchHeaders");
            }
            EMERGENCY_LAYOUT.setVisibility(View.VISIBLE);
            CLEAR_EMERGENCY_LAYOUT.setVisibility(View.VISIBLE);
            JOURNEY_TIMER_BANNER.setVisibility(View.GONE);
        }
        else {
            EMERGENCY_LAYOUT.setVisibility(View.GONE);
            CLEAR_EMERGENCY_LAYOUT.setVisibility(View.GONE);
            if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                JOURNEY_TIMER_BANNER.setVisibility(View.VISIBLE);
                JOURNEY_TIMER_BANNER.setBackgroundColor(getResources().getColor(R.color.sos_blue));
            }
        }

        HEADER_SETTINGS.setBackgroundColor(getResources().getColor(R.color.sos_grey));

        switch (fragNumber) {
            case 1:
            case 2:
                if (AUTOMATIC_TIMER_RUNNING) {
                    MainActivity.clearAutomaticTimer("switchHeaders");
                }
                // fall through
            case 0:
                setSelectedHeader(fragNumber);
                configureWelcomePopup(fragNumber);
                break;
        }
    }

    /**
     * Passes results to the Facebook callback manager first so login results are consumed, marks
     * the return for onStart's posted warning, closes the drawer, retries queued alerts, then acts
     * per request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "MAIN ACTIVITY onActivityResult!");

        this.onResumeAfterOnActivityResult = true;

        if (drawerLayout != null && settingsListView != null) {

            if (drawerLayout.isDrawerOpen(settingsListView)) {
                drawerLayout.closeDrawer(settingsListView);
            }
        }

        if (!this.haveShownAlertThatCouldNotBeShownEarlier) {
            if (arrayOfAlertsToShow.size() > 0) {
                showAlertsThatCouldNotBeShownEarlier();
            }
        }

        switch (requestCode) {
            case REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "MAIN ACTIVITY onActivityResult > REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS > RESULT_OK");
                    updateUI();
                    if (AUTOMATIC_TIMER_RUNNING) {
                        MainActivity.clearAutomaticTimer("onActivityResult > SOS service providers");
                    }
                }
                else {
                    Logger.d(TAG, "MAIN ACTIVITY onActivityResult > REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS > RESULT_CANCELED");
                }
                break;
            case REQUEST_CODE_TUTORIAL:
                Logger.d(TAG, "From Tutorial Activity");
                prefsMan.setFirstTime(this, false);
                break;
            case REQUEST_CODE_SETTINGS:
                if (drawerLayout != null && settingsListView != null) {
                    if (drawerLayout.isDrawerOpen(settingsListView)) {
                        drawerLayout.closeDrawer(settingsListView);
                    }
                    updateUI();
                    if (AUTOMATIC_TIMER_RUNNING) {
                        MainActivity.clearAutomaticTimer("onActivityResult > Settings");
                    }
                } else {
                    // Without the drawer views the activity restarts itself with its original
                    // intent.
                    Intent refreshActivity = getIntent();
                    finish();
                    startActivity(refreshActivity);
                }
                break;
            case REQUEST_CODE_SETTINGS_MY_DETAILS:
                // Returning from My Details rechecks the last detected country against the stored
                // one.
                if (locationCountryCode != null) {
                    checkCurrentCountry(locationCountryCode);
                }
                break;
            case REQUEST_CODE_CLEAR_EMERGENCY:
                if (AUTOMATIC_TIMER_RUNNING) {
                    MainActivity.clearAutomaticTimer("onActivityResult > clear emergency");
                }
                updateUI();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the retry done before trying, so it runs once per start cycle even if every show
     * fails. Each queued dialog is shown after the active one is dismissed and is removed on
     * success; one that fails again stays queued.
     */
    private void showAlertsThatCouldNotBeShownEarlier() {
        this.haveShownAlertThatCouldNotBeShownEarlier = true;
        if (arrayOfAlertsToShow.size() > 0) {
            for (int o = 0; o < arrayOfAlertsToShow.size(); o++) {
                HashMap<String, Object> hashMap = arrayOfAlertsToShow.get(o);
                String alertString = String.valueOf(hashMap.get("alert_string"));
                try {
                    alert = new AlertDialogFragment();
                    alert = (AlertDialogFragment) hashMap.get("alert_dialog_fragment");

                    DismissActiveDialogue();
                    alert.show(FRAGMENT_MANAGER, alertString);
                    arrayOfAlertsToShow.remove(o);
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert for the second time - " + alertString, e);
                }
            }
        }
    }

    /**
     * Any click cancels the countdown. The location banner, try-again button and country container
     * have their own actions; other views act by emergency state: with an emergency active the
     * tabs highlight in red and both emergency banners open ClearEmergencyActivity, otherwise tabs
     * highlight in blue and the journey banner is refreshed. goFrag then sets the header colours
     * again through switchHeaders.
     */
    @Override
    public void onClick(View v) {
        Logger.d(TAG, "onClick");

        if (AUTOMATIC_TIMER_RUNNING) {
            MainActivity.clearAutomaticTimer("onClick");
        }

        if (v.getId() == R.id.lin_container_location_country) {
            launchCountryPicker();
        }

        if (v.getId() == R.id.rl_button_try_again) {
            Intent getSyncDataIntent = new Intent(MainActivity.this, SyncEngine.class);
            getSyncDataIntent.setAction("SYNCENGINE_SYNC_DATA");
            startService(getSyncDataIntent);
        }

        if (v.getId() == R.id.rl_location_banner) {
            if (!LocationUpdateManager.isCurrentLocationValid()) {
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                title = getResources().getString(R.string.dialog_title_location_unknown);
                message = getResources().getString(R.string.dialog_message_error_no_location);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                try {
                    alert.show(getSupportFragmentManager(), "NO ADDRESS");
                    alertedLocationThisSession = true;
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert. " + "NO ADDRESS", e);
                    addAlertToArray(alert, "NO ADDRESS");
                }
            } else {
                startActivityForResult(new Intent(MainActivity.this, SettingsMyLocationActivity.class), REQUEST_CODE_SETTINGS_MY_LOCATION);
            }
        } else {
            if (AlertManager.getInstance().isEmergencyActive()) {
                if (v.getId() == R.id.rl_emergency_alert || v.getId() == R.id.rl_clear_emergency) {
                    startActivityForResult(new Intent(MainActivity.this, ClearEmergencyActivity.class), REQUEST_CODE_CLEAR_EMERGENCY);
                } else if (v.getId() == R.id.rl_header_settings) {
                    if (drawerLayout.isDrawerOpen(settingsListView)) {
                        drawerLayout.closeDrawer(settingsListView);
                    } else {
                        drawerLayout.openDrawer(settingsListView);
                        if (flurryParams != null) {
                            flurryParams.clear();
                        }
                        Logger.d(TAG, "Flurry Event: VIEW_SETTINGS");
                        AnalyticsHelper.getInstance().logEvent(this, "VIEW_SETTINGS", flurryParams);
                    }
                } else {
                    // Matches both the header layout and its title text, since both carry this
                    // listener.
                    if (Stream.of(Arrays.asList(R.id.rl_header_sos, R.id.tv_header_sos)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_red));
                        selectedSos.setVisibility(View.VISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedFnm.setVisibility(View.INVISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedJourney.setVisibility(View.INVISIBLE);
                    }
                    if (Stream.of(Arrays.asList(R.id.rl_header_fnm, R.id.tv_header_fnm)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedSos.setVisibility(View.INVISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_red));
                        selectedFnm.setVisibility(View.VISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedJourney.setVisibility(View.INVISIBLE);
                    }
                    if (Stream.of(Arrays.asList(R.id.rl_header_journey, R.id.tv_header_journey)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedSos.setVisibility(View.INVISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedFnm.setVisibility(View.INVISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_red));
                        selectedJourney.setVisibility(View.VISIBLE);
                    }
                    try {
                        // The tab number is read from the view's tag, which must be a numeric
                        // string.
                        int frag = Integer.parseInt((String) v.getTag());
                        if (currentFrag != frag) {
                            goFrag(frag);
                        }
                    } catch (Exception e) {
                        // Views without a numeric tag don't switch fragments.
                    }
                }
            } else {
                if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                    JOURNEY_TIMER_BANNER.setVisibility(View.VISIBLE);
                    JOURNEY_TIMER_BANNER.setBackgroundResource(R.color.sos_blue);
                }

                if (v.getId() == R.id.rl_header_settings) {
                    if (drawerLayout.isDrawerOpen(settingsListView)) {
                        drawerLayout.closeDrawer(settingsListView);
                    } else {
                        drawerLayout.openDrawer(settingsListView);
                        if (flurryParams != null) {
                            flurryParams.clear();
                        }
                        Logger.d(TAG, "Flurry Event: VIEW_SETTINGS");
                        AnalyticsHelper.getInstance().logEvent(this, "VIEW_SETTINGS", flurryParams);
                    }
                } else {
                    if (Stream.of(Arrays.asList(R.id.rl_header_sos, R.id.tv_header_sos)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_blue));
                        selectedSos.setVisibility(View.VISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedFnm.setVisibility(View.INVISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedJourney.setVisibility(View.INVISIBLE);
                    }
                    if (Stream.of(Arrays.asList(R.id.rl_header_fnm, R.id.tv_header_fnm)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedSos.setVisibility(View.INVISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_blue));
                        selectedFnm.setVisibility(View.VISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedJourney.setVisibility(View.INVISIBLE);
                    }
                    if (Stream.of(Arrays.asList(R.id.rl_header_journey, R.id.tv_header_journey)).anyMatch(i -> i == v.getId())) {
                        HEADER_SOS.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedSos.setVisibility(View.INVISIBLE);
                        HEADER_FIND_NEAR_ME.setBackgroundColor(getResources().getColor(R.color.sos_grey));
                        selectedFnm.setVisibility(View.INVISIBLE);
                        HEADER_JOURNEY.setBackgroundColor(getResources().getColor(R.color.sos_blue));
                        selectedJourney.setVisibility(View.VISIBLE);
                    }
                    try {
                        int frag = Integer.parseInt((String) v.getTag());
                        if (currentFrag != frag) {
                            goFrag(frag);
                        }
                    } catch (Exception e) {
                        // Views without a numeric tag don't switch fragments.
                    }
                }
            }
        }
    }

    /**
     * ERROR LOCATION dialog: Retry restarts location listening in onDialogPositive, and Home
     * returns to the SOS tab in onDialogNegative.
     */
    private void showNoGPSInternetPopup() {
        oneButton = false;
        badDialog = true;
        title = getResources().getString(R.string.dialog_title_location_error);
        positiveButton = getResources().getString(R.string.action_retry);
        negativeButton = getResources().getString(R.string.action_home);
        message = getResources().getString(R.string.dialog_message_location_error);

        alert = new AlertDialogFragment();
        alert.setParentFragment(false);
        try {
            alert.show(getSupportFragmentManager(), "ERROR LOCATION");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display alert. " + "ERROR LOCATION", e);
            addAlertToArray(alert, "ERROR LOCATION");
        }
    }

    /**
     * Shows the picker with this activity as listener; onSelectCountry receives the choice and
     * onBackPressed may dismiss it.
     */
    private void launchCountryPicker() {
        ArrayList<String> listOfSupportedCountries = new ArrayList<>();
        String countryPickerTitle = getResources().getString(R.string.dialog_title_select_country);
        listOfSupportedCountries.clear();

        picker = CountryPicker.newInstance(getResources().getString(R.string.dialog_title_select_country));
        picker.setListener(this);

        try {
            picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display country picker.", e);
        }
    }

    private void displayCountryFlag(String code) {
        String png = "flag_" + code.toLowerCase(Locale.ENGLISH);
        try {
            Logger.d(TAG, "Set country flag -> " + png + ".png");
            ImageHelper.load("assets://flags/" + png + ".png", ivDevCountryFlag);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.height_singleline));
            ivDevCountryFlag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivDevCountryFlag.setLayoutParams(imageParams);
            ivDevCountryFlag.setVisibility(View.VISIBLE);
        } catch (Exception e1) {
            Logger.e(TAG, "Could not load flag.", e1);
            ivDevCountryFlag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reloads what a data sync refreshed: supported countries from the first entry of the stored
     * list, the emergency tracking flag, and the three tab lists. The flag cast needs
     * flag_emergency_state_track_user present in the stored map.
     */
    private void getAppContent() {
        try {
            listOfSupportedCountries = (ArrayList<String>) SharedPrefsManager.getSharedPrefsObject(this, "key_supported_countries", "domain_supported_countries")
                    .get(0).get("supported_countries");
        } catch (Exception e) {
            Logger.e(TAG, "Could not get list of supported countries from shared prefs.", e);
        }

        HashMap<String, Object> emergencyStateTrackUser = prefsMan.getEmergencyStateTrackUser(this);
        AlertManager.getInstance().EMERGENCY_TRACKING = (boolean) emergencyStateTrackUser.get("flag_emergency_state_track_user");

        this.sosList = SharedPrefsManager.getSharedPrefsObject(this, "sos_list", "SOS");
        this.fnmList = SharedPrefsManager.getSharedPrefsObject(this, "fnm_list", "FNM");
        this.journeyList = SharedPrefsManager.getSharedPrefsObject(this, "journey_list", "JOURNEY");
    }

    /**
     * Each row is a TextView from drawer_list_item, so its text decides the action.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                String item = ((TextView) view).getText().toString();
                selectSettingsItem(item);
            } catch (Exception e) {
                Logger.e(TAG, "DrawerItemClickListener", e, true);
            }
        }
    }

    /**
     * Reads the saved automatic timer state; AUTOMATIC_TIMER_STATE and AUTOMATIC_TIMER_SOUND_STATE
     * must be present booleans for the casts to succeed. The vibrator is fetched again from this
     * activity on each call.
     */
    public void getAutomaticTimerValuesOnStart(String source) {
        HashMap<String, Object> hm = SharedPrefsManager.getAutomaticTimerState(this);

        showAutomaticTimer = (boolean) hm.get("AUTOMATIC_TIMER_STATE");
        soundState = (boolean) hm.get("AUTOMATIC_TIMER_SOUND_STATE");

        MainActivity.vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // A new MediaPlayer is created every time this runs (onCreate, setupActivity and each
        // onResume) unless the alarm is playing, and the previous one is released first.
        // stopSound and startSound act only on the latest one.
        if (automaticTimerAlarmSound == null || !isSoundPlaying) {
            if (automaticTimerAlarmSound != null) {
                automaticTimerAlarmSound.release();
            }
            automaticTimerAlarmSound = MediaPlayer.create(getApplicationContext(), R.raw.alarm_30s);
        }

        this.automaticTimerStartTime = ServiceParser.castObjectToInteger(hm.get("AUTOMATIC_TIMER_TIME"));

        // The stored time is in seconds: 30 becomes 30,000 ms, with a tick every 500 ms.
        long timeMillis = this.automaticTimerStartTime * TimeUnit.SECONDS.toMillis(1);

        // The timer is kept in a static field while it counts down; otherwise it is built anew, so
        // a duration saved in the settings takes effect at the next countdown.
        if (AUTOMATIC_COUNT_DOWN_TIMER == null || !AUTOMATIC_TIMER_RUNNING) {
            AUTOMATIC_COUNT_DOWN_TIMER = new AutomaticCountDownTimer(timeMillis, 500);
        }
    }

    /**
     * Starts the countdown only when the saved state allows it, no emergency is active, the
     * trigger's enabled flag is set, nothing is already running, the banner, text and timer exist,
     * and the user is neither first-time nor a guest.
     */
    public void showAutomaticTimer(String source) {
        Logger.i(TAG, "showAutomaticTimer > " + source);

        if (this.showAutomaticTimer) {
            Logger.i(TAG, "showAutomaticTimer > Should show the automatic timer according to shared prefs");
            if (!AlertManager.getInstance().isEmergencyActive()) {
                if (prefsMan.getAutomaticTimerEnabled(this)) {
                    Logger.i(TAG, "showAutomaticTimer > getAutomaticTimerEnabled = true -> Display the timer!");
                    if (!AUTOMATIC_TIMER_RUNNING && AUTOMATIC_TIMER_BANNER != null && automaticTimerCountDown != null && AUTOMATIC_COUNT_DOWN_TIMER != null) {
                        if (prefsMan.getFirstTime(this)) {
                            Logger.i(TAG, "showAutomaticTimer > Not shown due to first time user.");
                            AUTOMATIC_TIMER_RUNNING = false;
                        }
                        else if (SignInStore.isGuest(this)) {
                            Logger.i(TAG, "showAutomaticTimer > Not shown due to guest user.");
                            AUTOMATIC_TIMER_RUNNING = false;
                        }
                        else {
                            // Shows the full length before the first tick updates it.
                            automaticTimerCountDown.setText(String.valueOf(this.automaticTimerStartTime));
                            AUTOMATIC_TIMER_BANNER.setVisibility(View.VISIBLE);
                            AUTOMATIC_COUNT_DOWN_TIMER.start();
                            AUTOMATIC_TIMER_RUNNING = true;
                        }
                    } else {
                        Logger.i(TAG, "showAutomaticTimer > Not shown due to display cards!");
                    }
                } else {
                    Logger.i(TAG, "showAutomaticTimer > getAutomaticTimerEnabled = false -> Clear the timer!");
                    if (AUTOMATIC_TIMER_RUNNING) {
                        MainActivity.clearAutomaticTimer("showAutomaticTimer");
                    }
                }
            } else {
                Logger.i(TAG, "showAutomaticTimer > Not shown due to active emergency!");
            }
        }
        // Runs on every path, so each trigger can start at most one countdown and a later call
        // needs the flag set again.
        prefsMan.setAutomaticTimerEnabled(this, false);
    }

    /**
     * Static so receivers and other classes can stop the countdown. It acts only while running:
     * cancels the timer, clears the flag, silences sound and vibration, and hides the banner,
     * which onCreate must already have found.
     */
    public static void clearAutomaticTimer(String source) {
        if (AUTOMATIC_TIMER_RUNNING && AUTOMATIC_COUNT_DOWN_TIMER != null) {
            try {
                AUTOMATIC_COUNT_DOWN_TIMER.cancel();
            } catch (Exception e) {
                Logger.e(TAG, "Exception cancelling automatic countdown timer", e);
            }
            AUTOMATIC_TIMER_RUNNING = false;
            stopSound();
            AUTOMATIC_TIMER_BANNER.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class so onTick can read preferences through MainActivity.this.
     */
    public class AutomaticCountDownTimer extends CountDownTimer {
        AutomaticCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Runs after the last tick; the emergency itself is raised in onTick once under one
            // second remains.
            MainActivity.clearAutomaticTimer("CountDownTimer");
        }
        @Override
        public void onTick(long millisUntilFinished) {
            try {
                if (AUTOMATIC_TIMER_BANNER != null && AUTOMATIC_TIMER_BANNER.getVisibility() != View.VISIBLE) {
                    AUTOMATIC_TIMER_BANNER.setVisibility(View.VISIBLE);
                }
                // Seconds truncate: 9600 ms gives 9, and 400 ms gives 0, which raises the
                // emergency.
                long time = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                if (time <= 10) {
                    // From ten seconds down each tick posts startSound; its isSoundPlaying guard
                    // lets only the first one start the alarm.
                    Runnable stopTimer = () -> startSound();
                    new Handler().post(stopTimer);
                }
                if (time < 1) {
                    MainActivity.stopSound();

                    // Skipped when an emergency is already active or pending, so a repeated zero
                    // tick does not raise a second one.
                    if (!AlertManager.getInstance().isEmergencyActiveOrPending()) {

                        Logger.d(TAG, "Activating automatic trigger emergency.");

                        HashMap<String, Object> hm = prefsMan.getAutomaticEmergencyDetails(MainActivity.this);
                        String recipientPhoneNumber = (String) hm.get("AUTOMATIC_EMERGENCY_PROVIDER_NUMBER");
                        int serviceProviderId = ServiceParser.castObjectToInteger(hm.get("AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID"));
                        int serviceTypeId = ServiceParser.castObjectToInteger(hm.get("AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID"));
                        boolean voiceCall = (boolean)hm.get("AUTOMATIC_EMERGENCY_SERVICE_VOICECALL");

                        AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_automatic", "myself", serviceTypeId, serviceProviderId, recipientPhoneNumber, voiceCall, handler, 0);
                    }
                }
                runOnUiThread(() -> {
                    updateAutomaticTimerTime(time);
                });
            }
            catch (Exception e) {
                Logger.e(TAG, "onTick", e);
            }
        }
    }

    /**
     * Answers from the process list: true when a foreground-importance process lists this app's
     * package; a missing service or any exception gives false.
     */
    public static boolean isMainActivityRunning(Context context ){
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : procInfo.pkgList) {
                        Logger.d(TAG, "App package name: " + context.getPackageName() + "; activeProcess: " + activeProcess);
                        if (context.getPackageName().equalsIgnoreCase(activeProcess)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "isMainActivityRunning", e, true);
        }
        return false;
    }

    /**
     * Dismisses the dialog, then acts on its tag; tags without a branch here only close. The retry
     * tags for a failed activation, contact lookup or notification show a progress dialog and
     * advance AlertManager with STATE_RESULT_RETRY.
     */
    @Override
    public void onDialogPositive(DialogFragment dialog) {

        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
        }

        Logger.d(TAG, "Got positive from " + dialog.getTag());

        // Opens the store app's page for this package, and the store's web page when no app
        // handles the market link.
        if ("app_version".equalsIgnoreCase(dialog.getTag())) {
            String app_package_name = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
            }
        } else if ("COUNTRY CHANGE DETECTED".equalsIgnoreCase(dialog.getTag())) {
            Intent setCountryIntent = new Intent(MainActivity.this, SyncEngine.class);
            setCountryIntent.setAction("SYNCENGINE_SYNC_SET_COUNTRY_CODE");
            // Sends the code stored by checkCurrentCountry to the server through SyncEngine.
            setCountryIntent.putExtra("SYNCENGINE_PARAM_COUNTRY_CODE", MainActivity.locationCountryCode);
            startService(setCountryIntent);
        } else if ("NO INTERNET JOURNEY STATUS CHECK".equalsIgnoreCase(dialog.getTag())) {
            JourneyManager.getInstance().checkJourneyEmergencyState();
            alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 0);
        } else if ("NO GPS".equalsIgnoreCase(dialog.getTag())) {
            Logger.d(TAG, "Go to device settings.");
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if ("WARN BACKGROUND LOCATION".equalsIgnoreCase(dialog.getTag())) {
            Logger.d(TAG, "Background location disclosure has been seen & settings pressed.");
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            // Location settings open first, and the permission request follows.
            checkPermissions();
        } else if ("LOGOUT".equalsIgnoreCase(dialog.getTag())) {
            try {
                HashMap<String, String> params = new HashMap<>();
                AnalyticsHelper.getInstance().logEvent(this, "CLICK_SIGN_OUT", params);
                // After sign-out, setupActivity rebuilds the drawer with the signed-out list and
                // reconfigures the popup.
                Globals.signOut(this);
                dialog.dismiss();
                closeDrawer();
                setupActivity();
            } catch (Exception e) {
                Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
            }
        } else if ("ERROR LOCATION".equalsIgnoreCase(dialog.getTag())) {
            LocationUpdateInterval = AppConstants.default_location_time_interval;
            stopLocationUpdates();
            if (loci == null || locationListener == null) {
                loci = new LocationHelper(locationListener);
            }
            loci.startListening(this, LocationUpdateInterval, LocationUpdateInterval, AppConstants.default_distance_interval);
        } else if ("ACTIVATE SOS EMERGENCY".equalsIgnoreCase(dialog.getTag())) {
            try {
                // A positive answer means the emergency is for the user, while onDialogNegative
                // uses someone else. Dynamic buttons activate at once; the SOS button first asks
                // for a provider.
                sos_fragment_EMERGENCY_ENTITY = "myself";

                if ("emergency_dynamic".equalsIgnoreCase(sos_fragment_EMERGENCY_EVENT_TYPE)) {
                    showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR CALLS");
                    AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_dynamic", sos_fragment_EMERGENCY_ENTITY, sos_fragment_SOS_SERVICE_TYPE_ID, sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID, sos_fragment_DYNAMIC_BUTTON_SP_NUMBER, true, MainActivity.handler, sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID);
                } else if ("emergency_sos_button".equalsIgnoreCase(sos_fragment_EMERGENCY_EVENT_TYPE)) {
                    startActivityForResult(new Intent(MainActivity.this, SosServiceProvidersActivity.class), REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS);
                }
            } catch (Exception e) {
                Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
            }
        } else if ("EMERGENCY_ACTIVATE_FAIL".equalsIgnoreCase(dialog.getTag())) {
            showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR RETRY");
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("EMERGENCY_GET_CONTACTS_FAIL".equalsIgnoreCase(dialog.getTag())) {
            showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR RETRY");
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("EMERGENCY_NOTIFY_FAIL".equalsIgnoreCase(dialog.getTag())) {
            showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR RETRY");
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("PERMISSION_REQUEST_ALL".equalsIgnoreCase(dialog.getTag())) {
            // The rationale has been read, so every permission still needed is requested with code
            // 1.
            List<String> permissionsList = new ArrayList<String>();
            List<PermissionManager.DangerousPermission> permissionsNeeded = PermissionManager.getInstance().getPermissionsNeeded();

            if (permissionsNeeded.size() > 0) {
                for (PermissionManager.DangerousPermission permission: permissionsNeeded) {
                    permissionsList.add(permission.PermissionName);
                }
                ActivityCompat.requestPermissions(this,
                        permissionsList.toArray(new String[permissionsList.size()]),
                        1);
            }
        }
    }

    /**
     * Dismisses, then acts by tag; the three failure tags end the emergency attempt with
     * STATE_RESULT_ABORT.
     */
    @Override
    public void onDialogNegative(DialogFragment dialog) {

        Logger.d(TAG, "Got negative from " + dialog.getTag());

        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
        }

        if ("NO INTERNET JOURNEY STATUS CHECK".equalsIgnoreCase(dialog.getTag())) {
            alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 0);
        } else if ("WARN BACKGROUND LOCATION".equalsIgnoreCase(dialog.getTag())) {
            Logger.d(TAG, "Background location disclosure has been dismissed.");
            checkPermissions();
        } else if ("ERROR LOCATION".equalsIgnoreCase(dialog.getTag())) {
            try {
                dialog.dismiss();
                goFrag(0);
            } catch (Exception e) {
                Logger.d("dismiss Dialog Error", "Pressed cancel or x - " + e.toString());
            }
        } else if ("NO GPS".equalsIgnoreCase(dialog.getTag())) {
            // No follow-up when NO GPS came from checkGPS or an address is already known;
            // otherwise the user is told the location is unknown.
            if (this.checkingGPSInMainActivity || ! TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
                return;
            }
            Logger.d(TAG, "No address determined yet!");
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);
            title = getResources().getString(R.string.dialog_title_location_unknown);
            message = getResources().getString(R.string.dialog_message_error_no_location);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            try {
                alert.show(FRAGMENT_MANAGER, "NO LOCATION");
            } catch (Exception e) {
                Logger.e(TAG, "Could not display alert. " + "NO LOCATION", e);
                addAlertToArray(alert, "NO LOCATION");
            }
        } else if ("ACTIVATE SOS EMERGENCY".equalsIgnoreCase(dialog.getTag())) {
            try {
                sos_fragment_EMERGENCY_ENTITY = "someone else";

                if ("emergency_dynamic".equalsIgnoreCase(sos_fragment_EMERGENCY_EVENT_TYPE)) {
                    showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR CALLS");
                    AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_dynamic", sos_fragment_EMERGENCY_ENTITY, sos_fragment_SOS_SERVICE_TYPE_ID, sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID, sos_fragment_DYNAMIC_BUTTON_SP_NUMBER, true, MainActivity.handler, sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID);
                } else if ("emergency_sos_button".equalsIgnoreCase(sos_fragment_EMERGENCY_EVENT_TYPE)) {
                    startActivityForResult(new Intent(MainActivity.this, SosServiceProvidersActivity.class), REQUEST_CODE_GET_SOS_SERVICE_PROVIDERS);
                }
            } catch (Exception e) {

            }
        }

        if("EMERGENCY_ACTIVATE_FAIL".equalsIgnoreCase(dialog.getTag())) {
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
        } else if ("EMERGENCY_GET_CONTACTS_FAIL".equalsIgnoreCase(dialog.getTag())) {
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
        } else if ("EMERGENCY_NOTIFY_FAIL".equalsIgnoreCase(dialog.getTag())) {
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
        }
    }

    /**
     * Queues a dialog that failed to show, with its tag, for showAlertsThatCouldNotBeShownEarlier.
     */
    private static void addAlertToArray(AlertDialogFragment alert, String alert_dialog_string) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("alert_dialog_fragment", alert);
        hm.put("alert_string", alert_dialog_string);
        arrayOfAlertsToShow.add(hm);
    }


    /**
     * One-button dialogs report here. NO INTERNET continues with the GPS check, the first-time
     * background-location disclosure goes on to the permission request, and the emergency notices
     * cancel the countdown and refresh the UI.
     */
    @Override
    public void onDialogNeutral(DialogFragment dialog) {

        Logger.d(TAG, "Got neutral from " + dialog.getTag());

        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
        }

        if ("NO INTERNET".equalsIgnoreCase(dialog.getTag())) {
            checkGPS();
        } else if ("WARN BACKGROUND LOCATION".equalsIgnoreCase(dialog.getTag())) {
            Logger.d(TAG, "Background location disclosure has been seen for the first time.");
            checkPermissions();
        } else if ("NO INTERNET JOURNEY STATUS CHECK".equalsIgnoreCase(dialog.getTag())) {
            alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 0);
        } else if ("JOURNEY EMERGENCY".equalsIgnoreCase(dialog.getTag())) {
            // Rearms the journey emergency alert for a later emergency.
            haveShownJourneyEmergencyAlert = false;
            if (AUTOMATIC_TIMER_RUNNING) {
                MainActivity.clearAutomaticTimer("onDialogNeutral > JOURNEY EMERGENCY");
            }
            updateUI();
        } else if ("SOS FRAGMENT EMERGENCY".equalsIgnoreCase(dialog.getTag())) {
            if (AUTOMATIC_TIMER_RUNNING) {
                MainActivity.clearAutomaticTimer("onDialogNeutral > SOS FRAGMENT EMERGENCY");
            }
            updateUI();
        } else if ("NOTICE".equalsIgnoreCase(dialog.getTag())) {
            if (AUTOMATIC_TIMER_RUNNING) {
                MainActivity.clearAutomaticTimer("onDialogNeutral > NOTICE");
            }
            updateUI();
        } else if ("NO SYNC DATA".equalsIgnoreCase(dialog.getTag())) {
            // Retries the data sync; the outcome returns to SyncEngineReceiver as GET_SYNC_DATA.
            Intent getSyncDataIntent = new Intent(MainActivity.this, SyncEngine.class);
            getSyncDataIntent.setAction("SYNCENGINE_SYNC_DATA");
            startService(getSyncDataIntent);
        }
    }

    /**
     * No dialog is marked as bad through this callback.
     */
    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }
    
    /**
     * Returns oneButton, so each dialog takes its button layout from the latest setting.
     */
    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        return oneButton;
    }
    
    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }
    
    @Override
    public String onDialogTitleSet(DialogFragment dialog) {
        return title;
    }
    
    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog) {
        return positiveButton;
    }
    
    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return negativeButton;
    }

    /**
     * Only the journey status check gets a listener, which resets its count so the dialog can
     * appear again.
     */
    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        if ("NO INTERNET JOURNEY STATUS CHECK".equalsIgnoreCase(dialog.getTag())) {
            return new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 0);
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        if ("NO INTERNET JOURNEY STATUS CHECK".equalsIgnoreCase(dialog.getTag())) {
            return new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 0);
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    /**
     * Raises a dynamic-button emergency for the user from the sos_fragment fields, which must
     * already hold the chosen service type, provider, number and emergency id; onCreate passes it
     * as the voice-call callback.
     */
    public void activateDynamicButtonEmergencyForMyself() {
        try {
            sos_fragment_EMERGENCY_ENTITY = "myself";
            showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR CALL");
            AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_dynamic", sos_fragment_EMERGENCY_ENTITY, sos_fragment_SOS_SERVICE_TYPE_ID, sos_fragment_DYNAMIC_BUTTON_SERVICE_PROVIDER_ID, sos_fragment_DYNAMIC_BUTTON_SP_NUMBER, true, MainActivity.handler, sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID);
        } catch (Exception e) {
            Logger.d("dismiss Dialog Error", "Pressed ok - ", e);
        }
    }

    /**
     * Static and null-checked so a tick arriving without the view does nothing.
     */
    public static void updateAutomaticTimerTime(long timeRemaining) {
        try {
            if (automaticTimerCountDown != null) {
                automaticTimerCountDown.setText(String.valueOf(timeRemaining));
            }
        } catch (Exception e) { }
    }

    /**
     * Clearing the guard lets the next countdown start the alarm again.
     */
    public static void stopSound() {
        isSoundPlaying = false;
        if (automaticTimerAlarmSound != null) {
            automaticTimerAlarmSound.stop();
        }
        if (MainActivity.vibrator != null) {
            MainActivity.vibrator.cancel();
        }
    }

    /**
     * Starts the alarm once per countdown. With sound off, or sound on but the ringer on silent or
     * vibrate, the alarm plays at volume 0. Vibration is cancelled on silent; otherwise the
     * pattern is no delay, 100 ms on and 1000 ms off, and repeat index 0 loops it until stopSound
     * cancels it.
     */
    public void startSound() {

        if (isSoundPlaying) {
            Logger.d(TAG, "Alarm sound is already playing.");
            return;
        }
        isSoundPlaying = true;

        Logger.d(TAG, "startSound");

        AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (MainActivity.automaticTimerAlarmSound != null) {
            if (soundState) {
                if(AudioHelper.isOnSilentOrVibrate(audioManager)){
                    MainActivity.automaticTimerAlarmSound.setVolume(0,0);
                }else{
                    MainActivity.automaticTimerAlarmSound.setVolume(1,1);
                }
            } else {
                MainActivity.automaticTimerAlarmSound.setVolume(0, 0);
            }
            MainActivity.automaticTimerAlarmSound.start();
        }

        if (MainActivity.vibrator != null) {
            if (AudioHelper.isOnSilent(audioManager)) {
                MainActivity.vibrator.cancel();
            } else {
                long[] vibration = {0, 100, 1000};
                MainActivity.vibrator.vibrate(vibration, 0);
            }
        }
    }

    /**
     * Does nothing when no helper exists yet.
     */
    public void stopLocationUpdates() {
        if (loci != null) {
            loci.stopListening();
        }
    }

    /**
     * The eight SyncEngine result actions that SyncEngineReceiver handles, used when it is
     * registered in onResume.
     */
    private static IntentFilter makeSyncEngineIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_ACTIVATE_EMERGENCY");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_SET_USER_CURRENT_COUNTRY");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SERVICE_GET_APP_VERSION");
        intentFilter.addAction("SYNCENGINE_ONPARSE_SHOW_ALERT");
        return intentFilter;
    }

    /**
     * Handles SyncEngine results while the activity is resumed. Each branch reads a status extra,
     * -1 when missing, and works on the UI thread: PASS refreshes content, FAIL shows the message
     * from the intent, and EXCEPTION shows a parsing error at most once until
     * alertedInternetThisSession is cleared. A newer server app version offers an update.
     */
    private BroadcastReceiver SyncEngineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.d(TAG, "SyncEngineReceiver: " + action);

            if ("SYNCENGINE_ONPARSE_SHOW_ALERT".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }


                // A successful data sync hides the no-content screen, reloads the cached lists,
                // then refreshes the UI and user details.
                if("SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA".equals(action)) {
                    final int status = intent.getIntExtra("status", -1);
                    final String errmessage = intent.getStringExtra("message");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == SyncEngine.SYNCENGINE_STATUS_PASS) {
                                noContentScreen.setVisibility(View.GONE);

                                getAppContent();
                                updateUI();
                                getUserDetails();
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_FAIL) {
                                message = errmessage;
                                oneButton = true;
                                title = getResources().getString(R.string.dialog_title_error);
                                positiveButton = getResources().getString(R.string.action_ok);
                                alert = new AlertDialogFragment();
                                alert.setParentFragment(false);
                                try {
                                    alert.show(getSupportFragmentManager(), "SYNC DATA ERROR");
                                } catch (final Exception e) {
                                    Logger.e(TAG, "Could not display alert. SYNC DATA ERROR", e);
                                    addAlertToArray(alert, "SYNC DATA ERROR");
                                }
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_EXCEPTION) {
                                // Shares the internet alert flag, so a no-internet dialog already
                                // shown suppresses this one and the other way round.
                                if (!alertedInternetThisSession) {
                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    title = getResources().getString(R.string.dialog_title_error);
                                    message = getResources().getString(R.string.dialog_message_parsing_error);
                                    oneButton = true;
                                    positiveButton = getResources().getString(R.string.action_ok);

                                    try {
                                        alert.show(getSupportFragmentManager(), "SYNC DATA PARSE ERROR");
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Could not display alert. SYNC DATA PARSE ERROR", e);
                                        addAlertToArray(alert, "SYNC DATA PARSE ERROR");
                                    }

                                    alertedInternetThisSession = true;
                                }
                            }
                        }
                    });
                }
                if("SYNCENGINE_ONPARSE_SERVICE_GET_DYNAMIC_BUTTONS".equals(action)) {
                    final int status = intent.getIntExtra("status", -1);
                    final String errmessage = intent.getStringExtra("message");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == SyncEngine.SYNCENGINE_STATUS_FAIL) {
                                message = errmessage;
                                oneButton = true;
                                title = getResources().getString(R.string.dialog_title_error);
                                positiveButton = getResources().getString(R.string.action_ok);
                                alert = new AlertDialogFragment();
                                alert.setParentFragment(false);
                                try {
                                    alert.show(getSupportFragmentManager(), "DYNAMIC BUTTON ERROR");
                                } catch (final Exception e) {
                                    Logger.e(TAG, "Could not display alert. DYNAMIC BUTTON ERROR", e);
                                    addAlertToArray(alert, "DYNAMIC BUTTON ERROR");
                                }
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_EXCEPTION) {
                                if (!alertedInternetThisSession) {
                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    title = getResources().getString(R.string.dialog_title_error);
                                    message = getResources().getString(R.string.dialog_message_parsing_error);

                                    try {
                                        alert.show(getSupportFragmentManager(), "DYNAMIC BUTTON PARSE ERROR");
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Could not display alert. DYNAMIC BUTTON PARSE ERROR", e);
                                        addAlertToArray(alert, "DYNAMIC BUTTON PARSE ERROR");
                                    }

                                    alertedInternetThisSession = true;
                                }

                            }
                        }
                    });
                }
                if ("SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION".equals(action)) {
                    final int status = intent.getIntExtra("status", -1);
                    final String errmessage = intent.getStringExtra("message");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == SyncEngine.SYNCENGINE_STATUS_PASS) {
                                getAppContent();
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_FAIL) {
                                message = errmessage;
                                oneButton = true;
                                title = getResources().getString(R.string.dialog_title_error);
                                positiveButton = getResources().getString(R.string.action_ok);
                                alert = new AlertDialogFragment();
                                alert.setParentFragment(false);
                                try {
                                    alert.show(getSupportFragmentManager(), "GET SYNC VERSION ERROR");
                                } catch (final Exception e) {
                                    Logger.e(TAG, "Could not display alert. GET SYNC VERSION ERROR", e);
                                    addAlertToArray(alert, "GET SYNC VERSION ERROR");
                                }
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_EXCEPTION) {
                                if (!alertedInternetThisSession) {
                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    title = getResources().getString(R.string.dialog_title_error);
                                    message = getResources().getString(R.string.dialog_message_parsing_error);
                                    try {
                                        alert.show(getSupportFragmentManager(), "GET SYNC VERSION PARSE ERROR");
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Could not display alert. GET SYNC VERSION PARSE ERROR", e);
                                        addAlertToArray(alert, "GET SYNC VERSION PARSE ERROR");
                                    }

                                    alertedInternetThisSession = true;
                                }
                            }
                        }
                    });
                }
                // The dialog appears on PASS status; alertCount keeps it to one open copy, and its
                // Retry reruns checkJourneyEmergencyState.
                if ("SYNCENGINE_ONPARSE_SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS".equals(action)) {
                    final int status = intent.getIntExtra("status", -1);
                    final String journeyID = intent.getStringExtra("message");

                    if (status == SyncEngine.SYNCENGINE_STATUS_PASS) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(FRAGMENT_MANAGER == null) {
                                        return;
                                    }

                                    Integer alert_count = alertCount.get("NO INTERNET JOURNEY STATUS CHECK");
                                    if(alert_count != null && alert_count > 0) {
                                        return;
                                    }

                                    alertCount.put("NO INTERNET JOURNEY STATUS CHECK", 1);

                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    oneButton = false;
                                    title = getResources().getString(R.string.dialog_title_internet_access);
                                    message = getResources().getString(R.string.dialog_message_journey_status_check);
                                    positiveButton = getResources().getString(R.string.retry);
                                    negativeButton = getResources().getString(R.string.action_cancel);
                                    try {
                                        alert.show(FRAGMENT_MANAGER, "NO INTERNET JOURNEY STATUS CHECK");
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Could not display alert. " + "NO INTERNET JOURNEY STATUS CHECK", e);
                                        addAlertToArray(alert, "NO INTERNET JOURNEY STATUS CHECK");
                                    }
                                }
                                catch (Exception e) {
                                    Logger.e("JBS", "Journey status check failed, failed to alert user.", e);
                                }
                            }
                        });
                    }
                }
                if ("SYNCENGINE_ONPARSE_SERVICE_SET_USER_CURRENT_COUNTRY".equals(action)) {
                    final int status = intent.getIntExtra("status", -1);
                    final String errmessage = intent.getStringExtra("message");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == SyncEngine.SYNCENGINE_STATUS_PASS) {

                            } else if (status == SyncEngine.SYNCENGINE_STATUS_FAIL) {
                                oneButton = true;
                                title = getResources().getString(R.string.dialog_title_error);
                                positiveButton = getResources().getString(R.string.action_ok);
                                alert = new AlertDialogFragment();
                                alert.setParentFragment(false);
                                try {
                                    alert.show(getSupportFragmentManager(), "DYNAMIC BUTTON ERROR");
                                } catch (final Exception e) {
                                    Logger.e(TAG, "Could not display alert. DYNAMIC BUTTON ERROR", e);
                                    addAlertToArray(alert, "DYNAMIC BUTTON ERROR");
                                }
                            } else if (status == SyncEngine.SYNCENGINE_STATUS_EXCEPTION) {

                                if (!alertedInternetThisSession) {
                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    title = getResources().getString(R.string.dialog_title_error);
                                    message = getResources().getString(R.string.dialog_message_parsing_error);
                                    try {
                                        alert.show(getSupportFragmentManager(), "DYNAMIC BUTTON PARSE ERROR");
                                    } catch (Exception e) {
                                        Logger.e(TAG, "Could not display alert. DYNAMIC BUTTON PARSE ERROR", e);
                                        addAlertToArray(alert, "DYNAMIC BUTTON PARSE ERROR");
                                    }
                                    alertedInternetThisSession = true;
                                }
                            }
                        }
                    });
                }
                if ("SYNCENGINE_ONPARSE_SERVICE_GET_APP_VERSION".equals(action)) {
                    final int versionCode = intent.getIntExtra("appVersionCode", -1);
                    final int serverVersionCode = intent.getIntExtra("serverAppVersionCode", -1);
                    final String newAppVersionMessage = intent.getStringExtra("newAppVersionMessage");
                    // Compares integer version codes: server 42 against local 41 shows the dialog;
                    // a missing server code reads as -1 and never exceeds a real local code.
                    if (serverVersionCode > versionCode) {
                        //New version
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.app_name);
                        message = newAppVersionMessage;
                        oneButton = false;
                        positiveButton = getResources().getString(R.string.action_update);
                        negativeButton = getResources().getString(R.string.action_not_now);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    alert.show(getSupportFragmentManager(), "app_version");
                                } catch (Exception e) {
                                    Logger.e(TAG, "Could not display alert. app_version", e);
                                    addAlertToArray(alert, "app_version");
                                }
                            }
                        });
                    }
                }
        }
    };

    /**
     * With an active emergency the journey alert check runs; otherwise the journey banner shows
     * while a timer runs, and the tracking receiver is registered once per process because the
     * static field is checked first.
     */
    void CheckEmergencyState(Context context) {
        if (AlertManager.getInstance().isEmergencyActive()) {
            showJourneyEmergencyAlert(context);
        } else {
            if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                JOURNEY_TIMER_BANNER.setVisibility(View.VISIBLE);
            }

            if (journeyTrackingBroadcastReceiver == null) {
                Logger.d(TAG, "Journey tracking -> Register journeyTrackingBroadcastReceiver.");

                journeyTrackingBroadcastReceiver = new JourneyTrackingBroadcastReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(journeyTrackingBroadcastReceiver, new IntentFilter("za.co.melrilor.sos.MESSAGE_PROCESSED"));
            }
        }
    }

    /**
     * Shows the journey-overdue alert only while the emergency banner is not yet visible, for a
     * journey_overdue alert the user has not been told of, when the app is in the foreground and
     * this activity has focus. AlertManager hears of the notice only when show succeeds; the shown
     * flag is set either way.
     */
    private static void showJourneyEmergencyAlert(Context context) {
        if (EMERGENCY_LAYOUT != null && EMERGENCY_LAYOUT.getVisibility() != View.VISIBLE) {

            Alert currentAlert = AlertManager.getInstance().getCurrentAlert();
            if ("journey_overdue".equals(currentAlert.EVENT_TYPE) && ! currentAlert.USER_NOTIFIED) {
                if (! haveShownJourneyEmergencyAlert) {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    oneButton = true;
                    title = context.getResources().getString(R.string.dialog_title_journey_emergency);
                    message = context.getResources().getString(R.string.dialog_message_journey_emergency_active);
                    positiveButton = context.getResources().getString(R.string.action_ok);

                    if (isMainActivityRunning(context) && mainActivityInFocus) {
                        try {
                            alert.show(FRAGMENT_MANAGER, "JOURNEY EMERGENCY");
                            AlertManager.getInstance().notifiedAcknowledge();
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert. " + "JOURNEY EMERGENCY", e);
                            addAlertToArray(alert, "JOURNEY EMERGENCY");
                        }

                        haveShownJourneyEmergencyAlert = true;
                    } else {
                        Logger.d(TAG, "Not showing alert: MainActivity doesn't exist or is not in focus.");
                    }
                }
            }
        }
    }

    /**
     * Missing state extras default to EMERGENCY_NONE, for which ShowAlert dismisses nothing and
     * shows nothing, leaving only the UI refresh.
     */
    private BroadcastReceiver AlertStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            final AlertManager.EmergencyState currentState = AlertManager.EmergencyState.fromInt(intent.getIntExtra("co.za.mysos.EMERGENCY_STATE_VALUE",AlertManager.EmergencyState.EMERGENCY_NONE.getValue()));
            final AlertManager.EmergencyState previousState = AlertManager.EmergencyState.fromInt(intent.getIntExtra("co.za.mysos.EMERGENCY_STATE_VALUE_PREVIOUS",AlertManager.EmergencyState.EMERGENCY_NONE.getValue()));

            Logger.d(TAG, "SyncEngineReceiver: " + action);

            if ("co.za.mysos.EMERGENCY_STATE_CHANGED".equals(action)) {
                ShowAlert(currentState, previousState);
                updateUI();
            }
        }
    };

    /**
     * Attached to the static handler in onResume; open dialogs are dismissed before the one for
     * the new state appears.
     */
    private ConcreteHandler.EmergencyStateChangedListener emergencyStateChangedListener = new ConcreteHandler.EmergencyStateChangedListener() {
        @Override
        public void onEmergencyStateChanged(AlertManager.EmergencyState currentState, AlertManager.EmergencyState previousState) {
            DismissActiveDialogue();
            ShowAlert(currentState, previousState);
            updateUI();
        }
    };

    /**
     * Any state but NONE first dismisses open dialogs. ACTIVATE_START shows the progress dialog,
     * ACTIVATE_FAIL offers try again or cancel under the EMERGENCY_ACTIVATE_FAIL tag, and
     * ACTIVATED shows a NOTICE whose text depends on whether the emergency is for someone else;
     * other states show nothing.
     */
    public void ShowAlert(AlertManager.EmergencyState currentState, AlertManager.EmergencyState previousState) {
        Alert currentAlert = AlertManager.getInstance().getCurrentAlert();
        Logger.d(TAG, "ShowAlert state = " + currentState.name() + " previousState = " + previousState.name() + " currentAlert emergency_id = " + currentAlert.EMERGENCY_ID);

        //After transition, dismiss active dialogue
        if (currentState != AlertManager.EmergencyState.EMERGENCY_NONE) {
            DismissActiveDialogue();
        }

        //Transition, show dialogue with appropriate message
        switch (currentState) {
            case EMERGENCY_ACTIVATE_START:
                //Show processing dialogue
                showProgressDialogue(FRAGMENT_MANAGER, "WAITING FOR CALLS");
                break;
            case EMERGENCY_ACTIVATE_FAIL:
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                title = getResources().getString(R.string.dialog_title_notice);
                message = getResources().getString(R.string.dialog_message_error_sos_emergency);
                oneButton = false;
                positiveButton = getResources().getString(R.string.action_try_again);
                negativeButton = getResources().getString(R.string.action_cancel);


                try {
                    alert.show(getSupportFragmentManager(), "EMERGENCY_ACTIVATE_FAIL");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }

                break;
            case EMERGENCY_ACTIVATED:
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                if ("someone else".equalsIgnoreCase(AlertManager.getInstance().getCurrentAlert().EMERGENCY_ENTITY)) {
                    title = getResources().getString(R.string.dialog_title_notice);
                    message = getResources().getString(R.string.dialog_message_sos_emergency_someone_else);
                    oneButton = true;
                    positiveButton = getResources().getString(R.string.action_ok);
                } else {
                    title = getResources().getString(R.string.dialog_title_notice);
                    message = getResources().getString(R.string.dialog_message_sos_emergency_myself_contacts_notified);
                    oneButton = true;
                    positiveButton = getResources().getString(R.string.action_ok);
                }

                try {
                    alert.show(getSupportFragmentManager(), "NOTICE");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }

                break;
            default:;
        }
    }

    /**
     * Closes the progress dialog and clears showingDialog so showProgressDialogue can open a new
     * one; the alert is closed and cleared only when visible.
     */
    public void DismissActiveDialogue() {
        Logger.d(TAG, "DismissActiveDialogue");

        if (mProgressDialog != null) {
            Logger.d(TAG, "DismissActiveDialogue: Dismissing progress dialog = " + mProgressDialog);
            mProgressDialog.dismiss();

            showingDialog = false;
        }
        if (alert != null && alert.isVisible()) {
            Logger.d(TAG, "DismissActiveDialogue: Dismissing alert dialog = " + alert);
            alert.dismiss();
            alert = null;
        }
    }

    /**
     * Opens at most one progress dialog until DismissActiveDialogue runs; showingDialog is set
     * even when show throws, so later calls also wait for that dismissal.
     */
    public void showProgressDialogue(FragmentManager fm, String tag)
    {
        if (! showingDialog) {

            mProgressDialog = new ProgressDialogFragment();
            mProgressDialog.setDialogType("LOAD");
            try {
                Logger.d(TAG, "showProgressDialogue: progress dialog = " + mProgressDialog);
                mProgressDialog.show(fm, tag);
            } catch (Exception e) {
                Logger.e(TAG, "Could not display alert.");
            }

            showingDialog = true;
        }
    }

    /**
     * Null or unlisted permissions give empty text; each line ends with a newline so
     * checkPermissions can join several into one message.
     */
    private String GetRationale(final String permission) {
        if (permission == null)
            return "";

        if (permission.equalsIgnoreCase(Manifest.permission.CALL_PHONE) || permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
            return "mySOS needs access to phone calls so it can call the emergency service provider you select\n";
        } else if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "mySOS needs to store some data on your phone to function properly\n";
        } else if ((permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))) {
            return "mySOS uses your location so emergency providers can find you. Also to find service providers near you and track your routes\n";
        } else if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
            return "mySOS would like to access you phonebook so you can select your emergency contacts\n";
        }
        return "";
    }

    /**
     * Shows the joined rationale as PERMISSION_REQUEST_ALL; OK makes the request in
     * onDialogPositive, while Not now matches no branch in onDialogNegative and only closes the
     * dialog.
     */
    private void showRationale(final String pref) {
        MainActivity.message = pref;
        alert = new AlertDialogFragment();
        alert.setParentFragment(false);
        title = getResources().getString(R.string.app_name);
        oneButton = false;
        positiveButton = getResources().getString(R.string.action_ok);
        negativeButton = getResources().getString(R.string.action_not_now);

        try {
            alert.show(getSupportFragmentManager(), "PERMISSION_REQUEST_ALL");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display alert. " + "PERMISSION_REQUEST_ALL", e);
        }
    }

    /**
     * Code 1 comes from checkPermissions. On Android 10 and later the background-location result
     * is looked up by name; on older versions the first result is used. A first denial marks the
     * disclosure seen and shows it again as a reminder with a settings button; a grant marks it
     * seen. Example: fine and background location with results granted and denied gives index 1, a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Logger.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(permissions) + Arrays.toString(grantResults));
                if (grantResults.length > 0) {
                    int index = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        index = Arrays.asList(permissions).indexOf(ACCESS_BACKGROUND_LOCATION);
                    }
                    // indexOf gives -1 when background location was not in the request, which
                    // skips the check.
                    if (index >= 0 && index < grantResults.length) {
                        int result = grantResults[index];
                        if (result == PackageManager.PERMISSION_DENIED) {
                            if (! prefsMan.getBackgroundLocationDisclosureSeen(this)) {
                                prefsMan.setBackgroundLocationDisclosureSeen(this, true);
                                // If user denies background location the first time they are prompted, prompt again
                                Logger.d(TAG, "User did not accept background location on first use. Prompt to confirm.");
                                warnGooglePlayBackgroundLocation();
                            }
                        }
                        else {
                            // User clicked "Allow all the time"
                            prefsMan.setBackgroundLocationDisclosureSeen(this, true);
                        }
                    }
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            }
            case 5: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            }
            case 6: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            }
        }
    }

    /**
     * Receives FetchAddressIntentService results on the main thread, since setupActivity builds it
     * with a main-thread Handler. Each result logs a geocoding event and stores the address
     * fields; on success it checks the country and stores the formatted address, otherwise the
     * no-address text. The bar is redrawn in every case.
     */
    public class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            flurryParams = new HashMap<>();
            flurryParams.put("user_id", String.valueOf(ServiceParser.castObjectToLong(Globals.getInstance().getUserId(MainActivity.this))));

            Logger.d(TAG, "Flurry Event: REQUEST_REVERSE_GEOCODING with parameters:  user_id = " + String.valueOf(ServiceParser.castObjectToLong(Globals.getInstance().getUserId(MainActivity.this))));

            AnalyticsHelper.getInstance().logEvent(MainActivity.this, "REQUEST_REVERSE_GEOCODING", flurryParams);

            // resultData must be non-null; a missing inner bundle is treated the same as no
            // address found.
            Bundle deliveredBundle = resultData.getBundle("za.co.melrilor.sos.RESULT_DATA_KEY");
            if (deliveredBundle != null) {
                String street = deliveredBundle.getString("street");
                String subLocality = deliveredBundle.getString("sublocality");
                String locality = deliveredBundle.getString("locality");
                String administrativeArea = deliveredBundle.getString("administrative_area");
                String country = deliveredBundle.getString("country");
                String countryCode = deliveredBundle.getString("country_code");
                String postalCode = deliveredBundle.getString("postal_code");
                String formattedAddress = deliveredBundle.getString("formatted_address");

                HashMap<String, Object> address = new HashMap<>();
                address.put("street", street);
                address.put("sublocality", subLocality);
                address.put("locality", locality);
                address.put("administrative_area", administrativeArea);
                address.put("country", country);
                address.put("country_code", countryCode);
                address.put("postal_code", postalCode);
                address.put("formatted_address", formattedAddress);

                SOS.setAddress(address);

                Logger.d(TAG, "Address output >>>  street: " + street + " subLocality: " + subLocality + " locality: " + locality
                        + " administrativeArea: " + administrativeArea
                        + " country: " + country + " countryCode: " + countryCode
                        + " formattedAddress: " + postalCode + " formattedAddress: " + formattedAddress);

                if (resultCode == AppConstants.SUCCESS_RESULT) {
                    checkCurrentCountry(countryCode);
                    LocationUpdateManager.getInstance().setUserAddress(formattedAddress);
                }
                else {
                    LocationUpdateManager.getInstance().setUserAddress(getString(R.string.no_address_found));
                }
            }
            else {
                LocationUpdateManager.getInstance().setUserAddress(getString(R.string.no_address_found));
            }

            updateLocationBarText();
        }
    }

    /**
     * Shows the formatted coordinates when the location is valid, the stored address when there is
     * one, and the getting-location text when neither exists.
     */
    private void updateLocationBarText() {
        //update the location bar
        //if we have address + gps update both
        if (LocationUpdateManager.isCurrentLocationValid()) {
            if (this.locationIndicationGPS != null) {
                this.locationIndicationGPS.setVisibility(View.VISIBLE);

                String gpsFormat = String.valueOf(prefsMan.getPreferredGPSFormat(this));
                this.locationIndicationGPS.setText(getResources().getString(R.string.map_gps) + " " + GPSStringFormatter.changeUserGPSPreferredFormat(this, gpsFormat, LocationUpdateManager.getInstance().getCurrentLocation()));
            }
        }

        if (!TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {

            if (this.locationIndicationAddress != null) {
                try {

                    this.locationIndicationAddress.setVisibility(View.VISIBLE);

                    //Remove all instances of null from address String
                    try {
                        // Strips every occurrence of null from the stored address, so 12 Main Rd
                        // null becomes 12 Main Rd with a trailing space.
                        LocationUpdateManager.getInstance().setUserAddress(LocationUpdateManager.getInstance().getUserAddress().replace("null", ""));
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not remove null from address", e);
                    }

                    // The no-address text shows as a dash rather than as itself.
                    if (! getString(R.string.no_address_found).equalsIgnoreCase(LocationUpdateManager.getInstance().getUserAddress())) {
                        this.locationIndicationAddress.setText(LocationUpdateManager.getInstance().getUserAddress());
                    }
                    else {
                        this.locationIndicationAddress.setText("-");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception caught setting address bar. ", e);
                }
            }
            else {
                Logger.e(TAG, "Location indication address/gps was null");
            }
        } else {

            if (this.locationIndicationAddress != null) {
                this.locationIndicationAddress.setVisibility(View.INVISIBLE);
            }
        }

        if (!LocationUpdateManager.isCurrentLocationValid() && TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
            Logger.e(TAG, "USER_ADDRESS was null or empty");
            if (this.locationIndicationAddress != null && this.locationIndicationGPS != null) {
                this.locationIndicationAddress.setVisibility(View.VISIBLE);
                this.locationIndicationAddress.setText(getResources().getString(R.string.location_getting_location));
            } else {
                Logger.e(TAG, "Location indication address/gps was null");
            }
        }
    }

    /**
     * Static so the handler keeps no implicit reference to an activity; the listener field links
     * it to the current instance and is swapped in onResume and onDestroy.
     */
    static class ConcreteHandler extends PauseHandler {
        protected EmergencyStateChangedListener emergencyStateChangedListener;

        public static interface EmergencyStateChangedListener {
            public void onEmergencyStateChanged(AlertManager.EmergencyState currentState, AlertManager.EmergencyState previousState);
        }

        public void setEmergencyStateChangedListener(EmergencyStateChangedListener emergencyStateChangedListener) {
            this.emergencyStateChangedListener = emergencyStateChangedListener;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            Logger.d(TAG, "ConcreteHandler processMessage emergencyStateChangedListener = " + emergencyStateChangedListener + " msg = " + msg);

            AlertManager.EmergencyState currentState;
            AlertManager.EmergencyState previousState;
            // show-dialog message from AlertManager
            if (msg.what == 4609089 && msg.arg1 == 1) {
                Logger.d(TAG, "ConcreteHandler received AlertManager.MSG_SHOW_DIALOG");
                // arg2 carries the new state as an int and obj the previous state; values that do
                // not map fall back to EMERGENCY_INVALID.
                if (AlertManager.EmergencyState.fromInt(msg.arg2) != null) {
                    currentState = AlertManager.EmergencyState.fromInt(msg.arg2);
                } else {
                    currentState = AlertManager.EmergencyState.EMERGENCY_INVALID;
                }
                if (msg.obj != null && msg.obj instanceof AlertManager.EmergencyState) {
                    previousState = (AlertManager.EmergencyState) msg.obj;
                } else {
                    previousState = AlertManager.EmergencyState.EMERGENCY_INVALID;
                }

                Logger.d(TAG, "ConcreteHandler received: currentState = " + currentState.name() + " previousState = " + previousState.name());

                // A message handled while no listener is set is only logged.
                if (emergencyStateChangedListener != null) {
                    emergencyStateChangedListener.onEmergencyStateChanged(currentState, previousState);
                }
            }
        }
    }

    /**
     * Compares a detected code with the stored current country and prompts once per new code.
     * Nothing happens while no current country is stored, since String.valueOf of null gives the
     * text null, or before getAppContent loads the supported list. Unsupported codes get a notice;
     * supported ones offer an update. Each prompt stores its code, so stored ZA and detected BW
     * prompts once, then BW never again.
     */
    private void checkCurrentCountry(String countryCode) {
        // When the API URL resource contains this string, the code chosen in the dev country
        // picker replaces the detected one.
        if (getResources().getString(R.string.URL_API_JSON).contains("http://api-dev.example/")) {
            countryCode = prefsMan.getDevCountry(this);
        }

        // Stored before any check, so the country update sent from onDialogPositive uses the
        // latest code.
        locationCountryCode = countryCode;

        String countryCodeCurrent = String.valueOf(prefsMan.getCurrentCountry(this));

        if (!String.valueOf(countryCodeCurrent).equalsIgnoreCase("null") && !String.valueOf(countryCodeCurrent).equalsIgnoreCase(countryCode)) {

            if (this.listOfSupportedCountries != null) {
                boolean isSupportedCountry = false;
                for (String supportedCountry : this.listOfSupportedCountries) {
                    if (countryCode.equalsIgnoreCase(supportedCountry)) {
                        isSupportedCountry = true;
                    }
                }

                if (!isSupportedCountry) {

                    String USER_COUNTRY_CHANGE_NOT_SUPPORTED_ALERTED = String.valueOf(prefsMan.getAlertedCountryNotSupported(this));

                    if (USER_COUNTRY_CHANGE_NOT_SUPPORTED_ALERTED == null || USER_COUNTRY_CHANGE_NOT_SUPPORTED_ALERTED.equalsIgnoreCase("null")) {

                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.dialog_title_different_country_not_supported);
                        message = getResources().getString(R.string.dialog_message_different_country_not_supported_1).concat(CountryPickerHelper.getCountryNameFromCountryCode(countryCode)).concat(getResources().getString(R.string.dialog_message_different_country_not_supported_2));
                        oneButton = true;
                        positiveButton = getResources().getString(R.string.action_ok);
                        try {
                            alert.show(FRAGMENT_MANAGER, "COUNTRY CHANGE NOT SUPPORTED");
                            prefsMan.setAlertedCountryNotSupported(this, countryCode);
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert. " + "COUNTRY CHANGE NOT SUPPORTED", e);
                            addAlertToArray(alert, "COUNTRY CHANGE NOT SUPPORTED");
                        }
                    } else {


                        if (!countryCode.equalsIgnoreCase(USER_COUNTRY_CHANGE_NOT_SUPPORTED_ALERTED)) {

                            alert = new AlertDialogFragment();
                            alert.setParentFragment(false);
                            title = getResources().getString(R.string.dialog_title_different_country_not_supported);
                            message = getResources().getString(R.string.dialog_message_different_country_not_supported_1).concat(CountryPickerHelper.getCountryNameFromCountryCode(countryCode)).concat(getResources().getString(R.string.dialog_message_different_country_not_supported_2));
                            oneButton = true;
                            positiveButton = getResources().getString(R.string.action_ok);
                            try {
                                alert.show(FRAGMENT_MANAGER, "COUNTRY CHANGE NOT SUPPORTED");
                                prefsMan.setAlertedCountryNotSupported(this, countryCode);
                            } catch (Exception e) {
                                Logger.e(TAG, "Could not display alert. " + "COUNTRY CHANGE NOT SUPPORTED", e);
                                addAlertToArray(alert, "COUNTRY CHANGE NOT SUPPORTED");
                            }
                        }
                    }

                } else {
                    String USER_COUNTRY_CHANGE_ALERTED = String.valueOf(prefsMan.getAlertedCountryChange(this));

                    if (USER_COUNTRY_CHANGE_ALERTED == null || USER_COUNTRY_CHANGE_ALERTED.equalsIgnoreCase("null")) {

                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.dialog_title_different_current_country_detected);
                        message = getResources().getString(R.string.dialog_message_different_current_country_detected_1).concat(CountryPickerHelper.getCountryNameFromCountryCode(countryCode)).concat(getResources().getString(R.string.dialog_message_different_current_country_detected_2));
                        oneButton = false;
                        positiveButton = getResources().getString(R.string.action_update);
                        negativeButton = getResources().getString(R.string.action_no);
                        try {
                            alert.show(FRAGMENT_MANAGER, "COUNTRY CHANGE DETECTED");
                            prefsMan.setAlertedCountryChange(this, countryCode);
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert. " + "COUNTRY CHANGE DETECTED", e);
                            addAlertToArray(alert, "COUNTRY CHANGE DETECTED");
                        }

                    } else {

                        if (!countryCode.equalsIgnoreCase(USER_COUNTRY_CHANGE_ALERTED)) {

                            alert = new AlertDialogFragment();
                            alert.setParentFragment(false);
                            title = getResources().getString(R.string.dialog_title_different_current_country_detected);
                            message = getResources().getString(R.string.dialog_message_different_current_country_detected_1).concat(CountryPickerHelper.getCountryNameFromCountryCode(countryCode)).concat(getResources().getString(R.string.dialog_message_different_current_country_detected_2));
                            oneButton = false;
                            positiveButton = getResources().getString(R.string.action_ok);
                            negativeButton = getResources().getString(R.string.action_cancel);
                            try {
                                alert.show(FRAGMENT_MANAGER, "COUNTRY CHANGE DETECTED");
                                prefsMan.setAlertedCountryChange(this, countryCode);
                            } catch (Exception e) {
                                Logger.e(TAG, "Could not display alert. " + "COUNTRY CHANGE DETECTED", e);
                                addAlertToArray(alert, "COUNTRY CHANGE DETECTED");
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Static so it can stay registered after the activity is gone; it reaches the UI only through
     * static fields. A time message reshows the journey banner while a timer runs; an
     * emergency_state message with the flag set hides the banner and tries the journey emergency
     * alert.
     */
    public static class JourneyTrackingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String type = intent.getStringExtra("out_type");

            if ("time".equalsIgnoreCase(type)) {
                if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                    if (JOURNEY_TIMER_BANNER != null) {
                        JOURNEY_TIMER_BANNER.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("emergency_state".equalsIgnoreCase(type)) {
                Logger.d(TAG, "Journey tracking -> Journey emergency!");

                boolean emergency_state = intent.getBooleanExtra("journey_emergency_state_flag", false);

                if (emergency_state) {
                    if (JOURNEY_TIMER_BANNER != null) {
                        JOURNEY_TIMER_BANNER.setVisibility(View.GONE);
                    }
                    showJourneyEmergencyAlert(context);
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread while the activity is registered, between onStart
     * and onStop; open dialogs close before the USSD dialog appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUssdEvent(UssdEvent event) {
        Logger.d(TAG,"onUssdEvent: ussdString=" + event.ussdString + "; serviceProviderNumber=" + event.serviceProviderNumber);

        String ussdString = event.ussdString;
        String serviceProviderNumber = event.serviceProviderNumber;

        DismissActiveDialogue();

        UssdHelper.showUssdDialog(this, ussdString, serviceProviderNumber);
    }

    public void closeDrawer() {
        if (drawerLayout != null && settingsListView != null) {
            if (drawerLayout.isDrawerOpen(settingsListView)) {
                drawerLayout.closeDrawer(settingsListView);
            }
        }
    }

    /**
     * Passes the current tab's tag as the source; the result arrives under REQUEST_CODE_TUTORIAL,
     * which clears the first-time flag.
     */
    public void showTutorialShort() {
        Intent intent = new Intent(MainActivity.this, RegisterTutorialActivity.class);
        intent.putExtra("source", this.arrayOfFragmentTags[currentFrag]);
        startActivityForResult(intent, REQUEST_CODE_TUTORIAL);
    }

    /**
     * Uses REQUEST_CODE_SETTINGS, so returning refreshes the UI the same way as the other settings
     * screens.
     */
    public void showTutorialComplete() {
        Intent intent = new Intent(MainActivity.this, SettingsTutorialActivity.class);
        intent.putExtra("source", "settings");
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    private void stopAsyncTasks() {
    }
}
