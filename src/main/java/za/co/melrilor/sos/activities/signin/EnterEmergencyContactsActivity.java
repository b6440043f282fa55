/*
 * Keeps up to five emergency contacts for the last sign-in step, using two lists kept in step.
 * contacts holds the server contacts followed by the pending ones, and newContacts holds the
 * pending ones only. Every change goes through adaptContactLines, which redraws all five lines
 * from contacts. Tapping an empty slot starts AddContactActivity for a result, and a long press on
 * a filled slot asks before deleting. Finishing posts the pending contacts in one call if there
 * are any, then marks sign-in DONE and opens MainActivity.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.AddContactActivity;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyEmergencyContactsActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Last sign-in step: five contact slots. Contacts already on the server are listed; new ones come
 * back from AddContactActivity (started without "source", so it does not post them) and are sent
 * together with add_emergency_contacts when the user finishes.
 */
public class EnterEmergencyContactsActivity extends BaseActivity {
    private static final String TAG = "EnterEmergencyContacts";

    /**
     * Matched in onActivityResult, so that only results from the add screen are read.
     */
    private static final int REQUEST_CODE_ADD_EMERGENCY_CONTACT = 1;
    /**
     * The order of these ids is the slot order, and the length, five, is the number of slots.
     */
    private static final int[] CONTACT_LINE_IDS = {R.id.tv_contact_line_1, R.id.tv_contact_line_2,
            R.id.tv_contact_line_3, R.id.tv_contact_line_4, R.id.tv_contact_line_5};

