/*
 * Shows the emergency service providers for the service type chosen in MainActivity, then starts
 * an emergency call or opens a web form for the row the user taps. onCreate fills the static
 * SERVICE_PROVIDERS_SOS from the matching default list cached in shared preferences and starts the
 * SyncEngine service, whose broadcast reply can replace that list with location-based providers.
 * Tapping a phone row finds a number, shows a progress dialog and hands the request to
 * AlertManager.activateEmergency. Emergency state changes come back through the local broadcast
 * receiver or through ConcreteHandler, and both paths call DismissActiveDialogue and then
 * ShowAlert. ShowAlert sets the title, message and button fields that the onDialog...Set callbacks
 * return, and the tag it shows the dialog with decides what the button handlers do.
 */
package za.co.melrilor.sos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.adapters.EmergencyServiceProviderAdapter;
import za.co.melrilor.sos.events.UssdEvent;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.services.SyncEngine;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PauseHandler;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.UssdHelper;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Besides the screen, the activity is the listener for its own alert dialogs, the list rows and
 * the back control, so all user input passes through the callbacks below.
 */
public class SosServiceProvidersActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener, AdapterView.OnItemClickListener {

    // region ======================================================================================
    // FIELD DECLARATIONS
    // ==============================================================================================

    final String TAG = "SOSServiceProviders";
    /**
     * Set to this in onCreate, so that anonymous receivers and dialog handlers can reach the
     * activity without qualifying this.
     */
    private Activity activity;
    private Context context;
    private boolean haveShownThisMessage = false;
    private SharedPrefsManager prefsMan = new SharedPrefsManager();
    private String callFailed = "";
    /**
     * Request code passed with the WebviewActivity launch in openWebview.
     */
    private static final int REQUEST_CODE_WEBVIEW = 1;
    /**
     * Set to true once a progress dialog has been shown and reset by DismissActiveDialogue, so
     * that repeated taps or retries do not stack several waiting dialogs.
     */
    private boolean showingDialog = false;
    /**
     * Message, oneButton, posButton, negButton and title hold the content of the next alert.
     * ShowAlert assigns them before showing the dialog, and the onDialog...Set callbacks return
     * them.
     */
    private String message = "";
    private boolean oneButton = true;
    private String posButton = "OK";
    private String negButton = "CANCEL";
    private String title = "";
    /**
     * Starts as the empty list given to the adapter in onCreate and is replaced by the cached
     * default list for the matching service type. SyncEngineReceiver checks whether it is empty to
     * choose the message shown when the sync finds nothing.
     */
    private ArrayList<HashMap<String, Object>> listDefaultServiceProviders;
    /**
     * Cached service types read from the "sos_list" preference. It is null when nothing is cached,
     * and getServiceProvidersList then skips the default-list step.
     */
    private ArrayList<HashMap<String, Object>> sosServiceTypes;

    private boolean serviceProvidersAdded = true;
    private int serviceProvidersCounter = 0;

    private boolean endOfListReached = false;

    //emergency
    String entity = "";
    String telephone = "";

    private FragmentManager fragmentManager;
    private Map<String, String> flurryParams;

    /**
     * Filled from the adapter's item id on every tap. It then goes into the web form request and
     * the activateEmergency call.
     */
    private int SOS_EMERGENCY_SERVICE_PROVIDER_ID = 0;           // holds the service provider ID - this is where the sos call will be sent to


    // sos service providers
    public static ArrayList<HashMap<String, Object>> SERVICE_PROVIDERS_SOS;
    EmergencyServiceProviderAdapter adapterDefaultServiceProviderList;
    String emergencyUrl;
    String navigationUrl;

    private AlertDialogFragment alert;

    /**
     * The waiting dialog shown after a retry or a call request. DismissActiveDialogue only
     * dismisses whichever instance this field holds last.
     */
    ProgressDialogFragment mProgressDialog;
    /**
     * Passed to activateEmergency, so emergency state messages are delivered here. onResume and
     * onDestroy attach and detach the activity it reports to.
     */
    public ConcreteHandler handler = new ConcreteHandler();

    private boolean flag_changedDeviceSettings = false;
    private boolean flag_calledServiceProvider = false;
    private ProgressDialogFragment loadingDialog;


