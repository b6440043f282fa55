package za.co.melrilor.sos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.realm.Realm;
import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.LocationUpdateManager;

/**
 * What the phone does around the app in every test: the stand-in server, the manifest's content
 * providers, the device's location, started services run as Android runs them, and a main looper
 * that runs while the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The position every test starts at. AlertManagerTest's USSD request and the default
     * breadcrumbs carry these values.
     */
    protected static final double LAT = -26.2041, LON = 28.0473;
    protected StubServer server;
    protected Application app;
    /** The calls the server answered, from its log: "POST /api/<service> -> success <n>". */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    private final Handler serverLog = new Handler() {
        @Override public void publish(LogRecord record) { calls.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    /**
     * One controller per service class, so a second start reaches the running instance as
     * onStartCommand, as on Android.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start IDs begin at 1 and grow across all services this test starts.
     */
    private int startId;

    @Before
    public void setUpHost() {
        server = StubServer.start();
        // Reset so the test sees only its own users, emergencies and log.
        server.reset();
        // This must be added before the app's first request, or those calls are missing from
        // calls. tearDownHost removes it so later tests' handlers don't pile up on the shared
        // logger.
        Logger.getLogger("server").addHandler(serverLog);
        app = RuntimeEnvironment.getApplication();
        // This must run before any activity or service of this test asks for
        // LocalBroadcastManager.
        forgetEarlierTestsReceivers();
        // Robolectric does not run the manifest's content providers, so Facebook's init provider
        // is set up here by hand.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "za.co.melrilor.sos.FacebookInitProvider");
        // Facebook's Graph API is the stand-in server's, as graph.localhost (stubs/server/hosts).
        FacebookSdk.setFacebookDomain("localhost:" + StubServer.PORT);
        // freshProcess clears the current location, so setLocation must come after it.
        freshProcess();
        setLocation(LAT, LON);
    }

    @After
    public void tearDownHost() {
        // Lets the next test initialise Firebase again instead of finding this test's instances.
        FirebaseApp.clearInstancesForTest();
        Logger.getLogger("server").removeHandler(serverLog);
    }

    /**
     * LocalBroadcastManager is one per process: activities that earlier tests left resumed would
     * still hear this test's broadcasts (and act with their own, older context).
     */
    private static void forgetEarlierTestsReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // A null instance makes the next getInstance build a manager that has no receivers.
            instance.set(null, null);
            // MainActivity registers its journey receiver once per process, with that manager.
            MainActivity.journeyTrackingBroadcastReceiver = null;
            // FileProvider keeps each authority's roots, and an earlier test's files folder is gone.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // The fields are read by name; if a library update renames one, every test fails here.
            throw new AssertionError(e);
        }
    }

    /** Each test is a new install in a new process: the app's own caches and statics start empty. */
    private void freshProcess() {
        Globals.signOut(app);
        AlertManager.getInstance().setEmergencyStateOnBoot(app);
        // Realm refuses to delete a file that is still open, so earlier tests must have closed
        // their Realms.
        Realm.deleteRealm(Realm.getDefaultConfiguration());
        LocationUpdateManager.getInstance().setCurrentLocation(null);
        LocationUpdateManager.getInstance().setUserAddress("");
        MainActivity.currentFrag = 0;
        MainActivity.loci = null;
        FindNearMeFragment.scrollView = null;
    }

    /** Puts the simulated device at a position, as its GPS would report it, with location on (both providers). */
    protected void setLocation(double lat, double lon) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // EmergencyTest expects this accuracy, 10.0, in each breadcrumb.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Both clocks are set, so the fix reads as taken just now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the services the app started (Robolectric only records them) and the main looper. */
    @SuppressWarnings("unchecked")
    protected void runHost() {
        // Work already queued on the main thread may start services, so it runs before the started
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An implicit intent names no class, so it is logged and never run.
            if (intent.getComponent() == null) {
                System.out.println("implicit service intent: " + intent);
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // An IntentService gets a fresh instance for each intent and is destroyed
                    // after handling it, as Android does once its queue is empty.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    final Intent start = intent;
                    // Only the first start builds and creates the service. The lambda needs the
                    // effectively final copy in start.
                    services.computeIfAbsent(type, t -> Robolectric.buildService(type, start).create())
                            .withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Runs what this start posted before the next intent is taken, which may be one this
            // start added.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Destroying and dropping the controller means the next start builds a new instance,
            // which trackingRestartsAfterARebootAndAfterItsServiceDied relies on.
            ServiceController<? extends Service> controller = services.remove(classOf(intent));
            // A stop for a service never run here is ignored.
            if (controller != null) controller.destroy();
        }
    }

    protected Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : controller.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // An implicit intent has no component, so this throws NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app and the server talk until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The 20 s limit is wall time: the server answers on real threads, not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runHost();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Leaves the server's threads time to answer between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a row of the country picker the screen shows. */
    protected static void pickCountry(FragmentActivity activity, String row) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's view is the ListView itself.
        ListView list = (ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER")).getView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by the text of their items.
            if (row.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no country row " + row);
    }

    /** The message of the alert shown under that tag, or null. */
    protected static String dialogMessage(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A dialog that has no view yet also yields null.
        return dialog == null || dialog.getView() == null ? null
                : ((TextView) dialog.getView().findViewById(R.id.tv_alert_message)).getText().toString();
    }
}
