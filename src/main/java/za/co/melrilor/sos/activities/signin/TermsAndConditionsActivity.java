/*
 * Loads the server's terms page into a WebView and, on Accept, calls ServerHelper.acceptTerms and
 * saves the acceptance date the server returns. The stored sign-in progress decides whether
 * accepting also moves on to EnterDetailsActivity. Every successful path ends with RESULT_OK, and
 * errors keep the screen open with a dialog.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Shows the server's terms page with an Accept button. Started by the sign-in flow after the PIN
 * step, and by MainActivity (announcement bar, "terms" deep link), where it just returns.
 */
public class TermsAndConditionsActivity extends BaseActivity {
    private static final String TAG = "TermsAndConditions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        TextViewPlus headerText = findViewById(R.id.tv_header_text);
        headerText.setText(getString(R.string.header_terms_and_conditions));
        setHeaderColour();
        findViewById(R.id.ll_navigation_back).setOnClickListener(view -> goBack());

        // The same page EnterMobileActivity.showTerms opens, with the default params as "request".
        String url = getString(R.string.URL_API_JSON) + "webview/terms_and_conditions?request=" + ServerCaller.toJSON(SharedPrefsManager.getDefaultRequestParams(this));
        WebView webView = findViewById(R.id.wv_terms);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        findViewById(R.id.button_accept).setOnClickListener(view -> acceptTerms());
    }

    private void acceptTerms() {
        // The loading indicator is hidden again in both callbacks.
        showLoading();
        ServerHelper.acceptTerms(this, response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                onTermsAccepted(response);
            } else {
                String message = ServiceParser.getErrorMessage(response);
                if (TextUtils.isEmpty(message)) {
                    // Used when the reply carries no error text.
                    message = getString(R.string.dialog_message_parsing_error);
                }
                FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error), message, getString(R.string.action_ok));
            }
        }, err -> {
            // The call did not complete, so the communication error is shown.
            hideLoading();
            FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_error_communication), getString(R.string.action_ok));
        });
    }

    private void onTermsAccepted(Map<String, Object> response) {
        Logger.d(TAG, "onTermsAccepted");
        // MainActivity.configureAnnouncement compares this date with terms_updated_at.
        String termsAcceptedAt = response.containsKey("terms_accepted_at") ? (String) response.get("terms_accepted_at") : "";
        SharedPrefsManager.setTermsAcceptedAt(this, termsAcceptedAt);

        // Only the sign-in flow standing at this step goes on; from MainActivity the screen just closes.
        if (SignInStore.getInstance().getProgress(this) == SignInStore.SignInProgress.TERMS_AND_CONDITIONS) {
            // Progress is stored before the next step starts.
            SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.ENTER_DETAILS);
            startActivity(new Intent(this, EnterDetailsActivity.class));
        }
        // The result is set on both paths, so a caller from MainActivity receives RESULT_OK as
        // well.
        setResult(RESULT_OK);
        finish();
    }
}
