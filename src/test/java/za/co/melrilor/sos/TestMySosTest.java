/*
 * Exercises the Test mySOS settings screen and the helpers behind it against the test server and
 * Robolectric's shadows. The cases cover a test emergency sent with the device's position, a
 * refusal showing the server's message, the monthly reminder alarm and the notification it leads
 * to, mailing the app's log, and CSV export. signIn() puts a server user into Globals so screens
 * start signed in, and screen() builds the settings screen and returns its controller. deliver()
 * runs an alarm's broadcast by creating the receiver the intent names and calling onReceive
 * directly.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsTestMySOSActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.services.NotificationReceiver;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** Test mySOS: the test emergency, the monthly reminder, sending the logs. */
public class TestMySosTest extends AppTestBase {

    /**
     * Used both to preset state (first-time flag, reminder state) and to read the reminder state
     * back after the screen saves it.
     */
    private final SharedPrefsManager prefs = new SharedPrefsManager();

    /**
     * Stores the server user's id, token and mobile number in Globals and clears the first-time
     * flag, so the app starts as that user without the sign-in screens.
     */
    private StubServer.User signIn() {
        StubServer.User u = server.addUser("+27821234567");
        Globals.getInstance().setUserId(app, u.id);
        Globals.getInstance().setAccessToken(app, u.accessToken);
        Globals.getInstance().setMobileNumber(app, u.mobileNumber);
        prefs.setFirstTime(app, false);
        return u;
    }

    /**
     * Returns the controller rather than the activity so a test can also drive pause, stop and
     * destroy.
     */
    private ActivityController<SettingsTestMySOSActivity> screen() {
        return Robolectric.buildActivity(SettingsTestMySOSActivity.class).setup();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The broadcast Android would deliver, run through the receiver the intent names. */
    private void deliver(Intent broadcast) throws Exception {
        // The receiver class comes from the intent's component and is made through its no-argument
        // constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        receiver.onReceive(app, broadcast);
    }

    @Test
    public void testEmergencyReachesServerWithDevicePosition() {
        StubServer.User user = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setLocation(LAT, LON);
        // The test emergency uses LocationUpdateManager's position, so the test waits until the
        // position set above counts as valid.
        waitFor("the device's position", LocationUpdateManager::isCurrentLocationValid);
        ListView drawer = main.findViewById(R.id.lv_settings_drawer);
        // Finds the drawer row whose adapter item is the label "Test mySOS".
        int row = 0;
        while (!"Test mySOS".equals(drawer.getAdapter().getItem(row))) row++;
        // The row's view comes from the adapter, because Robolectric lays out no list children to
        // click.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(app, SettingsTestMySOSActivity.class), intent.getComponent());
        SettingsTestMySOSActivity screen = Robolectric.buildActivity(SettingsTestMySOSActivity.class, intent).setup().get();

        screen.findViewById(R.id.rl_button_test_my_sos).performClick();
        waitFor("the test's answer", () -> dialogMessage(screen, "TEST MY SOS") != null);
        assertEquals("A test emergency has been sent. No help will be dispatched.", dialogMessage(screen, "TEST MY SOS"));
        assertEquals(1, server.testEmergencies().size());
        StubServer.TestEmergency sent = server.testEmergencies().get(0);
        assertEquals(user.id, sent.userId);
        // The server receives coordinates as strings; 1e-6 degrees allows for how they were
        // formatted.
        assertEquals(LAT, Double.parseDouble(sent.lat), 1e-6);
        assertEquals(LON, Double.parseDouble(sent.lon), 1e-6);
    }

    @Test
    public void testEmergencyRefusedShowsServersMessage() {
        // A user id and token the server does not know, so it refuses the test emergency with its
        // session message.
        Globals.getInstance().setUserId(app, 4242);
        Globals.getInstance().setAccessToken(app, "expired");
        Globals.getInstance().setMobileNumber(app, "+27820000000");
        SettingsTestMySOSActivity screen = screen().get();
        screen.findViewById(R.id.rl_button_test_my_sos).performClick();
        // Refusals appear in the dialog tagged "TEST MY SOS PARSE ERROR", not the success dialog.
        waitFor("the refusal", () -> dialogMessage(screen, "TEST MY SOS PARSE ERROR") != null);
        assertEquals("Your session has expired. Please sign in again.", dialogMessage(screen, "TEST MY SOS PARSE ERROR"));
        assertTrue(server.testEmergencies().isEmpty());
    }

    @Test
    public void reminderSavedOnSetsMonthlyAlarmThatPostsTheReminder() throws Exception {
        // Starts from off so that one click turns the reminder on.
        prefs.setMonthlyReminderState(app, false);
        SettingsTestMySOSActivity screen = screen().get();
        ToggleButton toggle = screen.findViewById(R.id.tb_monthly_reminder_switch);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // Leaving by the navigation button saves the toggle and finishes the screen; the alarm
        // exists only after that save.
        screen.findViewById(R.id.ll_navigation_back).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getMonthlyReminderState(app));

        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        // The interval is 30 × INTERVAL_DAY, 2,592,000,000 ms. The first trigger is only checked
        // to be over 27 days ahead, which leaves slack around the exact start time.
        assertEquals(30 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 27 * AlarmManager.INTERVAL_DAY);
        // Sending the PendingIntent records a broadcast, and idling lets it be recorded; the last
        // one recorded is the alarm's.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent fired = sent.get(sent.size() - 1);
        assertEquals(new ComponentName(app, NotificationReceiver.class), fired.getComponent());
        deliver(fired);

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification reminder = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Test the mySOS application today.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens MainActivity with action TEST_APP and the notifications extra
        // set to true.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, MainActivity.class), tap.getComponent());
        assertEquals("TEST_APP", tap.getAction());
        assertTrue(tap.getBooleanExtra("notifications", false));
    }

