package za.co.melrilor.sos.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;
import za.co.melrilor.sos.ui.picker.Generic;
import za.co.melrilor.sos.ui.picker.GenericPicker;
import za.co.melrilor.sos.ui.picker.GenericPickerListener;

public class SettingsMyServiceProvidersActivity extends BaseActivity implements GenericPickerListener,
        ServerCaller.ServerResponseCallback,
        View.OnClickListener, AlertDialogFragment.AlertDialogListener {

    Context context;
    final String TAG = "MyServiceProviders";

    private boolean oneButton = true;
    private String positiveButton = "OK";
    private String negativeButton = "CANCEL";
    private AlertDialogFragment alert;
    FragmentManager fragmentManager = getSupportFragmentManager();
    private String callFailed = "";
    private String message;
    private String title;
    private RelativeLayout containerCallFailed;

    private ArrayList<HashMap<String, Object>> policyProvidersUsable = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> policies = new ArrayList<>();
    private String firstName;
    private String lastName;
    private String email;
    private String mobileNumber;
    private String rsaId;
    private String currentCountryCode;
    private String homeCountryCode;

    private LinearLayout containerPolicyPickers;
    private ArrayList<LinearLayout> arrayOfPickerItems = new ArrayList<>();
    private GenericPicker picker;
    private int tappedPolicyPickerTypeId;
    private ArrayList<EditText> arrayOfPolicyNumberBoxes = new ArrayList<>();
    private ArrayList<EditText> arrayOfOtherBoxes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // analytics
        final HashMap<String, String> params = new HashMap<>();
        final AnalyticsHelper helper = AnalyticsHelper.getInstance();
        helper.logEvent(this, "VIEW_MY_SERVICE_PROVIDERS", params);

        context = this;
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_settings_my_service_providers);

        // build toolbar
        final TextViewPlus tvTitle = findViewById(R.id.tv_header_text);
        tvTitle.setText(getResources().getString(R.string.header_my_service_providers));

        // set the header colour
        setHeaderColour();

        // containers
        containerCallFailed = findViewById(R.id.rl_call_failed);
        containerCallFailed.setVisibility(View.GONE);

        // buttons
        findViewById(R.id.rl_button_try_again).setOnClickListener(this);
        findViewById(R.id.ll_navigation_back).setOnClickListener(this);
        findViewById(R.id.rl_button_save_policy_details).setOnClickListener(this);

        containerPolicyPickers = findViewById(R.id.lin_container_policy_pickers);

        // call get user details options when this screen first loads.
        // After that is complete we call getUserDetails.
        ServiceCalls.getUserDetailsOptionsWithProgress(fragmentManager, this, this);
    }

    @Override
    public void onDialogPositive(DialogFragment dialog) {
        Logger.d(TAG, "Got positive from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.e("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {
        Logger.d(TAG, "Got negative from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.e("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.e("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        return oneButton;
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog) {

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

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof EditText) {
            removeFocus(view);
            ((EditText) view).setCursorVisible(true);
            view.setFocusableInTouchMode(true);
        } else {
            removeFocus(view);

            // check where they tapped
            for (HashMap<String, Object> entry : policyProvidersUsable) {
                // if we tapped a picker item
                int providerTypeId = ServiceParser.castObjectToInteger(entry.get("provider_type_id"));
                // Picker parents, policy number boxes and Other boxes all take the provider type
                // id as their view id. A tap on an EditText is handled by the branch above, so
                // this match only fires for the picker parent.
                if (view.getId() == providerTypeId) {
                    // what we clicked on
                    String title = String.valueOf(entry.get("label"));
                    // the options
                    ArrayList<HashMap<String, Object>> options = (ArrayList<HashMap<String, Object>>) entry.get("options");
                    // the policy type id
                    tappedPolicyPickerTypeId = providerTypeId;
                    Logger.d(TAG, "Policies -> tapped on " + title);
                    // launch a picker
                    launchPolicyPicker(title, options);
                }
            }

            // Layout button ids are checked after the provider loop. A provider type id that
            // happened to equal one of these resource ids would trigger both actions.
            switch (view.getId()) {
                case R.id.rl_button_save_policy_details:
                    // Update user details

                    // add the typed policy numbers to the policies arrays
                    for (HashMap<String, Object> policy : policies) {
                        // Policy number boxes are paired with policies by view id, which equals
                        // provider_type_id. A box whose policy is not in policies is ignored, and
                        // a hidden box (None) still writes its empty text.
                        for (EditText policyNumberBox : arrayOfPolicyNumberBoxes) {
                            if (policyNumberBox.getId() == ServiceParser.castObjectToInteger(policy.get("provider_type_id"))) {
                                policy.put("policy_number", policyNumberBox.getText().toString());
                            }
                        }
                    }

                    // Check that there are no blanks if "Other" was selected
                    // Match fields together using parent view id.
                    int blanks = 0;
                    int matchedBoxes = 0;
                    for (HashMap<String, Object> policy : policies) {
                        // look through boxes and find the box we're currently working on
                        for (EditText otherBox : arrayOfOtherBoxes) {
                            // Now we have found our box
                            if (otherBox.getId() == ServiceParser.castObjectToInteger(policy.get("provider_type_id"))) {
                                matchedBoxes++;
                                // Now we have the the picker that we're working on.

                                // clear any errors if present
                                otherBox.setError(null);

                                // if it is hidden, remove custom key from policy
                                if (otherBox.getVisibility() == View.GONE) {
                                    // A hidden Other box means Other is not selected, so the box
                                    // counts as valid and any custom name left over from earlier
                                    // is removed.
                                    blanks++; // no error.
                                    policy.remove("custom_provider_name"); // remove this key
                                } else {
                                    if (!otherBox.getText().toString().isEmpty()) {
                                        blanks++; // no error, add it to the count.
                                        // add custom text to policy object
                                        policy.put("custom_provider_name", otherBox.getText().toString());
                                    } else {
                                        // An empty visible Other box is not counted, so the size
                                        // check below fails and nothing is submitted. The user
                                        // sees the error on the field.
                                        otherBox.setError("This is required.");
                                    }
                                }
                            }
                        }
                    }

                    // if we have no blanks it's ok to submit
                    if (blanks == matchedBoxes) {
                        ServiceCalls.updateUserDetailsWithProgress(
                                fragmentManager,
                                this,
                                firstName,
                                lastName,
                                email,
                                rsaId,
                                mobileNumber,
                                policies,
                                homeCountryCode,
                                currentCountryCode,
                                this
                        );
                    }
                    break;
                case R.id.rl_button_try_again:
                    // Re-run whichever call failed last.
                    switch (callFailed) {
                        case "get_user_details_options":
                            policyProvidersUsable.clear();
                            ServiceCalls.getUserDetailsOptionsWithProgress(fragmentManager, this, this);
                            break;
                        case "get_user_details":
                            ServiceCalls.getUserDetailsWithProgress(fragmentManager, this, this);
                            break;
                        default:
                            // nothing
                    }
                    break;
                case R.id.ll_navigation_back:
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    break;
                default:
                    // unhandled
            }
        }
    }

    /**
     * This hides the cursor on every box except the tapped one. Since the number box and the Other
     * box of one provider share that view id, both keep their cursors.
     */
    private void removeFocus(View currentView) {
        for (EditText policyNumberBox : arrayOfPolicyNumberBoxes) {
            if (currentView.getId() == policyNumberBox.getId()) {
                // do nothing
            } else {
                // deselect this input box
                policyNumberBox.setCursorVisible(false);
            }
        }

        for (EditText otherBox : arrayOfOtherBoxes) {
            if (currentView.getId() == otherBox.getId()) {
                // do nothing
            } else {
                // deselect this input box
                otherBox.setCursorVisible(false);
            }
        }
    }

    @Override
    public void parse(Context context, String serviceCalled, Map<String, Object> object) {
        if (serviceCalled.equals("get_user_details")) {
            parseGetUserDetails(object);
        }
        if (serviceCalled.equals("update_user_details")) {
            parseUpdateUserDetails(object);
        }
        if (serviceCalled.equals("get_user_details_options")) {
            parseGetUserDetailsOptions(object);
        }
    }

    /**
     * This fills policyProvidersUsable, one entry per key of each provider map. It must run before
     * parseGetUserDetails, which matches services against these entries and then builds the
     * pickers.
     */
    public void parseGetUserDetailsOptions(Map<String, Object> object) {
        try {
            // First we need to know whether the services call was successful
            boolean success = ServiceParser.getSuccess(object);
            if (success) {
                // service call was successful
                Logger.v(TAG, "API call successful.");

                containerCallFailed.setVisibility(View.GONE);

                // Here we get available policy providers

                // type_id in the get_user_details_options response is analogous to provider_type_id in the user_details response
                // key is the policy type
                // value is the options

                ArrayList<HashMap> policyProviders = (ArrayList<HashMap>) object.get("policy_providers");
                // Each provider map is expected to hold a type key mapped to its list of options.
                // The option lists are changed in place by the additions below.
                for (HashMap policyProvider : policyProviders) {
                    for (Object keyInterface : policyProvider.keySet()) {
                        String key = String.valueOf(keyInterface);
                        ArrayList<HashMap<String, Object>> options = (ArrayList<HashMap<String, Object>>) policyProvider.get(key);

                        // create a "None" and an "Other" option
                        HashMap<String, Object> none = new HashMap<>();
                        none.put("id", 0);
                        none.put("name", "None");
                        none.put("provider_type_id", 0);
                        none.put("type_name", "None");
                        // add None to the end of the list
                        options.add(none);

                        HashMap<String, Object> other = new HashMap<>();
                        other.put("id", -1);
                        other.put("name", "Other");
                        other.put("provider_type_id", -1);
                        other.put("type_name", "Other");
                        options.add(other);

                        // title for the picker
                        String label = String.valueOf(options.get(0).get("type_name"));

                        // get the first type_id here
                        int firstTypeId = ServiceParser.castObjectToInteger(options.get(0).get("type_id"));

                        // add all of the above keys to the main policy array
                        HashMap<String, Object> policyProviderUsable = new HashMap<>();
                        policyProviderUsable.put("provider_type_id", firstTypeId);
                        policyProviderUsable.put("label", label);
                        policyProviderUsable.put("options", options);

                        // now finally put the above in policyProvidersUsable
                        policyProvidersUsable.add(policyProviderUsable);
                    }
                }

                // Now we need to get the user's details
                ServiceCalls.getUserDetailsWithProgress(fragmentManager, this, this);
            } else {
                int errorCode = ServiceParser.getErrorCode(object);
                message = ServiceParser.getErrorMessage(object);
                Logger.v(TAG, "API call failed: " + String.valueOf(errorCode) + " - " + message);

                // For error 902, the validation errors, one per line, replace the server message
                // shown in the dialog.
                if (errorCode == 902) {
                    // We looped through the errors and built a string to output to the user here
                    String errorText = TextUtils.join("\n", ServiceParser.getValidationErrors(object));
                    Logger.v(TAG, "Form validation errors: " + errorText);
                    message = errorText;
                }

                // Show failed screen
                containerCallFailed.setVisibility(View.VISIBLE);
                callFailed = "get_user_details_options";

                // Build the dialog
                title = getResources().getString(R.string.dialog_title_error);
                // The dialog reads these fields back through the onDialog*Set callbacks, so they
                // must be set before show.
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                // show the dialog
                try {
                    alert.show(getSupportFragmentManager(), "POLICY TYPES ERROR");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);

            // Give the user something useful
            // Call failed
            containerCallFailed.setVisibility(View.VISIBLE);
            callFailed = "get_user_details_options";

            // Create the alert dialog
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);
            // Build the dialog
            message = getResources().getString(R.string.dialog_message_error_my_service_providers);
            title = getResources().getString(R.string.dialog_title_error);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            // show the dialog
            try {
                alert.show(getSupportFragmentManager(), "POLICY TYPES PARSE ERROR");
            } catch (Exception er) {
                Logger.e(TAG, "Could not display alert.");
                er.printStackTrace();
            }
        }
    }

    /**
     * This builds one picker block per provider type. It must run only once per load, because the
     * box and picker lists are appended to and never cleared.
     */
    private void buildPolicyPickers() {
        int padding = (int) getResources().getDimension(R.dimen.padding_small);
        int paddingBig = (int) getResources().getDimension(R.dimen.padding_medium);
        int margin = (int) getResources().getDimension(R.dimen.margin_small);
        int marginBig = (int) getResources().getDimension(R.dimen.margin_medium);

        LinearLayout.LayoutParams params;

        // Build a picker for each item in policyProvidersUsable
        for (HashMap<String, Object> policyEntry : policyProvidersUsable) {
            int height48 = (int) getResources().getDimension(R.dimen.height_singleline);

            // parent for whole thing
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final LinearLayout pickerParent = new LinearLayout(this);
            pickerParent.setLayoutParams(params);
            pickerParent.setGravity(Gravity.CENTER_VERTICAL);
            pickerParent.setOrientation(LinearLayout.VERTICAL);
            // The tag is the label, while the id, which is the provider type id, is what onClick
            // and onSelected match on.
            pickerParent.setTag(policyEntry.get("label"));
            pickerParent.setId(ServiceParser.castObjectToInteger(policyEntry.get("provider_type_id")));

            // build label
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height48);
            // Params (left, top, right, bottom)
            params.setMargins(marginBig, marginBig, marginBig, 0);

            TextViewPlus tvLabel = new TextViewPlus(this);
            tvLabel.setLayoutParams(params);
            tvLabel.setGravity(Gravity.BOTTOM);
            tvLabel.setTextColor(Color.BLACK);
            tvLabel.setCustomFont(this, "fonts/GOTHICB_1.ttf");
            tvLabel.setText(String.valueOf(policyEntry.get("label")));

            // input box container
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height48);
            // Params (left, top, right, bottom)
            params.setMargins(marginBig, 0, marginBig, 0);

            // Wrapper
            LinearLayout linInputBoxContainer = new LinearLayout(this);
            linInputBoxContainer.setLayoutParams(params);
            linInputBoxContainer.setOrientation(LinearLayout.HORIZONTAL);
            linInputBoxContainer.setGravity(Gravity.CENTER_VERTICAL);
            // setStyling
            linInputBoxContainer.setPadding(padding, 0, padding, 0);
            //noinspection deprecation
            linInputBoxContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_input_box));

            // Text view to the left of the icon
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins (left, top, right, bottom)
            params.setMargins(margin, 0, margin, 0);
            params.weight = 1;

            TextViewPlus tvChoice = new TextViewPlus(this);
            tvChoice.setLayoutParams(params);
            tvChoice.setTextColor(Color.BLACK);
            tvChoice.setLines(1);
            // set font
            tvChoice.setCustomFont(this, "fonts/gothic.ttf");
            // set the existing choice
            tvChoice.setText(String.valueOf(policyEntry.get("user_option")));

            // vertical line
            int px48 = (int) getResources().getDimension(R.dimen.height_icon_small);
            params = new LinearLayout.LayoutParams(px48, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView vertical = new ImageView(this);
            vertical.setLayoutParams(params);
            //noinspection deprecation
            vertical.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_line_vertical_grey));
            vertical.setScaleType(ImageView.ScaleType.CENTER_CROP);

            params = new LinearLayout.LayoutParams(px48, px48);
            // Params (left, top, right, bottom)
            params.setMargins(0, 0, margin, 0);

            // icon
            ImageView triangle = new ImageView(this);
            triangle.setLayoutParams(params);
            triangle.setAdjustViewBounds(true);
            triangle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            //noinspection deprecation
            triangle.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_arrow_down_grey));


            // build the policy number input box
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height48);
            // Params (left, top, right, bottom)
            params.setMargins(marginBig, margin, marginBig, 0);

            EditText etPolicyNumber = new EditText(this);
            etPolicyNumber.setLayoutParams(params);
            etPolicyNumber.setPadding(padding, 0, padding, 0);
            etPolicyNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // setStyling
            etPolicyNumber.setMinHeight(height48);
            etPolicyNumber.setMaxHeight(height48);
            etPolicyNumber.setSingleLine();
            // hint
            etPolicyNumber.setHint(getResources().getString(R.string.hint_policy_number));

            // setBackground
            //noinspection deprecation
            etPolicyNumber.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_input_box));

            // add existing policy number if applicable - otherwise add the hint
            if (policyEntry.get("policy_number") == null ||
                    String.valueOf(policyEntry.get("policy_number")).equalsIgnoreCase("null") ||
                    String.valueOf(policyEntry.get("policy_number")).isEmpty()) {
                etPolicyNumber.setHint(getResources().getString(R.string.hint_policy_number));
            } else {
                etPolicyNumber.setText(String.valueOf(policyEntry.get("policy_number")));
            }

            etPolicyNumber.setTag(getResources().getString(R.string.hint_policy_number));
            // With None selected there is no policy number to enter, so the box is hidden. An
            // absent user_option reads "null" and leaves the box visible.
            if (String.valueOf(policyEntry.get("user_option")).trim().equalsIgnoreCase("None")) {
                etPolicyNumber.setVisibility(View.GONE);
            } else {
                etPolicyNumber.setVisibility(View.VISIBLE);
            }

            etPolicyNumber.setOnClickListener(this);
            // This shares its id with the Other box and the picker parent. onSelected tells them
            // apart by tag, and save pairs them with policies by this id.
            etPolicyNumber.setId(ServiceParser.castObjectToInteger(policyEntry.get("provider_type_id")));
            arrayOfPolicyNumberBoxes.add(etPolicyNumber);

            // build the Other input box
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height48);
            // Params (left, top, right, bottom)
            params.setMargins(marginBig, margin, marginBig, 0);

            EditText etOther = new EditText(this);
            etOther.setLayoutParams(params);
            etOther.setPadding(padding, 0, padding, 0);
            etOther.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // setStyling
            etOther.setMinHeight(height48);
            etOther.setMaxHeight(height48);
            etOther.setSingleLine();
            // hint
            etOther.setHint(getResources().getString(R.string.hint_other_intput_box));

            // setBackground
            //noinspection deprecation
            etOther.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_input_box));

            if (String.valueOf(policyEntry.get("user_option")).trim().equalsIgnoreCase("Other")) {
                etOther.setVisibility(View.VISIBLE);
                // For a custom provider, parseGetUserDetails stored the provider text as
                // user_option_custom.
                etOther.setText(String.valueOf(policyEntry.get("user_option_custom")));
            } else {
                etOther.setVisibility(View.GONE);
            }

            etOther.setOnClickListener(this);
            etOther.setTag(getResources().getString(R.string.hint_other_intput_box));
            etOther.setId(ServiceParser.castObjectToInteger(policyEntry.get("provider_type_id")));
            arrayOfOtherBoxes.add(etOther);

            linInputBoxContainer.addView(tvChoice);
            linInputBoxContainer.addView(vertical);
            linInputBoxContainer.addView(triangle);

            // Child order matters to onSelected, which walks these children in turn.
            pickerParent.addView(tvLabel);
            pickerParent.addView(linInputBoxContainer);
            pickerParent.addView(etOther);
            pickerParent.addView(etPolicyNumber);

            // set listeners on the picker
            pickerParent.setOnClickListener(this);

            // add parent to array
            arrayOfPickerItems.add(pickerParent);

            // add picker to page
            containerPolicyPickers.addView(pickerParent);
        }
    }

    public void parseUpdateUserDetails(Map<String, Object> object) {
        try {
            // First we need to know whether the services call was successful
            boolean success = ServiceParser.getSuccess(object);
            if (success) {
                // service call was successful
                Logger.v(TAG, "API call successful.");

                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                // service call was unsuccessful
                int errorCode = ServiceParser.getErrorCode(object);
                message = ServiceParser.getErrorMessage(object);
                Logger.v(TAG, "API call failed: " + String.valueOf(errorCode) + " - " + message);

                if (errorCode == 902) {
                    // We looped through the errors and built a string to output to the user here
                    String errorText = TextUtils.join("\n", ServiceParser.getValidationErrors(object));
                    Logger.v(TAG, "Form validation errors: " + errorText);
                    message = errorText;
                }

                // show a dialog
                title = getResources().getString(R.string.dialog_title_error);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                // show the dialog
                try {
                    alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS ERROR");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);

            // show a dialog
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);
            // Build the dialog
            title = getResources().getString(R.string.dialog_title_error);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            message = getResources().getString(R.string.dialog_message_error_updating_details);
            // show the dialog
            try {
                alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS PARSE ERROR");
            } catch (Exception er) {
                Logger.e(TAG, "Could not display alert.");
                er.printStackTrace();
            }
        }
    }

    /**
     * This copies the user's other details into fields, so that saving policies can resend them
     * unchanged. For each service whose type matches a usable provider type, it records the choice
     * and a policy entry, then builds the pickers.
     */
    public void parseGetUserDetails(Map<String, Object> object) {
        try {
            // First we need to know whether the services call was successful
            boolean success = ServiceParser.getSuccess(object);
            if (success) {
                // service call was successful
                Logger.v(TAG, "API call successful.");

                containerCallFailed.setVisibility(View.GONE);

                // Here we need the user's details so that we can update them without messing up their other details
                // Save all details to object fields for later use
                firstName = (String) object.get("first_name");
                lastName = (String) object.get("last_name");
                email = (String) object.get("email");
                mobileNumber = (String) object.get("mobile_number");
                rsaId = (String) object.get("rsa_id");
                // String.valueOf turns a missing country into the text "null", and that text is
                // what gets sent back on update.
                homeCountryCode = String.valueOf(object.get("home_country"));
                currentCountryCode = String.valueOf(object.get("current_country"));

                // loop through services and match the provider_type
                // once they match: set the user option (a service)
                // add to the policies array: provider_type_id, provider_id, policy_number

                ArrayList<HashMap> services = (ArrayList<HashMap>) object.get("services");
                for (HashMap service : services) {
                    // loop through active services
                    int apiProviderTypeId = ServiceParser.castObjectToInteger(service.get("provider_type_id"));
                    // loop through our provider types
                    for (HashMap<String, Object> entry : policyProvidersUsable) {
                        int usableProviderTypeId = ServiceParser.castObjectToInteger(entry.get("provider_type_id"));
                        if (apiProviderTypeId == usableProviderTypeId) {
                            // we found a policy
                            // either the id of an existing policy or -1 for other
                            int apiProviderId = ServiceParser.castObjectToInteger(service.get("provider_id"));
                            // A provider_id of -1 marks a custom ("Other") provider, whose name is
                            // in the provider field.
                            if (apiProviderId == -1) {
                                // "Other"
                                entry.put("user_option", "Other");
                                entry.put("user_option_custom", String.valueOf(service.get("provider")));
                            } else {
                                // selected a provider
                                entry.put("user_option", String.valueOf(service.get("provider")));
                            }

                            entry.put("policy_number", String.valueOf(service.get("policy_number")));

                            // create a new HashMap
                            HashMap<String, Object> servicePolicy = new HashMap<>();
                            servicePolicy.put("provider_type_id", apiProviderTypeId);
                            servicePolicy.put("provider_id", apiProviderId);
                            servicePolicy.put("policy_number", String.valueOf(service.get("policy_number")));

                            if (apiProviderId == -1) {
                                servicePolicy.put("custom_provider_name", String.valueOf(service.get("provider")));
                            }

                            // At most one policy is added per usable type for each service. Two
                            // services with the same type would add two policies with the same id.
                            policies.add(servicePolicy);
                        }
                    }
                }

                // build the policy pickers
                buildPolicyPickers();

            } else {
                // service call was unsuccessful
                int errorCode = ServiceParser.getErrorCode(object);
                message = ServiceParser.getErrorMessage(object);
                Logger.v(TAG, "API call failed: " + String.valueOf(errorCode) + " - " + message);

                if (errorCode == 902) {
                    // We looped through the errors and built a string to output to the user here
                    String errorText = TextUtils.join("\n", ServiceParser.getValidationErrors(object));
                    Logger.v(TAG, "Form validation errors: " + errorText);
                    message = errorText;
                }

                // Call failed
                containerCallFailed.setVisibility(View.VISIBLE);
                // This lets the try again button re-run get_user_details.
                callFailed = "get_user_details";

                // Build the dialog
                title = getResources().getString(R.string.dialog_title_error);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                // show the dialog
                try {
                    alert.show(getSupportFragmentManager(), "GET USER DETAILS ERROR");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert.");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Parsing problem.", e);

            // Give the user something useful

            // Call failed
            containerCallFailed.setVisibility(View.VISIBLE);
            callFailed = "get_user_details";

            // Create the alert dialog
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);
            // Build the dialog
            title = getResources().getString(R.string.dialog_title_error);
            oneButton = true;
            positiveButton = getResources().getString(R.string.action_ok);
            message = getResources().getString(R.string.dialog_message_error_my_details);
            // show the dialog
            try {
                alert.show(getSupportFragmentManager(), "GET USER DETAILS PARSE ERROR");
            } catch (Exception er) {
                Logger.e(TAG, "Could not display alert.");
                er.printStackTrace();
            }
        }
    }

    private void launchPolicyPicker(String title, ArrayList<HashMap<String, Object>> options) {
        // For example, a label of "Medical Aid" gives the title "<select text> medical aid".
        title = getResources().getString(R.string.dialog_title_select) + " " + title.toLowerCase(Locale.ENGLISH);

        // get generic array
        ArrayList<Generic> genericArray = new ArrayList<>();

        // turn the options into Generic items
        genericArray.addAll(Stream.of(options).map(policyOption -> {
            int possiblyNegativeOne = ServiceParser.castObjectToInteger(policyOption.get("id"));
            // Real providers use the two argument Generic. The None (0) and Other (-1) sentinels
            // use the three argument form with an extra 0.
            if (-1 != possiblyNegativeOne && possiblyNegativeOne != 0) {
                // ID should be in this format:
                // 2 // <-- String.valueOf()
                return new Generic(String.valueOf(policyOption.get("name")), String.valueOf((ServiceParser.castObjectToInteger(policyOption.get("id")))));
            } else {
                // ID should come out as:
                // -1 // 0 <-- String.valueOf()
                return new Generic(String.valueOf(policyOption.get("name")), String.valueOf((ServiceParser.castObjectToInteger(policyOption.get("id")))), 0);
            }

        }).collect(Collectors.toList()));

        // add generic items to alertDialog and listen
        picker = GenericPicker.newInstanceFromGenerics(title, genericArray);
        picker.setListener(this);

        // show the picker
        try {
            picker.show(getSupportFragmentManager(), "POLICY_PICKER");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display policy picker.", e);
        }
    }

    /**
     * Returns object as a result of picker selection
     * Selected name
     * Selected ID
     *
     * @param name
     * @param id
     */
    @Override
    public void onSelected(String name, String id) {
        // look through arrayOfPickerItems for the picker we just selected from
        // tapped PolicyPickerTypeId
        boolean foundTheSelectedPicker = false;
        boolean isSelectedPickerOther = false;
        for (LinearLayout pickerItem : arrayOfPickerItems) {
            if (!foundTheSelectedPicker) {
                // now we're in the right picker
                if (pickerItem.getId() == tappedPolicyPickerTypeId) {
                    for (HashMap<String, Object> policyProviderUsable : policyProvidersUsable) {
                        // cycle through our usable array
                        // find a hashmap with a matching providerTypeId
                        int policyProviderId = ServiceParser.castObjectToInteger(policyProviderUsable.get("provider_type_id"));
                        // match this to our picker id
                        if (policyProviderId == tappedPolicyPickerTypeId) {
                            // Each option here is a map of arbitrary values, so the raw HashMap
                            // type is used; "id" is read through castObjectToInteger, so it may
                            // arrive as any numeric form.
                            ArrayList<HashMap> options = (ArrayList<HashMap>) policyProviderUsable.get("options");
                            for (HashMap option : options) {
                                if (!foundTheSelectedPicker) {
                                    // find the option which was selected - use "id"
                                    int optionId = ServiceParser.castObjectToInteger(option.get("id"));
                                    // Matching is by text, because the picker hands back the id as
                                    // a String. Option ids are turned into String form first, so
                                    // an id of 2 compares as "2", Other as "-1" and None as "0".
                                    if (String.valueOf(optionId).equalsIgnoreCase(id)) {
                                        // this is the only option we want to do further work with

                                        for (int i = 0; i < pickerItem.getChildCount(); i++) {
                                            View thisChild = pickerItem.getChildAt(i);

                                            if (thisChild instanceof LinearLayout) {
                                                LinearLayout linearLayout = LinearLayout.class.cast(thisChild);
                                                // now loop through that
                                                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                                    View thisNextChild = linearLayout.getChildAt(j);
                                                    // Of the views inside the container, only tvChoice
                                                    // is a TextViewPlus; the divider and the arrow are
                                                    // ImageViews, so only the shown choice text changes.
                                                    if (thisNextChild instanceof TextViewPlus) {
                                                        // takes name argument, set this to the tv text in UI
                                                        TextViewPlus textViewPlus = TextViewPlus.class.cast(thisNextChild);
                                                        textViewPlus.setText(name);
                                                        // "None" returns String id "0"
                                                        // "Other" returns String id "-1"
                                                    }
                                                }
                                            }

                                            if (thisChild instanceof EditText) {
                                                // check that it is the Other one
                                                if (String.valueOf(thisChild.getTag()).equalsIgnoreCase(getResources().getString(R.string.hint_other_intput_box))) {
                                                    Logger.d(TAG, "Policies -> Found the Other input box!");
                                                    EditText etOther = EditText.class.cast(thisChild);
                                                    // The Other text is cleared on every selection, even
                                                    // when Other is picked again, so a picked provider
                                                    // never carries stale custom text.
                                                    etOther.setText("");
                                                    // if they chose Other
                                                    if (optionId == -1) {
                                                        isSelectedPickerOther = true;
                                                        thisChild.setVisibility(View.VISIBLE);
                                                        etOther.setHint(getResources().getString(R.string.hint_other_intput_box));
                                                    } else {
                                                        isSelectedPickerOther = false;
                                                        thisChild.setVisibility(View.GONE);
                                                    }
                                                } else if (String.valueOf(thisChild.getTag()).equalsIgnoreCase(getResources().getString(R.string.hint_policy_number))) {
                                                    // Here we need to toggle the visibility of the policy number when we select "None" from the picker:
                                                    // Only when the user selects None on a specific pick box should the input box be removed.
                                                    // other picker boxes options available = remain
                                                    Logger.d(TAG, "Policies -> Found the Policy number input box!");
                                                    EditText etPolicyNumber = EditText.class.cast(thisChild);
                                                    // The policy number is also cleared on every
                                                    // selection, so changing the provider always drops
                                                    // the number that was typed before.
                                                    etPolicyNumber.setText("");
                                                    if (optionId == 0) {
                                                        // if the option chosen was None
                                                        thisChild.setVisibility(View.GONE);
                                                    } else {
                                                        // if they chose anything else
                                                        thisChild.setVisibility(View.VISIBLE);
                                                        etPolicyNumber.setHint(getResources().getString(R.string.hint_policy_number));
                                                    }
                                                }
                                            }
                                        }

                                        // Once this is set, no later picker item or option is
                                        // examined. The first match wins if two options share an
                                        // id.
                                        foundTheSelectedPicker = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // update the data in policies
        // match tappedPolicyPickerTypeId against provider_type_id and set provider_id
        boolean policyExists = false;
        for (HashMap<String, Object> policy : policies) {
            // match up the policy_type_id, update the related stuff
            int apiProviderTypeId = ServiceParser.castObjectToInteger(policy.get("provider_type_id"));
            if (apiProviderTypeId == tappedPolicyPickerTypeId) {
                policyExists = true;

                // provider_id is stored here as the picker's String id, such as "-1", "0" or "2",
                // while parseGetUserDetails stored it as an int. The map can therefore hold either
                // type.
                policy.put("provider_id", id);

                if (isSelectedPickerOther) {
                    // An empty custom name is stored for now; the save handler fills in the typed
                    // text, or it blocks the save if the box is still blank.
                    policy.put("custom_provider_name", "");
                } else {
                    // we need to remove the "custom_provider_name" key value pair from the hashmap:
                    if (policy.containsKey("custom_provider_name")) {
                        policy.remove("custom_provider_name");
                    }
                }

            }
        }

        // no policy for this type yet, so create one
        if (!policyExists) {
            HashMap<String, Object> newPolicy = new HashMap<>();
            newPolicy.put("provider_type_id", tappedPolicyPickerTypeId);
            newPolicy.put("provider_id", id);
            newPolicy.put("policy_number", "");
            if (isSelectedPickerOther) {
                newPolicy.put("custom_provider_name", "");
            }
            policies.add(newPolicy);
        }

        try {
            if (picker != null) {
                picker.dismiss();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not dismiss country picker.", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            if (picker != null) {
                picker.dismiss();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not dismiss country picker.", e);
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