    // ============================================================================================//
    // endregion ===================================================================================
    // region WIDGETS
    // ==============================================================================================

    // header
    private RelativeLayout containerCallFailed;
    private TextViewPlus infoLine, noContentText;
    private ProgressBar infoLoading;

    // lists
    ListView listviewDefault;

    // =========================================================================
    // endregion ===================================================================================
    // region BACK PRESSED
    // ==============================================================================================

    /**
     * Just so we don't quite have difficulty going back to where we came from
     */
    @Override
    public void onBackPressed() {
        // Leaving with back always reports a cancelled result to the caller.
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region START/STOP EVENT
    // ==============================================================================================

    // register EventBus on activity start
    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws if a subscriber registers twice, so registration is checked first.
        // onStop removes it again, so USSD events only arrive while the activity is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // check if a call was just made. contains code to dismiss 'loading' modal
        UssdHelper.handlePendingCall(this::DismissActiveDialogue);
    }

    // unregister EventBus on activity stop
    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring the register in onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region ON CREATE
    // ==============================================================================================

    /**
     * Create the emergency service providers activity.
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state, null if none
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this runs before the
        // layout is inflated.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_service_providers);

        this.context = this;
        this.activity = this;

        fragmentManager = this.getSupportFragmentManager();

        // log the event
        flurryParams = new HashMap<>();
        // The analytics event is keyed by the service type id that MainActivity left in its static
        // field.
        flurryParams.put("type_id", String.valueOf(MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID));
        AnalyticsHelper.getInstance().logEvent(this, "VIEW_EMERGENCY_TYPE", flurryParams);

        // so we can check if need to get new list
        sosServiceTypes = SharedPrefsManager.getSharedPrefsObject(context, "sos_list", "SOS");

        // progress loading dialog
        this.loadingDialog = new ProgressDialogFragment();
        // Only configured here; the progress dialogs that are actually shown are created as
        // mProgressDialog.
        this.loadingDialog.setDialogType("LOAD");

        // back
        LinearLayout navBack = (LinearLayout) this.findViewById(R.id.ll_navigation_back);
        navBack.setOnClickListener(this);

        LinearLayout lin_container_listviews = (LinearLayout) this.findViewById(R.id.lin_container_listviews);

        // Call failed layout
        containerCallFailed = (RelativeLayout) this.findViewById(R.id.rl_call_failed);
        // The call-failed panel starts hidden. Its retry button is wired to onClick, which for
        // that view only resets the two flags.
        containerCallFailed.setVisibility(View.GONE);
        RelativeLayout containerRetryButton = (RelativeLayout) findViewById(R.id.rl_button_try_again);
        containerRetryButton.setOnClickListener(this);

        noContentText = (TextViewPlus) this.findViewById(R.id.tv_no_content);

        // ===[ HEADER - set text and colour background ]================================================================
        setHeaderColour();

        // information line and loading icon
        infoLine = (TextViewPlus) this.findViewById(R.id.tv_info_line);
        infoLoading = (ProgressBar) this.findViewById(R.id.progressBar);
        listviewDefault = (ListView) this.findViewById(R.id.lw_service_providers_default);

        // set a header
        TextViewPlus headerText = (TextViewPlus) this.findViewById(R.id.tv_header_text);
        headerText.setText(getResources().getString(R.string.header_emergency));
        listviewDefault.setVisibility(View.VISIBLE);

        // initialise the array list holding emergency service providers AND server providers
        SERVICE_PROVIDERS_SOS = new ArrayList<>();

        // set other stuff
        listDefaultServiceProviders = new ArrayList<>();
        // An adapter is set up front over an empty list. Because of that, getServiceProvidersList
        // and SyncEngineReceiver find an existing adapter and refresh it with
        // SERVICE_PROVIDERS_SOS instead of building a new one.
        adapterDefaultServiceProviderList = new EmergencyServiceProviderAdapter(this, listDefaultServiceProviders);
        listviewDefault.setAdapter(adapterDefaultServiceProviderList);

        // check if the GPS is enabled
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The no-GPS text is chosen when either the GPS or the network provider is off.
        // getServiceProvidersList runs right after and sets the spinner and the loading text
        // again, so this text is replaced.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (infoLoading != null && infoLine != null) {
                infoLoading.setVisibility(View.GONE);
                infoLine.setText(getResources().getString(R.string.dialog_title_no_gps) + "...");
            }
        }

        // Starts both sources: the cached defaults fill the list at once, and the SyncEngine
        // request answers later through SyncEngineReceiver.
        getServiceProvidersList(context);

        listviewDefault.setOnItemClickListener(this);


    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region ON RESUME
    // ==============================================================================================
    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, ">>>>>ON RESUME");
        // The activity is attached before resume, so any message handled when the handler resumes
        // has an activity to cast to and update.
        handler.setActivity(this);
        handler.resume();

        // Both receivers are registered only between onResume and onPause. State broadcasts sent
        // while the activity is paused do not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(AlertStateReceiver, new IntentFilter("co.za.mysos.EMERGENCY_STATE_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(SyncEngineReceiver, makeSyncEngineIntentFilter());

        Logger.i(TAG, " ***** AlertStateReceiver - RESUMED");
    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region ON PAUSE
    // ==============================================================================================
    @Override
    public void onPause() {
        super.onPause();

        // While paused, every message is kept rather than dropped, because storeMessage in
        // ConcreteHandler returns true for all of them.
        handler.pause();

        Logger.i(TAG, " ***** AlertStateReceiver - PAUSED");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(AlertStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SyncEngineReceiver);
        Logger.d(TAG, "Pause SOSServiceProviderActivity");
    }
    // ============================================================================================//
    // endregion ===================================================================================
    // region ON DESTROY
    // ==============================================================================================
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the activity makes processMessage skip any later message, because it checks
        // for null before casting.
        handler.setActivity(null);
    }
    // ============================================================================================//
    // endregion ===================================================================================
    // region LOAD DEFAULT SERVICE PROVIDER LIST
    // ==============================================================================================

    private void getServiceProvidersList(Context context) {
        // The spinner and loading text stay up until SyncEngineReceiver reports a result.
        infoLoading.setVisibility(View.VISIBLE);
        infoLine.setText(getResources().getString(R.string.text_loading_service_providers));
        infoLine.setVisibility(View.VISIBLE);

        if (sosServiceTypes != null) {
            // For each cached type whose id equals the chosen service type, its "sos_default_list"
            // becomes listDefaultServiceProviders and is appended to SERVICE_PROVIDERS_SOS. With
            // two cached types sharing that id, both default lists end up appended one after the
            // other.
            for (HashMap<String, Object> serviceType : sosServiceTypes) {
                int id = ServiceParser.castObjectToInteger(serviceType.get("id"));
                if (MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID == id) {
                    listDefaultServiceProviders = (ArrayList<HashMap<String, Object>>) serviceType.get("sos_default_list");

                    // add this list to the single entity list
                    SERVICE_PROVIDERS_SOS.addAll(listDefaultServiceProviders);
                }

                // The adapter refresh runs on every pass of the loop, matching or not. With three
                // cached types, refresh is called three times with the same SERVICE_PROVIDERS_SOS.
                adapterDefaultServiceProviderList = (EmergencyServiceProviderAdapter) listviewDefault.getAdapter();
                if (adapterDefaultServiceProviderList == null) {
                    adapterDefaultServiceProviderList = new EmergencyServiceProviderAdapter(this, SERVICE_PROVIDERS_SOS);
                    listviewDefault.setAdapter(adapterDefaultServiceProviderList);
                } else {
                    final EmergencyServiceProviderAdapter adapter = (EmergencyServiceProviderAdapter) listviewDefault.getAdapter();
                    adapter.refresh(SERVICE_PROVIDERS_SOS);
                }
            }
        }

        // request the location based providers whether or not a default list was found
        Intent intent = new Intent(SOS.getContext(), SyncEngine.class);
        // The service type and the emergency entity travel as extras, so the sync asks for
        // providers of the same type that is being shown.
        intent.setAction("SYNCENGINE_SYNC_SOS_SERVICE_PROVIDERS");
        intent.putExtra("SYNCENGINE_PARAM_INT_SERVICE_TYPE", MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID);
        intent.putExtra("SYNCENGINE_PARAM_ENTITY", MainActivity.sos_fragment_EMERGENCY_ENTITY);
        SOS.getContext().startService(intent);


    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region ON DIALOG POSITIVE/NEGATIVE/NEUTRAL
    // ==============================================================================================
    @Override
    public void onDialogPositive(DialogFragment dialog) {
        // which dialog just gave positive
        Logger.d(TAG, "Got positive in ServiceProviderActivity from " + dialog.getTag());
        // A failed dismiss is swallowed, so the tag handling below still runs.
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
        // now actually do something with the button push
        if ("EMERGENCY_ACTIVATE_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // The three failure tags all ask AlertManager to retry the current step.
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("EMERGENCY_GET_CONTACTS_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // the user wanted to retry
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("EMERGENCY_NOTIFY_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // we tried to notify someone, it didn't work. let's try again.
            AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
        } else if ("NO GPS".equalsIgnoreCase(dialog.getTag())) {
            // they want to enable the GPS, open up the settings panel and let 'em do their stuff
            flag_changedDeviceSettings = true;
            // Sets flag_changedDeviceSettings and opens the system location settings screen.
            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(gpsOptionsIntent);
        }
        // This check is separate from the chain above. Every tag except NOTICE, including NO GPS
        // and any unknown tag, goes on to show the "WAITING FOR RETRY" progress dialog.
        if ("NOTICE".equalsIgnoreCase(dialog.getTag())) {
            // finish this activity
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // show the waiting progress dialog so the user knows they should wait.
            if (!showingDialog) {
                mProgressDialog = new ProgressDialogFragment();
                mProgressDialog.setDialogType("LOAD");
                try {
                    mProgressDialog.show(fragmentManager, "WAITING FOR RETRY");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }
                showingDialog = true;
            }
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {
        // Dismiss failures are ignored here too, so the abort below is not lost.
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
        // now actually do something with the button push
        if ("EMERGENCY_ACTIVATE_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // the user refused to retry starting the emergency alert
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
            // nothing really happened, so return a cancelled result
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else if ("EMERGENCY_GET_CONTACTS_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // the user refused to retry getting the contacts
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if ("EMERGENCY_NOTIFY_FAIL".equalsIgnoreCase(dialog.getTag())) {
            // the user wanted to abort
            AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }

        // The neutral button on a NOTICE ends the screen with RESULT_OK, the same as the positive
        // button does.
        if ("NOTICE".equalsIgnoreCase(dialog.getTag())) {
            // finish this activity
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        // ShowAlert sets oneButton to true for the activated notices and to false for the
        // activation failure, which shows both try-again and OK.
        if (oneButton) return true;
        return false;
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        // No extra dismiss or cancel listeners are supplied to the dialog; onDialogCancel below
        // does the same.
        return null;
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog) {
        // not required
    }

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        // Returns whatever ShowAlert stored last. A dialog shown before any ShowAlert call gets
        // the field defaults: empty title and message, and "OK" and "CANCEL" for the buttons.
        return message;
    }

    @Override
    public String onDialogTitleSet(DialogFragment dialog) {

        return title;
    }

    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog) {

        return posButton;
    }

    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return negButton;
    }

    // ============================================================================================//
    // endregion ===================================================================================
    // region ON CLICK
    // ==============================================================================================
    @Override
    public void onClick(View v) {

        // Any click clears both flags. Only the back control finishes the screen; other views,
        // such as the retry button, stop after the reset.
        flag_calledServiceProvider = false;
        flag_changedDeviceSettings = false;

        if (v.getId() == R.id.ll_navigation_back) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    private String getCurrentDeviceTime() {

        // Date as a string in the format 2000-12-31 23:59:00
        long currentDateTime = System.currentTimeMillis();
        // Formatting uses the device's default locale and time zone, and the pattern has no zone
        // field, so the server receives local wall-clock time.
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date currentTime = new Date((currentDateTime));
        String dateAsString = format.format(currentTime);
        return dateAsString;
    }

    // gets the accuracy of device [used in openWebview() below]
    private float getAccuracy() {
        // -1 marks that no valid location fix exists.
        float accuracy = -1;
        if (LocationUpdateManager.isCurrentLocationValid()) {
            accuracy = LocationUpdateManager.getInstance().getCurrentLocation().getAccuracy();
        }
        // Math.round returns an int that is widened back to float. An accuracy of 12.6 becomes
        // 13.0, and the -1 marker stays -1.0.
        return Math.round(accuracy);
    }

    private void openWebview(String url, String titleWeb) {
        // Android reports speed in metres per second; multiplying by 3.6 gives kilometres per
        // hour. For example, 10 m/s becomes 36.0.
        double mph = LocationUpdateManager.getInstance().getCurrentLocation().getSpeed();
        double speed = mph * 3.6;
        float bearing = LocationUpdateManager.getInstance().getCurrentLocation().getBearing();

        HashMap<String, Object> address = SOS.getAddress();
        // No address is cached until the first lookup answers; then every part is missing.
        if (address == null) address = new HashMap<>();
        // Each value is quoted and escaped as a JSON string, and a missing key is written as the
        // text "null".
        String streetF = "\"street\":" + JSONObject.quote(String.valueOf(address.get("street"))) + ",";
        String sublocalityF = "\"sublocality\":" + JSONObject.quote(String.valueOf(address.get("sublocality"))) + ",";
        String localityF = "\"locality\":" + JSONObject.quote(String.valueOf(address.get("locality"))) + ",";

        String administrative_areaF = "\"administrative_area\":" + JSONObject.quote(String.valueOf(address.get("administrative_area"))) + ",";

        String countryF = "\"country\":" + JSONObject.quote(String.valueOf(address.get("country"))) + ",";
        String country_codeF = "\"country_code\":" + JSONObject.quote(String.valueOf(address.get("country_code"))) + ",";
        String postal_codeF = "\"postal_code\":" + JSONObject.quote(String.valueOf(address.get("postal_code"))) + ",";
        String formatted_addressF = "\"formatted_address\":" + JSONObject.quote(String.valueOf(address.get("formatted_address")));

        // The address parts are joined without outer braces, because the request below wraps them
        // in "address_object":{...}.
        String address_object = streetF + sublocalityF + localityF + administrative_areaF + countryF + country_codeF + postal_codeF + formatted_addressF;

        // The JSON request is URL-encoded as the value of "request", after "?", so the url is
        // expected to have no query of its own.
        url = url + "?request=" + Uri.encode("{\"latitude\":\"" + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + "\",\"longitude\":\"" + LocationUpdateManager.getInstance().getCurrentLocation().getLongitude() + "\",\"accuracy\":\"" + getAccuracy() + "\",\"datetime\":\"" + getCurrentDeviceTime() + "\",\"speed\":\"" + speed + "\",\"course\":\"" + bearing + "\",\"user_id\":\"" + Globals.getInstance().getUserId(this) + "\",\"udid\":\"" + Globals.getInstance().getUDID(this) + "\",\"address_object\":{" + address_object + "},\"service_provider_id\":\"" + SOS_EMERGENCY_SERVICE_PROVIDER_ID + "\",\"category_id\":\"" + MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID + "\"}");

        // The launch carries a fixed type string, the built URL and the provider name as title.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing WebviewActivity in the task to the top
        // instead of stacking a new one.
        Intent webview = new Intent(this, WebviewActivity.class);
        webview.putExtra("type", "sos service provider webview");
        webview.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        webview.putExtra("webview_url", url);
        webview.putExtra("webview_title", titleWeb);
        startActivityForResult(webview, REQUEST_CODE_WEBVIEW);

    }
    // ============================================================================================//
    // endregion ===================================================================================
    // region ON LIST ITEM CLICK
    // ==============================================================================================
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long rowId) {

        flag_calledServiceProvider = true;
        flag_changedDeviceSettings = false;

        // The id comes from the adapter's getItemId, and the row map from getItem at the same
        // position; both are read before the type check.
        SOS_EMERGENCY_SERVICE_PROVIDER_ID = (int) adapterDefaultServiceProviderList.getItemId(position);
        HashMap<String, Object> item = (HashMap<String, Object>) adapterDefaultServiceProviderList.getItem(position);
        String call_number = (String) item.get("telephone");
        final String itemType = (String) item.get("type");

        // Information rows ignore taps. Webview rows open the provider's form and return before
        // any analytics or emergency call.
        if ("information".equalsIgnoreCase(itemType)) return;
        if ("webview".equalsIgnoreCase(itemType)) {
            final String webviewURL = (String) item.get("webview_url");
            final String serviceProviderName = (String) item.get("name");
            openWebview(webviewURL, serviceProviderName);
            return;
        }

        // log the event
        flurryParams = new HashMap<>();
        flurryParams.put("type_id", String.valueOf(MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID));
        flurryParams.put("service_provider_id", String.valueOf(SOS_EMERGENCY_SERVICE_PROVIDER_ID));

        AnalyticsHelper.getInstance().logEvent(this, "CLICK_EMERGENCY_PHONE", flurryParams);

        // This lookup only replaces call_number when an id matches; otherwise the row's own
        // telephone value is kept.
        if (SERVICE_PROVIDERS_SOS.isEmpty()) {
            // if the prebuilt sos servers are empty lets go through the other list in the prefs...
            for (HashMap<String, Object> serviceType : sosServiceTypes) {
                int id = ServiceParser.castObjectToInteger(serviceType.get("id"));
                String service_name = (String) serviceType.get("name");
                if (SOS_EMERGENCY_SERVICE_PROVIDER_ID == (id)) {
                    for (HashMap<String, Object> list : (ArrayList<HashMap<String, Object>>) serviceType.get("sos_default_list")) {
                        int id2 = ServiceParser.castObjectToInteger(list.get("id"));
                        String name2 = (String) list.get("name");
                        String num2 = (String) list.get("telephone");
                        call_number = num2;
                    }
                }
            }
        } else {
            // prebuilt is not empty, lets go through our other list to find it...
            for (HashMap<String, Object> list : SERVICE_PROVIDERS_SOS) {
                int id = ServiceParser.castObjectToInteger(list.get("id"));
                String service_name = (String) list.get("name");
                String num = (String) list.get("telephone");
                if (SOS_EMERGENCY_SERVICE_PROVIDER_ID == (id)) {
                    String num2 = (String) list.get("telephone");

                    call_number = num2;

                }
            }
        }

        // show the waiting dialog while the emergency is activated

        if (!showingDialog) {
            // Uses the same guard as the retry dialog, so only one waiting dialog is open;
            // DismissActiveDialogue closes it when a state change or USSD event arrives.
            mProgressDialog = new ProgressDialogFragment();
            mProgressDialog.setDialogType("LOAD");
            try {
                mProgressDialog.show(fragmentManager, "WAITING FOR CALLS");
            } catch (Exception e) {
                Logger.e(TAG, "Could not display alert.", e);
            }
            showingDialog = true;

        }

        String type = "emergency_sos";
        String service = "emergency_sos_button";
        String entity = MainActivity.sos_fragment_EMERGENCY_ENTITY;

        // The handler is passed along so state messages come back to processMessage. Broadcast
        // state changes reach AlertStateReceiver instead; both paths end in ShowAlert.
        AlertManager.getInstance().activateEmergency(type, service, entity, MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID, SOS_EMERGENCY_SERVICE_PROVIDER_ID, call_number, true, handler, 0);

    }

    // ============================================================================================//
    // endregion ===================================================================================

    private static class ConcreteHandler extends PauseHandler {

        protected Activity activity;

        final void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            // Returning true for every message means nothing is dropped while the handler is
            // paused.
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {

            // alert state notification message
            if (null != this.activity && msg.what == 4609089 && msg.arg1 == 1) {
                final int state = msg.arg2;
                SosServiceProvidersActivity callActivity = (SosServiceProvidersActivity) this.activity;
                callActivity.DismissActiveDialogue();
                callActivity.ShowAlert(state);
            }
        }
    }


    /**
     * Only the provider-list action is added, so SyncEngineReceiver receives nothing else through
     * this registration.
     */
    private static IntentFilter makeSyncEngineIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // register app specific broadcasts
        intentFilter.addAction("SYNCENGINE_ONPARSE_GET_SOS_SERVICE_PROVIDERS");
        return intentFilter;
    }

    // Actions to change status of SyncEngine
    private BroadcastReceiver SyncEngineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            Logger.d(TAG, "SyncEngineReceiver: " + action);
            if ("SYNCENGINE_ONPARSE_GET_SOS_SERVICE_PROVIDERS".equals(action)) {

                // A missing status defaults to -1 and a missing message to null; result_message is
                // read but not shown.
                final int result_status = intent.getIntExtra("status", -1);
                final String result_message = intent.getStringExtra("message");
                if (result_status == SyncEngine.SYNCENGINE_STATUS_PASS) {
                    // On success the providers come from AlertManager rather than from the intent.
                    ArrayList<HashMap<String, Object>> listViewItems = AlertManager.getInstance().getServiceProviders();

                    // Three outcomes. If both the sync result and the defaults are empty, the
                    // could-not-load text is shown. If only the sync result is empty, the
                    // no-providers text is shown while the defaults stay in the list. Otherwise
                    // the sync result replaces the list.
                    if (listViewItems.isEmpty() && listDefaultServiceProviders.isEmpty()) {

                        // if we still can't find a list of service providers, show no results text
                        infoLine.setText(getResources().getString(R.string.text_could_not_load_service_providers));
                        infoLoading.setVisibility(View.GONE);
                        infoLine.setVisibility(View.VISIBLE);

                    } else if (listViewItems.isEmpty()) {
                        infoLine.setText(getResources().getString(R.string.text_no_service_providers_found));
                        infoLoading.setVisibility(View.GONE);
                        infoLine.setVisibility(View.VISIBLE);

                    } else {

                        infoLoading.setVisibility(View.VISIBLE);
                        infoLine.setText(getResources().getString(R.string.text_loading_service_providers));
                        infoLine.setVisibility(View.VISIBLE);
                        // The list is cleared before refilling, so the sync result replaces the
                        // cached defaults instead of being appended after them.
                        SERVICE_PROVIDERS_SOS.clear();
                        for (HashMap<String, Object> list : listViewItems) {
                            SERVICE_PROVIDERS_SOS.add(list);
                        }


                        adapterDefaultServiceProviderList = (EmergencyServiceProviderAdapter) listviewDefault.getAdapter();
                        if (adapterDefaultServiceProviderList == null) {
                            adapterDefaultServiceProviderList = new EmergencyServiceProviderAdapter(activity, SERVICE_PROVIDERS_SOS);
                            listviewDefault.setAdapter(adapterDefaultServiceProviderList);
                        } else {
                            final EmergencyServiceProviderAdapter adapter2 = (EmergencyServiceProviderAdapter) listviewDefault.getAdapter();
                            adapter2.refresh(SERVICE_PROVIDERS_SOS);
                        }

                        // The loading text set just above is hidden again once the adapter has the
                        // new rows.
                        infoLine.setVisibility(View.GONE);
                        infoLoading.setVisibility(View.GONE);
                    }

                } else if (result_status == SyncEngine.SYNCENGINE_STATUS_FAIL) {

                    // For a failed sync, a valid location plus a non-empty address points to a
                    // connection problem, and the text says so. Without them, the text says
                    // location information is missing.
                    if (LocationUpdateManager.isCurrentLocationValid() && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
                        Logger.d(TAG, "have an address, some other issue.");
                        if (infoLoading != null) {
                            infoLoading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText("No Location based providers.\n(no internet connection)");
                        }
                    } else {
                        Logger.d(TAG, "Don't have an address yet.");
                        if (infoLoading != null) {
                            infoLoading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText("No Location based providers.\n(no location information)");
                        }
                    }
                } else if (result_status == SyncEngine.SYNCENGINE_STATUS_EXCEPTION) {
                    // Same choice as for a failed sync. In the missing-location case, this branch
                    // sets the text but does not make infoLine visible.
                    if (LocationUpdateManager.isCurrentLocationValid() && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
                        Logger.d(TAG, "Have an address, some other issue.");
                        if (infoLoading != null) {
                            infoLoading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                            infoLine.setText("No Location based providers.\n(no internet connection)");
                        }
                    } else {
                        Logger.d(TAG, "Don't have an address yet.");
                        if (infoLoading != null) {
                            infoLoading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setText("No Location based providers.\n(no location information)");
                        }
                    }
                }
            }
            if ("SYNCENGINE_ONPARSE_SHOW_ALERT".equals(action)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }
    };


    // emergency state change receiver
    private BroadcastReceiver AlertStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A missing state defaults to -1. ShowAlert matches no state with that value, so only
            // the progress dialog is dismissed.
            final int state = intent.getIntExtra("co.za.mysos.EMERGENCY_STATE_VALUE", -1);

            Logger.d(TAG, "AlertStateReceiver: " + action);
            Logger.i(TAG, " ***** AlertStateReceiver - state = " + state);

            // Posted to the UI thread because both steps touch dialogs.
            runOnUiThread(() -> {
                if ("co.za.mysos.EMERGENCY_STATE_CHANGED".equals(action)) {
                    DismissActiveDialogue();
                    ShowAlert(state);
                }
            });

        }
    };

    public void DismissActiveDialogue() {
        // A dialog that was shown but is not yet visible is dismissed too, so showingDialog is
        // reset.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            showingDialog = false;

        }
    }


