/*
 * Shows a server page inside a WebView, picking the endpoint from the "option" extra and building
 * the URL from the default request parameters serialised as JSON. Its WebViewClient shows a
 * loading progress dialog while pages load, hands links accepted by mySOSThirdParty.isValid to an
 * external viewer, and raises alert dialogs on SSL and load errors. Each alert gets its text from
 * the title, message and button fields, which the client sets just before showing it and the
 * dialog callbacks read. The page can talk back through the "Android" JavaScript bridge to close
 * the activity with a result or to keep string values in a map. showingDialog and pageFinished are
 * shared between the client callbacks so that progress dialogs are not stacked.
 */
package za.co.melrilor.sos.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.AppForegroundStateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.mySOSThirdParty;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.ui.TextViewPlus;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener {
    final String TAG="SettingsActivity";
    /**
     * The dialog text fields are rewritten by the WebViewClient before each alert and returned by
     * the onDialog...Set callbacks, so they always describe the most recent alert.
     */
    private String title;
    private String message;
    private boolean oneButton=true;
    private String positiveButton="OK";
    private String negativeButton="CANCEL";
    private boolean cancellable=false;
    private Bundle bundledExtras;
    private RelativeLayout buttonTryAgain;
    private RelativeLayout containerCallFailed;
    private LinearLayout containerWebview;
    private AlertDialogFragment alert;
    /**
     * Assigned when the field is initialised and assigned again in onCreate.
     */
    FragmentManager fragmentManager=getSupportFragmentManager();
    /**
     * The endpoint path: it is appended to the API base URL in getURI and compared in onCreate to
     * choose analytics events and headings.
     */
    private String option=null;
    private String other=null;
    private String callFailed="";
    /**
     * True while a progress dialog started here is on screen; it keeps navigation and resource
     * callbacks from showing a second one.
     */
    private boolean showingDialog = false;
    /**
     * Set true when a load finishes or fails and false when a new navigation begins;
     * onLoadResource only shows progress while it is false.
     */
    private boolean pageFinished = false;
    private TextViewPlus heading;
    /**
     * Saved in onReceivedSslError so that the dialog callbacks can cancel the load once the user
     * responds.
     */
    SslErrorHandler errorHandlerSSL=null;
    private LinearLayout header;
    private GoogleApiClient client;


    Context context;

    /**
     * Replaced each time a progress dialog is shown, so dismissing it affects only the latest one.
     */
    ProgressDialogFragment mProgressDialog;
    JavaScriptInterface jsBridge;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context=this;

        fragmentManager=getSupportFragmentManager();

        // Extras come from the launching intent first, and the saved state is used only when the
        // intent carried none.
        if(this.getIntent()!=null) {
            bundledExtras = this.getIntent().getExtras();
        }
        if((bundledExtras==null)&&(savedInstanceState!=null)) {
            bundledExtras = savedInstanceState;
            Logger.d(TAG, "Retrieved extras from saved instance state.");
        }
        // Without extras there is no option to build a URL from, so the case is recorded as a
        // non-fatal error in Crashlytics and the activity ends; the return keeps the rest of
        // onCreate from running.
        if(bundledExtras==null){
            Throwable e=new Throwable("Settings Activity launched without bundled extras.");
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
            return;
        }

        option=bundledExtras.getString("option");
        // other defaults to an empty string when the extra is absent.
        other=bundledExtras.getString("other","");

        setContentView(R.layout.activity_settings);

        heading = (TextViewPlus) findViewById(R.id.tv_header_text);
        setHeaderColour();

        containerWebview=(LinearLayout)findViewById(R.id.lin_webview_container);
        containerCallFailed=(RelativeLayout)findViewById(R.id.rl_call_failed);
        containerCallFailed.setVisibility(View.GONE);
        buttonTryAgain=(RelativeLayout)findViewById(R.id.rl_button_try_again);
        buttonTryAgain.setOnClickListener(this);

        LinearLayout goBack=(LinearLayout)findViewById(R.id.ll_navigation_back);
        goBack.setOnClickListener(this);

        containerWebview.setVisibility(View.VISIBLE);
        WebView myWebView = (WebView) findViewById(R.id.wv_webview);
        myWebView.setBackgroundResource(R.color.white);
        // JavaScript is enabled so the loaded page can run scripts and reach the bridge added
        // below.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>shouldOverrideUrlLoading");
                // A progress dialog is shown only when none is already showing, so repeated
                // redirects reuse one dialog.
                if(!showingDialog){
                    pageFinished = false;
                    mProgressDialog = new ProgressDialogFragment();
                    mProgressDialog.setDialogType("LOAD");
                    try {mProgressDialog.show(fragmentManager, "LOAD");} catch (Exception e) {Logger.e(TAG, "Could not display alert."); e.printStackTrace();}
                    showingDialog = true;
                }

                // IF THIS IS A LINK TO OPEN OUTSIDE THE APP: OPEN IT WITH AN EXTERNAL VIEWER
                try {
                    Uri uri= Uri.parse(url);
                    // URIs that isValid accepts go to an external viewer; returning true tells the
                    // WebView the app handled the URL, so it does not load it as well.
                    if (mySOSThirdParty.isValid(uri)) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(uri);
                        startActivity(i);
                        return true;
                    }

                }catch(Exception e){
                    // If parsing or the external launch fails, the error is logged and the URL
                    // falls through to load in this WebView.
                    Logger.e(TAG, "shouldOverrideUrlLoading", e, true);
                }


                view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The handler is stored and neither proceed nor cancel is called here, so the load
                // waits until a dialog button cancels it.
                errorHandlerSSL = handler;
                int resid = 0;
                // Maps the primary SSL error to its own message string; any code not listed gets
                // the general invalid-certificate message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        resid = R.string.notification_error_ssl_not_yet_valid;
                        break;
                    case SslError.SSL_EXPIRED:
                        resid = R.string.notification_error_ssl_expired;
                        break;
                    case SslError.SSL_IDMISMATCH:
                        resid = R.string.notification_error_ssl_idmismatch;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        resid = R.string.notification_error_ssl_untrusted;
                        break;
                    case SslError.SSL_DATE_INVALID:
                        resid = R.string.notification_error_ssl_date_invalid;
                        break;
                    case SslError.SSL_INVALID:
                        resid = R.string.notification_error_ssl_invalid;
                        break;
                    default:
                        resid = R.string.notification_error_ssl_cert_invalid;
                        break;
                }

                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                negativeButton = getResources().getString(R.string.action_cancel);
                title = getResources().getString(R.string.dialog_title_ssl_error);
                message = getResources().getString(resid);

                // The "SSL ERROR" tag is what each dialog callback checks before cancelling the
                // stored handler.
                try {alert.show(getSupportFragmentManager(), "SSL ERROR");} catch (Exception e) {Logger.e(TAG, "Could not display alert."); e.printStackTrace();}

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marked finished before dismissing, so later resource loads do not bring the
                // progress dialog back.
                pageFinished = true;
                try {
                    // If no progress dialog was ever shown, the resulting exception is caught and
                    // ignored.
                    mProgressDialog.dismiss();
                    showingDialog = false;
                }catch(Exception e){

                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
               // Resources loaded after the page has finished do not reopen the progress dialog.
               if(!pageFinished){
                   if(!showingDialog){
                       pageFinished = false;
                       mProgressDialog = new ProgressDialogFragment();
                       mProgressDialog.setDialogType("LOAD");
                       try {mProgressDialog.show(fragmentManager, "LOAD");} catch (Exception e) {Logger.e(TAG, "Could not display alert."); e.printStackTrace();}
                       showingDialog = true;
                   }
               }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                           String description, String failingUrl) {
                Logger.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>onReceivedError. code=" + errorCode + ", description: " + description + ", failing url = " + failingUrl);
                try{

                    // The load is treated as finished on error so the progress dialog is closed
                    // and onLoadResource stays quiet.
                    pageFinished = true;
                    if(mProgressDialog!=null) {
                        mProgressDialog.dismiss();
                        showingDialog = false;
                    }
                }catch(Exception e){

                }
                Logger.e("WebView Client", "Error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.d(TAG, "FAILING URL: " + failingUrl);
                // Hides the WebView so the failed page is not shown behind the error alert.
                view.setVisibility(View.INVISIBLE);

                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                // Only the positive label is set here; negativeButton keeps its previous value.
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                title = getResources().getString(R.string.dialog_title_error);
                message = getResources().getString(R.string.dialog_message_error_communication);

                // "WEBVIEW ERROR" has no special branch in the dialog callbacks, so any button
                // only dismisses it.
                try {alert.show(getSupportFragmentManager(), "WEBVIEW ERROR");} catch (Exception e) {Logger.e(TAG, "Could not display alert."); e.printStackTrace();}

            }

        });



        jsBridge=new JavaScriptInterface(this);
        // Exposes the bridge to page scripts under the name "Android"; only its methods marked as
        // JavaScript interfaces can be called.
        myWebView.addJavascriptInterface(jsBridge, "Android");

        // Log the page view as an analytics event.
        if(option.equalsIgnoreCase("webview/emergency_history")){
            HashMap<String,String> params=new HashMap<>();
            AnalyticsHelper.getInstance().logEvent(this, "VIEW_HISTORY", params);
            heading.setText(getResources().getString(R.string.header_mysos_history));
        }
        if(option.equalsIgnoreCase("webview/about_this_app")){
            HashMap<String,String> params=new HashMap<>();
            AnalyticsHelper.getInstance().logEvent(this, "VIEW_ABOUT_MYSOS", params);
            heading.setText(getResources().getString(R.string.header_about_mysos));
        }
        if(option.equalsIgnoreCase("webview/support")){
            HashMap<String,String> params=new HashMap<>();
            AnalyticsHelper.getInstance().logEvent(this, "VIEW_SUPPORT", params);
            heading.setText(getResources().getString(R.string.header_support));
        }
        String url=getURI();
        Logger.v(TAG, "URL is: " + url);
        myWebView.loadUrl(url);

    }

    private String getURI() {
        //start from the default request params
        HashMap<String,Object> params=new HashMap<>(SharedPrefsManager.getDefaultRequestParams(this));
        if(option.equalsIgnoreCase("webview/about_this_app")) {
            // The existing version entry is replaced with the installed versionName; if the
            // package lookup fails, the key is left out.
            params.remove("app_version");
            try {
                params.put("app_version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException nnfe) {
                Logger.e(TAG, ">>> Couldn't find app version name.", nnfe);
            }
        }
        if(option.equalsIgnoreCase("webview/support")){
            // The service provider id is copied from the launch extras and may be null if the
            // extra was not supplied.
            params.put("service_provider_id", bundledExtras.getString("service_provider_id"));
        }
        // For example, option "webview/support" gives the API base URL followed by
        // "webview/support?request=" and then the JSON text of params.
        return getResources().getString(R.string.URL_API_JSON)+
                option+
                "?request="+
                ServerCaller.toJSON(params);
    }


    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        // The foreground state manager is told this screen is no longer visible before the
        // superclass stops it.
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back always returns RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }


    @Override
    public void onDialogPositive(DialogFragment dialog) {
        Logger.d(TAG, "Got positive from " + dialog.getTag());

        if(dialog.getTag().equalsIgnoreCase("NO GPS")){
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        if(dialog.getTag().equalsIgnoreCase("SSL ERROR")){
            // For the SSL alert every button cancels the stored handler, so a page with a
            // certificate error is never loaded.
            errorHandlerSSL.cancel();
        }
        try{
            dialog.dismiss();
        }catch(Exception e){

        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {
        Logger.d(TAG, "Got negative from " + dialog.getTag());
        if(dialog.getTag().equalsIgnoreCase("SSL ERROR")){
            errorHandlerSSL.cancel();
        }
        try{
            dialog.dismiss();
        }catch(Exception e){

        }

    }

    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());
        if(dialog.getTag().equalsIgnoreCase("SSL ERROR")){
            errorHandlerSSL.cancel();
        }
        try{
            dialog.dismiss();
        }catch(Exception e){

        }
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        // True for the alerts shown here, since the WebViewClient sets oneButton before each one.
        return oneButton;
    }

    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;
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

    @Override
    public void onDialogBackButton(DialogFragment dialog) {

    }

    @Override
    public void onClick(View v) {
        // Only the back navigation control is handled; other ids fall through with no action.
        switch(v.getId()) {
            case R.id.ll_navigation_back:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            default:
                break;
        }
    }

    public class JavaScriptInterface{
        Context mContext;
        /**
         * Key-value strings the page stores through setBlob and reads through getBlob; they are
         * held in memory for the life of this activity.
         */
        HashMap<String,String> blob;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
            blob=new HashMap<String, String>();
        }

        @android.webkit.JavascriptInterface
        public void showToast(String toast) {
        }

        @android.webkit.JavascriptInterface
        public void dismiss(int success) {

            // Only 1 counts as success; any other value finishes the activity with
            // RESULT_CANCELED.
            if(success==1) {
                setResult(RESULT_OK);
            }else {
                setResult(RESULT_CANCELED, new Intent());
            }
            finish();
        }

        @android.webkit.JavascriptInterface
        public String getBlob(String key) {
            String obj = blob.get(key);
            // A missing key yields an empty string instead of null, so the page always receives a
            // string.
            if(obj!=null){
                return obj;
            }
            return "";
        }

        @android.webkit.JavascriptInterface
        public void setBlob(String key, String value) {
            // Putting an existing key replaces its earlier value.
            blob.put(key,value);
        }
    }
}
