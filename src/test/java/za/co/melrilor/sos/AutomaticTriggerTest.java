/*
 * Tests the automatic trigger from its settings to the emergency. The settings screen stores a
 * time through its seek bar. A new session shown on MainActivity starts a visible countdown.
 * Robolectric's main-looper clock is then moved forward with idleFor, so the countdown reaches
 * zero without real waiting. newSession makes MainActivity see a new session by rewriting the
 * stored start and end times of the last one. The resulting emergency is read back from the first
 * entry of the server's list.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsAutomaticTriggersActivity;
import za.co.melrilor.sos.models.Session;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** The automatic trigger: its settings, the countdown on a new session, the emergency at zero, a tap that cancels. */
public class AutomaticTriggerTest extends AppTestBase {

    @Before
    public void setUp() {
        EmergencyTest.signIn(this);
    }

    @After
    public void tearDown() {
        // Ends any emergency raised here, so the next test starts with none.
        EmergencyTest.endEmergency(this);
    }

    @Test
    public void savedTriggerCountsDownOnANewSessionAndRaisesAnAutomaticEmergencyAtZero() {
        saveTriggerTime(10);
        HashMap<String, Object> saved = SharedPrefsManager.getAutomaticTimerState(app);
        // The stored map holds the switch as Boolean true and the time as Integer 10; assertEquals
        // compares them as boxed objects.
        assertEquals(true, saved.get("AUTOMATIC_TIMER_STATE"));
        assertEquals(10, saved.get("AUTOMATIC_TIMER_TIME"));

        MainActivity main = newSession();
        TextView countdown = main.findViewById(R.id.tv_automatic_emergency_timer);
        // Right after the new session the countdown shows the whole saved time.
        assertEquals("10", countdown.getText().toString());
        // Moving the looper clock forward by 10 seconds runs the countdown's delayed steps down to
        // zero; waitFor then lets the activation request reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the automatic emergency", () -> AlertManager.getInstance().isEmergencyActive());

        StubServer.Emergency emergency = server.emergencies().get(0);
        assertEquals("emergency_automatic", emergency.eventSource);
        assertEquals("myself", emergency.entity);
        assertEquals(2, emergency.serviceTypeId);
        assertEquals(201, emergency.serviceProviderId);
        // Once the emergency is activated, the app dials the provider's number.
        assertEquals("tel:10177", EmergencyTest.nextCall(this).getDataString());
    }

    @Test
    public void aTapCancelsTheCountdownAndTheNextOneRunsForANewlySavedTime() {
        // The stored trigger state is written directly with 10 seconds, without going through the
        // settings screen.
        SharedPrefsManager.setAutomaticTimerState(app, true, false, 10);
        MainActivity main = newSession();
        main.findViewById(R.id.rl_automatic_emergency).performClick();
        // The tap hides the countdown bar.
        assertEquals(View.GONE, main.findViewById(R.id.rl_automatic_emergency).getVisibility());

        // Eleven seconds is one past the countdown, so a countdown that was not really cancelled
        // would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        EmergencyTest.settle(this);
        assertEquals(AlertManager.EmergencyState.EMERGENCY_NONE, AlertManager.getInstance().getState());
        assertTrue(server.emergencies().isEmpty());

        saveTriggerTime(20);
        main = newSession();
        assertEquals("20", ((TextView) main.findViewById(R.id.tv_automatic_emergency_timer)).getText().toString());
        // Fifteen seconds is short of the new 20, so no emergency may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        EmergencyTest.settle(this);
        assertTrue("no emergency before the new time is up", server.emergencies().isEmpty());
        // These 5 seconds bring the total to 20, when the countdown reaches zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the automatic emergency", () -> AlertManager.getInstance().isEmergencyActive());
        assertEquals("emergency_automatic", server.emergencies().get(0).eventSource);
    }

    /** Switches the trigger on with that time in Settings, Automatic Triggers, and goes back. */
    private void saveTriggerTime(int seconds) {
        ActivityController<SettingsAutomaticTriggersActivity> settings = Robolectric.buildActivity(SettingsAutomaticTriggersActivity.class).setup();
        ToggleButton on = settings.get().findViewById(R.id.tb_automatic_trigger_switch);
        // The switch is clicked only when it is off, because a click on a switch that is already
        // on would turn it off.
        if (!on.isChecked()) on.performClick();
        ((SeekBar) settings.get().findViewById(R.id.sb_automatic_trigger_time)).setProgress(seconds - 10);
        settings.get().findViewById(R.id.ll_navigation_back).performClick();
        // The settings screen is taken through its lifecycle to destroyed, so it does not linger
        // into the session that follows.
        settings.pause().stop().destroy();
    }

    /**
     * MainActivity opened after the cool-down since the last session. Each screen checks for a new
     * session 750 ms after its onStart; earlier screens' checks run first.
     */
    private MainActivity newSession() {
        // Idling a second first lets the 750 ms session checks of earlier screens run before the
        // stored times are rewritten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = System.currentTimeMillis();
        // The last session ran from 20 to 10 minutes ago; this test relies on that 10-minute gap
        // being past the cool-down.
        Session.getInstance().setStartTime(app, now - TimeUnit.MINUTES.toMillis(20));
        Session.getInstance().setEndTime(app, now - TimeUnit.MINUTES.toMillis(10));
        MainActivity main = EmergencyTest.startMain(this).get();
        // One second covers the 750 ms delay before this screen's own session check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_automatic_emergency).getVisibility());
        return main;
    }
}
