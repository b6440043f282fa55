/*
 * Checks MainActivity against StubServer: the first sync and what it stores, the tabs and drawer,
 * the location bar and country change, the terms bar, sync errors and the sync-version check. Each
 * test holds one controller and its activity in controller and main, and closeScreen closes them.
 * restart() takes the activity through the whole pause-to-resume cycle, which these tests use to
 * make MainActivity check sync and terms again. Without signIn the app runs as the guest user,
 * StubServer.GUEST_ID. Helpers idle the main looper after each click, so fragment transactions and
 * dialogs are in place before anything is asserted.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.activities.settings.SettingsAutomaticTriggersActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyDetailsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyEmergencyContactsActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyLocationActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyServiceProvidersActivity;
import za.co.melrilor.sos.activities.settings.SettingsTestMySOSActivity;
import za.co.melrilor.sos.activities.settings.SettingsTutorialActivity;
import za.co.melrilor.sos.activities.signin.TermsAndConditionsActivity;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.frag.JourneyFragment;
import za.co.melrilor.sos.frag.SosFragment;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.ServiceProvider;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** MainActivity: the start and its sync, tabs, drawer, location bar and terms bar. */
public class MainScreenTest extends AppTestBase {

    /**
     * An instance is needed because some getters, such as getSyncVersion and getCurrentCountry,
     * are called on an object.
     */
    private final SharedPrefsManager prefs = new SharedPrefsManager();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void closeScreen() {
        // controller is null if a test failed before starting the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    private StubServer.User signIn() {
        // The server creates the user for that number; the lines below store its id, token and
        // number in the app, so that requests from the app match the server's record.
        StubServer.User user = server.addUser("+27821234567");
        Globals.getInstance().setUserId(app, user.id);
        Globals.getInstance().setAccessToken(app, user.accessToken);
        Globals.getInstance().setMobileNumber(app, user.mobileNumber);
        // Marks the first run as done before the screen starts.
        prefs.setFirstTime(app, false);
        return user;
    }

