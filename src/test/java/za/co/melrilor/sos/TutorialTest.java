/*
 * Robolectric tests for the two tutorials: the first-run one that MainActivity opens after
 * sign-in, and the full one opened from the settings drawer. Each test seeds the signed-in state
 * and the first-time flag, then starts MainActivity or builds a tutorial directly. It then reads
 * what was launched from the application's queue of started intents. Helpers inspect what the
 * tutorial shows: its pager pages, its drawn page indicator and its confirmation dialog. Sign-in
 * and flag state must be set before startMain, because MainActivity decides what to launch while
 * it starts up.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.registration.RegisterTutorialActivity;
import za.co.melrilor.sos.activities.settings.SettingsTutorialActivity;
import za.co.melrilor.sos.activities.signin.EnterDetailsActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** The first-run tutorial that MainActivity opens, and the full tutorial from the drawer. */
public class TutorialTest extends AppTestBase {

    /**
     * Reads and writes the first-time flag through the app context; MainActivity clears it only
     * when it launches the first-run tutorial.
     */
    private final SharedPrefsManager prefs = new SharedPrefsManager();

    /**
     * Registers a user with the stub server and stores its id, token and number in Globals;
     * without these MainActivity launches no tutorial.
     */
    private void signIn() {
        StubServer.User u = server.addUser("+27821234567");
        Globals.getInstance().setUserId(app, u.id);
        Globals.getInstance().setAccessToken(app, u.accessToken);
        Globals.getInstance().setMobileNumber(app, u.mobileNumber);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, such as activity launches and dialog shows, so the
        // intents are queued before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next activity started, skipping the services and chooser intents in between. */
    private Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        // Each call pops the oldest started intent, so non-matching intents are dropped for good.
        // For a queue of [service, chooser, RegisterTutorialActivity] the first two are discarded
        // and the third is returned; an exhausted queue gives null.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        // Fails with the activity's name rather than letting buildActivity fail on a null intent.
        assertNotNull(type.getSimpleName() + " was not started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Swipes through every page and returns the heading each shows. */
    private List<String> pageHeadings(FragmentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        List<String> headings = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Jumps without animation, and idling lets the pager attach that page's fragment
            // before its view is read.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the fragment the adapter already holds for this page. finishUpdate commits
            // any transaction that instantiateItem opened, so none is left pending.
            Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            pager.getAdapter().finishUpdate(pager);
            assertNotNull("page " + page + " has no view", fragment.getView());
            headings.add(((TextView) fragment.getView().findViewById(R.id.tv_header_text)).getText().toString());
        }
        return headings;
    }

    /** The indicator as drawn: {index of the one filled circle, number of circles}. */
    private int[] indicator(FragmentActivity activity) {
        View indicator = activity.findViewById(R.id.indicator);
        List<Paint.Style> circles = new ArrayList<>();
        // The Canvas subclass records only the paint style of each drawCircle call, in drawing
        // order. The bitmap just gives the draw a target.
        indicator.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(paint.getStyle());
            }
        });
        // A result of {1, 3} means three circles with the second filled, so page 1 of 3 is
        // current.
        assertEquals("one filled circle", 1, circles.stream().filter(s -> s == Paint.Style.FILL).count());
        return new int[]{circles.indexOf(Paint.Style.FILL), circles.size()};
    }

    private AlertDialogFragment dialog(FragmentActivity activity, String tag) {
        // Lets a pending show or dismiss take effect before looking the fragment up by tag; it
        // yields null when no such dialog is attached.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void tapDrawer(MainActivity main, String item) {
        ListView drawer = main.findViewById(R.id.lv_settings_drawer);
        // Matches the label against the adapter's items and clicks with that row's own view, so
        // the drawer's listener runs as for a real tap.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (item.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return;
            }
        }
        fail("no drawer item " + item);
    }

    @Test
    public void firstRunOpensTutorialAndSkipReturnsToMain() {
        signIn();
        startMain();
        RegisterTutorialActivity tutorial = open(RegisterTutorialActivity.class, nextStarted(RegisterTutorialActivity.class));
        // The first-time flag starts true; opening the first-run tutorial must clear it.
        assertFalse(prefs.getFirstTime(app));
        assertEquals(List.of("Automatic triggers", "Main features", "Settings"), pageHeadings(tutorial));
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        // pageHeadings leaves the pager on its last page, so page 1 is selected again before the
        // indicator is drawn.
        pager.setCurrentItem(1, false);
        assertArrayEquals(new int[]{1, 3}, indicator(tutorial));

        tutorial.findViewById(R.id.tv_action_skip).performClick();
        AlertDialogFragment skip = dialog(tutorial, "DISMISS TUTORIAL CARDS");
        assertEquals("Are you sure you want to skip the tutorial? You can view it again from the settings menu.",
                ((TextView) skip.getView().findViewById(R.id.tv_alert_message)).getText().toString());
        skip.getView().findViewById(R.id.iv_alert_positive_button).performClick();
        Intent main = nextStarted(MainActivity.class);
        assertNotNull(main);
        // Masks out the other flags so the check only needs CLEAR_TOP to be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void drawerTutorialShowsSixPagesAndSkipReturnsOk() {
        signIn();
        // With the flag already cleared, MainActivity starts no first-run tutorial, so only the
        // drawer launch is queued.
        prefs.setFirstTime(app, false);
        MainActivity main = startMain();
        tapDrawer(main, "Tutorial");
        Intent intent = nextStarted(SettingsTutorialActivity.class);
        SettingsTutorialActivity tutorial = open(SettingsTutorialActivity.class, intent);
        assertEquals("settings", intent.getStringExtra("source"));
        assertEquals(List.of("Automatic triggers", "Raising an emergency", "Testing mySOS", "Find near me",
                "Track my journey", "Other features"), pageHeadings(tutorial));
        // The pager is still on page 5 of 6 after pageHeadings.
        assertArrayEquals(new int[]{5, 6}, indicator(tutorial));

        tutorial.findViewById(R.id.tv_action_skip).performClick();
        // Unlike the first-run tutorial, skip finishes at once with no confirmation dialog.
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void noFirstRunTutorialWhenSignedOutOrSignInUnfinished() {
        // No user is signed in, so no tutorial may be started.
        startMain();
        assertNull(nextStarted(RegisterTutorialActivity.class));

        // Facebook sign-in stops at the details step with the user's id, token and number already set.
        signIn();
        SignInStore.getInstance().setProgress(app, SignInStore.SignInProgress.ENTER_DETAILS);
        startMain();
        List<String> started = new ArrayList<>();
        // Drains the whole queue, because two launches must be checked against each other.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(EnterDetailsActivity.class.getName()));
        assertFalse(started.contains(RegisterTutorialActivity.class.getName()));
        // Sign-in stopped at the details step, so the flag stays set for a later run.
        assertTrue(prefs.getFirstTime(app));
    }

    @Test
    public void backAsksBeforeLeavingFirstRunTutorial() {
        // Built directly, so no MainActivity intent is queued before the back press.
        RegisterTutorialActivity tutorial = open(RegisterTutorialActivity.class, new Intent(app, RegisterTutorialActivity.class));
        tutorial.onBackPressed();
        AlertDialogFragment skip = dialog(tutorial, "DISMISS TUTORIAL CARDS");
        // The negative button keeps the tutorial running and removes the dialog.
        skip.getView().findViewById(R.id.iv_alert_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tutorial.isFinishing());
        assertNull(nextStarted(MainActivity.class));
        assertNull(dialog(tutorial, "DISMISS TUTORIAL CARDS"));

        // Back on the full tutorial finishes it at once with RESULT_CANCELED, while skip gives
        // RESULT_OK.
        SettingsTutorialActivity full = open(SettingsTutorialActivity.class, new Intent(app, SettingsTutorialActivity.class));
        full.onBackPressed();
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());
    }
}
