package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.activities.settings.SettingsTestMySOSActivity;
import za.co.melrilor.sos.activities.signin.TermsAndConditionsActivity;
import za.co.melrilor.sos.frag.JourneyFragment;
import za.co.melrilor.sos.frag.SosFragment;
import za.co.melrilor.sos.services.MyFirebaseMessagingService;
import za.co.melrilor.sos.tools.AppForegroundStateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** How the app is reached from outside: mysos:// links, notification taps, push messages, coming to the foreground. */
public class LinksAndPushTest extends AppTestBase {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // A screen the app finished itself may already be destroyed, and destroying it a
            // second time would fail.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so onStart and onResume
        // have already handled the intent when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private MainActivity launchSynced() {
        MainActivity main = launch(new Intent(app, MainActivity.class));
        // SosFragment appears in the container only once the sync data is drawn, so it marks the
        // sync as done.
        waitFor("the sync data", () -> main.getSupportFragmentManager().findFragmentById(R.id.framelayout_main_container) instanceof SosFragment);
        return main;
    }

    private static Intent notificationTap(String action) {
        // The "notifications" extra is what marks an intent as a notification tap; the action
        // picks what it does.
        return new Intent(action).putExtra("notifications", true);
    }

    private Intent startedScreen(Class<?> type) {
        // Started activities are drained from the queue until one matches, and the others are
        // thrown away, so a later call only sees activities started after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        // Idling commits pending fragment transactions before the tag is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void termsLinkAndTestReminderTapOpenTheirScreens() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mysos://open?launch_type=deep_link&screen=terms")));
        // Each launch is checked right after it, so the second lookup only sees what the
        // notification tap started.
        assertTrue(startedScreen(TermsAndConditionsActivity.class) != null);
        launch(notificationTap("TEST_APP").setClass(app, MainActivity.class));
        assertTrue(startedScreen(SettingsTestMySOSActivity.class) != null);
    }

    @Test
    public void emergencyLinkAsksForWhomWithTheStoredButtonsProvider() {
        // The first launch stores the dynamic buttons the emergency link reads.
        launchSynced();
        MainActivity linked = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mysos://sos?launch_type=emergency&launch_level=choose_entity&service_provider_type_id=2&service_provider_id=201")));
        assertTrue(dialog(linked, "ACTIVATE SOS EMERGENCY") != null);
        // The linked launch writes the chosen event into MainActivity's static fields, which the
        // "for whom" dialog then uses.
        assertEquals("emergency_dynamic", MainActivity.sos_fragment_EMERGENCY_EVENT_TYPE);
        assertEquals(2, MainActivity.sos_fragment_SOS_SERVICE_TYPE_ID);
        assertEquals("10177", MainActivity.sos_fragment_DYNAMIC_BUTTON_SP_NUMBER);
        // 31 is the id of the first stored dynamic button, as startSyncsWithServerAndDrawsTabs in
        // MainScreenTest checks.
        assertEquals(31, MainActivity.sos_fragment_DYNAMIC_BUTTON_EMERGENCY_ID);
    }

    @Test
    public void notificationMessageIsShownAndJourneyTimerOpensTheJourneyTab() {
        // Without it the background-location disclosure, shown later in the same onStart, takes over the
        // shared dialog text before the message dialog is drawn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launchSynced();
        // The message text travels in the "message_text" extra and is shown in the dialog tagged
        // NOTIFICATION.
        MainActivity shown = launch(notificationTap("message").setClass(app, MainActivity.class).putExtra("message_text", "Road closed ahead"));
        TextView text = dialog(shown, "NOTIFICATION").getView().findViewById(R.id.tv_alert_message);
        assertEquals("Road closed ahead", text.getText().toString());
        MainActivity journey = launch(notificationTap("JOURNEY_TIMER_RAN_OUT").setClass(app, MainActivity.class));
        // Idling lets the switch to the Journey tab commit before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(journey.getSupportFragmentManager().findFragmentById(R.id.framelayout_main_container) instanceof JourneyFragment);
    }

    @Test
    public void pushTokenIsStoredAndAMessageNotifiesWithATapOpeningMain() {
        // The service is only created, not started; its callbacks are called directly.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onNewToken("token-42");
        // The new token is stored as the "push_id" entry of the default request parameters.
        assertEquals("token-42", SharedPrefsManager.getDefaultRequestParams(app).get("push_id"));

        Bundle message = new Bundle();
        // RemoteMessage reads the gcm.n. keys as the message's notification part, so this message
        // carries a notification body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Stay safe this weekend");
        fcm.onMessageReceived(new RemoteMessage(message));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("updates", shown.getChannelId());
        assertEquals("Stay safe this weekend", shadowOf(shown).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anEmptyTokenKeepsTheOldOneAndDataOnlyMessagesAreNotShown() {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onNewToken("token-42");
        // An empty token is not stored, so the earlier one stays.
        fcm.onNewToken("");
        assertEquals("token-42", SharedPrefsManager.getPushID(app));
        Bundle data = new Bundle();
        // This bundle has no gcm.n. keys, so the message has data only.
        data.putString("kind", "sync");
        fcm.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** SOS.onAppForegroundStateChange through AppForegroundStateManager, with SettingsActivity's double report. */
    @Test
    public void appLeavesTheForegroundOnlyWhenItsLastScreenStops() throws ReflectiveOperationException {
        Field visible = AppForegroundStateManager.class.getDeclaredField("visibleActivities");
        visible.setAccessible(true);
        ((Collection<?>) visible.get(AppForegroundStateManager.getInstance())).clear();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        assertTrue(SOS.isInForeground());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("option", "webview/about_this_app")).setup();
        screens.add(settings);
        // The steps overlap: main stops while settings is paused, and main resumes before settings
        // stops, so at least one screen is always visible.
        main.pause().stop();
        settings.pause();
        main.restart().start().resume();
        settings.stop().destroy();
        // SettingsActivity reports its changes twice, yet the app is still in the foreground while
        // main is visible.
        assertTrue(SOS.isInForeground());

        main.pause().stop();
        // Only now has the last visible screen stopped, so the app leaves the foreground and is in
        // limited background.
        assertFalse(SOS.isInForeground());
        assertTrue(SOS.isInLimitedBackground());
        main.restart().start().resume();
        assertTrue(SOS.isInForeground());
    }
}