    private void startSynced() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The SOS tab is drawn only from sync data, so its presence means the first sync has
        // finished.
        waitFor("the SOS tab drawn from the sync data", () -> shownTab() instanceof SosFragment);
    }

    private void restart() {
        // The full cycle takes MainActivity through onRestart, onStart and onResume again.
        controller.pause().stop().restart().start().resume();
    }

    private Fragment shownTab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.framelayout_main_container);
    }

    private DialogFragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void tapDrawerItem(String item) {
        // Items are matched by label against the adapter's items; a row view is built for the
        // click, because performItemClick passes it to the listener.
        ListView list = main.findViewById(R.id.lv_settings_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + item);
    }

    @Test
    public void startSyncsWithServerAndDrawsTabs() {
        startSynced();
        ViewGroup odd = main.findViewById(R.id.lin_container_odd_badges), even = main.findViewById(R.id.lin_container_even_badges);
        // The badges are split over two columns, so only their total of 3 is fixed.
        assertEquals(3, odd.getChildCount() + even.getChildCount());
        assertEquals(1, prefs.getSyncVersion(main));
        assertEquals("ZA", prefs.getCurrentCountry(main));
        // The first stored dynamic button has id 31; the value is read as a Number because the
        // stored object's numeric type is not fixed here.
        assertEquals(31, ((Number) SharedPrefsManager.getSharedPrefsObject(main, "key_dynamic_buttons_sos", "domain_dynamic_buttons_sos").get(0).get("id")).intValue());
        // The automatic activators are stored after the tab is drawn, so they are waited for
        // separately.
        waitFor("automatic activators stored", () -> ServiceProvider.getList().size() == 2);
        assertEquals(1, ServiceProvider.getLatestVersion());
        // v_popup is visible here without a signed-in user.
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_popup).getVisibility());
    }

    @Test
    public void tabsSwitchAndDrawerItemsOpenTheirScreensThenSignOut() {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startSynced();
        tap(R.id.rl_header_fnm);
        assertTrue(shownTab() instanceof FindNearMeFragment);
        tap(R.id.tv_header_journey);
        assertTrue(shownTab() instanceof JourneyFragment);
        // No location alert appears while both providers are on.
        assertNull(dialog("NO GPS"));
        // Location counts as on only with both providers: the network one off is location off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tap(R.id.rl_header_sos);
        assertTrue(shownTab() instanceof SosFragment);
        waitFor("the location-off alert", () -> dialog("NO GPS") != null);

        // setLocation turns both providers on again and reports a position.
        setLocation(LAT, LON);
        waitFor("a known location", LocationUpdateManager::isCurrentLocationValid);
        // The queue of started activities is emptied, so each drawer tap's intent is the next one
        // in it.
        while (nextStarted() != null) { }
        // A LinkedHashMap keeps the drawer order; each value is the class name, plus a space and
        // the option for SettingsActivity pages.
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("My Location", SettingsMyLocationActivity.class.getName());
        screens.put("My Details", SettingsMyDetailsActivity.class.getName());
        screens.put("My Emergency Contacts", SettingsMyEmergencyContactsActivity.class.getName());
        screens.put("My Service Providers", SettingsMyServiceProvidersActivity.class.getName());
        screens.put("Automatic Triggers", SettingsAutomaticTriggersActivity.class.getName());
        screens.put("History", SettingsActivity.class.getName() + " webview/emergency_history");
        screens.put("Test mySOS", SettingsTestMySOSActivity.class.getName());
        screens.put("Tutorial", SettingsTutorialActivity.class.getName());
        screens.put("About mySOS", SettingsActivity.class.getName() + " webview/about_this_app");
        screens.put("Support", SettingsActivity.class.getName() + " webview/support");
        for (Map.Entry<String, String> screen : screens.entrySet()) {
            tapDrawerItem(screen.getKey());
            Intent started = nextStarted();
            String option = started.getStringExtra("option");
            assertEquals(screen.getValue(), started.getComponent().getClassName() + (option == null ? "" : " " + option));
        }
        tapDrawerItem("Share mySOS");
        // The share item starts a chooser, and the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.share_app_url)));

        tapDrawerItem("Sign Out");
        dialog("LOGOUT").getView().findViewById(R.id.iv_alert_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SignInStore.isSignedIn(main));
        // Once signed out, the drawer has 7 entries.
        assertEquals(7, ((ListView) main.findViewById(R.id.lv_settings_drawer)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_popup).getVisibility());
    }

    @Test
    public void locationBarShowsAddressAndANewCountryIsSetOnTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startSynced();

        setLocation(-22.56, 17.08);
        // The address bar is filled asynchronously once the new position is reported, so it is
        // waited for.
        waitFor("the address in the bar", () -> "12 Independence Avenue, Windhoek Central, Windhoek".equals(text(main.getWindow().getDecorView(), R.id.tv_location_address)));
        // The GPS line shows each coordinate with five decimals, so -22.56 is shown as
        // "-22.56000".
        assertEquals(main.getString(R.string.map_gps) + " -22.56000 17.08000", text(main.getWindow().getDecorView(), R.id.tv_location_gps));
        waitFor("the country dialog", () -> dialog("COUNTRY CHANGE DETECTED") != null);
        dialog("COUNTRY CHANGE DETECTED").getView().findViewById(R.id.iv_alert_positive_button).performClick();
        // Confirming the dialog sets the guest's current country on the server to "NA".
        waitFor("the server's current country", () -> "NA".equals(server.currentCountry(StubServer.GUEST_ID)));
        waitFor("a new sync", () -> "NA".equals(prefs.getCurrentCountry(main)));
        // The sync after the country change brings sync version 2 and profile id 2.
        assertEquals(2, prefs.getSyncVersion(main));
        assertEquals(2, prefs.getProfileId(main));
    }

    @Test
    public void termsBarOpensTermsAndAcceptingHidesIt() {
        StubServer.User user = signIn();
        startSynced();
        View bar = main.findViewById(R.id.v_announcement_bar);
        // The sync stores the terms' update time, which the bar compares with the acceptance time.
        assertEquals("2024-01-01 00:00:00", SharedPrefsManager.getTermsUpdatedAt(main));
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        Intent terms = nextStarted();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());

        // The terms screen is built from the intent the bar's click started, so it gets the same
        // extras.
        TermsAndConditionsActivity screen = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        screen.findViewById(R.id.button_accept).performClick();
        waitFor("the terms accepted", screen::isFinishing);
        assertFalse(server.user(user.id).termsAcceptedAt.isEmpty());
        // The bar is checked again only on the next start, hence the restart.
        restart();
        waitFor("the bar gone", () -> bar.getVisibility() == View.GONE);
    }

    /** DateHelper in configureAnnouncement: unreadable is 0; shown while the terms changed after acceptance. */
    @Test
    public void termsBarComparesAcceptedWithUpdatedTime() {
        StubServer.User user = signIn();
        startSynced();
        View bar = main.findViewById(R.id.v_announcement_bar);
        // Compared with the update time 2024-01-01 00:00:00: a later acceptance hides the bar;
        // "not a date" reads as 0, which is earlier, so the bar shows; the third entry repeats the
        // first to check the bar hides again after being shown; an earlier acceptance shows it.
        String[] accepted = {"2024-06-01 10:00:00", "not a date", "2024-06-01 10:00:00", "2023-12-31 23:59:59"};
        int[] shown = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < accepted.length; i++) {
            server.user(user.id).termsAcceptedAt = accepted[i];
            // Raising the sync version makes the restart fetch new sync data, which carries the
            // changed acceptance time.
            server.user(user.id).syncVersion++;
            restart();
            // Copied into a local variable because the lambda below needs an effectively final
            // value.
            int expected = shown[i];
            waitFor("the bar after " + accepted[i], () -> bar.getVisibility() == expected);
        }
    }

    @Test
    public void syncDataWithoutARequiredKeyShowsTheParsingError() {
        server.omitFromSyncData("sync_version");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitFor("the parse error dialog", () -> dialog("SYNC DATA PARSE ERROR") != null);
        assertEquals(main.getString(R.string.dialog_message_parsing_error), text(dialog("SYNC DATA PARSE ERROR").getView(), R.id.tv_alert_message));
        // Without sync_version the SOS list is not stored and no tab is drawn.
        assertNull(SharedPrefsManager.getSharedPrefsObject(main, "sos_list", "SOS"));
        assertNull(shownTab());
    }

    @Test
    public void aChangedSyncVersionFetchesSyncDataAndAnUnchangedOneDoesNot() {
        List<String> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as its action plus its status, with -1 when the
                // status extra is missing.
                results.add(intent.getAction() + " " + intent.getIntExtra("status", -1));
            }
        };
        IntentFilter filter = new IntentFilter("SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA");
        filter.addAction("SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startSynced();

        // The broadcasts from the first sync are cleared, so only those from the restart are
        // checked.
        results.clear();
        restart();
        // With the version unchanged, the restart checks the version but does not fetch the sync
        // data.
        waitFor("the version check", () -> results.contains("SYNCENGINE_ONPARSE_SERVICE_CHECK_SYNC_VERSION 0"));
        assertFalse(results.contains("SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA 0"));

        results.clear();
        // A higher version on the server makes the next version check fetch the sync data.
        server.user(StubServer.GUEST_ID).syncVersion = 2;
        restart();
        waitFor("new sync data", () -> results.contains("SYNCENGINE_ONPARSE_SERVICE_GET_SYNC_DATA 0"));
        assertEquals(2, prefs.getSyncVersion(main));
    }

    /** GestureProofScrollView: scrolling reaches MainActivity's indicators; while an overlay has its focus, a drag does nothing. */
    @Test
    public void scrollViewReportsScrollingAndIgnoresDragsWhileNotFocusable() {
        startSynced();
        ViewGroup scroll = MainActivity.scrollView;
        // The view is made not focusable, as it is while an overlay has its focus, so the first
        // drag must leave it unscrolled.
        scroll.setFocusable(false);
        drag(scroll);
        assertEquals(0, scroll.getScrollY());
        scroll.setFocusable(true);
        drag(scroll);
        assertTrue(scroll.getScrollY() > 0);
        // At the top the up indicator is hidden; after scrolling it shows and the down indicator
        // hides.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_scroll_indicator_up).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_scroll_indicator_down).getVisibility());
    }

    private void drag(View view) {
        long down = SystemClock.uptimeMillis();
        // The drag starts 10 px above the bottom edge.
        float x = view.getWidth() / 2f, y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves of 60 px upward make a 300 px drag.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y - 300, 0));
        // Idling runs the scroll listeners that update the indicators.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
