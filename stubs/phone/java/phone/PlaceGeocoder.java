// Stand-in for the phone's geocoder, which Google's service backs and which can't be had here: a
// Robolectric shadow of android.location.Geocoder (robolectric.properties names it) that answers
// getFromLocation with the nearest place of places.json to the coordinates asked.
package phone;

import android.location.Address;
import android.location.Geocoder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Geocoder.class)
public class PlaceGeocoder {

    private static final List<Map<String, Object>> PLACES = load();

    private static List<Map<String, Object>> load() {
        try (InputStream in = PlaceGeocoder.class.getResourceAsStream("/places.json")) {
            return new ObjectMapper().readValue(in, new TypeReference<List<Map<String, Object>>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true here, whatever the device; Android's Geocoder.isPresent reports whether a
        // geocoding service is installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude " + latitude + ", longitude " + longitude);
        }
        // Android's Geocoder may give up to maxResults matches, or none at all; this shadow gives
        // only the one nearest place in places.json, however far it is.
        Map<String, Object> place = Collections.min(PLACES, Comparator.comparingDouble(p -> distance(p, latitude, longitude)));
        Address address = new Address(Locale.getDefault());
        address.setLatitude(((Number) place.get("lat")).doubleValue());
        address.setLongitude(((Number) place.get("lon")).doubleValue());
        address.setSubThoroughfare((String) place.get("number"));
        address.setThoroughfare((String) place.get("street"));
        address.setSubLocality((String) place.get("suburb"));
        address.setLocality((String) place.get("city"));
        address.setAdminArea((String) place.get("province"));
        address.setCountryName((String) place.get("country"));
        address.setCountryCode((String) place.get("country_code"));
        address.setPostalCode((String) place.get("postal_code"));
        return maxResults < 1 ? Collections.emptyList() : Collections.singletonList(address);
    }

    /** Great-circle distance in radians. */
    private static double distance(Map<String, Object> place, double lat, double lon) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(((Number) place.get("lat")).doubleValue());
        double dLon = Math.toRadians(((Number) place.get("lon")).doubleValue() - lon);
        return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }
}
