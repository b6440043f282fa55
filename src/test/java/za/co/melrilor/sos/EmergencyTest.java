/*
 * Robolectric tests that drive the SOS flow against the StubServer: raising an emergency from the
 * providers list or from the dynamic button, a web-page provider row, the location breadcrumbs
 * EmergencyBreadcrumbsService sends, clearing from the banner, and the tracker restarting after a
 * boot broadcast or its watchdog alarm. setUp runs signIn and tearDown runs endEmergency, so
 * AlertManager, Globals and Session statics do not carry over between tests. Each screen is built
 * with Robolectric.buildActivity from the intent the previous screen started, and dialogs are
 * found by fragment tag through press. Work done off the test thread is awaited with waitFor or
 * idleUntil, and settle delivers AlertManager's delayed messages.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.StubServer;
import za.co.melrilor.sos.activities.ClearEmergencyActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.SosServiceProvidersActivity;
import za.co.melrilor.sos.activities.WebviewActivity;
import za.co.melrilor.sos.models.EmergencyTrackingData;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.Session;
import za.co.melrilor.sos.services.EmergencyBreadcrumbsService;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AppForegroundStateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/**
 * Raising an SOS, its tracking, clearing it, and tracking restarted. The static helpers are shared
 * with AlertManagerTest and AutomaticTriggerTest.
 */
public class EmergencyTest extends AppTestBase {

    /**
     * Notification id that notificationText reads back once an emergency is raised; only the text
     * posted under this id is compared.
     */
    private static final int EMERGENCY_NOTIFICATION = 1233;
    /**
     * Service type id of the medical category: openProviders taps the badge whose view tag equals
     * it, and the server must record it as the emergency's service type.
     */
    private static final int MEDICAL = 2;

    @Before
    public void setUp() {
        // Runs before any activity is built, so screens read the stored user, the granted
        // permissions and the reset statics from the start.
        signIn(this);
    }

    @After
    public void tearDown() {
        // Stops any tracker still running, so its timer thread does not outlive the test, then
        // signs out.
        endEmergency(this);
    }

