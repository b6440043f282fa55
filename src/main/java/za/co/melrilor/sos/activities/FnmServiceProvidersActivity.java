/*
 * Shows a paged list of nearby service providers for the current location and lets the user search
 * within it. The list is for a category, or for a dynamic button when
 * FindNearMeFragment.fnm_dynamic_event is set. Requests go out through ServiceCalls with an offset
 * and count. The answers come back through parse, which passes them to parseGetFnmServiceProviders
 * to merge rows into the static SERVICE_PROVIDERS_FNM list and refresh the adapter. Scrolling to
 * the bottom requests the next page, guided by offset, lookingForMore, scrollEnabled,
 * endOfListReached and the two searching flags, which the request paths and the parser share.
 * Error paths fill the title, message and button fields that the AlertDialogFragment callbacks
 * return, and record the last operation in callFailed so Try Again and a dialog's neutral button
 * can repeat it.
 */
package za.co.melrilor.sos.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.adapters.FNMServiceProviderAdapter;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Implements every listener itself, so one instance receives server responses, dialog callbacks,
 * list clicks, scroll events and keyboard actions; each ServiceCalls request is given this as its
 * callback.
 */
public class FnmServiceProvidersActivity extends BaseActivity implements View.OnClickListener,
        ServerCaller.ServerResponseCallback, AlertDialogFragment.AlertDialogListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener
{
    final String TAG = "FnmServiceProvidersAct";

    /**
     * Shown before the first load and reused for later loads; parseGetFnmServiceProviders
     * dismisses it as soon as any response arrives.
     */
    private ProgressDialogFragment loadingDialog;
    private LinearLayout llNavigationBack;
    private TextViewPlus noContentText;

    /**
     * Panel holding the no-content text and the Try Again button; revealed only when a first-page
     * request (offset 0) leaves nothing to list, and hidden again on a successful response.
     */
    private RelativeLayout containerCallFailed;
    /**
     * Most recent alert; each error path replaces it with a new instance before showing it.
     */
    private AlertDialogFragment alert;
    private FragmentManager fragmentManager;

    private TextViewPlus infoLine;
    private ProgressBar infoLoading;

    ListView listviewDefaultFnm;
    FNMServiceProviderAdapter adapterFNMServiceProviderList;
    /**
     * Id of the last tapped row, taken from the adapter's getItemId; static, so it outlives this
     * instance.
     */
    public static int SERVICE_PROVIDER_ID;

    /**
     * Rows shown once a response arrives: recreated empty in onCreate, filled by the parser, and
     * possibly ending with a placeholder row named Loading... with id -1 that marks a further
     * page. Static, so a new instance of this screen replaces the previous list.
     */
    public static ArrayList<HashMap<String, Object>> SERVICE_PROVIDERS_FNM;
    /**
     * Backing list given to the adapter when it is created; after that the parser passes
     * SERVICE_PROVIDERS_FNM to the adapter's refresh instead.
     */
    private ArrayList<HashMap<String, Object>> listFNMServiceProviders;

    /**
     * Request codes for startActivityForResult; onActivityResult handles the first two, and the
     * web view code 3 has no case there.
     */
    public static final int REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER = 1;
    protected static final int REQUEST_CODE_SERVICE_PROVIDER_DETAIL = 2;
    private static final int REQUEST_CODE_WEBVIEW_FNM_SERVICE_PROVIDER_DETAILS = 3;

    private TextViewPlus headerTitle;
    /**
     * Value of the source intent extra; it is read again from the launching intent after a detail
     * screen returns, and a value of error (case-insensitive) triggers a reload.
     */
    private String source;

    private EditText searchInputBox;
    private ImageView headerLine;
    private ImageView ivSearchButton;

    /**
     * Set on the first touch-driven scroll and not cleared here, so paging starts only after the
     * user has dragged the list at least once.
     */
    private boolean userScrolled;
    /**
     * Limits the parse-error alert tagged SERVER ERROR to one showing per instance of this screen.
     */
    private boolean haveShownThisMessage = false;

    /**
     * Paging window sent with each request: offset is the start index and count the page size; Try
     * Again puts them back to 0 and 20.
     */
    private int offset = 0;
    private int count = 20;
    /**
     * Cleared when a further-page request goes out and set again only after a non-empty response
     * is merged, so onScroll cannot fire a second request while one is pending.
     */
    private boolean scrollEnabled = true;

    /**
     * Name of the last operation the server answered; Try Again and the SERVER ERROR dialog use it
     * to repeat the same request. It stays empty until the first response, and while it is empty
     * neither of them sends anything.
     */
    private String callFailed = "";
    /**
     * These fields hold the text and button settings handed to each alert through
     * onDialogMessageSet, onDialogTitleSet, onDialogPositiveButtonSet, onDialogNegativeButtonSet
     * and onDialogSetNeutral; each alert path assigns them where it builds its dialog.
     */
    private String message = "";
    private boolean oneButton = true;
    private String posButton = "OK";
    private String negButton = "CANCEL";
    private String title = "";

    /**
     * Set once a page comes back short or empty; onScroll then asks for nothing more until a new
     * search clears it.
     */
    private boolean endOfListReached = false;
    String entity = "";

    /**
     * These flags choose the endpoint onScroll uses for the next page: a search (plain or dynamic)
     * when either is set, otherwise the unfiltered list. They also choose between the
     * no-search-results and no-providers messages.
     */
    private boolean searchingForFnmServiceProviders = false;
    private boolean searchingForFnmDynamicServiceProviders = false;
    /**
     * True while the pending request is a further page; the parser then appends rows instead of
     * replacing the list.
     */
    private boolean lookingForMore = false;

    @Override
    public void onBackPressed()
    {
        // Reports a cancelled result to the caller before closing, as the header back arrow does.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart()
    {
        Logger.i(TAG, "OnStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Logger.i(TAG, "OnStart");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Logger.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fnm_service_providers);

        // Kept for the progress and alert dialogs and for the WithProgress service calls.
        fragmentManager = getSupportFragmentManager();

        loadingDialog = new ProgressDialogFragment();
        loadingDialog.setDialogType("LOAD");

        llNavigationBack = (LinearLayout) findViewById(R.id.ll_navigation_back);
        llNavigationBack.setOnClickListener(this);

        containerCallFailed = (RelativeLayout) findViewById(R.id.rl_call_failed);
        // The failure panel starts hidden; only the parser reveals it.
        containerCallFailed.setVisibility(View.GONE);

        RelativeLayout tryAgain = (RelativeLayout) findViewById(R.id.rl_button_try_again);
        tryAgain.setOnClickListener(this);

        noContentText = (TextViewPlus) findViewById(R.id.tv_no_content);

        setHeaderColour();

        infoLine = (TextViewPlus) findViewById(R.id.tv_info_line);
        infoLoading = (ProgressBar) findViewById(R.id.progressBar);

        listviewDefaultFnm = (ListView) findViewById(R.id.lw_service_providers_fnm);

        headerTitle = (TextViewPlus) findViewById(R.id.tv_header_text);
        String title = getResources().getString(R.string.header_find_near_me);
        headerTitle.setText(title);

        headerLine = (ImageView) findViewById(R.id.iv_header_line);

        searchInputBox = (EditText) findViewById(R.id.input_fnm_search_terms);
        searchInputBox.setOnEditorActionListener(this);

        ivSearchButton = (ImageView) findViewById(R.id.iv_button_fnm_search);
        ivSearchButton.setOnClickListener(this);

        Intent intent = getIntent();
        // May be null; it is only compared with error after a detail screen returns.
        source = intent.getStringExtra("source");
        listviewDefaultFnm.setVisibility(View.VISIBLE);

        // Resets the static list for this instance before the first request, so rows left from an
        // earlier visit are not merged into the new ones.
        SERVICE_PROVIDERS_FNM = new ArrayList<HashMap<String, Object>>();
        listFNMServiceProviders = new ArrayList<HashMap<String, Object>>();
        // The adapter is attached before the first request because the parser looks it up through
        // getAdapter and refreshes it.
        adapterFNMServiceProviderList = new FNMServiceProviderAdapter(this, listFNMServiceProviders);
        listviewDefaultFnm.setAdapter(adapterFNMServiceProviderList);

        // Requests the first page with offset 0 and count 20.
        getServiceProvidersList();

        listviewDefaultFnm.setOnItemClickListener(this);
        listviewDefaultFnm.setOnScrollListener(this);
    }

    /**
     * Requests a page of the unfiltered list at the current offset and count, by dynamic button id
     * when FindNearMeFragment.fnm_dynamic_event is set and by service type id otherwise. It clears
     * both searching flags so that later pages also come from the unfiltered list.
     */
    private void getServiceProvidersList()
    {
        try
        {
            // DialogFragment.show can throw once the activity has saved its state, so a failure is
            // logged and the request still goes out without the dialog.
            loadingDialog.show(fragmentManager, "LOAD");
        }
        catch (Exception e1)
        {
            Logger.e(TAG, "Could not display alert.");
        }

        searchingForFnmServiceProviders = false;
        searchingForFnmDynamicServiceProviders = false;

        // Only the dynamic branch uses the WithProgress call that takes the fragment manager; the
        // category branch relies on the loading dialog shown above.
        if (FindNearMeFragment.fnm_dynamic_event)
        {
            ServiceCalls.getFnmDynamicButtonServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                    .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                    .getCurrentLocation().getLongitude(), FindNearMeFragment.fnm_dynamic_button_id, offset, count, this);
        }
        else
        {
            ServiceCalls.getFnmServiceProviders(this, LocationUpdateManager.getInstance().getCurrentLocation()
                    .getLatitude(), LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(),
                    FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count, this);
        }
    }

    /**
     * Puts the header back in place of the search box on every return, whichever screen returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        searchInputBox.setVisibility(View.GONE);
        headerTitle.setVisibility(View.VISIBLE);
        headerLine.setVisibility(View.VISIBLE);

        switch (requestCode)
        {
        // A call placed from the list ends the timed analytics event, tagging it with the type and
        // provider ids that the adapter stores statically, then closes this screen with RESULT_OK.
        case REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER:
            Map<String, String> flurryParams = new HashMap<>();

            flurryParams.put("type_id", String.valueOf(FNMServiceProviderAdapter.serviceProviderTypeId));
            flurryParams.put("service_provider_id", String.valueOf(FNMServiceProviderAdapter.serviceProviderIdToPhone));

            FlurryAgent.endTimedEvent("CLICK_FNM_PHONE", flurryParams);

            setResult(RESULT_OK, new Intent());
            finish();
            break;
        case REQUEST_CODE_SERVICE_PROVIDER_DETAIL:
            // A detail screen that returns without RESULT_OK reloads the list only when this
            // screen was launched with source error; the null check comes first because the extra
            // may be absent.
            if (resultCode != RESULT_OK)
            {
                Intent newIntent = getIntent();
                source = newIntent.getStringExtra("source");
                if (source != null && source.equalsIgnoreCase("error"))
                {
                    getServiceProvidersList();
                }
            }
        }
    }

    /**
     * Entry point for ServiceCalls responses. It handles only the four list and search operations,
     * storing each one in callFailed before parsing so that a retry repeats the same kind of
     * request; it ignores any other operation.
     */
    @Override
    public void parse(Context context, String operation, Map<String, Object> response)
    {
        if (operation.equals("get_fnm_service_providers") || operation.equals("get_fnm_dynamic_button_service_providers")
                || operation.equals("search_fnm_service_providers")
                || operation.equals("search_fnm_dynamic_service_providers"))
        {
            if (operation.equals("get_fnm_service_providers"))
            {
                callFailed = "get_fnm_service_providers";
            }
            else if (operation.equals("get_fnm_dynamic_button_service_providers"))
            {
                callFailed = "get_fnm_dynamic_button_service_providers";
            }
            else if (operation.equals("search_fnm_dynamic_service_providers"))
            {
                callFailed = "search_fnm_dynamic_service_providers";
            }
            else if (operation.equals("search_fnm_service_providers"))
            {
                callFailed = "search_fnm_service_providers";
            }
            parseGetFnmServiceProviders(response);
        }
    }

    /**
     * Dismisses the loading dialog, then branches on the response: success with rows, success with
     * an empty list, success with no service_providers list, a value of the wrong type, an
     * unsuccessful response, or any other exception. Error branches check the location first:
     * without a valid fix and a non-empty user address they show the location-unknown alert tagged
     * NO ADDRESS instead of the server's message. On the first page, failures also reveal the
     * no-content panel.
     */
    public void parseGetFnmServiceProviders(Map<String, Object> response)
    {
        try
        {
            ArrayList<HashMap<String, Object>> allServiceProviders = new ArrayList<HashMap<String, Object>>();
            // Dismissed before anything else, so the dialog closes even if the parsing below
            // throws.
            loadingDialog.dismiss();
            if (ServiceParser.getSuccess(response))
            {
                Logger.v(TAG, "API call successful.");
                containerCallFailed.setVisibility(View.GONE);

                try
                {
                    // At runtime the cast only checks that the value is an ArrayList; any other
                    // type throws ClassCastException, which the catch below handles.
                    allServiceProviders = (ArrayList<HashMap<String, Object>>) response.get("service_providers");

                    if (allServiceProviders != null)
                    {
                        // Nothing new and nothing listed: at offset 0 this is an empty result
                        // screen, and on a later page the list has run out.
                        if (allServiceProviders.isEmpty() && listFNMServiceProviders.isEmpty())
                        {
                            if (offset == 0)
                            {
                                // The empty first page shows a specific no-providers text instead
                                // of the generic no-content text.
                                containerCallFailed.setVisibility(View.VISIBLE);
                                noContentText.setText(getResources().getString(
                                        R.string.text_no_service_providers_found));
                            }
                            else
                            {
                                // Past the first page, a valid location with an address leads to
                                // the no-results path; otherwise the location-unknown alert is
                                // shown.
                                if (LocationUpdateManager.isCurrentLocationValid()
                                        && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress()))
                                {
                                    // The message and alert are prepared only when this was not a
                                    // further-page request.
                                    if (!lookingForMore)
                                    {
                                        // The wording depends on whether the last request was a
                                        // search, as the searching flags record.
                                        if (searchingForFnmServiceProviders || searchingForFnmDynamicServiceProviders)
                                        {
                                            message = getResources().getString(R.string.dialog_message_no_search_results);
                                        }
                                        else
                                        {
                                            message = getResources().getString(R.string.dialog_message_no_service_providers_found);
                                        }

                                        if (offset == 0)
                                        {
                                            containerCallFailed.setVisibility(View.VISIBLE);
                                            noContentText.setText(getResources().getString(R.string.no_content));
                                        }
                                        else
                                        {
                                            title = getResources().getString(R.string.dialog_title_error);
                                            oneButton = true;
                                            posButton = getResources().getString(R.string.action_ok);
                                            alert = new AlertDialogFragment();
                                            alert.setParentFragment(false);

                                            try {
                                                alert.show(getSupportFragmentManager(), "GET SOS SERVICE PROVIDERS PARSE ERROR");
                                            }catch (Exception ex){
                                                Logger.e(TAG,"Could not display alert.");
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    alert = new AlertDialogFragment();
                                    alert.setParentFragment(false);
                                    title = getResources().getString(R.string.dialog_title_location_unknown);
                                    message = getResources().getString(R.string.dialog_message_error_no_location);
                                    oneButton = true;
                                    posButton = getResources().getString(R.string.action_ok);

                                    try {
                                        alert.show(getSupportFragmentManager(), "NO ADDRESS");
                                    } catch (Exception ex){
                                        Logger.e(TAG,"Could not display alert.");
                                        ex.printStackTrace();
                                    }
                                }

                                infoLoading.setVisibility(View.GONE);

                                // Drops the last row of SERVICE_PROVIDERS_FNM, where the parser
                                // places the Loading... placeholder after a full page.
                                SERVICE_PROVIDERS_FNM.remove(SERVICE_PROVIDERS_FNM.size()-1);

                                // Reuses the attached adapter and refreshes it with the shared
                                // list; a new adapter is built only if none is attached.
                                adapterFNMServiceProviderList = (FNMServiceProviderAdapter) listviewDefaultFnm
                                        .getAdapter();
                                if (adapterFNMServiceProviderList == null)
                                {
                                    adapterFNMServiceProviderList = new FNMServiceProviderAdapter(FnmServiceProvidersActivity.this,
                                            SERVICE_PROVIDERS_FNM);
                                    listviewDefaultFnm.setAdapter(adapterFNMServiceProviderList);
                                }
                                else
                                {
                                    ((FNMServiceProviderAdapter) listviewDefaultFnm.getAdapter())
                                            .refresh(SERVICE_PROVIDERS_FNM);
                                }

                                // Stops onScroll from asking for further pages.
                                endOfListReached = true;
                            }
                        }
                        else
                        {
                            // Rows arrived, so the inline loading line and spinner are hidden.
                            infoLine.setVisibility(View.GONE);
                            infoLoading.setVisibility(View.GONE);

                            // Removes the last row, where a full previous page put the Loading...
                            // placeholder, before new rows are appended after it.
                            if (!SERVICE_PROVIDERS_FNM.isEmpty())
                            {
                                SERVICE_PROVIDERS_FNM.remove(SERVICE_PROVIDERS_FNM.size()-1);
                            }

                            // A first page, a search or a retry replaces the list; only a further
                            // page, marked by lookingForMore, keeps the earlier rows.
                            if (!lookingForMore)
                            {
                                SERVICE_PROVIDERS_FNM.clear();
                            }

                            // Server rows are appended in the order received.
                            for (HashMap map : allServiceProviders)
                            {
                                SERVICE_PROVIDERS_FNM.add(map);
                            }

                            // Compares the accumulated list size with the page size. Example: a
                            // first page of 7 rows gives 7 < 20, so the end is marked and no
                            // placeholder is added; a first page of 20 rows adds the placeholder,
                            // giving 21 rows.
                            if (SERVICE_PROVIDERS_FNM.size() < count)
                            {
                                endOfListReached = true;
                            }
                            else
                            {
                                //Need something to trigger the webservice call
                                HashMap<String, Object> loadingProgress = new HashMap<>();
                                // The placeholder carries id -1, the name Loading... that
                                // onItemClick skips, and empty or zero values for the other keys
                                // that onItemClick reads.
                                loadingProgress.put("id", -1);
                                loadingProgress.put("name", "Loading...");
                                loadingProgress.put("notes", "");
                                loadingProgress.put("telephone", "");
                                loadingProgress.put("distance_to_poi", 0.0);
                                loadingProgress.put("address", "");
                                loadingProgress.put("picture_url", "");
                                loadingProgress.put("data_source", "");
                                loadingProgress.put("latitude", "");
                                loadingProgress.put("longitude", "");
                                loadingProgress.put("is_webview", 0);
                                SERVICE_PROVIDERS_FNM.add(loadingProgress);
                            }

                            adapterFNMServiceProviderList = (FNMServiceProviderAdapter) listviewDefaultFnm
                                    .getAdapter();
                            if (adapterFNMServiceProviderList == null)
                            {
                                adapterFNMServiceProviderList = new FNMServiceProviderAdapter(
                                        FnmServiceProvidersActivity.this, SERVICE_PROVIDERS_FNM);
                                listviewDefaultFnm.setAdapter(adapterFNMServiceProviderList);
                            }
                            else
                            {
                                ((FNMServiceProviderAdapter) listviewDefaultFnm.getAdapter())
                                        .refresh(SERVICE_PROVIDERS_FNM);
                            }

                            // Re-enables onScroll now that this page is merged.
                            scrollEnabled = true;

                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }
                    else
                    {
                        // A successful response without a service_providers list: the server's
                        // error code and message are shown if the location is known.
                        if (LocationUpdateManager.isCurrentLocationValid()
                                && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress()))
                        {
                            int errorCode = ServiceParser.getErrorCode(response);
                            message = ServiceParser.getErrorMessage(response);

                            Logger.v(TAG, "Failed to create emergency id: " + errorCode + " - " + message);

                            // For error code 902, the message is replaced by the validation
                            // errors, joined with a newline and a space.
                            if (errorCode == 902)
                            {
                                String[] validationErrors = ServiceParser.getValidationErrors(response);

                                message = TextUtils.join("\n ", validationErrors);
                                Logger.v(TAG, "Form validation errors: " + message);
                            }

                            oneButton = true;
                            posButton = getResources().getString(R.string.action_ok);
                            title = getResources().getString(R.string.dialog_title_error);

                            alert = new AlertDialogFragment();
                            alert.setParentFragment(false);

                            try {
                                alert.show(getSupportFragmentManager(), "GET FNM SERVICE PROVIDERS ERROR");
                            } catch (Exception ex){
                                Logger.e(TAG,"Could not display alert.");
                                ex.printStackTrace();
                            }
                        }
                        else
                        {
                            alert = new AlertDialogFragment();
                            alert.setParentFragment(false);
                            title = getResources().getString(R.string.dialog_title_location_unknown);
                            message = getResources().getString(R.string.dialog_message_error_no_location);
                            oneButton = true;
                            posButton = getResources().getString(R.string.action_ok);

                            try {
                                alert.show(getSupportFragmentManager(), "NO ADDRESS");
                            } catch (Exception ex){
                                Logger.e(TAG,"Could not display alert.");
                                ex.printStackTrace();
                            }
                        }

                        // On the first page the no-content panel also appears behind the dialog,
                        // whichever alert was chosen.
                        if (offset == 0)
                        {
                            containerCallFailed.setVisibility(View.VISIBLE);
                            noContentText.setText(getResources().getString(R.string.no_content));
                        }
                    }
                }
                catch (ClassCastException e)
                {
                    // service_providers held something other than an ArrayList. Only the
                    // missing-location case gets a dialog; otherwise the first page shows the
                    // no-content panel and a later page fails without any message.
                    if (!LocationUpdateManager.isCurrentLocationValid()
                            || TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress()))
                    {
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.dialog_title_location_unknown);
                        message = getResources().getString(R.string.dialog_message_error_no_location);
                        oneButton = true;
                        posButton = getResources().getString(R.string.action_ok);
                        try {
                            alert.show(getSupportFragmentManager(), "NO ADDRESS");
                        } catch (Exception ex){
                            Logger.e(TAG,"Could not display alert.");
                            ex.printStackTrace();
                        }
                    }

                    if (offset == 0)
                    {
                        containerCallFailed.setVisibility(View.VISIBLE);
                        noContentText.setText(getResources().getString(R.string.no_content));
                    }
                }
            }
            else
            {
                // Unsuccessful response. With a known location, the first page shows the
                // no-content panel, and later pages show the server's message, or the 902
                // validation errors, in a dialog.
                if (LocationUpdateManager.isCurrentLocationValid()
                        && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress()))
                {
                    int errorCode = ServiceParser.getErrorCode(response);
                    message = ServiceParser.getErrorMessage(response);

                    Logger.v(TAG, "API call failed: " + errorCode + " - " + message);

                    if (errorCode == 902)
                    {
                        String[] validationErrors = ServiceParser.getValidationErrors(response);
                        message = TextUtils.join("\n ", validationErrors);
                        Logger.v(TAG, "Form validation errors: " + message);
                    }

                    if (offset == 0)
                    {
                        containerCallFailed.setVisibility(View.VISIBLE);
                        noContentText.setText(getResources().getString(R.string.no_content));
                    }
                    else
                    {
                        title = getResources().getString(R.string.dialog_title_error);
                        oneButton = true;
                        posButton = getResources().getString(R.string.action_ok);

                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);

                        try {
                            alert.show(getSupportFragmentManager(), "GET SOS SERVICE PROVIDERS PARSE ERROR");
                        } catch (Exception ex){
                            Logger.e(TAG,"Could not display alert.");
                            ex.printStackTrace();
                        }
                    }
                }
                else
                {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    title = getResources().getString(R.string.dialog_title_location_unknown);
                    message = getResources().getString(R.string.dialog_message_error_no_location);
                    oneButton = true;
                    posButton = getResources().getString(R.string.action_ok);
                    try {
                        alert.show(getSupportFragmentManager(), "NO ADDRESS");
                    } catch (Exception ex){
                        Logger.e(TAG,"Could not display alert.");
                        ex.printStackTrace();
                    }
                }
                // Also reached after the location alert, so the first page shows the panel in both
                // cases.
                if(offset == 0) {
                    containerCallFailed.setVisibility(View.VISIBLE);
                    noContentText.setText(getResources().getString(R.string.no_content));
                }
            }
        }
        catch (Exception e)
        {
            // Catches any other failure while parsing, including one thrown by the UI updates
            // above.
            Logger.e(TAG, "Parsing problem.", e);
            if(LocationUpdateManager.isCurrentLocationValid() && !TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
                if (offset == 0)
                {
                    containerCallFailed.setVisibility(View.VISIBLE);
                    noContentText.setText(getResources().getString(R.string.no_content));
                }
                else
                {
                    // Shown once per screen instance; later parse failures on further pages are
                    // only logged.
                    if (!haveShownThisMessage){
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        title = getResources().getString(R.string.dialog_title_error);
                        oneButton = true;
                        posButton = getResources().getString(R.string.action_ok);
                        message = getResources().getString(R.string.dialog_message_parsing_error);
                        haveShownThisMessage = true;

                        // The same removal of the trailing placeholder as on the success path,
                        // guarded against an empty list.
                        if (!SERVICE_PROVIDERS_FNM.isEmpty()) {
                            SERVICE_PROVIDERS_FNM.remove(SERVICE_PROVIDERS_FNM.size() - 1);
                        }
                        try {
                            // The SERVER ERROR tag is what onDialogNeutral checks before it
                            // retries the operation in callFailed.
                            alert.show(getSupportFragmentManager(), "SERVER ERROR");
                        } catch (Exception ex) {
                            Logger.e(TAG, "Could not display alert.");
                            ex.printStackTrace();
                        }
                    }
                }
            }else {
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                title = getResources().getString(R.string.dialog_title_location_unknown);
                message = getResources().getString(R.string.dialog_message_error_no_location);
                oneButton = true;
                posButton = getResources().getString(R.string.action_ok);
                try {
                    alert.show(getSupportFragmentManager(), "NO ADDRESS");
                } catch (Exception ex){
                    Logger.e(TAG,"Could not display alert.");
                    ex.printStackTrace();
                }
            }
            if(offset == 0) {
                containerCallFailed.setVisibility(View.VISIBLE);
                noContentText.setText(getResources().getString(R.string.no_content));
            }
        }
    }

    /**
     * Dismisses the dialog; only one tagged NO GPS also opens the system location settings first.
     */
    @Override
    public void onDialogPositive(DialogFragment dialog)
    {
        Logger.d(TAG, "Got positive in ServiceProviderActivity from " + dialog.getTag());

        if (dialog.getTag().equalsIgnoreCase("NO GPS"))
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

        try
        {
            // Exceptions from dismissing are swallowed so that a failed dismiss does not propagate
            // out of the callback.
            dialog.dismiss();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog)
    {
        try
        {
            dialog.dismiss();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The neutral button of the SERVER ERROR dialog retries the operation recorded in callFailed
     * at the current offset and count, setting the searching flags to match it; dialogs with other
     * tags are only dismissed. Because lookingForMore is cleared, the retried answer replaces the
     * list instead of being appended to it.
     */
    @Override
    public void onDialogNeutral(DialogFragment dialog)
    {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());

        if (dialog.getTag().equalsIgnoreCase("SERVER ERROR"))
        {
            lookingForMore = false;
            if (callFailed.equalsIgnoreCase("get_fnm_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = false;
                ServiceCalls.getFnmServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                        .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                        .getCurrentLocation().getLongitude(), FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count,
                        this);
            }
            else if (callFailed.equalsIgnoreCase("get_fnm_dynamic_button_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = false;
                ServiceCalls.getFnmDynamicButtonServiceProvidersWithProgress(fragmentManager, this,
                        LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager
                                .getInstance().getCurrentLocation().getLongitude(),
                        FindNearMeFragment.fnm_dynamic_button_id, offset, count, this);
            }
            else if (callFailed.equalsIgnoreCase("search_fnm_dynamic_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = true;

                ServiceCalls.searchFnmDynamicServiceProvidersWithProgress(fragmentManager, this,
                        LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager
                                .getInstance().getCurrentLocation().getLongitude(),
                        FindNearMeFragment.fnm_dynamic_button_id, offset, count,
                        searchInputBox.getText().toString(), this);
            }
            else if (callFailed.equalsIgnoreCase("search_fnm_service_providers"))
            {
                // A plain search is repeated only if the box still has text, otherwise the
                // no-search-terms alert is shown; the dynamic search branch above repeats even
                // with an empty box.
                if (!searchInputBox.getText().toString().isEmpty())
                {
                    searchingForFnmServiceProviders = true;
                    searchingForFnmDynamicServiceProviders = false;

                    ServiceCalls.searchFnmServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                            .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                            .getCurrentLocation().getLongitude(), FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count,
                            searchInputBox.getText().toString(), this);
                }
                else
                {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    title = getResources().getString(R.string.dialog_title_no_search_terms);
                    message = getResources().getString(R.string.dialog_message_no_search_terms);
                    oneButton = true;
                    posButton = getResources().getString(R.string.action_ok);
                    try {
                        alert.show(fragmentManager, "NO SEARCH TERMS");
                    }catch (Exception ex){
                        Logger.e(TAG,"Could not display alert.",ex);
                    }
                }
            }
        }

        try
        {
            dialog.dismiss();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog)
    {

    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog)
    {
        return false;
    }

    /**
     * Returns oneButton, which every alert path in this class sets to true before showing its
     * dialog.
     */
    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog)
    {
        return oneButton;
    }

    /**
     * No dismiss listener or cancel listener is supplied to the dialogs.
     */
    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog)
    {
        return null;
    }

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog)
    {
        return null;
    }

    @Override
    public String onDialogMessageSet(DialogFragment dialog)
    {
        return message;
    }

    @Override
    public String onDialogTitleSet(DialogFragment dialog)
    {
        return title;
    }

    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog)
    {
        return posButton;
    }

    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog)
    {
        return negButton;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.iv_button_fnm_search:
            startSearching();
            break;
        // Try Again restarts from the first page (offset 0, count 20) and repeats the request
        // named by callFailed, using the progress variant of each call; the answer replaces the
        // list because lookingForMore is cleared.
        case R.id.rl_button_try_again:
            lookingForMore = false;
            offset = 0;
            count = 20;

            if (callFailed.equalsIgnoreCase("get_fnm_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = false;
                ServiceCalls.getFnmServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                        .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                        .getCurrentLocation().getLongitude(), FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count,
                        this);
            }
            else if (callFailed.equalsIgnoreCase("get_fnm_dynamic_button_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = false;
                ServiceCalls.getFnmDynamicButtonServiceProvidersWithProgress(fragmentManager, this,
                        LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager
                                .getInstance().getCurrentLocation().getLongitude(),
                        FindNearMeFragment.fnm_dynamic_button_id, offset, count, this);
            }
            else if (callFailed.equalsIgnoreCase("search_fnm_dynamic_service_providers"))
            {
                searchingForFnmServiceProviders = false;
                searchingForFnmDynamicServiceProviders = true;
                ServiceCalls.searchFnmDynamicServiceProvidersWithProgress(fragmentManager, this,
                        LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager
                                .getInstance().getCurrentLocation().getLongitude(),
                        FindNearMeFragment.fnm_dynamic_button_id, offset, count,
                        searchInputBox.getText().toString(), this);
            }
            else if (callFailed.equalsIgnoreCase("search_fnm_service_providers"))
            {
                if (!searchInputBox.getText().toString().isEmpty())
                {
                    searchingForFnmServiceProviders = true;
                    searchingForFnmDynamicServiceProviders = false;

                    ServiceCalls.searchFnmServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                            .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                            .getCurrentLocation().getLongitude(), FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count,
                            searchInputBox.getText().toString(), this);
                }
                else
                {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    title = getResources().getString(R.string.dialog_title_no_search_terms);
                    message = getResources().getString(R.string.dialog_message_no_search_terms);
                    oneButton = true;
                    posButton = getResources().getString(R.string.action_ok);
                    try {
                        alert.show(fragmentManager, "NO SEARCH TERMS");
                    }catch (Exception ex){
                        Logger.e(TAG,"Could not display alert.",ex);
                    }
                }
            }
            break;
        // Clears focus from the search box and hides the keyboard before returning
        // RESULT_CANCELED.
        case R.id.ll_navigation_back:
            searchInputBox.setFocusableInTouchMode(true);
            searchInputBox.clearFocus();
            searchInputBox.setCursorVisible(false);
            ivSearchButton.requestFocus();
            hideKeyboard();

            setResult(RESULT_CANCELED, new Intent());
            finish();
            break;
        case R.id.input_fnm_search_terms:
            searchInputBox.setFocusableInTouchMode(true);
            searchInputBox.setCursorVisible(true);
            searchInputBox.requestFocus();
            showKeyboard();
            break;
        }
    }

    /**
     * The first tap reveals and focuses the search box in place of the header. Later taps run a
     * search if there is text, or otherwise collapse the box again. A search starts from the first
     * page, as Try Again does.
     */
    private void startSearching()
    {
        // Any action from here starts a new list rather than loading another page.
        lookingForMore = false;

        if (searchInputBox.getVisibility() == View.GONE)
        {
            searchInputBox.setVisibility(View.VISIBLE);
            searchInputBox.setFocusableInTouchMode(true);
            searchInputBox.setCursorVisible(true);
            searchInputBox.requestFocus();
            showKeyboard();

            headerTitle.setVisibility(View.GONE);
            headerLine.setVisibility(View.GONE);
        }
        else
        {
            if (!searchInputBox.getText().toString().isEmpty())
            {
                Logger.d(TAG, "Search -> for " + searchInputBox.getText().toString());

                searchInputBox.setFocusableInTouchMode(true);
                searchInputBox.clearFocus();
                searchInputBox.setCursorVisible(false);
                ivSearchButton.requestFocus();
                hideKeyboard();
                // Resets paging so the first page of results replaces the current list and
                // onScroll can page through the results again.
                offset = 0;
                endOfListReached = false;

                // The search endpoint follows the same dynamic-or-category choice as the initial
                // load, and the matching flag makes onScroll keep searching for later pages.
                if (FindNearMeFragment.fnm_dynamic_event)
                {
                    searchingForFnmServiceProviders = false;
                    searchingForFnmDynamicServiceProviders = true;

                    ServiceCalls.searchFnmDynamicServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                            .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                            .getCurrentLocation().getLongitude(), FindNearMeFragment.fnm_dynamic_button_id, offset, count,
                            searchInputBox.getText().toString(), this);
                }
                else
                {
                    searchingForFnmServiceProviders = true;
                    searchingForFnmDynamicServiceProviders = false;

                    ServiceCalls.searchFnmServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                            .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                            .getCurrentLocation().getLongitude(), FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count,
                            searchInputBox.getText().toString(), this);
                }
            }
            else
            {
                // An empty box collapses back to the header without sending a request.
                searchInputBox.setFocusableInTouchMode(true);
                searchInputBox.clearFocus();
                searchInputBox.setCursorVisible(false);
                ivSearchButton.requestFocus();
                hideKeyboard();
                searchInputBox.setVisibility(View.GONE);

                headerTitle.setVisibility(View.VISIBLE);
                headerLine.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showKeyboard()
    {
        // SHOW_IMPLICIT asks the input method to open for the search box; the callers request
        // focus on the box first.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInputBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Takes the id the adapter gives for the tapped position and scans SERVICE_PROVIDERS_FNM for
     * rows with that id, skipping the Loading... placeholder. A row with is_webview 0 opens the
     * detail screen with its fields as extras; any other is_webview value opens a web view whose
     * URL carries a JSON request built from location, user and address data.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        entity = "";

        SERVICE_PROVIDER_ID = (int) adapterFNMServiceProviderList.getItemId(position);

        for (HashMap<String, Object> map : SERVICE_PROVIDERS_FNM)
        {
            //Make sure progress loader cannot be clicked
            if(!String.valueOf(map.get("name")).equalsIgnoreCase("Loading...")) {
                int id1 = ServiceParser.castObjectToInteger(map.get("id"));

                if (SERVICE_PROVIDER_ID == id1) {
                    if (ServiceParser.castObjectToInteger(map.get("is_webview")) == 0) {
                        String name = "";
                        String notes = "";
                        String phone = "";
                        double distance = 0.0;
                        String address = "";
                        String pictureUrl = "";
                        String dataSource = "";
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String openingHours = "";
                        String websiteUrl = "";

                        // Each field keeps its default of an empty string or 0.0 when its key is
                        // absent or null, so the detail screen receives no null string extras.
                        if (map.get("name") != null) {
                            name = String.valueOf(map.get("name"));
                        }
                        if (map.get("notes") != null) {
                            notes = String.valueOf(map.get("notes"));
                        }
                        if (map.get("telephone") != null) {
                            phone = String.valueOf(map.get("telephone"));
                        }
                        if (map.get("distance_to_poi") != null) {
                            distance = ServiceParser.castObjectToDouble(map.get("distance_to_poi"));
                        }
                        if (map.get("address") != null) {
                            address = String.valueOf(map.get("address"));
                        }
                        if (map.get("picture_url") != null) {
                            pictureUrl = String.valueOf(map.get("picture_url"));
                        }
                        if (map.get("data_source") != null) {
                            dataSource = String.valueOf(map.get("data_source"));
                        }
                        if (map.get("latitude") != null) {
                            latitude = ServiceParser.castObjectToDouble(map.get("latitude"));
                        }
                        if (map.get("longitude") != null) {
                            longitude = ServiceParser.castObjectToDouble(map.get("longitude"));
                        }
                        if (map.get("operating_hours") != null) {
                            openingHours = String.valueOf(map.get("operating_hours"));
                        }
                        if (map.get("website_url") != null) {
                            websiteUrl = String.valueOf(map.get("website_url"));
                        }

                        Intent detailsIntent = new Intent(FnmServiceProvidersActivity.this, FNMServiceProviderDetailActivity.class);
                        detailsIntent.putExtra("fnmServiceProviderId", id1);
                        detailsIntent.putExtra("name", name);
                        detailsIntent.putExtra("notes", notes);
                        detailsIntent.putExtra("telephone", phone);
                        detailsIntent.putExtra("distance_to_poi", distance);
                        detailsIntent.putExtra("address", address);
                        detailsIntent.putExtra("picture_url", pictureUrl);
                        detailsIntent.putExtra("data_source", dataSource);
                        detailsIntent.putExtra("latitude", latitude);
                        detailsIntent.putExtra("longitude", longitude);
                        detailsIntent.putExtra("operating_hours", openingHours);
                        detailsIntent.putExtra("website_url", websiteUrl);

                        // Started with REQUEST_CODE_SERVICE_PROVIDER_DETAIL so that
                        // onActivityResult can decide whether to reload on return.
                        startActivityForResult(detailsIntent, REQUEST_CODE_SERVICE_PROVIDER_DETAIL);
                    } else {
                        double speed = LocationUpdateManager.getInstance().getCurrentLocation().getSpeed();
                        speed = speed * 3.6;//convert m/s to km/h
                        // Bearing of the current fix in degrees, sent as the course field.
                        float direction = LocationUpdateManager.getInstance().getCurrentLocation().getBearing();

                        HashMap<String, Object> addressComponents = SOS.getAddress();
                        // No address is cached until the first lookup answers; then every part is missing.
                        if (addressComponents == null) addressComponents = new HashMap<>();
                        // JSONObject.quote wraps each value in quotes and escapes it; every part
                        // except formatted_address ends with a comma so the parts join into one
                        // object body.
                        String streetName = "\"street\":" + JSONObject.quote(String.valueOf(addressComponents.get("street"))) + ",";
                        String subLocality = "\"sublocality\":" + JSONObject.quote(String.valueOf(addressComponents.get("sublocality"))) + ",";
                        String locality = "\"locality\":" + JSONObject.quote(String.valueOf(addressComponents.get("locality"))) + ",";
                        String administrativeArea = "\"administrative_area\":" + JSONObject.quote(String.valueOf(addressComponents.get("administrative_area"))) + ",";
                        String country = "\"country\":" + JSONObject.quote(String.valueOf(addressComponents.get("country"))) + ",";
                        String countryCode = "\"country_code\":" + JSONObject.quote(String.valueOf(addressComponents.get("country_code"))) + ",";
                        String postalCode = "\"postal_code\":" + JSONObject.quote(String.valueOf(addressComponents.get("postal_code"))) + ",";
                        String formattedAddress = "\"formatted_address\":" + JSONObject.quote(String.valueOf(addressComponents.get("formatted_address")));

                        // String.valueOf turns a missing webview_url into the text null.
                        String webviewUrl = String.valueOf(map.get("webview_url"));
                        // The request JSON is built by string concatenation, each address part
                        // quoted and escaped as a JSON string, and URL-encoded when appended.
                        // Missing address parts appear as the text "null".
                        String request = "{"
                                + "\"latitude\":\"" + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude()
                                + "\",\"longitude\":\"" + LocationUpdateManager.getInstance().getCurrentLocation().getLongitude()
                                + "\",\"accuracy\":\"" + getAccuracy()
                                + "\",\"datetime\":\"" + getCurrentDeviceTime()
                                + "\",\"speed\":\"" + speed
                                + "\",\"course\":\"" + direction + "\",";

                        // user_id and udid are added as string fields taken from Globals.
                        request += "\"user_id\":\"" + Globals.getInstance().getUserId(this) + "\",\"udid\":\"" + Globals.getInstance().getUDID(this) + "\",";
                        request += "\"address_object\":{" + streetName + subLocality + locality + administrativeArea + country + countryCode + postalCode + formattedAddress + "},";

                        // The request closes with dynamic_button_id or category_id, matching the
                        // mode the list was loaded in. Example ending:
                        // "service_provider_id":"42","category_id":"7"}.
                        request += "\"service_provider_id\":\"" + SERVICE_PROVIDER_ID;
                        if (FindNearMeFragment.fnm_dynamic_event) {
                            request += "\",\"dynamic_button_id\":\"" + FindNearMeFragment.fnm_dynamic_button_id + "\"}";
                        } else {
                            request += "\",\"category_id\":\"" + FindNearMeFragment.FNM_SERVICE_TYPE_ID + "\"}";
                        }
                        // Uri.encode percent-encodes the whole JSON so it travels as one query
                        // parameter value; for example { becomes %7B and a space becomes %20.
                        webviewUrl += "?request=" + Uri.encode(request);

                        Intent webviewIntent = new Intent(FnmServiceProvidersActivity.this, WebviewActivity.class);
                        webviewIntent.putExtra("type", "fnm service provider webview");
                        // If a WebviewActivity is already in this task, FLAG_ACTIVITY_CLEAR_TOP
                        // closes the activities above it instead of stacking a second copy.
                        webviewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        webviewIntent.putExtra("webview_url", webviewUrl);

                        startActivityForResult(webviewIntent, REQUEST_CODE_WEBVIEW_FNM_SERVICE_PROVIDER_DETAILS);
                    }
                }
            }
        }
    }

    /**
     * Formats the device clock in the default time zone and locale as yyyy-MM-dd HH:mm:ss,
     * building a new formatter on each call.
     */
    private String getCurrentDeviceTime(){
        long currentUnixTimestamp = System.currentTimeMillis();
        SimpleDateFormat jj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return jj.format(new Date(currentUnixTimestamp));
    }

    /**
     * Returns -1 when there is no valid fix; otherwise it returns the fix's accuracy in metres
     * rounded to a whole number but kept as a float, so 12.6 becomes 13.0 and is sent as "13.0".
     */
    private float getAccuracy(){
        float accuracy = -1;

        if(LocationUpdateManager.isCurrentLocationValid()){
            accuracy = LocationUpdateManager.getInstance().getCurrentLocation().getAccuracy();
            accuracy = Math.round(accuracy);
        }

        return accuracy;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      // Only a finger-driven scroll enables paging; flings and programmatic scrolls leave
      // userScrolled unchanged.
      if (scrollState == SCROLL_STATE_TOUCH_SCROLL){
        userScrolled = true;
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // Fires when the last rows come into view. Example: with 21 rows and 8 visible, a first
      // visible index of 13 gives 13 >= 21 - 8, so the next page is requested.
      if (userScrolled && !endOfListReached && firstVisibleItem >= (totalItemCount - visibleItemCount) && scrollEnabled)
      {
        // Cleared first so that further onScroll callbacks during this request do nothing; the
        // parser sets it again after merging rows.
        scrollEnabled = false;
          // With count 20, the first further page starts from offset 21 and the next from 42.
          offset += count+1;
          // Tells the parser to append the answer instead of replacing the list.
          lookingForMore = true;

        // The searching flags left by the last request choose between the unfiltered list and a
        // search with the box's current text; the flag assignments inside only restate that
        // choice.
        if (!searchingForFnmServiceProviders && !searchingForFnmDynamicServiceProviders)
        {
          searchingForFnmDynamicServiceProviders = false;
          searchingForFnmServiceProviders = false;
          if (FindNearMeFragment.fnm_dynamic_event)
          {
            ServiceCalls.getFnmDynamicButtonServiceProvidersWithProgress(fragmentManager, this, LocationUpdateManager
                .getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance()
                .getCurrentLocation().getLongitude(), FindNearMeFragment.fnm_dynamic_button_id, offset, count, this);
          }
          else
          {
            ServiceCalls.getFnmServiceProviders(this, LocationUpdateManager.getInstance().getCurrentLocation()
                .getLatitude(), LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(),
                FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count, this);
          }
        }
        else
        {
          if (FindNearMeFragment.fnm_dynamic_event)
          {
            searchingForFnmDynamicServiceProviders = true;
            searchingForFnmServiceProviders = false;

            // Further pages use the variants without a progress dialog; the Loading... row at the
            // end of the list stands in for it.
            ServiceCalls.searchFnmDynamicServiceProviders(this, LocationUpdateManager.getInstance()
                .getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance().getCurrentLocation()
                .getLongitude(), FindNearMeFragment.fnm_dynamic_button_id, offset, count, searchInputBox.getText()
                .toString(), this);
          }
          else
          {
            searchingForFnmDynamicServiceProviders = false;
            searchingForFnmServiceProviders = true;

            ServiceCalls.searchFnmServiceProviders(this, LocationUpdateManager.getInstance().getCurrentLocation()
                .getLatitude(), LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(),
                FindNearMeFragment.FNM_SERVICE_TYPE_ID, offset, count, searchInputBox.getText().toString(), this);
          }
        }
      }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Enter from a hardware key or the Done action runs the same logic as the search button;
        // returning false leaves the event to the default handling.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
        {
            Logger.i(TAG, "Enter pressed");

            startSearching();
        }

        return false;
    }
}
