/*
 * Drives AlertManager through its failure branches for a signed-in user and checks three things
 * each time: the emergency state, the server's list of emergencies and the number of activation
 * requests in the server's log. revokeSession switches the user's token on the server between
 * rejected and accepted, so a single request can be made to fail. The tests make progress only
 * through waitFor and EmergencyTest.settle. Counts are checked again after settle, so a retry that
 * comes after the awaited condition still shows up.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;
import za.co.melrilor.sos.activities.ClearEmergencyActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.services.EmergencyBreadcrumbsService;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AlertManager.EmergencyState;

/**
 * AlertManager's branches: offline with a USSD code, a failed activation in the foreground and in
 * the background, a failed clear.
 */
public class AlertManagerTest extends AppTestBase {

    /**
     * The server's own record for this user; revokeSession writes its accessToken, and the offline
     * test reads its id.
     */
    private StubServer.User user;

    @Before
    public void setUp() {
        user = EmergencyTest.signIn(this);
    }

    @After
    public void tearDown() {
        // Ends any emergency a test raised, so the shared AlertManager state does not carry into
        // the next test.
        EmergencyTest.endEmergency(this);
    }

    /** The server then answers success 0 (session expired) to this user, or takes them back. */
    private void revokeSession(boolean revoked) {
        // The token is changed while holding the server's monitor, so server code that
        // synchronizes on the server sees either the old value or the new one.
        synchronized (server) {
            // Restoring copies back the token the app itself holds, so its requests match the
            // record again.
            user.accessToken = revoked ? "revoked" : Globals.getInstance().getAccessToken(app);
        }
    }

    /**
     * AlertManager is a singleton; AppTestBase resets its state through setEmergencyStateOnBoot
     * before each test.
     */
    private static EmergencyState state() {
        return AlertManager.getInstance().getState();
    }

    @Test
    public void offlineWithUssdCodeDialsTheUssdRequestAndCallsTheProviderOnTheNextStart() {
        ActivityController<MainActivity> controller = EmergencyTest.startMain(this);
        MainActivity main = controller.get();
        EmergencyTest.tapDynamicButton(main);
        // The phone loses its data connection; the sync gave a USSD code
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // The data connection is off at this point, so the "myself" choice leads to the USSD
        // confirmation dialog instead of a server request.
        EmergencyTest.press(main, "ACTIVATE SOS EMERGENCY", R.id.rl_alert_myself_button);
        waitFor("the USSD dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ConfirmUssd") != null);

        EmergencyTest.press(main, "ConfirmUssd", R.id.rl_alert_positive_button);
        // *code*user*provider*myself*|lat|*|lon|*accuracy bucket#, four decimals implied
        assertEquals("tel:*120*7678*" + user.id + "*201*0*0262041*0280473*1%23", EmergencyTest.nextCall(this).getDataString());
        assertNull(EmergencyTest.nextCall(this));   // the provider's call waits
        // The USSD route neither counts as an active emergency nor reaches the server.
        assertEquals(EmergencyState.EMERGENCY_NONE, state());
        assertTrue(server.emergencies().isEmpty());

        // The stop and restart cycle runs MainActivity's restart path, which is where the
        // held-back provider call is placed.
        controller.pause().stop().restart();
        assertEquals("tel:10177", EmergencyTest.nextCall(this).getDataString());
    }

    @Test
    public void failedActivationInTheForegroundWaitsForTheUserToRetry() {
        MainActivity main = EmergencyTest.startMain(this).get();
        // The token is revoked before the tap, so the first activation is refused.
        revokeSession(true);
        EmergencyTest.tapDynamicButton(main);
        EmergencyTest.press(main, "ACTIVATE SOS EMERGENCY", R.id.rl_alert_myself_button);
        waitFor("the failure", () -> state() == EmergencyState.EMERGENCY_ACTIVATE_FAIL);
        EmergencyTest.settle(this);
        assertEquals(1, activations());   // no retry without the user
        assertTrue(server.emergencies().isEmpty());

        // The token is restored before the retry, so only the second request succeeds.
        revokeSession(false);
        EmergencyTest.press(main, "EMERGENCY_ACTIVATE_FAIL", R.id.iv_alert_positive_button);   // Try again
        waitFor("the emergency", () -> AlertManager.getInstance().isEmergencyActive());
        // Two requests in all, and only the second one created an emergency.
        assertEquals(2, activations());
        assertEquals(1, server.emergencies().size());
    }

    @Test
    public void failedActivationInTheBackgroundIsRetriedOnceThenDropped() {
        EmergencyTest.inBackground();
        revokeSession(true);
        // activateEmergency is called directly because no screen is open in the background; the
        // arguments name an automatic emergency for "myself" with service type 2 and provider 201.
        AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_automatic", "myself", 2, 201, "10177", false, null, 0);
        waitFor("the retry to fail", () -> activations() == 2 && state() == EmergencyState.EMERGENCY_NONE);
        EmergencyTest.settle(this);
        assertEquals(2, activations());
        assertEquals(EmergencyState.EMERGENCY_NONE, state());
        // The dropped alert leaves an empty entity string behind, not the "myself" it was raised
        // with.
        assertEquals("", AlertManager.getInstance().getCurrentAlert().EMERGENCY_ENTITY);
        assertTrue(server.emergencies().isEmpty());
    }

    @Test
    public void failedClearKeepsTrackingUntilTheUserGivesUp() {
        MainActivity main = EmergencyTest.startMain(this).get();
        EmergencyBreadcrumbsService tracker = EmergencyTest.activate(this);
        ClearEmergencyActivity screen = EmergencyTest.openClear(main);
        // The session is revoked only after activation, so the clear request is the one that
        // fails.
        revokeSession(true);
        screen.findViewById(R.id.rl_button_clear_emergency_send).performClick();
        waitFor("the failed clear", () -> state() == EmergencyState.EMERGENCY_CLEAR_FAIL);
        EmergencyTest.settle(this);
        assertNull(server.emergencies().get(0).clearedAt);
        assertFalse(shadowOf(tracker).isStoppedBySelf());

        EmergencyTest.press(screen, "EMERGENCY_CLEAR_FAIL", R.id.iv_alert_negative_button);   // OK, not Try again
        // Dismissing with OK returns the state to ACTIVATED; the emergency stays open.
        assertEquals(EmergencyState.EMERGENCY_ACTIVATED, state());
        EmergencyTest.settle(this);
        assertFalse(shadowOf(tracker).isStoppedBySelf());
    }

    /** activate_sos_emergency requests the server answered, as its log tells. */
    private long activations() {
        // The trailing space keeps longer service names that share this prefix from being counted.
        return calls.stream().filter(c -> c.startsWith("POST /api/activate_sos_emergency ")).count();
    }
}
