/*
 * Drives the signed-in user's settings screens with Robolectric against the inherited stub server,
 * and checks both what each screen shows and what the server stored afterwards. The @Before method
 * creates one server user with two policies and copies its id, token and number into Globals, so
 * each test starts signed in. The contacts test links the list screen and the contact form by
 * hand. openContact builds the form from the intent the list started and keeps that intent in
 * contactRequest, and returnResult later delivers the form's result under it. For each form,
 * openContact must therefore run before returnResult.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;
import za.co.melrilor.sos.activities.AddContactActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyDetailsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyEmergencyContactsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyServiceProvidersActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.ui.TextViewPlus;

/** The signed-in user's settings: emergency contacts, my details and my service providers. */
public class ProfileTest extends AppTestBase {

    /**
     * The server-side user that signedIn creates before each test; tests use its id to look up
     * what the server saved.
     */
    private StubServer.User user;
    /**
     * Intent of the form the contacts screen most recently started, set by openContact and reused
     * by returnResult so the screen gets the result under the request it made.
     */
    private Intent contactRequest;

    @Before
    public void signedIn() {
        // The details test asserts that the screen shows this exact string, and ZA as the home
        // country.
        user = server.addUser("+27821234567");
        user.firstName = "Thandi";
        user.lastName = "Mokoena";
        user.email = "thandi@example.com";
        // The arguments are type, provider and number, so the second policy is type 2 with
        // provider 3. The provider test edits the first policy, and the details test checks that
        // the first survives a details save.
        user.policies.add(policy(1, 1, "MA-1"));
        user.policies.add(policy(2, 3, "VH-1"));
        // Copies the server-issued id, token and number into Globals so the app side and the stub
        // server agree on who is signed in.
        Globals.getInstance().setUserId(app, user.id);
        Globals.getInstance().setAccessToken(app, user.accessToken);
        Globals.getInstance().setMobileNumber(app, user.mobileNumber);
    }

