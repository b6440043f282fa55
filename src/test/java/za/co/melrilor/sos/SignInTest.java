/*
 * Drives the app's sign-in screens end to end under Robolectric against the test server, checking
 * the step each screen stores in SignInStore and what the server holds afterwards. A click only
 * makes the app record a started intent. build() finds that intent, creates the named activity
 * from it and, in its two-argument form, asserts the stored SignInProgress. The tests therefore
 * walk mobile entry, PIN, terms, details, the why-contacts screen and emergency contacts in that
 * order. The Facebook tests feed a hand-built login result into MainActivity's result handling,
 * and finishSignIn() is the shared tail from details to the signed-in main screen.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import server.StubServer;
import za.co.melrilor.sos.activities.AddContactActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.signin.EnterDetailsActivity;
import za.co.melrilor.sos.activities.signin.EnterEmergencyContactsActivity;
import za.co.melrilor.sos.activities.signin.EnterMobileActivity;
import za.co.melrilor.sos.activities.signin.TermsAndConditionsActivity;
import za.co.melrilor.sos.activities.signin.VerifyMobileActivity;
import za.co.melrilor.sos.activities.signin.WhyEmergencyContactsActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.models.SignInStore.SignInProgress;
import za.co.melrilor.sos.tools.ProgressDialogFragment;

public class SignInTest extends AppTestBase {

    /**
     * The international form of the number typed as "082 123 4567" or "0821234567". The test
     * server keys its PINs and users by this form, so lookups use it rather than the typed text.
     */
    private static final String MOBILE = "+27821234567";

    /**
     * The Facebook SDK's current token is process-wide state, so a token left by a Facebook test
     * would carry into the next test without this reset.
     */
    @After
    public void facebookLoggedOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signInWithMobileThroughEveryStep() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The welcome popup shows while no one is signed in; finishSignIn checks that it is gone
        // at the end.
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_popup).getVisibility());
        // The click only records an intent; build() below turns it into a live
        // EnterMobileActivity.
        main.findViewById(R.id.button_sign_in_mobile).performClick();

        EnterMobileActivity enterMobile = build(EnterMobileActivity.class);
        type(enterMobile, R.id.et_mobile_number, "082 123 4567");
        enterMobile.findViewById(R.id.button_send_pin).performClick();

        // The progress check proves the step was stored once the PIN was sent, so a restart from
        // here would reopen verification.
        VerifyMobileActivity verify = build(VerifyMobileActivity.class, SignInProgress.VERIFY_MOBILE_NUMBER);
        // The typed local number comes back in formatted international form, with country code 27
        // and spaces.
        assertTrue(text(verify, R.id.tv_verify_info).contains("+27 82 123 4567"));
        // The server records the PIN it sent for each number, so the test types the real one.
        type(verify, R.id.et_pin, server.lastPin(MOBILE));
        verify.findViewById(R.id.button_verify).performClick();

        TermsAndConditionsActivity terms = build(TermsAndConditionsActivity.class, SignInProgress.TERMS_AND_CONDITIONS);
        terms.findViewById(R.id.button_accept).performClick();

        EnterDetailsActivity details = build(EnterDetailsActivity.class, SignInProgress.ENTER_DETAILS);
        type(details, R.id.et_first_name, "Thandi");
        type(details, R.id.et_last_name, "Mokoena");
        type(details, R.id.et_email, "thandi@example.com");
        finishSignIn(details);

        // The server's user for the number now holds the typed details, and the app stores that
        // user's id as its own.
        StubServer.User user = server.user(MOBILE);
        assertEquals(user.id, Globals.getInstance().getUserId(app));
        assertEquals("Thandi", user.firstName);
        assertFalse(user.termsAcceptedAt.isEmpty());
        assertEquals(1, server.contacts(user.id).size());
        // The contact typed in finishSignIn as "083 555 0101" reaches the server in international
        // form.
        assertEquals("+27835550101", server.contacts(user.id).get(0).mobileNumber);
    }

    @Test
    public void halfFinishedSignInResumesAtItsStep() {
        // Each row pairs a stored progress with the screen MainActivity must open when it starts
        // with that progress.
        Object[][] steps = {
                {SignInProgress.VERIFY_MOBILE_NUMBER, VerifyMobileActivity.class},
                {SignInProgress.TERMS_AND_CONDITIONS, TermsAndConditionsActivity.class},
                {SignInProgress.ENTER_DETAILS, EnterDetailsActivity.class},
                {SignInProgress.WHY_EMERGENCY_CONTACTS, WhyEmergencyContactsActivity.class},
                {SignInProgress.ADD_EMERGENCY_CONTACTS, EnterEmergencyContactsActivity.class},
        };
        for (Object[] step : steps) {
            // Progress is set straight in the store, as if an earlier run had stopped at this
            // step.
            SignInStore.getInstance().setProgress(app, (SignInProgress) step[0]);
            Robolectric.buildActivity(MainActivity.class).setup();
            // started() consumes recorded intents until it meets the expected class, so intents
            // from earlier rows cannot satisfy a later row.
            started((Class<?>) step[1]);
        }
    }

    @Test
    public void facebookButtonSignsInWithTheNumberTheAccountVerifiedEarlier() {
        // For this Facebook id the server answers with a number it has already verified. Once that
        // number is filled in, the button's text becomes confirm_mobile.
        EnterMobileActivity enterMobile = signInWithFacebook("10001", "fb-token-thandi");
        waitFor("the number Facebook's account verified", () -> app.getString(R.string.confirm_mobile).equals(text(enterMobile, R.id.button_send_pin)));
        assertEquals("082 555 0123", text(enterMobile, R.id.et_mobile_number));
        // Confirming skips the PIN and goes straight to details, prefilled from the Facebook
        // profile; the empty SMS list at the end shows no PIN was sent.
        enterMobile.findViewById(R.id.button_send_pin).performClick();

        EnterDetailsActivity details = build(EnterDetailsActivity.class, SignInProgress.ENTER_DETAILS);
        assertEquals("Thandi", text(details, R.id.et_first_name));
        assertEquals("thandi@example.com", text(details, R.id.et_email));
        finishSignIn(details);
        StubServer.User user = server.user("+27825550123");
        assertEquals(user.id, Globals.getInstance().getUserId(app));
        // The account is recorded as registered through Facebook, not by mobile.
        assertEquals("facebook", user.registrationType);
        assertTrue(server.sentSms().isEmpty());
    }

    @Test
    public void facebookButtonSignsInANewAccountThroughThePin() {
        EnterMobileActivity enterMobile = signInWithFacebook("10002", "fb-token-sipho");
        // Entries in calls read like "/facebook_sign_in -> success 1". Once that answer is in, the
        // button keeps its send_pin text, so this account goes through the PIN like a mobile
        // sign-in.
        waitFor("Facebook's sign-in answered", () -> calls.stream().anyMatch(c -> c.contains("/facebook_sign_in -> success 1")));
        assertEquals(app.getString(R.string.send_pin), text(enterMobile, R.id.button_send_pin));
        type(enterMobile, R.id.et_mobile_number, "083 555 0202");
        enterMobile.findViewById(R.id.button_send_pin).performClick();
        VerifyMobileActivity verify = build(VerifyMobileActivity.class, SignInProgress.VERIFY_MOBILE_NUMBER);
        type(verify, R.id.et_pin, server.lastPin("+27835550202"));
        verify.findViewById(R.id.button_verify).performClick();
        build(TermsAndConditionsActivity.class, SignInProgress.TERMS_AND_CONDITIONS).findViewById(R.id.button_accept).performClick();

        EnterDetailsActivity details = build(EnterDetailsActivity.class, SignInProgress.ENTER_DETAILS);
        // Details are still prefilled from the Facebook profile after the PIN and terms steps.
        assertEquals("Sipho", text(details, R.id.et_first_name));
        finishSignIn(details);
        // The user's last name was never typed, so it must have come from the profile.
        assertEquals("Dlamini", server.user("+27835550202").lastName);
    }

    @Test
    public void facebookTokenThatGraphRefusesEndsInTheAppsFailureHandling() {
        // Graph's /me refuses this token. The test waits until the loading dialog is gone and the
        // current token is cleared, then checks that facebook_sign_in was never called and no one
        // is signed in.
        EnterMobileActivity enterMobile = signInWithFacebook("10003", "fb-token-unknown");
        waitFor("the refused /me handled", () -> enterMobile.getSupportFragmentManager()
                .findFragmentByTag(ProgressDialogFragment.DIALOG_TYPE_LOADING) == null && AccessToken.getCurrentAccessToken() == null);
        assertTrue(calls.stream().anyMatch(c -> c.endsWith("/me -> refused")));
        assertFalse(calls.stream().anyMatch(c -> c.contains("facebook_sign_in")));
        assertFalse(SignInStore.isSignedIn(app));
    }

    @Test
    public void countryPickedInEnterMobileSetsRegion() {
        EnterMobileActivity enterMobile = Robolectric.buildActivity(EnterMobileActivity.class).setup().get();
        type(enterMobile, R.id.et_mobile_number, "07400 123456");
        // Under the starting region this UK-format number is not accepted, so sending stays
        // disabled until the country picker switches to +44.
        assertFalse(enterMobile.findViewById(R.id.button_send_pin).isEnabled());
        enterMobile.findViewById(R.id.v_country_picker).performClick();
        pickCountry(enterMobile, "United Kingdom (+44)");
        assertEquals("United Kingdom (+44)", text(enterMobile, R.id.tv_country));
        assertTrue(enterMobile.findViewById(R.id.button_send_pin).isEnabled());
    }

    @Test
    public void wrongPinShowsServerErrorAndResendWaits() {
        EnterMobileActivity enterMobile = Robolectric.buildActivity(EnterMobileActivity.class).setup().get();
        type(enterMobile, R.id.et_mobile_number, "0821234567");
        enterMobile.findViewById(R.id.button_send_pin).performClick();
        VerifyMobileActivity verify = build(VerifyMobileActivity.class);
        String pin = server.lastPin(MOBILE);

        // Whatever the real PIN is, the other of "0000" and "1111" is sure to be wrong.
        type(verify, R.id.et_pin, pin.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.button_verify).performClick();
        waitFor("error dialog", () -> dialogMessage(verify, app.getString(R.string.dialog_title_error)) != null);
        // The server's own message is shown in the error dialog, and progress stays at
        // verification so a restart resumes here.
        assertEquals("The PIN you entered is incorrect.", dialogMessage(verify, app.getString(R.string.dialog_title_error)));
        assertEquals(SignInProgress.VERIFY_MOBILE_NUMBER, SignInStore.getInstance().getProgress(app));

        // A resend straight after the first send is refused with a "Please wait" notice; idling
        // the main looper lets that dialog appear.
        verify.findViewById(R.id.button_resend_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage(verify, app.getString(R.string.dialog_title_notice)).startsWith("Please wait"));

        // Backdating the stored send time by 61_000 ms (61 s) passes the wait. The second tap then
        // sends, the stored time moves past the backdated value, and the server holds two SMS.
        long sent = System.currentTimeMillis() - 61_000;
        SignInStore.getInstance().setTimeVerificationSent(app, sent);
        verify.findViewById(R.id.button_resend_pin).performClick();
        waitFor("PIN resent", () -> SignInStore.getInstance().getTimeVerificationSent(app) > sent);
        assertEquals(2, server.sentSms().size());
    }

    // ---- helpers ----

    /**
     * Taps the welcome popup's Facebook button and answers Facebook's login screen, the host's part, as
     * Facebook would for that account: a token, through the app's own onActivityResult.
     */
    private EnterMobileActivity signInWithFacebook(String facebookId, String token) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_facebook_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request the app sent is put back into the result, so the SDK can pair the answer
        // with its own login.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token carrying the app's Facebook app id and the public_profile and email permissions;
        // what /me returns for it is up to the server.
        AccessToken accessToken = new AccessToken(token, app.getString(R.string.facebook_app_id), facebookId,
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.WEB_VIEW, null, new Date(), null, null);
        // LoginClient.Result is the SDK's own, not public: it is built from its parcel form.
        Parcel parcel = Parcel.obtain();
        // readParcelable reads a class name first to choose the CREATOR, so it leads; the Result's
        // fields follow: code, token, two null strings, request and two zero ints.
        parcel.writeString("com.facebook.login.LoginClient$Result");
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(accessToken, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(0);
        parcel.writeInt(0);
        // Rewind before reading; LoginManager's class loader can load the SDK's Result class by
        // the name written above.
        parcel.setDataPosition(0);
        Parcelable result = parcel.readParcelable(LoginManager.class.getClassLoader());
        parcel.recycle();
        // The result is delivered for the exact intent the app started, under the login fragment's
        // result key, so the app's onActivityResult hands it to the SDK.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        return build(EnterMobileActivity.class);
    }

    /** From the details step as it stands: on with one emergency contact to the signed-in main screen. */
    private void finishSignIn(EnterDetailsActivity details) {
        details.findViewById(R.id.button_continue).performClick();
        build(WhyEmergencyContactsActivity.class, SignInProgress.WHY_EMERGENCY_CONTACTS).findViewById(R.id.button_continue).performClick();

        EnterEmergencyContactsActivity contacts = build(EnterEmergencyContactsActivity.class, SignInProgress.ADD_EMERGENCY_CONTACTS);
        waitFor("contact slots", () -> text(contacts, R.id.tv_contact_line_1).equals(app.getString(R.string.text_new_contact)));
        contacts.findViewById(R.id.tv_contact_line_1).performClick();
        // The add screen is started for a result, so the test builds it from that intent and later
        // hands its result back by hand.
        Intent addIntent = started(AddContactActivity.class);
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, addIntent).setup().get();
        fillContact(add, "Sipho", "Dlamini", "083 555 0101");
        add.findViewById(R.id.iv_add_emergency_contacts_save).performClick();
        // Saving must finish with RESULT_OK, or the contacts screen would not take the contact.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Feeds the add screen's result intent to the contacts screen, as Android would on return,
        // so slot 1 shows the new contact's name.
        shadowOf(contacts).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Sipho Dlamini", text(contacts, R.id.tv_contact_line_1));
        contacts.findViewById(R.id.button_finish).performClick();

        // Finishing stores DONE and opens MainActivity, which now hides the welcome popup.
        MainActivity back = build(MainActivity.class, SignInProgress.DONE);
        assertTrue(SignInStore.isSignedIn(back));
        assertEquals(View.GONE, back.findViewById(R.id.v_popup).getVisibility());
    }

    /** Builds the next activity of that class the app started, from the intent it was started with. */
    private <T extends Activity> T build(Class<T> type) {
        // Only the next matching intent is used, so each call consumes one start of that class.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** As build, once the step has stored the progress that resumes there. */
    private <T extends Activity> T build(Class<T> type, SignInProgress progress) {
        T activity = build(type);
        // Progress is read after the activity is set up, so it reflects the step stored by the
        // previous screen's click.
        assertEquals(progress, SignInStore.getInstance().getProgress(app));
        return activity;
    }

    private Intent started(Class<?> type) {
        // A one-slot array lets the lambda pass the found intent out.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // getNextStartedActivity removes each intent it returns, so intents for other classes,
            // including leftovers from earlier steps, are dropped here for good.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                // Intents without a component, such as implicit ones, never match.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void fillContact(AddContactActivity add, String first, String last, String mobile) {
        // Typing waits until the relationship spinner has an adapter, that is, until its types
        // have loaded.
        waitFor("relationship types", () -> ((Spinner) add.findViewById(R.id.spinner_add_emergency_contact_relationship)).getAdapter() != null);
        type(add, R.id.input_add_emergency_contact_first_name, first);
        type(add, R.id.input_add_emergency_contact_last_name, last);
        type(add, R.id.input_add_emergency_contact_mobile_number, mobile);
    }
}
