/*
 * Checks the SMS PIN with ServerHelper.verifyMobile, using the user id and mobile number kept in
 * SignInStore. On success it copies the session into Globals, sets progress to
 * TERMS_AND_CONDITIONS and opens the terms screen. A resend is allowed only after RESEND_DELAY
 * since the last send time stored in SignInStore. Each successful resend stores a new time, which
 * restarts the wait. Each verify reply is logged to analytics as a mobile login that either passed
 * or failed.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Sign-in step after EnterMobileActivity: the user types the 4-digit PIN sent by SMS. A new PIN
 * can be asked for once RESEND_DELAY has passed since the last one was sent.
 */
public class VerifyMobileActivity extends BaseActivity {
    private static final String TAG = "VerifyMobileActivity";

    /**
     * Sixty thousand milliseconds, that is one minute.
     */
    private static final long RESEND_DELAY = 60 * 1000;

    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        TextViewPlus headerText = findViewById(R.id.tv_header_text);
        headerText.setText(getString(R.string.header_device_verification));
        setHeaderColour();
        findViewById(R.id.ll_navigation_back).setOnClickListener(view -> goBack());

        TextViewPlus infoText = findViewById(R.id.tv_verify_info);
        // The formatted number from SignInStore is put into the info text.
        infoText.setText(getString(R.string.text_verify_mobile, SignInStore.getInstance().getFormattedMobileNumber(this)));

        pinField = findViewById(R.id.et_pin);
        findViewById(R.id.button_verify).setOnClickListener(view -> verify());
        findViewById(R.id.button_resend_pin).setOnClickListener(view -> resendPin());
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
    }

    private void verify() {
        String pin = pinField.getText().toString().trim();
        // Checked before any call is made: after trimming, the PIN must be exactly four digits.
        // "0123" passes, while "123" and "12a4" are rejected.
        if (pin.length() != 4 || !TextUtils.isDigitsOnly(pin)) {
            pinField.setError(getString(R.string.error_invalid_pin));
            return;
        }

        showLoading();
        ServerHelper.verifyMobile(this, SignInStore.getInstance().getUserId(this), SignInStore.getInstance().getMobileNumber(this), pin, response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                AnalyticsHelper.getInstance().logLogin(this, "Mobile", true);
                onVerified(response);
            } else {
                AnalyticsHelper.getInstance().logLogin(this, "Mobile", false);
                showError(ServiceParser.getErrorMessage(response));
            }
        }, err -> {
            hideLoading();
            showError(getString(R.string.dialog_message_error_communication));
        });
    }

    private void resendPin() {
        // Milliseconds since the stored time of the last send.
        long waited = System.currentTimeMillis() - SignInStore.getInstance().getTimeVerificationSent(this);
        if (waited < RESEND_DELAY) {
            FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_notice),
                    getString(R.string.dialog_message_resend_pin_wait, (int) ((RESEND_DELAY - waited) / 1000) + 1), getString(R.string.action_ok));
            return;
        }

        showLoading();
        ServerHelper.resendPin(this, SignInStore.getInstance().getUserId(this), SignInStore.getInstance().getMobileNumber(this), response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                // The send time is updated only when the resend succeeds, so a failed resend does
                // not restart the wait.
                SignInStore.getInstance().setTimeVerificationSent(this, System.currentTimeMillis());
                FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_notice),
                        getString(R.string.dialog_message_pin_resent), getString(R.string.action_ok));
            } else {
                showError(ServiceParser.getErrorMessage(response));
            }
        }, err -> {
            hideLoading();
            showError(getString(R.string.dialog_message_error_communication));
        });
    }

    private void onVerified(Map<String, Object> response) {
        Logger.d(TAG, "onVerified");
        // As EnterMobileActivity.onFacebookVerified: the session reaches Globals before the next step.
        Globals.getInstance().setUserId(this, ServiceParser.castObjectToLong(response.get("user_id")));
        Globals.getInstance().setAccessToken(this, (String) response.get("access_token"));
        // The number comes from SignInStore, not from the reply.
        Globals.getInstance().setMobileNumber(this, SignInStore.getInstance().getMobileNumber(this));

        SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.TERMS_AND_CONDITIONS);
        startActivity(new Intent(this, TermsAndConditionsActivity.class));
        finish();
    }

    /**
     * A null or empty message is replaced by the parsing-error text.
     */
    private void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_parsing_error);
        }
        FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error), message, getString(R.string.action_ok));
    }
}
