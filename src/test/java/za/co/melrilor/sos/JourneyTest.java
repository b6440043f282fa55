/*
 * Drives the journey timer end to end against the stub server: each test signs a user in, opens
 * MainActivity's journey tab, starts a timer through SetJourneyTimerActivity, then checks
 * breadcrumbs, alarms, notifications, the emergency state or the status check. The journey and
 * alert state lives in singletons (Globals, JourneyManager, AlertManager), so the @After step
 * clears any emergency, stops the journey and signs out before the next test. Robolectric's
 * ActivityManager reports only the services handed to setServices, so listRunningTrackingServices
 * runs before each step where the app asks which tracking services are alive.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.SetJourneyTimerActivity;
import za.co.melrilor.sos.frag.JourneyFragment;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.services.EmergencyBreadcrumbsService;
import za.co.melrilor.sos.services.JourneyBreadcrumbsService;
import za.co.melrilor.sos.services.OnAlarmReceiver;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** Journey timer: start, breadcrumbs, countdown, stop, the overdue journey's emergency and the status check's answers. */
public class JourneyTest extends AppTestBase {

    /**
     * Set by openJourneyTab; startTimer reads the activities this activity starts, so
     * openJourneyTab must run before it.
     */
    private MainActivity main;

    /**
     * Adds a user, stores its id, token and number, marks the first run as done and grants
     * location, so MainActivity opens straight into the signed-in screens. It is also called by
     * hand after a server reset.
     */
    @Before
    public void signIn() {
        StubServer.User user = server.addUser("+27821234567");
        Globals.getInstance().setUserId(app, user.id);
        Globals.getInstance().setAccessToken(app, user.accessToken);
        Globals.getInstance().setMobileNumber(app, user.mobileNumber);
        new SharedPrefsManager().setFirstTime(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Order matters: an active emergency is cleared first, the running services are listed so the
     * app sees them while the journey is stopped, and only then does the user sign out.
     */
    @After
    public void endJourneyAndSignOut() {
        clearEmergency();
        listRunningTrackingServices();
        JourneyManager.getInstance().onStoppedJourney();
        runHost();
        Globals.signOut(app);
    }

    @Test
    public void journeyTimerRunsWithBreadcrumbsAndStops() {
        JourneyFragment tab = openJourneyTab();
        Intent result = startTimer(tab, 1, 30);
        // One hour thirty is 90 × 60 × 1000 = 5,400,000 ms in the picker's result, and the server
        // stores the same span as 01:30:00.
        assertEquals(90 * 60 * 1000L, result.getLongExtra("planned_duration", 0));
        StubServer.Journey journey = server.journeys().get(0);
        assertEquals("01:30:00", journey.plannedDuration);
        // 22 is also the view id of the badge that startTimer taps.
        assertEquals(22, journey.journeyTypeId);

        // Starting the timer schedules an alarm whose PendingIntent targets OnAlarmReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(new ComponentName(app, OnAlarmReceiver.class),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent());

        GoogleMap map = journeyMap(tab);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

        // Moving the fix 0.01° north and advancing 16 s must move the camera and tick the
        // countdown: from 01:30:00, 16 s gives 01:29:44, and the pattern allows 01:29:40 to
        // 01:29:49 for tick timing.
        setLocation(LAT + 0.01, LON);
        idle(Duration.ofSeconds(16));
        assertEquals(LAT + 0.01, map.getCameraPosition().target.latitude, 1e-6);
        TextView countdown = tab.getView().findViewById(R.id.tv_timer_countdown);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("01:29:4\\d"));
        waitFor("the breadcrumb", () -> !journey.breadcrumbs.isEmpty());
        assertEquals(LAT + 0.01, ((Number) journey.breadcrumbs.get(0).get("lat")).doubleValue(), 1e-6);

        // The journey service is listed before the stop tap so ActivityManager reports it while
        // the journey ends.
        listRunningTrackingServices();
        Service tracking = service(JourneyBreadcrumbsService.class);
        tab.getView().findViewById(R.id.rl_journey_clear_timer).performClick();
        // Ending needs both the server's end time and the service stopping itself; afterwards the
        // timer container is hidden and no alarm stays scheduled.
        waitFor("the journey to end", () -> journey.endedAt != null && shadowOf(tracking).isStoppedBySelf());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.lin_container_timer).getVisibility());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void overdueJourneyBecomesTheServersEmergency() {
        JourneyFragment tab = openJourneyTab();
        startTimer(tab, 0, 5);
        // Both clocks move five minutes: the server's, so the journey is overdue there, and the
        // main looper's, so the device's timer runs out.
        server.advanceClock(5 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Notification 1235 is the same one the running timer posts (see
        // runningAnswerRaisesNoEmergency); once time runs out its tap action is
        // JOURNEY_TIMER_RAN_OUT.
        Notification ranOut = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1235);
        assertEquals("JOURNEY_TIMER_RAN_OUT", shadowOf(ranOut.contentIntent).getSavedIntent().getAction());
        waitFor("the journey's emergency", () -> AlertManager.getInstance().isEmergencyActive());

        // The emergency belongs to this journey, the device's alert carries the server's emergency
        // id, the timer stops, and MainActivity shows the journey emergency fragment.
        StubServer.Emergency emergency = server.emergencies().get(0);
        assertEquals("journey_overdue", emergency.eventType);
        assertEquals(server.journeys().get(0).id, emergency.journeyId);
        assertEquals("journey_overdue", AlertManager.getInstance().getCurrentAlert().EVENT_TYPE);
        assertEquals(emergency.id, AlertManager.getInstance().getCurrentAlert().EMERGENCY_ID);
        assertFalse(JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("JOURNEY EMERGENCY"));
    }

    @Test
    public void alarmRestartsADeadJourneyServiceFromTheStoredJourney() {
        startTimer(openJourneyTab(), 1, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is captured while the journey runs; the service is then stopped by hand and
        // the services relisted, so ActivityManager reports no journey service.
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
        Service first = service(JourneyBreadcrumbsService.class);
        app.stopService(new Intent(app, JourneyBreadcrumbsService.class));
        runHost();
        listRunningTrackingServices();

        // Firing the alarm must then start a new service instance, not the stopped one, running in
        // the foreground with the timer's text.
        alarms.fireAlarm(watchdog);
        runHost();
        Service restarted = service(JourneyBreadcrumbsService.class);
        assertNotNull(restarted);
        assertNotSame(first, restarted);
        assertFalse(shadowOf(restarted).isStoppedBySelf());
        assertEquals("The mySOS journey timer is running.",
                shadowOf(shadowOf(restarted).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void runningAnswerRaisesNoEmergency() {
        startTimer(openJourneyTab(), 0, 5);
        // Tapping the running timer's notification opens MainActivity with JOURNEY_TIMER, which
        // asks the server for the journey's status; an answer of 1 leaves no emergency and keeps
        // the timer running.
        Notification running = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1235);
        Intent tap = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals("JOURNEY_TIMER", tap.getAction());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        waitFor("the status check", () -> calls.contains("POST /api/check_journey_emergency_status -> success 1"));
        runHost();
        assertEquals(AlertManager.EmergencyState.EMERGENCY_NONE, AlertManager.getInstance().getState());
        assertTrue(JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING);
        assertTrue(server.emergencies().isEmpty());
    }

    @Test
    public void stoppingDuringAnEmergencyStaysOnTheDevice() {
        startTimer(openJourneyTab(), 1, 0);
        // An SOS emergency raised mid-journey clears JOURNEY_STARTED; clearing that emergency
        // afterwards must not end the journey on the server, so endedAt stays null and no
        // end_journey call is made.
        AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_sos_button", "myself", 1, 101, "10111", false, null, 0);
        waitFor("the SOS emergency", () -> AlertManager.getInstance().isEmergencyActive());
        assertFalse(JourneyManager.getInstance().currentJourney.JOURNEY_STARTED);
        clearEmergency();
        assertNull(server.journeys().get(0).endedAt);
        assertFalse(calls.stream().anyMatch(call -> call.contains("end_journey")));
    }

    @Test
    public void failedStatusCheckReachesTheMainScreen() {
        startTimer(openJourneyTab(), 1, 0);
        // The journey stays stored on the device while the server is reset; signIn is called by
        // hand to add the user again, and a fresh MainActivity then runs the status check that
        // fails.
        server.reset();
        signIn();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the failed status check's dialog", () ->
                restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK") != null);
        runHost();
        DialogFragment dialog = (DialogFragment) restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK");
        assertEquals(app.getString(R.string.dialog_message_journey_status_check),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_alert_message)).getText().toString());
        // The negative button dismisses the dialog, and the tag must then be gone.
        dialog.getDialog().findViewById(R.id.iv_alert_negative_button).performClick();
        runHost();
        assertNull(restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK"));

        // Closed with back instead, it still comes again at the next failed check.
        JourneyManager.getInstance().checkJourneyEmergencyState();
        waitFor("the next failed check's dialog", () ->
                restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK") != null);
        ((DialogFragment) restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK")).getDialog().onBackPressed();
        runHost();
        assertNull(restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK"));
        // After a back press too, a further check shows the dialog again.
        JourneyManager.getInstance().checkJourneyEmergencyState();
        waitFor("the dialog after back", () ->
                restarted.getSupportFragmentManager().findFragmentByTag("NO INTERNET JOURNEY STATUS CHECK") != null);
    }

    /**
     * Waits for the synced journey list and a valid fix before tapping the tab; idling the main
     * looper commits the fragment so it can be found by its tag.
     */
    private JourneyFragment openJourneyTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("sync data", () -> SharedPrefsManager.getSharedPrefsObject(main, "journey_list", "JOURNEY") != null);
        setLocation(LAT, LON);
        waitFor("a location fix", LocationUpdateManager::isCurrentLocationValid);
        main.findViewById(R.id.rl_header_journey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (JourneyFragment) main.getSupportFragmentManager().findFragmentByTag("journeyFragment");
    }

    /** Taps the Driving badge, sets the pickers, starts, and hands the picker's result back to the tab. */
    private Intent startTimer(JourneyFragment tab, int hours, int minutes) {
        // The badge's view id is its journey type id.
        tab.getView().findViewById(22).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetJourneyTimerActivity.class.getName(), request.intent.getComponent().getClassName());
        SetJourneyTimerActivity timer = Robolectric.buildActivity(SetJourneyTimerActivity.class, request.intent).setup().get();
        pick(timer.findViewById(R.id.np_journey_hour), hours);
        // The minute picker steps by five minutes, so its value is minutes / 5: 30 minutes picks
        // 6, and 5 minutes picks 1.
        pick(timer.findViewById(R.id.np_journey_minute), minutes / 5);
        timer.findViewById(R.id.rl_journey_start_timer).performClick();
        waitFor("the journey to start", timer::isFinishing);
        // Activities built separately here do not pass results to each other, so the picker's
        // result code and intent are handed to MainActivity by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
        runHost();
        return shadowOf(timer).getResultIntent();
    }

    /** Turns a number picker's wheel to the value, as the user's swipe does. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify its listener, so the listener is called with the
        // old and new values, as a swipe would.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /**
     * getMapAsync calls back on the main looper; idling delivers the callback, and the
     * AtomicReference carries the map out of the lambda.
     */
    private static GoogleMap journeyMap(JourneyFragment tab) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    /** What the device's ActivityManager tells the app about its own running tracking services. */
    private void listRunningTrackingServices() {
        // Lists only the tracking services alive right now; with none alive the list is empty and
        // ActivityManager reports no services.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<? extends Service> type : Arrays.asList(JourneyBreadcrumbsService.class, EmergencyBreadcrumbsService.class)) {
            if (service(type) != null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, type);
                running.add(info);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void clearEmergency() {
        // Does nothing without an active emergency; the services are listed first so the clear
        // sees those still running, then it waits until the state is EMERGENCY_NONE.
        if (AlertManager.getInstance().isEmergencyActive()) {
            listRunningTrackingServices();
            AlertManager.getInstance().clearAlert(null);
            waitFor("the emergency to clear", () -> AlertManager.getInstance().getState() == AlertManager.EmergencyState.EMERGENCY_NONE);
        }
    }

    /**
     * Advances the main looper's clock by the given time, then lets the host run.
     */
    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        runHost();
    }
}
