/*
 * Reverse-geocodes the current location from LocationUpdateManager into address parts and hands
 * them to a ResultReceiver that arrives in the intent. The platform Geocoder is tried first for
 * one address. If it yields nothing while the location is valid, a web geocode request is made and
 * its JSON parsed; otherwise a failure is sent. Results go out through deliverResultToReceiver as
 * SUCCESS_RESULT with named string fields or FAILURE_RESULT with a message.
 */
package za.co.melrilor.sos.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tubes.ServerHelper;

public class FetchAddressIntentService extends IntentService {
    static final String TAG = "FetchAddressService";
    /**
     * Set from each handled intent and read later by deliverResultToReceiver, including from the
     * web request callbacks, so it holds the receiver from the latest intent.
     */
    protected ResultReceiver mReceiver;
    public FetchAddressIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor, which this one provides.
     */
    public FetchAddressIntentService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        Logger.d(TAG, "Lat = " + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + " Lon = " + LocationUpdateManager.getInstance().getCurrentLocation().getLongitude());
        // Stays empty unless a Geocoder exception sets a message; empty later means the generic
        // no-address message is used.
        String error = "";
        if (intent != null) {
            mReceiver = intent.getParcelableExtra("za.co.melrilor.sos.RECEIVER");
        }

        List<Address> addresses = null;
        try {
            // Without a valid location or a Geocoder backend, addresses stays null and handling
            // falls to the no-address branch below.
            if (LocationUpdateManager.isCurrentLocationValid() && Geocoder.isPresent()) {
                addresses = geocoder.getFromLocation(
                    LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(),
                    LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(),
                    // Get just a single address.
                    1);
            }
        } catch (IOException ioException) {
            error = getString(R.string.service_not_available);
            Logger.e(TAG, error, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            error = getString(R.string.invalid_lat_long_used);
            Logger.e(TAG, error + ". " + "Latitude = " + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + ", Longitude = " +
                LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(), illegalArgumentException);
        }
        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // With a valid location but no Geocoder result, control passes to the web lookup. That
            // path is asynchronous and sends a failure result on a request error or empty result.
            if (LocationUpdateManager.isCurrentLocationValid()) {
                getLocationInfo();
            } else {
                // An earlier exception message takes precedence over the generic one.
                if (error.isEmpty()) {
                    error = getString(R.string.no_address_found);
                    Logger.e(TAG, error);
                }
                Bundle bundle = new Bundle();
                // The message is keyed by the failure code turned into a string with
                // Integer.toString.
                bundle.putString(Integer.toString(AppConstants.FAILURE_RESULT), error);
                deliverResultToReceiver(AppConstants.FAILURE_RESULT, bundle);
            }
        } else {
            Logger.i(TAG, getString(R.string.address_found));
            // Only the first address is used, since at most one was requested.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // streetAddr holds the house number, streetNumber holds the street name.
            String streetAddr = address.getSubThoroughfare() !=null? address.getSubThoroughfare() :"";
            String streetNumber = address.getThoroughfare()!= null?address.getThoroughfare():"";
            String subLocality = address.getSubLocality() != null?address.getSubLocality():"";
            String locality = address.getLocality() != null?address.getLocality():"";
            // The admin area falls back to the sub-admin area, then to an empty string.
            String adminArea = address.getAdminArea() != null? address.getAdminArea(): (address.getSubAdminArea() != null?address.getSubAdminArea():"");
            String country = address.getCountryName() != null? address.getCountryName() : "";
            String countryCode = address.getCountryCode() != null? address.getCountryCode() : "";
            String postalCode = address.getPostalCode() != null? address.getPostalCode() : "";

            // Each part was already replaced by "" when null, so these checks always pass; only
            // non-empty parts get a trailing separator.
            if (streetAddr != null) {
                if (!streetAddr.equalsIgnoreCase("")) {
                    streetAddr = streetAddr.concat(" ");
                }
            }

            if (streetNumber != null) {
                if (!streetNumber.equalsIgnoreCase("")) {
                    streetNumber = streetNumber.concat(", ");
                }
            }

            if (subLocality != null) {
                if (!subLocality.equalsIgnoreCase("")) {
                    subLocality = subLocality.concat(", ");
                }
            }
            // Example: house number "12", street "Main Rd", empty sublocality and locality "Town"
            // give "12 Main Rd, Town".
            String formattedAddress = streetAddr + streetNumber + subLocality + locality;

            Logger.d(TAG, "Formatted address built -> " + formattedAddress);

            Bundle bundle = new Bundle();
            // The "street" and "sublocality" values keep the ", " separators added above.
            bundle.putString("street", streetNumber);
            bundle.putString("sublocality", subLocality);
            bundle.putString("locality", locality);
            bundle.putString("administrative_area", adminArea);
            bundle.putString("country", country);
            bundle.putString("country_code", countryCode);
            bundle.putString("postal_code", postalCode);
            bundle.putString("formatted_address", formattedAddress);
            deliverResultToReceiver(AppConstants.SUCCESS_RESULT, bundle);
        }
    }

    /**
     * Parses the first result of a geocode JSON response. Every address component is checked
     * against each of its types; a matching type takes the component's long_name, and for country
     * also short_name. A later component with the same type overwrites an earlier one.
     */
    private void getAddressFromJsonObject(JSONObject jo) {
        String streetNumber = "";
        String streetAddr = "";
        String subLocality = "";
        String locality = "";
        String adminArea = "";
        String country = "";
        String countryCode = "";
        String postalCode = "";

        try {
            Logger.i(TAG, getString(R.string.address_found));
            // The caller has already checked that "results" holds at least one entry.
            JSONArray addresses = ((JSONArray) jo.get("results")).getJSONObject(0).getJSONArray("address_components");

            for(int i = 0; i < addresses.length(); i++) {
                JSONArray types = addresses.getJSONObject(i).getJSONArray("types");

                for(int t = 0; t < types.length(); t++) {
                    if(types.getString(t).equalsIgnoreCase("street_number")) {
                        // org.json getString never returns null; a missing key throws a
                        // JSONException instead, which ends parsing in the catch below.
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            streetNumber = addresses.getJSONObject(i).getString("long_name");
                    }
                    if(types.getString(t).equalsIgnoreCase("route")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null) {
                            if(addresses.getJSONObject(i).getString("long_name") != null)
                                streetAddr = addresses.getJSONObject(i).getString("long_name");
                        }
                    }
                    if(types.getString(t).equalsIgnoreCase("sublocality")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            subLocality = addresses.getJSONObject(i).getString("long_name");
                    }
                    if(types.getString(t).equalsIgnoreCase("locality")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            locality = addresses.getJSONObject(i).getString("long_name");
                    }
                    if(types.getString(t).equalsIgnoreCase("administrative_area_level_1")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            adminArea = addresses.getJSONObject(i).getString("long_name");
                    }
                    if(types.getString(t).equalsIgnoreCase("country")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            country = addresses.getJSONObject(i).getString("long_name");
                        if(addresses.getJSONObject(i).getString("short_name") != null)
                            countryCode = addresses.getJSONObject(i).getString("short_name");
                    }
                    if(types.getString(t).equalsIgnoreCase("postal_code")) {
                        if(addresses.getJSONObject(i).getString("long_name") != null)
                            postalCode = addresses.getJSONObject(i).getString("long_name");
                    }
                 }
            }

            if (streetNumber != null) {
                if (!streetNumber.equalsIgnoreCase("")) {
                    streetNumber = streetNumber.concat(" ");
                }
            }

            if (streetAddr != null) {
                if (!streetAddr.equalsIgnoreCase("")) {
                    streetAddr = streetAddr.concat(", ");
                }
            }

            if (subLocality != null) {
                if (!subLocality.equalsIgnoreCase("")) {
                    subLocality = subLocality.concat(", ");
                }
            }

            // Unlike the Geocoder path, this joins the postal code rather than the locality.
            // Example: "12", "Main Rd", no sublocality and "1234" give "12 Main Rd, 1234".
            String formattedAddress = streetNumber + streetAddr + subLocality + postalCode;

            Logger.d(TAG, "Formatted address built -> " + formattedAddress);

            Bundle bundle = new Bundle();
            // "street" gets the route name here, with its trailing ", ".
            bundle.putString("street", streetAddr);
            bundle.putString("sublocality", subLocality);
            bundle.putString("locality", locality);
            bundle.putString("administrative_area", adminArea);
            bundle.putString("country", country);
            bundle.putString("country_code", countryCode);
            bundle.putString("postal_code", postalCode);
            bundle.putString("formatted_address", formattedAddress);
            deliverResultToReceiver(AppConstants.SUCCESS_RESULT, bundle);

        } catch (JSONException e) {
            // On a parse error only a log is written and the receiver gets no result.
            Logger.e(TAG, "JSONException caught.", e);
        }
    }

    private void getLocationInfo() {
        // The query is the current latitude and longitude joined by a comma.
        String locationDataUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + "," + LocationUpdateManager.getInstance().getCurrentLocation().getLongitude();

        ServerHelper.defaultGet(this, locationDataUrl, (locationGetResponse) -> {
                try {
                    JSONObject locationData = new JSONObject(locationGetResponse);
                    // Only responses with at least one result are parsed. Otherwise a failure
                    // result is sent to the receiver.
                    if (locationData.has("results") && ((JSONArray) locationData.get("results")).length() > 0) {

                        getAddressFromJsonObject(locationData);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(Integer.toString(AppConstants.FAILURE_RESULT), getString(R.string.no_address_found));
                        deliverResultToReceiver(AppConstants.FAILURE_RESULT, bundle);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the receiver gets no result.
                    Logger.e(TAG,"JSON error: " + e.getMessage());
                }
        }, (responseError) -> {
            // Errors send a failure result to the receiver.
            Bundle bundle = new Bundle();
            bundle.putString(Integer.toString(AppConstants.FAILURE_RESULT), getString(R.string.service_not_available));
            deliverResultToReceiver(AppConstants.FAILURE_RESULT, bundle);
        });
    }

    /**
     * The result bundle is nested under the RESULT_DATA_KEY extra, so the receiver has to unwrap
     * it. Without a receiver the result is dropped and an error is logged.
     */
    private void deliverResultToReceiver(int resultCode, Bundle bundle) {
        Bundle outBundle = new Bundle();
        outBundle.putBundle("za.co.melrilor.sos.RESULT_DATA_KEY", bundle);
        if (mReceiver != null) {
            mReceiver.send(resultCode, outBundle);
        } else {
            Logger.e(TAG, "deliverResultToReceiver: ResultReceiver was null.");
        }
    }
}