    @Test
    public void sosForMyselfCallsTheProviderPickedFromTheServersList() {
        SosServiceProvidersActivity screen = openProviders(startMain(this).get());
        ListView list = screen.findViewById(R.id.lw_service_providers_default);
        // Until the providers request answers, only the two rows stored by MainActivity's sync are
        // shown.
        assertEquals(Arrays.asList(201L, 202L), ids(list));
        // emergency/providers for "myself" adds the user's medical aid helpline
        waitFor("emergency/providers", () -> ids(list).size() == 3);
        assertEquals(Arrays.asList(201L, 202L, 203L), ids(list));

        // Position 2 is provider 203, the row the server's answer added; tapping it raises the
        // emergency, places the call and posts the notification.
        click(list, 2);
        waitFor("the emergency", () -> AlertManager.getInstance().isEmergencyActive());
        // The stub server records each emergency request it receives; index 0 is the one this tap
        // sent.
        StubServer.Emergency emergency = server.emergencies().get(0);
        assertEquals("myself", emergency.entity);
        assertEquals("emergency_sos_button", emergency.eventSource);
        assertEquals(MEDICAL, emergency.serviceTypeId);
        assertEquals(203, emergency.serviceProviderId);
        // nextCall skips activity starts that are not calls, so screens started meanwhile do not
        // upset this check.
        assertEquals("tel:0860000203", nextCall(this).getDataString());
        assertEquals("An emergency has been activated and your emergency contacts have been notified.",
                notificationText(this, EMERGENCY_NOTIFICATION));

        // settle delivers AlertManager's delayed state messages before the NOTICE dialog is looked
        // up; its positive button sets RESULT_OK on the providers screen.
        settle(this);
        press(screen, "NOTICE", R.id.iv_alert_positive_button);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void dynamicButtonRaisesAnEmergencyForSomeoneElseAtOnce() {
        MainActivity main = startMain(this).get();
        // The first dynamic button opens the choice dialog; its someone-else button raises the
        // emergency directly, with no providers screen.
        tapDynamicButton(main);
        press(main, "ACTIVATE SOS EMERGENCY", R.id.rl_alert_someone_else_button);
        waitFor("the emergency", () -> AlertManager.getInstance().isEmergencyActive());

        // Unlike the providers list, this path records emergency_dynamic as the source and uses
        // provider 201 and its number. Its notification also lacks the sentence about emergency
        // contacts.
        StubServer.Emergency emergency = server.emergencies().get(0);
        assertEquals("someone else", emergency.entity);
        assertEquals("emergency_dynamic", emergency.eventSource);
        assertEquals(MEDICAL, emergency.serviceTypeId);
        assertEquals(201, emergency.serviceProviderId);
        assertEquals("tel:10177", nextCall(this).getDataString());
        assertEquals("An emergency has been activated.", notificationText(this, EMERGENCY_NOTIFICATION));
    }

    @Test
    public void webProviderRowOpensItsPageWithoutAnEmergency() throws Exception {
        MainActivity main = startMain(this).get();
        SOS.setAddress(null);   // as before the device's geocoder has found an address
        SosServiceProvidersActivity screen = openProviders(main);
        // With no address known, row 1 still opens the webview; this first start is checked only
        // for its target.
        click(screen.findViewById(R.id.lw_service_providers_default), 1);
        assertEquals(WebviewActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The address the device's geocoder found, which the page's request carries
        HashMap<String, Object> address = new HashMap<>();
        address.put("street", "Corner of Rissik & Main");
        address.put("locality", "Johannesburg");
        address.put("country_code", "ZA");
        SOS.setAddress(address);
        // Row 1 again, now that an address is set, so the page's request parameter carries it.
        click(screen.findViewById(R.id.lw_service_providers_default), 1);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("First aid guide", page.getStringExtra("webview_title"));
        String url = page.getStringExtra("webview_url");
        assertTrue(url, url.startsWith(StubServer.BASE + "api/webview/provider/202?request="));
        // The request query parameter is JSON: address_object holds the map set above, and
        // service_provider_id is a string.
        JSONObject request = new JSONObject(Uri.parse(url).getQueryParameter("request"));
        assertEquals("Corner of Rissik & Main", request.getJSONObject("address_object").getString("street"));
        assertEquals("202", request.getString("service_provider_id"));
        // After settling, a web row must leave AlertManager in EMERGENCY_NONE and must have sent
        // no emergency to the server.
        settle(this);
        assertEquals(AlertManager.EmergencyState.EMERGENCY_NONE, AlertManager.getInstance().getState());
        assertTrue(server.emergencies().isEmpty());
    }

    @Test
    public void trackingSendsTheDevicesLocationsWhileTheEmergencyLasts() {
        // Takes the app out of the foreground before raising the emergency, so the activation runs
        // with no visible activity.
        inBackground();
        // Raised directly through AlertManager with the same source, entity, service type and
        // provider that activate uses.
        AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_sos_button", "myself", MEDICAL, 201, "10177", false, null, 0);
        // idleUntil rather than waitFor, so the started tracker does not run before its start time
        // is moved back below.
        idleUntil("the emergency", () -> AlertManager.getInstance().isEmergencyActive());
        // The tracker times its sends from the emergency's start in real time, at each half minute
        // at first: as if raised 28 s ago, its next send is 2 s away.
        EmergencyTrackingData.getInstance().setStartTrackingDeviceTime(app, System.currentTimeMillis() - 28_000);
        // Only now runs the started tracker, which times its sends from the start time just moved
        // back.
        runHost();
        assertNotNull(service(EmergencyBreadcrumbsService.class));

        // crumbAt finds this fix among the emergency's server-side breadcrumbs by its exact
        // latitude.
        setLocation(-26.1, 28.1);
        StubServer.Emergency emergency = server.emergencies().get(0);
        waitFor("the breadcrumb", () -> crumbAt(emergency, -26.1) != null);
        Map<String, Object> crumb = crumbAt(emergency, -26.1);
        assertEquals(28.1, crumb.get("lon"));
        assertEquals(10.0, crumb.get("accuracy"));
        // Only the batch code's length of five characters is fixed; its value is not checked.
        assertEquals(5, String.valueOf(crumb.get("batch_code")).length());
    }

    @Test
    public void clearingTheEmergencyFromTheBannerStopsTracking() {
        MainActivity main = startMain(this).get();
        // activate waits for the tracker and reports it as running before the banner is used.
        EmergencyBreadcrumbsService tracker = activate(this);
        ClearEmergencyActivity screen = openClear(main);
        Spinner reasons = screen.findViewById(R.id.spinner_resolutions);
        // Index 1 of the resolutions spinner is sent as "Help has arrived"; idling delivers the
        // spinner's selection callback before the send.
        reasons.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.rl_button_clear_emergency_send).performClick();
        waitFor("the clear", () -> server.emergencies().get(0).clearedAt != null);
        assertEquals("Help has arrived", server.emergencies().get(0).resolution);
        // The clear ends tracking by the service stopping itself, and AlertManager returns to
        // EMERGENCY_NONE.
        waitFor("tracking to stop", () -> shadowOf(tracker).isStoppedBySelf());
        assertEquals(AlertManager.EmergencyState.EMERGENCY_NONE, AlertManager.getInstance().getState());

        settle(this);
        press(screen, "NOTICE", R.id.iv_alert_positive_button);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void clearingForAnotherReasonSendsTheTypedReason() {
        MainActivity main = startMain(this).get();
        activate(this);
        ClearEmergencyActivity screen = openClear(main);
        ((Spinner) screen.findViewById(R.id.spinner_resolutions)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) screen.findViewById(R.id.input_clear_emergency_resolution)).setText("Neighbours helped");
        screen.findViewById(R.id.rl_button_clear_emergency_send).performClick();
        waitFor("the clear", () -> server.emergencies().get(0).clearedAt != null);
        assertEquals("Other - Neighbours helped", server.emergencies().get(0).resolution);
    }

    @Test
    public void trackingRestartsAfterARebootAndAfterItsServiceDied() {
        // The tracker schedules a watchdog alarm when it starts; the test keeps this alarm to fire
        // after the second kill.
        EmergencyBreadcrumbsService first = activate(this);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
        assertNotNull(watchdog);

        // After each kill the service is stopped and reported as not running. The boot broadcast,
        // and later the alarm, must start a new instance, which assertNotSame checks.
        kill();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runHost();
        EmergencyBreadcrumbsService afterBoot = (EmergencyBreadcrumbsService) service(EmergencyBreadcrumbsService.class);
        assertNotNull(afterBoot);
        assertNotSame(first, afterBoot);
        // A restarted tracker runs in the foreground, which the last foreground notification
        // shows.
        assertNotNull(shadowOf(afterBoot).getLastForegroundNotification());

        kill();
        alarms.fireAlarm(watchdog);   // the tracker's watchdog alarm, a minute on
        runHost();
        EmergencyBreadcrumbsService afterAlarm = (EmergencyBreadcrumbsService) service(EmergencyBreadcrumbsService.class);
        assertNotNull(afterAlarm);
        assertNotSame(afterBoot, afterAlarm);
        assertNotNull(shadowOf(afterAlarm).getLastForegroundNotification());
        first.stopTracking();   // their timer threads would have died with their process
        afterBoot.stopTracking();
    }

    /** The system ends the tracking service, as on a reboot or when it is killed. */
    private void kill() {
        // Stopping the service alone leaves it listed as running; reportTracking(false) also
        // empties the running-services list the shadow ActivityManager returns, as if the process
        // had died.
        app.stopService(new Intent(app, EmergencyBreadcrumbsService.class));
        runHost();
        reportTracking(this, false);
    }

    private SosServiceProvidersActivity openProviders(MainActivity main) {
        // Collects the badges of both columns, since the medical badge may sit in either. It then
        // taps the one tagged MEDICAL, confirms "myself" in the dialog, and builds the providers
        // screen from the intent MainActivity started. findFirst().get() throws if no badge has
        // that tag.
        ViewGroup odd = main.findViewById(R.id.lin_container_odd_badges), even = main.findViewById(R.id.lin_container_even_badges);
        List<View> badges = new ArrayList<>();
        for (ViewGroup column : Arrays.asList(odd, even)) {
            for (int i = 0; i < column.getChildCount(); i++) badges.add(column.getChildAt(i));
        }
        badges.stream().filter(b -> Integer.valueOf(MEDICAL).equals(b.getTag())).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(main, "ACTIVATE SOS EMERGENCY", R.id.rl_alert_myself_button);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SosServiceProvidersActivity.class, intent).setup().get();
    }