    @Test
    public void reminderSavedOffCancelsAlarmAndReceiverChecksThePreference() throws Exception {
        // The reminder is on by default, so leaving an untouched screen by back leaves an alarm
        // scheduled.
        screen().get().onBackPressed();
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // A change is kept only when the user leaves through back or the navigation button.
        ActivityController<SettingsTestMySOSActivity> dropped = screen();
        dropped.get().<ToggleButton>findViewById(R.id.tb_monthly_reminder_switch).performClick();
        // Destroyed without back or the navigation button, the toggle is discarded, so the
        // preference and alarm stay on.
        dropped.pause().stop().destroy();
        assertTrue(prefs.getMonthlyReminderState(app));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        SettingsTestMySOSActivity screen = screen().get();
        screen.<ToggleButton>findViewById(R.id.tb_monthly_reminder_switch).performClick();
        screen.onBackPressed();
        // Turned off and left by back, the preference is cleared and the alarm cancelled.
        assertFalse(prefs.getMonthlyReminderState(app));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Even a broadcast delivered now posts nothing, because the receiver checks the saved
        // preference.
        deliver(new Intent(app, NotificationReceiver.class));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void sendLogsMailsTheAppsLogThroughTheFileProvider() {
        // A marker unique to this run, logged first, so the check can find where this run's lines
        // start in the mailed file.
        String run = "run " + System.nanoTime();
        Log.i("TestMySosTest", run);
        // Using the app for a while: the start's sync, then a test emergency.
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        setLocation(LAT, LON);
        waitFor("the device's position", LocationUpdateManager::isCurrentLocationValid);
        SettingsTestMySOSActivity screen = screen().get();
        screen.findViewById(R.id.rl_button_test_my_sos).performClick();
        waitFor("the test's answer", () -> dialogMessage(screen, "TEST MY SOS") != null);

        // A long press on the info text starts the mail with the log attached.
        assertTrue(screen.findViewById(R.id.tv_test_my_sos_info).performLongClick());
        waitFor("the log e-mail", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment is shared through the app's FileProvider authority, not as a file path.
        assertTrue(files.get(0).toString().startsWith("content://za.co.melrilor.sos.fileprovider/"));

        // The mailed file holds the sync's and the test emergency's lines, and the screen's that came after
        // logcat started, as they were logged.
        File mailed = new File(DebugHelper.getDefaultLogPath(app), files.get(0).getLastPathSegment());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Rebuilds logcat's line form for the app's own tags. The letter is "VDIWEA" at index
            // type - 2, so Log.INFO (4) gives 'I' and Log.DEBUG (3) gives 'D'.
            if (item.tag.matches("SyncEngine|.*ServerHelper|TestMySOSActivity")) logged.add("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        // The screen's path line comes last, after the sync's and the emergency's lines.
        assertTrue(logged.get(logged.size() - 1).startsWith("D/TestMySOSActivity: Path: "));
        waitFor("the app's log in the mailed file", () -> {
            try {
                String text = new String(Files.readAllBytes(mailed.toPath()), StandardCharsets.UTF_8);
                int at = text.indexOf("I/TestMySosTest: " + run);
                // Each line is searched from where the previous one was found, starting at the
                // marker, so order matters; at becomes -1 at the first line missing.
                for (int i = 0; i < logged.size() && at >= 0; i++) at = text.indexOf(logged.get(i), at);
                // The file must also open with logcat's main-buffer header.
                return text.startsWith("--------- beginning of main\n") && at >= 0;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void csvExportQuotesFieldsUnderDeviceName() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // The device name is the maker capitalised, a space, then the model.
        assertEquals("Samsung SM-G991B", DebugHelper.getDeviceName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // writeCSV writes under mySOS/csv on external storage, which must be mounted writable.
        File dir = new File(Environment.getExternalStorageDirectory(), "mySOS/csv");
        assertTrue(dir.mkdirs());
        // An older export with the same prefix but another device name; the listing below shows it
        // removed.
        assertTrue(new File(dir, "crumbs_Old-Phone.csv").createNewFile());

        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"lat", "lon", "note"});
        // Every field is quoted, inner quotes are doubled, and a null field is written as nothing
        // between two commas.
        rows.add(new String[]{"-26.2041", null, "said \"help\", twice"});
        File csv = DebugHelper.writeCSV("crumbs_", rows);
        // The space in the device name becomes a hyphen in the file name.
        assertEquals("crumbs_Samsung-SM-G991B.csv", csv.getName());
        assertEquals("\"lat\",\"lon\",\"note\"\n\"-26.2041\",,\"said \"\"help\"\", twice\"\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of("crumbs_Samsung-SM-G991B.csv"), Arrays.asList(dir.list()));

        // No rows, or storage mounted read-only, both give null.
        assertNull(DebugHelper.writeCSV("crumbs_", new ArrayList<>()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertNull(DebugHelper.writeCSV("crumbs_", rows));
        // A model that already names its maker is not prefixed twice.
        ShadowBuild.setModel("samsung Galaxy S21");
        assertEquals("Samsung Galaxy S21", DebugHelper.getDeviceName());
    }
}
