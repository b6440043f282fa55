/*
 * Hosts a form for entering one emergency contact (first and last name, mobile number with a
 * country dialling code, email and relationship type), filled in by hand, from the device
 * phonebook, or from extras when an existing contact is edited. On creation it requests the
 * relationship types from the server. The reply fills a spinner whose positions map to type ids
 * through a parallel array. On save the form is validated and the phone number is normalised. The
 * result goes back to the caller either at once or, when a "source" extra is present, only after
 * an add or update server call succeeds. Alert dialogs get their title, message and buttons from
 * fields on this activity, which each error path sets just before showing a dialog.
 */
package za.co.melrilor.sos.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.CountryPickerHelper;
import za.co.melrilor.sos.tools.ImageHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PermissionManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tools.Validation;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Acts as its own click listener, alert dialog listener, server response callback and country
 * picker listener, so every asynchronous result comes back into the methods of this class.
 */
public class AddContactActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener, ServerCaller.ServerResponseCallback, CountryPickerListener {

    final String TAG = AddContactActivity.class.getSimpleName();
    private Context context;
    private ServiceCalls call;
    /**
     * Read only in the "add" branch of onCreate, to seed the dialling code with the stored default
     * country code.
     */
    private SharedPrefsManager prefsMan = new SharedPrefsManager();
    private ArrayAdapter<String> adapterRelationship;
    private AlertDialogFragment alert;
    private ImageView countryFlag;
    private TextViewPlus tvCountryDiallingCode;
    /**
     * Kept as a field so that onBackPressed and onSelectCountry can dismiss the same picker
     * instance that launchCountryPicker showed.
     */
    private CountryPicker picker;


