/*
 * Lets the signed-in user view and edit their profile through three server calls, all answered by
 * the one parse callback, which dispatches on the service name. get_user_details_options must
 * succeed before get_user_details is asked for, so policyTypeIds is filled before the services in
 * the details reply are filtered against it. The details reply fills the fields, the two country
 * codes, the mobile number and the policies list. saveDetails sends all of these back with the
 * edited text. A failed load stores its service name in callFailed so that try-again repeats just
 * that call, and a successful save closes the screen with RESULT_OK.
 */
package za.co.melrilor.sos.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.countrypicker.CountryPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.tools.Analytics;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.Validation;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Edits the user's profile. Loads the options, then the details, and saves them with
 * update_user_details, as SettingsMyServiceProvidersActivity does; the policies are sent back as
 * they were loaded.
 */
public class SettingsMyDetailsActivity extends BaseActivity implements ServerCaller.ServerResponseCallback,
        View.OnClickListener {

    final String TAG = "MyDetails";

    private View containerCallFailed;
    /**
     * Name of the load call that failed most recently. Until a load fails, it matches neither
     * service name that try-again checks, so that button does nothing.
     */
    private String callFailed = "";

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etRsaId;
    private TextViewPlus tvMobileNumber;
    private TextViewPlus tvHomeCountry;
    private TextViewPlus tvCurrentCountry;
    private CountryPicker countryPicker;

    /** Provider type ids offered by get_user_details_options; policies of other types are dropped, as on the providers screen. */
    private final HashSet<Integer> policyTypeIds = new HashSet<>();
    /**
     * Policies in the shape update_user_details takes. The list is rebuilt from each
     * get_user_details reply, and nothing on this screen edits it.
     */
    private final ArrayList<HashMap<String, Object>> policies = new ArrayList<>();
    /**
     * Shown read-only in tvMobileNumber and sent back as loaded.
     */
    private String mobileNumber;
    /**
     * Set from the details reply or from the picker. It stays null if neither supplies one.
     */
    private String homeCountryCode;
    private String currentCountryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        AnalyticsHelper.getInstance().logEvent(this, Analytics.event_view_my_details, new HashMap<>());

        setContentView(R.layout.activity_settings_my_details);

        TextViewPlus tvTitle = findViewById(R.id.tv_header_text);
        tvTitle.setText(getResources().getString(R.string.header_my_details));
        setHeaderColour();

        containerCallFailed = findViewById(R.id.rl_call_failed);
        // Stays hidden until onLoadFailed shows it.
        containerCallFailed.setVisibility(View.GONE);

        findViewById(R.id.rl_button_try_again).setOnClickListener(this);
        findViewById(R.id.ll_navigation_back).setOnClickListener(this);
        findViewById(R.id.rl_button_save_details).setOnClickListener(this);

        etFirstName = findViewById(R.id.et_first_name);
        etLastName = findViewById(R.id.et_last_name);
        etEmail = findViewById(R.id.et_email);
        etRsaId = findViewById(R.id.et_rsa_id);
        tvMobileNumber = findViewById(R.id.tv_mobile_number);
        tvHomeCountry = findViewById(R.id.tv_home_country);
        tvHomeCountry.setOnClickListener(this);
        tvCurrentCountry = findViewById(R.id.tv_current_country);
        tvCurrentCountry.setOnClickListener(this);

        // Starts the load chain. get_user_details is only requested from the options reply.
        ServiceCalls.getUserDetailsOptionsWithProgress(getSupportFragmentManager(), this, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_button_save_details:
                saveDetails();
                break;
            case R.id.tv_home_country:
            case R.id.tv_current_country:
                // Both country rows share this branch. The flag tells the picker listener which of
                // the two codes to replace.
                pickCountry(view.getId() == R.id.tv_home_country);
                break;
            case R.id.rl_button_try_again:
                // Repeats only the call recorded as failed. A successful options retry then goes
                // on to request the details by itself.
                if (callFailed.equals("get_user_details_options")) {
                    ServiceCalls.getUserDetailsOptionsWithProgress(getSupportFragmentManager(), this, this);
                } else if (callFailed.equals("get_user_details")) {
                    ServiceCalls.getUserDetailsWithProgress(getSupportFragmentManager(), this, this);
                }
                break;
            case R.id.ll_navigation_back:
                onBackPressed();
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back, or by the header arrow that calls this, always reports RESULT_CANCELED.
        // Only parseUpdateUserDetails returns RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void saveDetails() {
        // The non-short-circuit & runs all three checks even after one fails. The RSA id is not
        // checked and may be sent empty.
        boolean isValid = Validation.hasText(etFirstName) & Validation.hasText(etLastName)
                & Validation.isValidEmailAddress(etEmail, false);
        if (!isValid) {
            return;
        }
        // The four text fields go trimmed. The mobile number, policies and country codes go as
        // they were loaded or picked.
        ServiceCalls.updateUserDetailsWithProgress(getSupportFragmentManager(), this,
                etFirstName.getText().toString().trim(),
                etLastName.getText().toString().trim(),
                etEmail.getText().toString().trim(),
                etRsaId.getText().toString().trim(),
                mobileNumber,
                policies,
                homeCountryCode,
                currentCountryCode,
                this);
    }

    private void pickCountry(boolean isHomeCountry) {
        // A fresh picker is made on each tap and kept in the field so that the listener below can
        // dismiss it.
        countryPicker = CountryPicker.newInstance(getString(R.string.dialog_title_select_country));
        // Only the code is kept. The name, dial code and flag passed to the listener are ignored.
        countryPicker.setListener((name, code, dialCode, flagResId) -> {
            if (isHomeCountry) {
                homeCountryCode = code;
            } else {
                currentCountryCode = code;
            }
            showCountries();
            // The code is already stored and shown before the dismiss, so a failed dismiss is only
            // logged.
            try {
                countryPicker.dismiss();
            } catch (Exception e) {
                Logger.e(TAG, "Could not dismiss country picker.", e);
            }
        });
        try {
            // If showing fails, it is logged and both codes stay as they were.
            countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display country picker.", e);
        }
    }

    private void showCountries() {
        // The labels show the raw code, and a null code is shown as empty text.
        tvHomeCountry.setText(homeCountryCode == null ? "" : homeCountryCode);
        tvCurrentCountry.setText(currentCountryCode == null ? "" : currentCountryCode);
    }

    @Override
    public void parse(Context context, String serviceCalled, Map<String, Object> object) {
        switch (serviceCalled) {
            case "get_user_details_options":
                parseGetUserDetailsOptions(object);
                break;
            case "get_user_details":
                parseGetUserDetails(object);
                break;
            case "update_user_details":
                parseUpdateUserDetails(object);
                break;
            default:
        }
    }

    private void parseGetUserDetailsOptions(Map<String, Object> object) {
        try {
            if (ServiceParser.getSuccess(object)) {
                containerCallFailed.setVisibility(View.GONE);
                // policy_providers: [ {"<type>": [ {id, name, type_id, type_name} ]} ]
                for (Map<String, Object> policyProvider : (List<Map<String, Object>>) object.get("policy_providers")) {
                    for (Object options : policyProvider.values()) {
                        for (Map<String, Object> option : (List<Map<String, Object>>) options) {
                            // Type ids are gathered from every group, and the set drops
                            // duplicates. The set is never cleared, so a retried options call adds
                            // to it.
                            policyTypeIds.add(ServiceParser.castObjectToInteger(option.get("type_id")));
                        }
                    }
                }
                ServiceCalls.getUserDetailsWithProgress(getSupportFragmentManager(), this, this);
            } else {
                // The reply's own error text is passed on, and showError falls back to the
                // my-details message if that text is empty.
                onLoadFailed("get_user_details_options", object);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            onLoadFailed("get_user_details_options", null);
        }
    }

    private void parseGetUserDetails(Map<String, Object> object) {
        try {
            if (ServiceParser.getSuccess(object)) {
                containerCallFailed.setVisibility(View.GONE);

                // A missing key gives null, which TextView shows as empty text.
                etFirstName.setText((String) object.get("first_name"));
                etLastName.setText((String) object.get("last_name"));
                etEmail.setText((String) object.get("email"));
                etRsaId.setText((String) object.get("rsa_id"));
                mobileNumber = (String) object.get("mobile_number");
                tvMobileNumber.setText(mobileNumber);
                homeCountryCode = (String) object.get("home_country");
                currentCountryCode = (String) object.get("current_country");
                showCountries();

                // The policies go back unchanged, in the shape SettingsMyServiceProvidersActivity sends.
                policies.clear();
                // The list is cleared before reading, so a reply that lacks services throws here
                // and leaves policies empty. Example: with policyTypeIds {1, 2}, a service with
                // provider_type_id 3 is skipped.
                for (Map<String, Object> service : (List<Map<String, Object>>) object.get("services")) {
                    int providerTypeId = ServiceParser.castObjectToInteger(service.get("provider_type_id"));
                    if (!policyTypeIds.contains(providerTypeId)) {
                        continue;
                    }
                    int providerId = ServiceParser.castObjectToInteger(service.get("provider_id"));
                    HashMap<String, Object> policy = new HashMap<>();
                    policy.put("provider_type_id", providerTypeId);
                    policy.put("provider_id", providerId);
                    // policy_number is turned into text whatever its type is in the reply.
                    policy.put("policy_number", String.valueOf(service.get("policy_number")));
                    // A provider_id of -1 marks a provider that is not in the list. For that case
                    // the reply's provider name goes in custom_provider_name.
                    if (providerId == -1) {
                        policy.put("custom_provider_name", String.valueOf(service.get("provider")));
                    }
                    policies.add(policy);
                }
            } else {
                onLoadFailed("get_user_details", object);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);
            onLoadFailed("get_user_details", null);
        }
    }

    private void parseUpdateUserDetails(Map<String, Object> object) {
        // On failure the screen stays open with the edits still in place.
        if (ServiceParser.getSuccess(object)) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // A null reply is shown as a communication error. Otherwise the reply's message is
            // used, or the updating-details text if that message is empty.
            showError(object == null ? getString(R.string.dialog_message_error_communication) : ServiceParser.getErrorMessage(object),
                    R.string.dialog_message_error_updating_details);
        }
    }

    /** Shows the try-again block for the given service, and the error. A null map means no reply or a bad one. */
    private void onLoadFailed(String service, Map<String, Object> object) {
        containerCallFailed.setVisibility(View.VISIBLE);
        callFailed = service;
        // This overwrites callFailed, so try-again repeats the latest failure.
        showError(ServiceParser.getErrorMessage(object), R.string.dialog_message_error_my_details);
    }

    /**
     * A null or empty message is replaced by the string with the given resource id.
     */
    private void showError(String message, int defaultMessageId) {
        if (TextUtils.isEmpty(message)) {
            message = getString(defaultMessageId);
        }
        FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), getString(R.string.dialog_title_error), message, getString(R.string.action_ok));
    }
}
