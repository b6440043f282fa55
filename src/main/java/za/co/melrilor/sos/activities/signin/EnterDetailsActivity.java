/*
 * Collects the user's first name, last name and e-mail during sign-in and sends them with
 * ServerHelper.updateDetails. On success it sets the stored sign-in progress to
 * WHY_EMERGENCY_CONTACTS and moves to that screen. A refused reply or a transport error keeps the
 * user here with an error dialog.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import org.json.JSONObject;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.Validation;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Sign-in step for the user's name and e-mail, prefilled from the Facebook profile when there is
 * one.
 */
public class EnterDetailsActivity extends BaseActivity {
    private static final String TAG = "EnterDetailsActivity";

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_details);

        TextViewPlus headerText = findViewById(R.id.tv_header_text);
        headerText.setText(getString(R.string.header_my_details));
        setHeaderColour();
        // Back goes through BaseActivity.goBack, not onBackPressed.
        findViewById(R.id.ll_navigation_back).setOnClickListener(view -> goBack());

        firstNameField = findViewById(R.id.et_first_name);
        lastNameField = findViewById(R.id.et_last_name);
        emailField = findViewById(R.id.et_email);

        // Fields missing from the Facebook details (or no Facebook sign-in) stay empty.
        JSONObject facebookDetails = SignInStore.getInstance().getFacebookDetails(this);
        firstNameField.setText(facebookDetails.optString("first_name"));
        lastNameField.setText(facebookDetails.optString("last_name"));
        emailField.setText(facebookDetails.optString("email"));

        findViewById(R.id.button_continue).setOnClickListener(view -> submitDetails());
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden each time the screen pauses, which includes when the next step
        // opens over it.
        hideKeyboard();
        super.onPause();
    }

    private void submitDetails() {
        // Non-short-circuit, so every field shows its error at once.
        boolean isValid = Validation.hasText(firstNameField) & Validation.hasText(lastNameField)
                & Validation.isValidEmailAddress(emailField, false);
        if (!isValid) {
            return;
        }

        // The loading indicator is hidden again in both the reply and the error callback.
        showLoading();
        // Arguments go in the order e-mail, first name, last name, which is not the order of the
        // fields on screen.
        ServerHelper.updateDetails(this, emailField.getText().toString().trim(), firstNameField.getText().toString().trim(),
                lastNameField.getText().toString().trim(), response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                onDetailsUpdated();
            } else {
                String message = ServiceParser.getErrorMessage(response);
                if (TextUtils.isEmpty(message)) {
                    // Used when the reply carries no error text of its own.
                    message = getString(R.string.dialog_message_error_updating_details);
                }
                FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error), message, getString(R.string.action_ok));
            }
        }, err -> {
            hideLoading();
            FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error),
                    getString(R.string.dialog_message_error_communication), getString(R.string.action_ok));
        });
    }

    private void onDetailsUpdated() {
        Logger.d(TAG, "onDetailsUpdated");
        // Progress is stored before the next screen starts. finish then takes this step off the
        // back stack.
        SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.WHY_EMERGENCY_CONTACTS);
        startActivity(new Intent(this, WhyEmergencyContactsActivity.class));
        finish();
    }
}