    /**
     * Dismisses an open country picker first and logs any exception from that, then always
     * finishes with RESULT_CANCELED, so the caller gets no contact data back.
     */
    @Override
    public void onBackPressed() {

        try {

            if (picker != null) {
                picker.dismiss();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not dismiss country picker.", e);
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        // requestWindowFeature has to run before setContentView, so the title bar is removed here
        // before the layout is inflated.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_add_contact);

            context = this;
            // Stored so the server call helpers and the retry button can show their progress UI on
            // this activity's fragment manager.
            fragmentManager = getSupportFragmentManager();
            setHeaderColour();
            TextViewPlus headerText = (TextViewPlus) findViewById(R.id.tv_header_text);

            // check if we are coming from the settings
            hasSource = getIntent().hasExtra("source");

            // The retry container stays hidden until parseGetRelationshipTypes reports a failure,
            // and it is hidden again on a later success.
            containerCallFailed = (RelativeLayout)findViewById(R.id.rl_call_failed);
            containerCallFailed.setVisibility(View.GONE);

            RelativeLayout callButton = (RelativeLayout)findViewById(R.id.rl_button_try_again);
            callButton.setOnClickListener(this);

            // first get all the relationships, before anything else
            ServiceCalls.getRelationshipTypesWithProgress(fragmentManager, this, this);

            // The counter extra is not used by the form itself; it is copied unchanged into every
            // result intent so the caller can match the reply to its request.
            counter = getIntent().getIntExtra("counter", 0);

            ImageView saveButton = (ImageView) findViewById(R.id.iv_add_emergency_contacts_save);
            ImageView phonebookButton = (ImageView) findViewById(R.id.iv_add_emergency_contacts_phonebook);

            etFirstName = (EditText) findViewById(R.id.input_add_emergency_contact_first_name);
            etLastName = (EditText) findViewById(R.id.input_add_emergency_contact_last_name);
            countryFlag = (ImageView) findViewById(R.id.iv_country_flag);

            tvCountryDiallingCode = (TextViewPlus)findViewById(R.id.tv_country_dialling_code);

            LinearLayout llCountryPickerDiallingCode = (LinearLayout) findViewById(R.id.lin_container_dialling_code_country_picker);
            llCountryPickerDiallingCode.setOnClickListener(this);

            etMobileNumber = (EditText) findViewById(R.id.input_add_emergency_contact_mobile_number);
            etEmail = (EditText) findViewById(R.id.input_add_emergency_contact_email);

            LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_navigation_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);

            TextViewPlus emergencyContactInfoText = (TextViewPlus)findViewById(R.id.tv_emergency_contact_info);

            // Without a "source" extra neither branch runs, so the header text and dialling code
            // keep their layout defaults and saveContact returns the result at once without a
            // server call.
            if (hasSource) {

                if (getIntent().getStringExtra("source").equalsIgnoreCase("settings")) {

                    // In edit mode every field is prefilled from extras, and the id, position and
                    // verified flag are kept so they can be sent back after the update call
                    // succeeds.
                    if (getIntent().getStringExtra("action").equalsIgnoreCase("edit")) {

                        headerText.setText(this.getResources().getString(R.string.header_edit_contact));

                        // Missing position or id extras both fall back to 0.
                        editContactPosition = getIntent().getIntExtra("position", 0);
                        editContactId = getIntent().getIntExtra("id", 0);
                        etFirstName.setText(getIntent().getStringExtra("first_name"));
                        etLastName.setText(getIntent().getStringExtra("last_name"));
                        verified = getIntent().getIntExtra("verified", 0);

                        emergencyContactInfoText.setVisibility(View.GONE);

                        final String mobileNumber = getIntent().getStringExtra("mobile_number");

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phoneNumber;
                        try {
                            // With "ZA" as the default region, both "082 123 4567" and
                            // "+27821234567" parse to country code 27 and national number
                            // 821234567, and the leading 0 is dropped. A number that can't be
                            // parsed leaves the number field and dialling code at their layout
                            // defaults.
                            phoneNumber = phoneUtil.parse(mobileNumber, "ZA");
                            countryDiallingCode = String.valueOf(phoneNumber.getCountryCode());
                            etMobileNumber.setText(String.valueOf(phoneNumber.getNationalNumber()));
                            tvCountryDiallingCode.setText("+"+countryDiallingCode);
                            // The two-letter country code is derived from the dialling digits so
                            // that the matching flag asset can be loaded.
                            displayCountryFlag(CountryPickerHelper.getCountryCodeFromDiallingCode(this,countryDiallingCode));
                        } catch (NumberParseException e) {
                            // ignore
                        }

                        etEmail.setText(getIntent().getStringExtra("email"));

                        // The relationship types arrive later from the server, so this id is held
                        // until parseGetRelationshipTypes can find the matching spinner position.
                        relationshipTypeIdFromIntent = getIntent().getIntExtra("relationship_type_id", 0);


                    } else if (getIntent().getStringExtra("action").equalsIgnoreCase("add")) {

                        // Add mode starts with empty fields and shows the info text. The dialling
                        // code comes from the saved default, or "27" when that is an empty string.
                        headerText.setText(this.getResources().getString(R.string.header_add_contact));

                        emergencyContactInfoText.setVisibility(View.VISIBLE);
                        countryDiallingCode = prefsMan.getDefaultCountryCode(context);
                        if (countryDiallingCode.isEmpty()) {
                            countryDiallingCode = "27";
                        }
                        tvCountryDiallingCode.setText("+" + countryDiallingCode);
                        displayCountryFlag(CountryPickerHelper.getCountryCodeFromDiallingCode(this,countryDiallingCode));


                    }


                }

            }


            // Looked up after the relationship request has been issued. It only gets an adapter
            // and a selection listener inside parseGetRelationshipTypes.
            spinnerRelationship = (Spinner) findViewById(R.id.spinner_add_emergency_contact_relationship);

            saveButton.setOnClickListener(this);
            phonebookButton.setOnClickListener(this);


    }

    /**
     * Loads the flag image for a two-letter country code into countryFlag and gives it a fixed
     * single-line height. If loading or layout throws, the flag is made INVISIBLE, which keeps its
     * space in the row.
     */
    private void displayCountryFlag(String countryCode) {

        String imageAsset = "flag_"+countryCode.toLowerCase(Locale.ENGLISH);

        try {
            // load flag
            String imageUri = "assets://flags/"+imageAsset+".png";

            ImageHelper.load(imageUri, countryFlag);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int)this.getResources().getDimension(R.dimen.height_singleline));
            countryFlag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            countryFlag.setLayoutParams(layoutParams);

            countryFlag.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Logger.e(TAG, "Could not load flag.", e);
            countryFlag.setVisibility(View.INVISIBLE);
        }



    }

    /**
     * Replaces the spinner's adapter with the given labels. The index of each label must match the
     * same index in spinnerRelationshipsIdsArray.
     */
    private void setSpinnerRelationship(String[] array) {

        adapterRelationship = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, array);
        adapterRelationship.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRelationship.setAdapter(adapterRelationship);

    }

    /**
     * Returns true only when first name, last name and mobile number have text, the email check
     * passes and the number normalises to a non-empty string. As a side effect it stores that
     * normalised number in returnedFormattedPhoneNumber for saveContact.
     */
    private boolean validated() {

        EditText[] fields = {etFirstName, etLastName, etMobileNumber};

        boolean valid = true;

        // The loop does not stop at the first failure, so every required field is checked on each
        // save.
        for (int i = 0; i < fields.length; i++) {
            EditText currentField = fields[i];
            if (!Validation.hasText(currentField)) {
                valid = false;
            }
        }

        if (!Validation.isValidEmailAddress(etEmail, false)) {
            valid = false;
        }


        // The number is always checked against the country shown on screen, read from
        // tvCountryDiallingCode, not from the countryDiallingCode field.
        if (!etMobileNumber.getText().toString().isEmpty()) {


            // substring(1) strips the leading "+" from the displayed code, so "+27" becomes "27"
            // before it is mapped to a country code.
            String countryCode = CountryPickerHelper.getCountryCodeFromDiallingCode(this, tvCountryDiallingCode.getText().toString().substring(1));
            String userInput = etMobileNumber.getText().toString().trim();

            // South African input is handled separately so that both local formats are accepted
            // while other short inputs are rejected with a format hint.
            if (countryCode.equalsIgnoreCase("ZA")) {
                // they can type in a phone number starting with 0 or 10 digits starting with 0, or 9 digits without 0
                if (userInput.length() > 9) {
                    // still need to check validity
                    String mobile;
                    // A local trunk 0 is dropped before the dialling code is prepended.
                    // "0821234567" (10 chars) becomes "+27821234567".
                    if (userInput.startsWith("0")) {
                        mobile = tvCountryDiallingCode.getText().toString().concat(userInput.substring(1));
                    } else {
                        mobile = tvCountryDiallingCode.getText().toString().concat(userInput);
                    }

                    returnedFormattedPhoneNumber = Validation.isValidPhoneNumber(etMobileNumber, mobile, countryCode);
                    if(returnedFormattedPhoneNumber.equalsIgnoreCase("")) valid = false;


                } else if (userInput.length() == 9 && !userInput.startsWith("0")) {
                    // Nine digits without a trunk 0, such as "821234567", also become
                    // "+27821234567".
                    String mobile = tvCountryDiallingCode.getText().toString().concat(userInput);
                    returnedFormattedPhoneNumber = Validation.isValidPhoneNumber(etMobileNumber, mobile, countryCode);
                    if(returnedFormattedPhoneNumber.equalsIgnoreCase("")) valid = false;
                } else {
                    // Reached for ZA input of 9 characters or fewer that is not a 9-character
                    // string without a leading 0, for example "082123456" or "12345".
                    valid = false;
                    etMobileNumber.setError("Use 082 123 4567 format");
                }

            } else {

                // For other countries a single leading 0 is stripped and the rest is appended
                // without any length rule. With "+44" showing, "07911123456" becomes
                // "+447911123456".
                String mobile;
                if (userInput.startsWith("0")) {
                    mobile = tvCountryDiallingCode.getText().toString().concat(userInput.substring(1));
                } else {
                    mobile = tvCountryDiallingCode.getText().toString().concat(userInput);
                }

                returnedFormattedPhoneNumber = Validation.isValidPhoneNumber(etMobileNumber, mobile, countryCode);
                if(returnedFormattedPhoneNumber.equalsIgnoreCase("")) valid = false;
            }

        } else {
            // An empty number field fails here with the same hint as a badly formatted ZA number.
            valid = false;
            etMobileNumber.setError("Use 082 123 4567 format");
        }

        return valid;

    }

    @Override
    public void onClick(View view){
        // Handles every clickable view in the form, chosen by view id.
        switch (view.getId()){

            case R.id.iv_add_emergency_contacts_save:
                saveContact();
                break;

            case R.id.iv_add_emergency_contacts_phonebook:

                // The phonebook picker opens only once READ_CONTACTS is granted. Otherwise a
                // rationale dialog or the system request is shown, and both use request code 2,
                // which onRequestPermissionsResult and onDialogPositive also use.
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_CONTACTS)) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                            Uri.parse("content://contacts"));
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    // The picked row comes back in onActivityResult under PICK_CONTACT_REQUEST.
                    startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
                } else {
                    if (PermissionManager.getInstance().shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        // show an explanation to the user
                        ShowRationale(2);
                    } else {

                        // No explanation needed, we can request the permission
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                                2);
                    }
                }
                break;

            case R.id.ll_navigation_back:
                // The back arrow cancels the same way as the hardware back button, but it does not
                // dismiss the country picker.
                setResult(RESULT_CANCELED, new Intent());
                this.finish();
                break;

            case R.id.rl_button_try_again:
                // work out which call to remake
                if (callFailed.equalsIgnoreCase("get_relationship_types")) {
                    // The retry button only re-issues the relationship types call, since that is
                    // the only value ever stored in callFailed.
                    ServiceCalls.getRelationshipTypesWithProgress(fragmentManager, this, this);
                }

                break;

            case R.id.lin_container_dialling_code_country_picker:
                launchCountryPicker();
                break;
        }
    }

    /**
     * Copies the validated form into fields so the asynchronous parse callbacks can build the
     * result intent after the server replies. Nothing happens when validation fails.
     */
    private void saveContact() {

        Logger.d(TAG, "Save button clicked.");

        if (validated()){

            firstName = etFirstName.getText().toString();
            lastName = etLastName.getText().toString();

            email = etEmail.getText().toString();

            // relationship holds the type id that the spinner listener set for the current
            // selection, or 0 if no selection has been reported.
            relationshipTypeId = relationship;

            Intent returnIntent = new Intent();

            returnIntent.putExtra("counter", counter);

            returnIntent.putExtra("first_name", firstName);
            returnIntent.putExtra("last_name", lastName);
            returnIntent.putExtra("mobile_number", returnedFormattedPhoneNumber);
            returnIntent.putExtra("email", email);
            returnIntent.putExtra("relationship_type_id", relationshipTypeId);

            // With a source, the activity stays open until the server replies, and
            // parseUpdateEmergencyContact or parseAddEmergencyContact sets the result and
            // finishes.
            if (hasSource) {

                if (getIntent().getStringExtra("action").equalsIgnoreCase("edit")){
                    returnIntent.putExtra("action", "edit");
                    returnIntent.putExtra("position", editContactPosition);

                    returnIntent.putExtra("id", editContactId);
                    // The edit call sends the stored contact id with the new values and the
                    // normalised phone number.
                    ServiceCalls.updateEmergencyContactWithProgress(fragmentManager, this, editContactId, firstName, lastName, email, returnedFormattedPhoneNumber, relationshipTypeId, this);

                }

                if (getIntent().getStringExtra("action").equalsIgnoreCase("add")){

                    HashMap<String, Object> contacts, contact;
                    contacts = new HashMap<>();
                    contact = new HashMap<>();

                    contact.put("first_name", firstName);
                    contact.put("last_name", lastName);
                    contact.put("mobile_number", returnedFormattedPhoneNumber);
                    contact.put("email", email);
                    contact.put("relationship_type_id", relationshipTypeId);
                    // The add call takes a map of contacts keyed by string index, so this single
                    // contact is wrapped under key "0".
                    contacts.put("0", contact);

                    ServiceCalls.addEmergencyContactsWithProgress(fragmentManager, this, contacts, this);

                }


            } else {
                // Without a source, the data goes straight back to the caller and no server call
                // is made.
                setResult(RESULT_OK, returnIntent);
                this.finish();
            }
        }

    }


    /**
     * Builds a new picker on each click and sets this activity as its listener. A failure to show
     * it is only logged.
     */
    private void launchCountryPicker() {

        picker = CountryPicker.newInstance(getResources().getString(R.string.dialog_title_select_country));
        picker.setListener(this);
        try{
            picker.show(this.getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display country picker.", e);
        }

    }

    /**
     * Handles only the phonebook pick. It fills the name, number and email fields from the chosen
     * phone row, and the user still has to press save.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == PICK_CONTACT_REQUEST) {

            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();

                String [] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

                try{

                    // The projection asks for the contact id, display name and number of the
                    // picked phone row, and only the first row is read.
                    Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                    c.moveToFirst();

                    int idColumn = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    String fullName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    String email = "";
                    // A second query looks up the email rows for the same contact id, and only the
                    // first one is used. With no emails the field is set to an empty string.
                    Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + idColumn, null, null);

                    if (emails.getCount() > 0) {
                        emails.moveToFirst();
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    } else {
                        Logger.d(TAG, "Emails cursor was empty.");
                    }


                    // The name is split at the first space. "Jane Mary Doe" gives first name
                    // "Jane" and last name "Mary Doe", while "Jane" alone gives an empty last
                    // name.
                    if (fullName.contains(" ")) {
                        etFirstName.setText(fullName.substring(0, fullName.indexOf(" ")));
                        etLastName.setText(fullName.substring(fullName.indexOf(" ") + 1));
                    } else {
                        etFirstName.setText(fullName);
                        etLastName.setText("");
                    }

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumber;
                    try {
                        // Parsed with "ZA" as the default region, as in edit mode, so a local
                        // number without "+" is read as South African and the dialling code and
                        // flag are updated to match.
                        phoneNumber = phoneUtil.parse(phone, "ZA");
                        countryDiallingCode = String.valueOf(phoneNumber.getCountryCode());
                        etMobileNumber.setText(String.valueOf(phoneNumber.getNationalNumber()));
                        tvCountryDiallingCode.setText("+"+countryDiallingCode);
                        displayCountryFlag(CountryPickerHelper.getCountryCodeFromDiallingCode(this,countryDiallingCode));
                    } catch (NumberParseException e) {
                        Logger.e(TAG, "NumberParseException was thrown: ", e);
                    }


                    etEmail.setText(email);

                }catch(Exception e){
                    // Any failure here, such as a cursor or column problem, is logged and leaves
                    // whatever fields were already filled.
                    Logger.e(TAG, "Could not get contact detail.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends each server reply to its handler by service name, matched case-insensitively. Unknown
     * service names are ignored.
     */
    @Override

    public void parse(Context context, String service, Map<String, Object> response) {
        // Here we match the service string to the service name.

        if (service.equalsIgnoreCase("get_relationship_types")){
            parseGetRelationshipTypes(response);
        }

        if (service.equalsIgnoreCase("update_emergency_contact")){
            parseUpdateEmergencyContact(response);
        }

        if (service.equalsIgnoreCase("add_emergency_contacts")){
            parseAddEmergencyContact(response);
        }

    }

    /**
     * On success it builds a label array and an id array in the same order from the
     * "relationships" list, fills the spinner and selects the prefilled type. On failure or an
     * exception it shows the retry container and an error dialog.
     */
    public void parseGetRelationshipTypes(Map<String, Object> response) {

        try {
            if (ServiceParser.getSuccess(response)) {
                Logger.v(TAG, "API call successful.");

                // if the call was successful, we should have no container issues
                containerCallFailed.setVisibility(View.GONE);

                // Each list entry is a map with an "id" that may need numeric conversion and a
                // "type_string" label.
                ArrayList<Object> relationshipsList = (ArrayList<Object>) response.get("relationships");

                String[] spinnerRelationshipsArray = new String[relationshipsList.size()];
                spinnerRelationshipsIdsArray = new int[relationshipsList.size()];

                // Defaults to the first position when there is no source or no id matches.
                int selection = 0;
                for(int i=0;i<relationshipsList.size();i++){

                    HashMap<String, Object> entry = (HashMap<String, Object>) relationshipsList.get(i);

                    int id = ServiceParser.castObjectToInteger(entry.get("id"));
                    String type = (String) entry.get("type_string");

                    spinnerRelationshipsIdsArray[i] = id;
                    spinnerRelationshipsArray[i] = type;

                    if (hasSource) {

                        // With entries [{id 3, "Parent"}, {id 7, "Friend"}] and an intent id of 7,
                        // selection becomes 1, so the edited contact's type is preselected.
                        if (id == relationshipTypeIdFromIntent) {
                            selection = i;
                        }
                    }
                }

                setSpinnerRelationship(spinnerRelationshipsArray);
                spinnerRelationship.setSelection(selection);
                // The listener is attached after setSelection, and it turns each reported position
                // into a type id that saveContact later reads.
                spinnerRelationship.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // The loop reduces to looking up spinnerRelationshipsIdsArray at
                                // the reported position. Position 1 in the example above sets
                                // relationship to 7.
                                for (int i = 0; i < spinnerRelationshipsIdsArray.length; i++){
                                    if (position == i){
                                        relationship = spinnerRelationshipsIdsArray[i];
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // Do nothing.
                            }
                        });

            } else {
                // The server's error message becomes the dialog text unless the code is 902, in
                // which case the validation errors joined with newline-space are shown instead.
                int errorCode = ServiceParser.getErrorCode(response);
                message = ServiceParser.getErrorMessage(response);
                Logger.v(TAG, "API call failed: "+String.valueOf(errorCode)+" - "+message);

                if (errorCode == 902) {
                    String validationErrorsString = TextUtils.join("\n ", ServiceParser.getValidationErrors(response));
                    Logger.v(TAG, "Form validation errors: " + validationErrorsString);
                    message = validationErrorsString;
                }

                containerCallFailed.setVisibility(View.VISIBLE);

                // Recorded so the retry button in onClick knows which call to make again.
                callFailed = "get_relationship_types";

                title = getResources().getString(R.string.dialog_title_error);

                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);

                alert = new AlertDialogFragment();
                alert.setParentFragment(false);
                try{

                    alert.show(getSupportFragmentManager(), "RELATIONSHIP TYPES ERROR");

                } catch (Exception e) {
                    Logger.e(TAG,"Could not display alert.");
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            // An exception anywhere in parsing, such as a missing list or a bad cast, takes the
            // same retry path with a generic parsing message.
            Logger.e(TAG,"Parsing problem.", e);

            containerCallFailed.setVisibility(View.VISIBLE);

            callFailed = "get_relationship_types";

            alert = new AlertDialogFragment();
            alert.setParentFragment(false);

            message = this.getResources().getString(R.string.dialog_message_parsing_error);
            title = this.getResources().getString(R.string.dialog_title_error);

            oneButton = true;
            positiveButton = this.getResources().getString(R.string.action_ok);

            try{

                alert.show(getSupportFragmentManager(), "RELATIONSHIP TYPES PARSE ERROR");

            } catch (Exception e1) {
                Logger.e(TAG,"Could not display alert.");
                e1.printStackTrace();
            }


        }
    }

    /**
     * On success it returns the edited contact with its original position, id and verified flag
     * and finishes. On failure it shows an error dialog and stays open so the user can correct and
     * save again.
     */
    public void parseUpdateEmergencyContact(Map<String, Object> response) {

        try {
            if (ServiceParser.getSuccess(response)) {
                Logger.v(TAG, "API call successful.");

                Intent returnIntent = new Intent();

                returnIntent.putExtra("counter", counter);

                returnIntent.putExtra("action", "edit");
                returnIntent.putExtra("position", editContactPosition);
                returnIntent.putExtra("id", editContactId);

                returnIntent.putExtra("first_name", firstName);
                returnIntent.putExtra("last_name", lastName);
                returnIntent.putExtra("mobile_number", returnedFormattedPhoneNumber);
                returnIntent.putExtra("email", email);
                returnIntent.putExtra("relationship_type_id", relationshipTypeId);
                // The verified value from the incoming intent is passed back unchanged.
                returnIntent.putExtra("verified", verified);
                setResult(RESULT_OK, returnIntent);
                this.finish();

            } else {
                // Unlike the relationship failure path, oneButton and positiveButton are not
                // reassigned here, so the dialog uses whatever values they last held.
                int errorCode = ServiceParser.getErrorCode(response);
                message = ServiceParser.getErrorMessage(response);
                Logger.v(TAG, "API call failed: "+String.valueOf(errorCode)+" - "+message);

                if (errorCode == 902) {
                    String validationErrorsString = TextUtils.join("\n ", ServiceParser.getValidationErrors(response));
                    Logger.v(TAG, "Form validation errors: " + validationErrorsString);
                    message = validationErrorsString;
                }

                title = this.getResources().getString(R.string.dialog_title_error);

                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                try{

                    alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS ERROR");

                } catch (Exception e) {
                    Logger.e(TAG,"Could not display alert.");
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            Logger.e(TAG,"Parsing problem.", e);

            alert = new AlertDialogFragment();
            alert.setParentFragment(false);

            title = this.getResources().getString(R.string.dialog_title_error);
            message = this.getResources().getString(R.string.dialog_message_parsing_error);


            try{

                alert.show(getSupportFragmentManager(), "UPDATE USER DETAILS PARSE ERROR");

            } catch (Exception e1) {
                Logger.e(TAG,"Could not display alert.");
                e1.printStackTrace();
            }


        }
    }

    /**
     * On success it returns the new contact with action "add" and finishes. On failure it shows
     * the server's error or validation messages and leaves the form open.
     */
    public void parseAddEmergencyContact(Map<String, Object> response) {

        try {
            if (ServiceParser.getSuccess(response)) {
                Logger.v(TAG, "API call successful.");

                Intent returnIntent = new Intent();

                returnIntent.putExtra("counter", counter);

                returnIntent.putExtra("action", "add");
                returnIntent.putExtra("first_name", firstName);
                returnIntent.putExtra("last_name", lastName);
                returnIntent.putExtra("mobile_number", returnedFormattedPhoneNumber);
                returnIntent.putExtra("email", email);
                returnIntent.putExtra("relationship_type_id", relationshipTypeId);
                    // A newly added contact is always reported back as not verified (0).
                    returnIntent.putExtra("verified", 0);
                setResult(RESULT_OK, returnIntent);
                this.finish();

            } else {
                int errorCode = ServiceParser.getErrorCode(response);
                message = ServiceParser.getErrorMessage(response);
                Logger.v(TAG, "API call failed: "+String.valueOf(errorCode)+" - "+message);

                if (errorCode == 902) {
                    String validationErrorsString = TextUtils.join("\n ", ServiceParser.getValidationErrors(response));
                    Logger.v(TAG, "Form validation errors: " + validationErrorsString);
                    message = validationErrorsString;
                }

                title = this.getResources().getString(R.string.dialog_title_error);

                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                try{

                    alert.show(getSupportFragmentManager(), "EMERGENCY CONTACTS ERROR");

                } catch (Exception e) {
                    Logger.e(TAG,"Could not display alert.");
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            Logger.e(TAG,"Parsing problem.", e);

            alert = new AlertDialogFragment();
            alert.setParentFragment(false);

            title = this.getResources().getString(R.string.dialog_title_error);
            // The parse failure message here is a fixed English string, not a string resource.
            message = "There was an error saving your contacts. Please check your internet connection or try again later.";


            try{

                alert.show(getSupportFragmentManager(), "EMERGENCY CONTACTS PARSE ERROR");

            } catch (Exception e1) {
                Logger.e(TAG,"Could not display alert.");
                e1.printStackTrace();
            }


        }
    }

    /**
     * Besides dismissing the dialog, the positive button of the contacts rationale dialog triggers
     * the actual permission request. The fragment tag is what tells that dialog apart from the
     * error alerts.
     */
    @Override
    public void onDialogPositive(DialogFragment fragment) {
        // User touched the dialog's positive button

        Logger.d(TAG, "Got positive from "+fragment.getTag());

        // Implement permission request if ok pressed on rationale dialog
        if (fragment.getTag().equalsIgnoreCase("PERMISSION_RATIONALE_CONTACTS")) {
            // Uses request code 2 so the answer is handled by the same case in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    2);
        }

        try{
            // Dismissal errors are only logged, because the dialog may already be gone.
            fragment.dismiss();
        } catch (Exception e) {
            // ignore
            Logger.d("Dismis Dialog Error", "Pressed ok - "+e.toString());
        }
    }

    /**
     * A negative answer only dismisses the dialog, so declining the rationale leaves the
     * permission unrequested.
     */
    @Override
    public void onDialogNegative(DialogFragment fragment) {
        // User touched the dialog's negative button

        Logger.d(TAG, "Got negative from "+fragment.getTag());

        try{
            fragment.dismiss();
        } catch (Exception e) {
            // ignore
            Logger.d("Dismis Dialog Error", "Pressed cancel - "+e.toString());
        }
    }

    /**
     * The neutral button is treated like a plain acknowledgement and only closes the dialog.
     */
    @Override
    public void onDialogNeutral(DialogFragment fragment) {
        // User touched the dialog's neutral button

        Logger.d(TAG, "Got positive from "+fragment.getTag());

        try{
            fragment.dismiss();
        } catch (Exception e) {
            // ignore
            Logger.d("Dismis Dialog Error", "Pressed ok - "+e.toString());
        }
    }

    /**
     * Returning null supplies no extra cancel listener to the dialog.
     */
    @Override
    public  DialogInterface.OnCancelListener onDialogCancel(DialogFragment fragment) {
        return null;
    }

    /**
     * Returning null supplies no extra dismiss listener to the dialog.
     */
    @Override
    public  DialogInterface.OnDismissListener onDialogDismiss(DialogFragment fragment) {
        return null;
    }

    @Override
    public void onDialogBackButton(DialogFragment fragment) {
    }

    @Override
    public boolean onDialogSetBad(DialogFragment fragment) {
        return false;
    }

    /**
     * Returns the flag that each alert path sets before show(): true for single-button error
     * alerts, false for the rationale dialog.
     */
    @Override
    public boolean onDialogSetNeutral(DialogFragment fragment) { return oneButton; }

    /**
     * The dialog reads its text from these fields, which is why every path assigns message and
     * title before calling show().
     */
    @Override
    public String onDialogMessageSet(DialogFragment fragment) {
        return this.message;
    }

    @Override
    public String onDialogTitleSet(DialogFragment fragment) {
        return this.title;
    }

    @Override
    public String onDialogNegativeButtonSet(DialogFragment fragment) {
        return "CANCEL";
    }

    @Override
    public String onDialogPositiveButtonSet(DialogFragment fragment) {
        return positiveButton;
    }

    /**
     * Updates the flag and the displayed "+code" for the chosen country, then closes the picker.
     */
    @Override
    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {

        // get the country code
        countryDiallingCode = code;
        displayCountryFlag(code);
        // The displayed dialling code is looked up from the country code. validated() reads this
        // text, while the countryDiallingCode field set just above holds the picker's country
        // code.
        tvCountryDiallingCode.setText("+" + CountryPickerHelper.getCountryZipCode(this,code));

        try{
            picker.dismiss();
        } catch (Exception e) {
            Logger.e(TAG,"Could not dismiss country picker.", e);
        }

    }

    /**
     * Shows the explanation dialog before asking for contacts access. Only request code 2 is
     * handled, and onDialogPositive turns its OK into the real permission request.
     */
    private void ShowRationale(final int requestCode) {

        if (requestCode == 2) {
            message = "mySOS would like to access you phonebook so you can select your emergency contacts";
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);

            title = this.getResources().getString(R.string.app_name);

            // Set to false so the dialog shows two buttons and the user can decline.
            oneButton = false;
            positiveButton = this.getResources().getString(R.string.action_ok);
            negativeButton = this.getResources().getString(R.string.action_not_now);

            try{

                alert.show(getSupportFragmentManager(), "PERMISSION_RATIONALE_CONTACTS");

            } catch (Exception e1) {
                Logger.e(TAG,"Could not display alert. "+"PERMISSION_RATIONALE_CONTACTS", e1);
            }
        }
    }

    /**
     * Opens the phonebook picker once READ_CONTACTS is granted. Denial, or an empty result array
     * from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {


            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Builds the same picker intent as the phonebook button, so both paths return
                    // through onActivityResult.
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                            Uri.parse("content://contacts"));
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);

                }

                break;

            }

        }
    }

    /**
     * Request code that onActivityResult uses to recognise the phonebook pick.
     */
    protected static final int PICK_CONTACT_REQUEST = 0;

    FragmentManager fragmentManager;

    // Call fails container
    private RelativeLayout containerCallFailed;

    /**
     * Holds the relationship type ids in the same order as the spinner labels. It is null until
     * the first successful relationship response.
     */
    private int[] spinnerRelationshipsIdsArray;

    /**
     * These form fields are bound in onCreate and read by validated(), saveContact and
     * onActivityResult.
     */
    EditText etFirstName,
            etLastName,
            etMobileNumber,
            etEmail,
            etOther;

    Spinner spinnerRelationship;

    private String
            firstName,
            lastName,
            email;

    private int relationshipTypeId;

    /**
     * True when the launching intent carries a "source" extra, which selects the prefill modes and
     * the server-backed save path.
     */
    private boolean hasSource;

    /**
     * Only relationship has an explicit initialiser, but every int field defaults to 0, so an
     * unset type id, contact id or position is 0.
     */
    private int relationshipTypeIdFromIntent,
            editContactId,
            editContactPosition,
            verified,
            relationship = 0;


    /**
     * Shared state for the alert dialogs. Each alert path overwrites these before showing a
     * dialog, and the listener methods return them.
     */
    private String message = "";
    private String title = "";
    public String positiveButton = "OK",
            negativeButton = "CANCEL";
    private boolean oneButton = true;


    /**
     * Set by validated() to the normalised number, such as "+27821234567". An empty string means
     * the number was invalid.
     */
    private String returnedFormattedPhoneNumber;

    /**
     * Empty until the relationship request fails, and then "get_relationship_types".
     */
    private String callFailed = "";

    /**
     * Copied from the launching intent and echoed in each result so the caller can match the
     * reply.
     */
    private int counter = 0;

    /**
     * Starts as the South African dialling code and is replaced by edit prefill, the saved
     * default, a phonebook pick or the picker.
     */
    private String countryDiallingCode = "27";
}
