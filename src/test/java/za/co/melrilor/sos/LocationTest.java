/*
 * Checks location handling with Robolectric: the My Location screen opened from MainActivity's
 * banner, the error for a fix at 0,0, and LocationService delivering fixes to a listener set
 * through its binder. Each test grants location permission first and feeds fixes through
 * setLocation.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.settings.SettingsMyLocationActivity;
import za.co.melrilor.sos.services.LocationService;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/** The device's location: the My Location screen, and LocationService for a bound caller. */
public class LocationTest extends AppTestBase {

    private static final double MY_LAT = -26.1929354, MY_LON = 28.0305387;

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void myLocationShowsMapAddressAndFormatsAndSharesThePosition() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for synced data and for the fix to reach LocationUpdateManager, so the screen's
        // map opens centred on it at zoom 13.
        waitFor("sync data", () -> SharedPrefsManager.getSharedPrefsObject(main, "sos_list", "SOS") != null);
        setLocation(MY_LAT, MY_LON);
        waitFor("a location fix", () -> LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() == MY_LAT);
        main.findViewById(R.id.rl_location_banner).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsMyLocationActivity.class.getName(), open.intent.getComponent().getClassName());
        SettingsMyLocationActivity screen = Robolectric.buildActivity(SettingsMyLocationActivity.class, open.intent).setup().get();

        GoogleMap map = map(screen);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(MY_LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 0);

        // A second fix after the screen is up gives it an update from which to look up the
        // address.
        setLocation(MY_LAT, MY_LON);
        waitFor("the address", () -> "12 Jan Smuts Avenue, Braamfontein, Johannesburg".equals(text(screen, R.id.tv_location_address)));

        screen.findViewById(R.id.rl_button_location_hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        screen.findViewById(R.id.rl_button_location_terrain).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        // The map-size toggle hides the share button on the first tap and shows it again on the
        // second.
        screen.findViewById(R.id.rl_button_map_size).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_button_share_location).getVisibility());
        screen.findViewById(R.id.rl_button_map_size).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_button_share_location).getVisibility());

        screen.findViewById(R.id.lin_container_gps_format).performClick();
        // Item 1 of the format dialog is degrees decimal minutes: 26.1929354 gives 26° and
        // 0.1929354 × 60 = 11.57612′, south because the latitude is negative; 28.0305387 gives
        // 0.0305387 × 60 = 1.83232′ east.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Degrees decimal minutes", new SharedPrefsManager().getPreferredGPSFormat(screen));
        assertEquals("S 26° 11.57612, E 28° 1.83232 (accuracy 10m)", text(screen, R.id.tv_location_gps));

        screen.findViewById(R.id.rl_button_share_location).performClick();
        // The share tap starts a wrapping intent, and the ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text holds the formatted position, then a map link built from the raw decimal
        // coordinates.
        assertEquals("This is my current location: S 26° 11.57612, E 28° 1.83232 (accuracy 10m)\nSee it on a map: https://maps.google.com/maps?q="
                + MY_LAT + "," + MY_LON, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fixAtZeroZeroShowsTheLocationError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fix at exactly 0,0 is treated as an error and brings up the dialog tagged ERROR
        // LOCATION.
        setLocation(0, 0);
        waitFor("the location error", () -> app.getString(R.string.dialog_message_location_error).equals(dialogMessage(main, "ERROR LOCATION")));
    }

    @Test
    public void boundCallerGetsLocationUpdates() {
        // The service is created and bound directly, with no client connection; the binder hands
        // back the service itself.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationService.LocationServiceBinder binder =
                (LocationService.LocationServiceBinder) service.onBind(new Intent(app, LocationService.class));
        // A CopyOnWriteArrayList lets the listener append while the waiting conditions read the
        // list.
        List<Location> heard = new CopyOnWriteArrayList<>();
        binder.getService().setLocationListener(heard::add);
        binder.getService().startLocationUpdates();
        // The first fix heard is the last known one at LAT, and the new fix from setLocation must
        // arrive as the latest entry.
        waitFor("the last known fix", () -> !heard.isEmpty());
        assertEquals(LAT, heard.get(0).getLatitude(), 1e-9);

        setLocation(MY_LAT, MY_LON);
        waitFor("the new fix", () -> heard.get(heard.size() - 1).getLatitude() == MY_LAT);
        binder.getService().stopLocationUpdates();
    }

    /**
     * Same capture as in JourneyTest: idling the main looper delivers getMapAsync's callback into
     * the AtomicReference.
     */
    private static GoogleMap map(SettingsMyLocationActivity screen) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }
}