//emergency state machine start

    public void ShowAlert(int state) {

        // A new fragment is made on every call. States other than the two below leave it unshown,
        // so the call then only resets nothing and shows nothing.
        alert = new AlertDialogFragment();
        // boolean false = run as activity
        alert.setParentFragment(false);
        AlertManager.getInstance().getCurrentAlert();

        // The activation failure offers try-again as positive and OK as negative. Its tag routes
        // to AlertManager retry or abort in the button handlers.
        if (state == AlertManager.EmergencyState.EMERGENCY_ACTIVATE_FAIL.getValue()) {
            title = getResources().getString(R.string.dialog_title_notice);
            message = getResources().getString(R.string.dialog_message_error_sos_emergency);
            oneButton = false;
            posButton = getResources().getString(R.string.action_try_again);
            negButton = getResources().getString(R.string.action_ok);
            try {
                alert.show(getSupportFragmentManager(), "EMERGENCY_ACTIVATE_FAIL");
            } catch (Exception e) {
                Logger.e(TAG, "Could not display alert.");
                e.printStackTrace();
            }

        }
        if (state == AlertManager.EmergencyState.EMERGENCY_ACTIVATED.getValue()) {
            // The activated state replaces the fragment made above with another new one before
            // showing it.
            alert = new AlertDialogFragment();
            // boolean false = run as activity
            alert.setParentFragment(false);

            // The message depends on whether the current alert was raised for "someone else" or
            // for the user; both use a single OK button.
            if ("someone else".equalsIgnoreCase(AlertManager.getInstance().getCurrentAlert().EMERGENCY_ENTITY)) {
                title = getResources().getString(R.string.dialog_title_notice);
                message = getResources().getString(R.string.dialog_message_sos_emergency_someone_else);
                oneButton = true;
                posButton = getResources().getString(R.string.action_ok);
            } else {
                title = getResources().getString(R.string.dialog_title_notice);
                message = getResources().getString(R.string.dialog_message_sos_emergency_myself_contacts_notified);
                oneButton = true;
                posButton = getResources().getString(R.string.action_ok);

            }
            try {
                // The NOTICE tag makes the positive or neutral button finish the screen with
                // RESULT_OK.
                alert.show(getSupportFragmentManager(), "NOTICE");
            } catch (Exception e) {
                Logger.e(TAG, "Could not display alert.");
                e.printStackTrace();
            }
        }

    }


    // ============================================================================================//
    // endregion ===================================================================================
    // region EVENT BUS
    // ==============================================================================================


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUssdEvent(UssdEvent event) {
        // Runs on the main thread because of the subscription's thread mode, and only while the
        // activity is registered between onStart and onStop.
        Logger.d(TAG, "onUssdEvent: ussdString=" + event.ussdString + "; serviceProviderNumber=" + event.serviceProviderNumber);
        final String ussdString = event.ussdString;
        final String serviceProviderNumber = event.serviceProviderNumber;
        // The waiting dialog is dismissed first, so the USSD dialog is not left behind it.
        DismissActiveDialogue();
        UssdHelper.showUssdDialog(this, ussdString, serviceProviderNumber);
    }


    // ============================================================================================//
    // endregion ===================================================================================
}