    @Test
    public void emergencyContactsAddEditAndDelete() {
        // setup() takes the activity through create, start and resume, so waitFor only has to poll
        // until the empty slots show the new-contact text.
        SettingsMyEmergencyContactsActivity screen = Robolectric.buildActivity(SettingsMyEmergencyContactsActivity.class).setup().get();
        String newContact = app.getString(R.string.text_new_contact);
        waitFor("empty slots", () -> text(screen, R.id.tv_contact_line_1).startsWith(newContact));

        // Tapping the first slot makes the screen start the contact form for result, and
        // openContact picks up that started intent.
        screen.findViewById(R.id.lin_container_contact_line_1).performClick();
        AddContactActivity add = openContact(screen);
        // The number is typed in local form with spaces. The assertions below expect "083 555
        // 0101" to become +27835550101: spaces and the leading 0 are dropped and +27 is put in
        // front.
        fillContact(add, "Sipho", "083 555 0101", "Parent");
        type(add, R.id.input_add_emergency_contact_email, "sipho@example.com");
        add.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        waitFor("contact added", add::isFinishing);
        // The form hands the normalised number back in its result intent as well as sending it to
        // the server.
        assertEquals("+27835550101", shadowOf(add).getResultIntent().getStringExtra("mobile_number"));
        StubServer.Contact contact = server.contacts(user.id).get(0);
        assertEquals("+27835550101", contact.mobileNumber);
        // The relationship is stored as an id rather than its label, and the test expects Parent
        // to map to 2.
        assertEquals(2, contact.relationshipTypeId);
        // Delivers the form's result code and intent to the list screen, after which the slot is
        // expected to show the full name.
        returnResult(screen, add);
        // The slot shows the first and last name, and fillContact always types Dlamini as the last
        // name.
        waitFor("list shows it", () -> text(screen, R.id.tv_contact_line_1).equals("Sipho Dlamini"));

        // Edit: the form comes prefilled; a number from another country through the country picker.
        screen.findViewById(R.id.lin_container_contact_line_1).performClick();
        AddContactActivity edit = openContact(screen);
        // The preselection is awaited rather than asserted at once, as in fillContact, which first
        // waits for the spinner's adapter.
        waitFor("relationship preselected", () -> "Parent".equals(spinner(edit).getSelectedItem()));
        // The stored +27835550101 comes back split: +27 goes to the dialling-code picker and only
        // 835550101, without a leading 0, goes into the number field.
        assertEquals("835550101", text(edit, R.id.input_add_emergency_contact_mobile_number));
        edit.findViewById(R.id.lin_container_dialling_code_country_picker).performClick();
        pickCountry(edit, "United Kingdom (+44)");
        assertEquals("+44", text(edit, R.id.tv_country_dialling_code));
        // A UK number typed with its leading 0. The saved +447400123456 shows that the 0 is
        // dropped before +44 is put in front.
        type(edit, R.id.input_add_emergency_contact_mobile_number, "07400 123456");
        edit.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        waitFor("contact updated", edit::isFinishing);
        assertEquals("+447400123456", server.contacts(user.id).get(0).mobileNumber);
        // Without this delivery the list screen would never receive the edit form's result before
        // the long-click below.
        returnResult(screen, edit);

        // A long click asks for confirmation in a dialog fragment tagged DELETE CONTACT. Idling
        // the main looper lets the fragment transaction commit so findFragmentByTag can find it.
        screen.findViewById(R.id.lin_container_contact_line_1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DELETE CONTACT");
        confirm.getView().findViewById(R.id.iv_alert_positive_button).performClick();
        waitFor("contact deleted", () -> server.contacts(user.id).isEmpty());
        // Once the server's list is empty, the slot falls back to the new-contact placeholder.
        assertTrue(text(screen, R.id.tv_contact_line_1).startsWith(newContact));
    }

    @Test
    public void contactNumberIsCheckedHereAndOnTheServer() {
        // Started directly with the extras the settings screen would put, so no list screen is
        // needed.
        Intent intent = new Intent(app, AddContactActivity.class).putExtra("source", "settings").putExtra("action", "add");
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        EditText number = add.findViewById(R.id.input_add_emergency_contact_mobile_number);

        fillContact(add, "Sipho", "0821", "Friend");
        add.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        // The too-short check happens on the spot: the error is already on the field right after
        // the click, without any waiting.
        assertEquals("Use 082 123 4567 format", String.valueOf(number.getError()));

        type(add, R.id.input_add_emergency_contact_mobile_number, "0001234567");
        add.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        // A full-length number that fails validation gets a different, resource-based error than
        // the format hint.
        assertEquals(app.getString(R.string.error_invalid_mobile_number), String.valueOf(number.getError()));

        // Niue's four-digit numbers pass libphonenumber; the server wants more digits and answers 902.
        add.findViewById(R.id.lin_container_dialling_code_country_picker).performClick();
        pickCountry(add, "Niue (+683)");
        type(add, R.id.input_add_emergency_contact_mobile_number, "4002");
        add.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        waitFor("error dialog", () -> dialogMessage(add, "EMERGENCY CONTACTS ERROR") != null);
        assertEquals("Please enter a valid mobile number for the contact.", dialogMessage(add, "EMERGENCY CONTACTS ERROR"));
        // After the server's rejection the form stays open for correction, and no contact was
        // stored.
        assertFalse(add.isFinishing());
        assertTrue(server.contacts(user.id).isEmpty());
    }

    @Test
    public void myDetailsLoadAndSave() {
        SettingsMyDetailsActivity screen = Robolectric.buildActivity(SettingsMyDetailsActivity.class).setup().get();
        // The field is filled from the server user built in signedIn, so the test waits for the
        // first name to arrive.
        waitFor("details loaded", () -> text(screen, R.id.et_first_name).equals("Thandi"));
        assertEquals("+27821234567", text(screen, R.id.tv_mobile_number));
        assertEquals("ZA", text(screen, R.id.tv_home_country));

        type(screen, R.id.et_last_name, "Dube");
        // A 13-digit ID number, which the server user is later checked to hold unchanged.
        type(screen, R.id.et_rsa_id, "8001015009087");
        screen.findViewById(R.id.tv_home_country).performClick();
        // Picking a country saves its two-letter code: Namibia is expected to reach the server as
        // NA.
        pickCountry(screen, "Namibia (+264)");
        screen.findViewById(R.id.rl_button_save_details).performClick();
        waitFor("saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        StubServer.User saved = server.user(user.id);
        assertEquals("Dube", saved.lastName);
        assertEquals("8001015009087", saved.rsaId);
        assertEquals("NA", saved.homeCountry);
        // Saving details must leave the user's policies untouched, so the first policy still holds
        // MA-1.
        assertEquals("MA-1", saved.policies.get(0).get("policy_number"));
    }

    @Test
    public void serviceProviderPickedAndSaved() {
        SettingsMyServiceProvidersActivity screen = Robolectric.buildActivity(SettingsMyServiceProvidersActivity.class).setup().get();
        // The provider pickers carry ids set in code rather than from resources, so the test waits
        // for a view with id 1 and treats it as the first picker.
        waitFor("pickers built", () -> screen.findViewById(1) != null);
        ViewGroup picker = screen.findViewById(1);
        // The chosen provider's label is the first child of the picker's second child; this cast
        // chain depends on the layout the screen builds.
        TextViewPlus choice = (TextViewPlus) ((ViewGroup) picker.getChildAt(1)).getChildAt(0);
        // The first policy's provider_id 1 is shown as Acacia Health.
        assertEquals("Acacia Health", choice.getText().toString());
        // Comparing against a plain TextView's default typeface checks that TextViewPlus applied a
        // different font.
        assertNotEquals(new TextView(screen).getTypeface(), choice.getTypeface());

        picker.performClick();
        // Idling attaches the picker dialog fragment tagged POLICY_PICKER before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("POLICY_PICKER"))
                .getView().findViewById(R.id.generic_picker_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) {
            // getView with no recycled view renders each row so its label can be read.
            names.add(((TextView) options.getAdapter().getView(i, null, options)).getText().toString());
        }
        assertEquals(Arrays.asList("None", "Other", "Acacia Health", "Baobab Medical Scheme"), names);
        // Position 3 comes after None, Other and Acacia Health, and the save below expects
        // provider_id 2 for it. List positions and provider ids are different numbers: position 2
        // (Acacia Health) matches id 1.
        options.performItemClick(null, 3, 3);
        assertEquals("Baobab Medical Scheme", choice.getText().toString());

        ((EditText) picker.findViewWithTag(app.getString(R.string.hint_policy_number))).setText("MA-2");
        screen.findViewById(R.id.rl_button_save_policy_details).performClick();
        waitFor("saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> policy = server.user(user.id).policies.get(0);
        assertEquals(2, policy.get("provider_id"));
        assertEquals("MA-2", policy.get("policy_number"));
    }

    // ---- helpers ----

    private static Map<String, Object> policy(int typeId, int providerId, String number) {
        // Builds a policy in the map shape the stub server keeps, under the keys the tests later
        // read back.
        Map<String, Object> policy = new HashMap<>();
        policy.put("provider_type_id", typeId);
        policy.put("provider_id", providerId);
        policy.put("policy_number", number);
        return policy;
    }

    /** Builds the contact form the screen started, from the intent it started it with. */
    private AddContactActivity openContact(SettingsMyEmergencyContactsActivity screen) {
        // Each call consumes the next activity started for result, so it must follow exactly one
        // click that opens the form.
        contactRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddContactActivity.class, contactRequest).setup().get();
    }

    private void returnResult(SettingsMyEmergencyContactsActivity screen, AddContactActivity form) {
        // Relies on openContact having stored contactRequest for this same form.
        shadowOf(screen).receiveResult(contactRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static Spinner spinner(Activity activity) {
        return activity.findViewById(R.id.spinner_add_emergency_contact_relationship);
    }

    private void fillContact(AddContactActivity add, String first, String mobile, String relationship) {
        // Waits until the spinner has an adapter, because before then there are no labels to match
        // the relationship against.
        waitFor("relationship types", () -> spinner(add).getAdapter() != null);
        type(add, R.id.input_add_emergency_contact_first_name, first);
        type(add, R.id.input_add_emergency_contact_last_name, "Dlamini");
        type(add, R.id.input_add_emergency_contact_mobile_number, mobile);
        // Selects by label, not position: if no entry matches, the selection stays as it was, and
        // if several match, the last one wins.
        for (int i = 0; i < spinner(add).getCount(); i++) {
            if (relationship.equals(spinner(add).getItemAtPosition(i))) spinner(add).setSelection(i);
        }
        // Runs the pending main-thread work so the spinner's selection has taken effect before the
        // caller saves.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