    private View containerCallFailed;
    private final ArrayList<TextViewPlus> contactLines = new ArrayList<>();
    /** Server contacts followed by the new ones, in slot order. */
    private final ArrayList<Map<String, Object>> contacts = new ArrayList<>();
    /** The contacts not yet sent to the server. */
    private final ArrayList<Map<String, Object>> newContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_emergency_contacts);

        TextViewPlus headerText = findViewById(R.id.tv_header_text);
        headerText.setText(getString(R.string.header_my_emergency_contacts));
        setHeaderColour();
        findViewById(R.id.ll_navigation_back).setOnClickListener(view -> goBack());

        containerCallFailed = findViewById(R.id.rl_call_failed);
        containerCallFailed.setVisibility(View.GONE);
        findViewById(R.id.rl_button_try_again).setOnClickListener(view -> getEmergencyContacts());

        for (int i = 0; i < CONTACT_LINE_IDS.length; i++) {
            // The lambdas need a final copy of the loop index.
            final int position = i;
            TextViewPlus contactLine = findViewById(CONTACT_LINE_IDS[i]);
            contactLine.setOnClickListener(view -> addContact(position));
            // Returning confirmDelete's result leaves a long press on an empty slot unconsumed.
            contactLine.setOnLongClickListener(view -> confirmDelete(position));
            contactLines.add(contactLine);
        }

        findViewById(R.id.button_finish).setOnClickListener(view -> finishSignIn());

        getEmergencyContacts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without a counter extra are ignored. relationship_type_id becomes 0 if it is
        // missing.
        if (requestCode == REQUEST_CODE_ADD_EMERGENCY_CONTACT && resultCode == RESULT_OK && data != null && data.hasExtra("counter")) {
            HashMap<String, Object> contact = new HashMap<>();
            contact.put("first_name", data.getStringExtra("first_name"));
            contact.put("last_name", data.getStringExtra("last_name"));
            contact.put("mobile_number", data.getStringExtra("mobile_number"));
            contact.put("email", data.getStringExtra("email"));
            contact.put("relationship_type_id", data.getIntExtra("relationship_type_id", 0));
            newContacts.add(contact);
            // The same map goes into both lists so that deleteContact can find it in either. Only
            // the first five contacts get a line.
            contacts.add(contact);
            adaptContactLines();
        }
    }

    private void getEmergencyContacts() {
        showLoading();
        ServerHelper.getEmergencyContacts(this, response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                containerCallFailed.setVisibility(View.GONE);
                // The server part is replaced and the pending contacts are added again, so
                // reloading or retrying never duplicates them.
                contacts.clear();
                contacts.addAll((List<Map<String, Object>>) response.get("emergency_contacts"));
                contacts.addAll(newContacts);
                adaptContactLines();
            } else {
                // The try-again block calls getEmergencyContacts again.
                containerCallFailed.setVisibility(View.VISIBLE);
                showError(ServiceParser.getErrorMessage(response), R.string.dialog_message_error_contacts);
            }
        }, err -> {
            hideLoading();
            containerCallFailed.setVisibility(View.VISIBLE);
            showError(null, R.string.dialog_message_error_communication);
        });
    }

    private void adaptContactLines() {
        for (int i = 0; i < contactLines.size(); i++) {
            boolean isFilled = i < contacts.size();
            Map<String, Object> contact = isFilled ? contacts.get(i) : SettingsMyEmergencyContactsActivity.emptyContact(this);
            // A null last name becomes empty text so it does not print as "null". trim then drops
            // the trailing space.
            String lastName = contact.get("last_name") == null ? "" : (String) contact.get("last_name");
            contactLines.get(i).setText((contact.get("first_name") + " " + lastName).trim());
            contactLines.get(i).setTextColor(getResources().getColor(isFilled ? R.color.text_normal : R.color.text_hint));
        }
    }

    private void addContact(int position) {
        // Filled slots are not edited here; only an empty slot opens the add screen.
        if (position < contacts.size()) {
            return;
        }
        Intent intent = new Intent(this, AddContactActivity.class);
        // counter is the number of filled slots, for example 2 when two contacts are listed.
        intent.putExtra("counter", contacts.size());
        startActivityForResult(intent, REQUEST_CODE_ADD_EMERGENCY_CONTACT);
    }

    private boolean confirmDelete(int position) {
        // For an empty slot it returns false, so the press is not consumed.
        if (position >= contacts.size()) {
            return false;
        }
        Map<String, Object> contact = contacts.get(position);
        String name = (contact.get("first_name") + " " + (contact.get("last_name") == null ? "" : contact.get("last_name"))).trim();
        FriendlyAlertDialogFragment.showOkCancelAlert(getSupportFragmentManager(), getString(R.string.dialog_title_delete),
                getString(R.string.dialog_message_delete_contact_1) + name + getString(R.string.dialog_message_delete_contact_2),
                getString(R.string.action_yes), getString(R.string.action_no), () -> deleteContact(contact), null);
        return true;
    }

    private void deleteContact(Map<String, Object> contact) {
        // A contact not yet sent is only dropped from the lists.
        if (newContacts.remove(contact)) {
            contacts.remove(contact);
            adaptContactLines();
            return;
        }

        showLoading();
        // A server contact is identified by its id. Its line is only cleared after the server
        // confirms, so a failure leaves it listed.
        ServerHelper.deleteEmergencyContact(this, ServiceParser.castObjectToLong(contact.get("id")), response -> {
            hideLoading();
            if (ServiceParser.getSuccess(response)) {
                contacts.remove(contact);
                adaptContactLines();
            } else {
                showError(ServiceParser.getErrorMessage(response), R.string.dialog_message_error_updating_details);
            }
        }, err -> {
            hideLoading();
            showError(null, R.string.dialog_message_error_communication);
        });
    }

    private void finishSignIn() {
        // With nothing pending, no call is made.
        if (newContacts.isEmpty()) {
            onSignInDone();
            return;
        }

        // add_emergency_contacts takes the contacts as a map keyed "0", "1", ...
        HashMap<String, Object> emergencyContacts = new HashMap<>();
        for (int i = 0; i < newContacts.size(); i++) {
            // Example: two pending contacts are sent as {"0": first, "1": second}.
            emergencyContacts.put(String.valueOf(i), newContacts.get(i));
        }
        ServiceCalls.addEmergencyContactsWithProgress(getSupportFragmentManager(), this, emergencyContacts, (context, service, data) -> {
            if (ServiceParser.getSuccess(data)) {
                // The pending list is cleared only on success, so a failure keeps the contacts for
                // another try.
                newContacts.clear();
                onSignInDone();
            } else {
                // A null reply falls back to the communication error, and any other failure falls
                // back to the updating-details message.
                showError(ServiceParser.getErrorMessage(data), data == null ? R.string.dialog_message_error_communication : R.string.dialog_message_error_updating_details);
            }
        });
    }

    private void onSignInDone() {
        Logger.d(TAG, "onSignInDone");
        SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.DONE);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes the activities above an existing MainActivity in the task instead of
        // stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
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