    /**
     * Adapter item ids in row order; the asserts compare them with provider ids 201 to 203.
     */
    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItemId(i));
        return ids;
    }

    private static void click(ListView list, int position) {
        // Builds the row's view from the adapter and passes it with its position and id, as a tap
        // on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private Map<String, Object> crumbAt(StubServer.Emergency emergency, double lat) {
        // Reads the breadcrumbs under the server's lock while the tracker may still be posting
        // them; returns null until a crumb with exactly that latitude arrives.
        synchronized (server) {
            return emergency.breadcrumbs.stream().filter(c -> c.get("lat").equals(lat)).findFirst().orElse(null);
        }
    }

    /** Like waitFor, without running the services the app starts meanwhile. */
    private void idleUntil(String what, BooleanSupplier condition) {
        // Gives up after 20 s of wall time; each pass idles only the main looper, then yields so
        // background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    // ---- shared with AlertManagerTest and AutomaticTriggerTest ----

    /**
     * A signed-in user (tutorial seen, calls and location allowed) with no emergency, no automatic
     * countdown, and a session that was in use a moment ago; statics of earlier tests reset.
     */
    static StubServer.User signIn(AppTestBase t) {
        // Signs out first so values stored by an earlier test are cleared before the new user is
        // stored.
        Globals.signOut(t.app);
        AlertManager.getInstance().setEmergencyStateOnBoot(t.app);   // re-reads the empty stored state
        // Cancels any automatic countdown left from an earlier test.
        MainActivity.clearAutomaticTimer("test");
        // Start and end are both set to now, so the session counts as in use a moment ago.
        Session.getInstance().setStartTime(t.app, System.currentTimeMillis());
        Session.getInstance().setEndTime(t.app, System.currentTimeMillis());
        StubServer.User user = t.server.addUser("+27821234567");
        Globals.getInstance().setUserId(t.app, user.id);
        Globals.getInstance().setAccessToken(t.app, user.accessToken);
        Globals.getInstance().setMobileNumber(t.app, user.mobileNumber);
        // Marks the tutorial as seen.
        new SharedPrefsManager().setFirstTime(t.app, false);
        shadowOf(t.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric records a bindService as one more start; the tracker would get a second start command.
        shadowOf(t.app).declareComponentUnbindable(new ComponentName(t.app, EmergencyBreadcrumbsService.class));
        return user;
    }

    /** Stops the tracking the test started (its timer thread would outlive the test) and forgets the emergency. */
    static void endEmergency(AppTestBase t) {
        EmergencyBreadcrumbsService tracker = (EmergencyBreadcrumbsService) t.service(EmergencyBreadcrumbsService.class);
        // When no tracker is running there is nothing to stop, and the sign-out below still runs.
        if (tracker != null) tracker.stopTracking();
        Globals.signOut(t.app);
        // Reloads AlertManager's state after the sign-out, so the next test starts with no
        // emergency.
        AlertManager.getInstance().setEmergencyStateOnBoot(t.app);
    }

    /** MainActivity on its SOS tab after its sync with the server, with the device's position known to it. */
    static ActivityController<MainActivity> startMain(AppTestBase t) {
        // Waits for the sos_list the sync stores, then selects the SOS tab explicitly, sets the
        // device location and runs the host so the activity learns the position.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        t.waitFor("sync data", () -> SharedPrefsManager.getSharedPrefsObject(t.app, "sos_list", "SOS") != null);
        main.get().findViewById(R.id.rl_header_sos).performClick();   // it opens on the tab last shown
        t.setLocation(LAT, LON);
        t.runHost();
        return main;
    }

    /** An SOS activated through AlertManager, as the screens do; returns its running tracker. */
    static EmergencyBreadcrumbsService activate(AppTestBase t) {
        // Same arguments as the tracking test; waitFor lets the started tracker run until the
        // service exists.
        AlertManager.getInstance().activateEmergency("emergency_sos", "emergency_sos_button", "myself", MEDICAL, 201, "10177", false, null, 0);
        t.waitFor("tracking", () -> t.service(EmergencyBreadcrumbsService.class) != null);
        // Reported as running, so code that asks ActivityManager for running services sees the
        // tracker.
        reportTracking(t, true);
        // Settles so AlertManager's delayed state messages are delivered before the caller looks
        // at the banner.
        settle(t);
        return (EmergencyBreadcrumbsService) t.service(EmergencyBreadcrumbsService.class);
    }

    /** Whether Android lists the tracking service as running (ActivityManager.getRunningServices). */
    static void reportTracking(AppTestBase t, boolean running) {
        // Lists one RunningServiceInfo naming the tracker when running is true, or an empty list
        // otherwise; the shadow ActivityManager returns that list.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(t.app, EmergencyBreadcrumbsService.class);
        shadowOf((ActivityManager) t.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The emergency banner's tap: the clear screen MainActivity starts. */
    static ClearEmergencyActivity openClear(MainActivity main) {
        View banner = main.findViewById(R.id.rl_emergency_alert);
        // The banner must be visible while the emergency is active. Its click starts the clear
        // screen for a result, and the screen is built from that intent.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ClearEmergencyActivity.class, intent).setup().get();
    }

    /**
     * Taps the first collapsed dynamic button and idles, so its dialog is shown before press looks
     * for it.
     */
    static void tapDynamicButton(MainActivity main) {
        ViewGroup buttons = main.findViewById(R.id.rl_badges_dynamic_collapsed);
        buttons.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown under that tag. */
    static void press(FragmentActivity screen, String tag, int button) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in its message when no dialog is shown under that tag.
        assertNotNull("dialog " + tag, dialog);
        dialog.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers AlertManager's state messages (sent 50 ms delayed) and runs what follows. */
    static void settle(AppTestBase t) {
        // 100 ms covers AlertManager's 50 ms delay, then the host runs whatever those messages
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        t.runHost();
    }

    /** The next phone call the app started, or null. */
    static Intent nextCall(AppTestBase t) {
        Intent intent;
        // Drains started activities in order until the first ACTION_CALL; the ones skipped are
        // consumed and lost to later checks.
        while ((intent = shadowOf(t.app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) return intent;
        }
        return null;
    }

    static String notificationText(AppTestBase t, int id) {
        // Asserts that a notification with this id was posted, then returns its EXTRA_TEXT as a
        // string.
        Notification notification = shadowOf((NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertNotNull(notification);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Takes the app out of the foreground: activities other tests left started count as stopped. */
    @SuppressWarnings("unchecked")
    static void inBackground() {
        AppForegroundStateManager manager = AppForegroundStateManager.getInstance();
        try {
            // Reads the private visibleActivities set by reflection and marks each entry not
            // visible. It walks a copy, since onActivityNotVisible may remove entries from the set
            // itself.
            java.lang.reflect.Field field = AppForegroundStateManager.class.getDeclaredField("visibleActivities");
            field.setAccessible(true);
            for (Activity activity : new ArrayList<>((Set<Activity>) field.get(manager))) manager.onActivityNotVisible(activity);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
