/*
 * Shows the user's current position on a map, with an address line, coordinates in a format the
 * user picks, and a share action. Location fixes from LocationHelper reach handleLocationUpdate,
 * which keeps the better fix in LocationUpdateManager and refreshes the text views. It then starts
 * FetchAddressIntentService, or sets mAddressRequested so that onConnected or onResume starts it
 * once the Play services client is connected. The service answers through AddressResultReceiver,
 * which stores the address in SOS and LocationUpdateManager for the next text refresh. The map
 * arrives asynchronously into the static googleMap, is configured by setUpMap and is cleared on
 * pause, while the title, message and button fields are set before an AlertDialogFragment is shown
 * and are handed back to it by the onDialog...Set callbacks.
 */
package za.co.melrilor.sos.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.services.FetchAddressIntentService;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.GPSStringFormatter;
import za.co.melrilor.sos.tools.LocationHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

public class SettingsMyLocationActivity extends BaseActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                                    AlertDialogFragment.AlertDialogListener,
                                    GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {

    private static final String              TAG                  = "SettingsMyLocation";
    /**
     * One preferences helper shared by every instance; in this class it is used only to read and
     * save the preferred GPS display format.
     */
    private static SharedPrefsManager         prefsMan             = new SharedPrefsManager();
    /**
     * Set true in onCreate, onStart and onResume, and false in onPause, onStop, onDestroy and on
     * both back paths, so it holds only while the screen is in the foreground; it is public and
     * static so other code can check it without a reference to the activity.
     */
    public static boolean                    myLocationIsOpen     = false;

    /**
     * Backgrounds of the three map-type buttons; onClick paints the selected type blue and the
     * other two grey.
     */
    private        ImageView                  hybridButtonBackground;
    private        ImageView                  mapButtonBackground;
    private        ImageView                  terrainButtonBackground;
    /**
     * Static, so it is not tied to one instance; it is assigned in onMapReady or the onResume
     * callback and cleared in onPause, onDestroy and both back paths, and each use outside
     * setUpMap checks it for null first.
     */
    static private GoogleMap                  googleMap            = null;
    /**
     * Read once in onCreate from LocationUpdateManager and used only to centre the camera in
     * setUpMap, so later fixes do not move the camera.
     */
    static private LatLng                     userLocation;
    private        RelativeLayout             shareLocationButton;
    private        RelativeLayout             mapView;
    private        ImageView                  resizeMap;
    private        ImageView                  resizeMapBackground;
    /**
     * The last AlertDialogFragment this activity showed; handleLocationUpdate dismisses it before
     * showing the location error popup.
     */
    private        AlertDialogFragment        alert;
    private        FragmentManager            fragmentManager;
    public         LocationHelper             loci;

    // Alert dialog stuff

    private 	   boolean                    oneButton            = true;
    /**
     * Records whether fullScreenMap or minimizeMap ran last, so the resize button can toggle
     * between them.
     */
    private 	   boolean                    mapFullScreen        = false;
    /**
     * Text for the next AlertDialogFragment; these values are returned by the onDialog...Set
     * callbacks, so they must be assigned before show is called.
     */
    private 	   String                     title;
    private 	   String                     message              = "";
    private 	   String                     positiveButton       = "OK";
    private 	   String                     negativeButton       = "CANCEL";

    private 	   GoogleApiClient            mGoogleApiClient;
    /**
     * Set when a valid fix or resume finds the client not connected; onConnected then starts the
     * address lookup.
     */
    private 	   boolean                    mAddressRequested    = false;
    /**
     * Created in onCreate before the first startIntentService call, which puts it into the service
     * intent.
     */
    private		   AddressResultReceiver      mResultReceiver;

    /**
     * Static text views, reassigned in each onCreate; setAddressAndGpsText null-checks tvAddress
     * and tvGPS before writing to them.
     */
    static private TextViewPlus               tvAddress;
    static private TextViewPlus               tvGPS;
    static private TextViewPlus               tvGPSHeading;

    /**
     * Cleared at the start of every click and in onActivityResult, and set true only by the share
     * button.
     */
    private 	   boolean                    flag_sharingLocation = false;

	/**
	 * Receives the reverse-geocoding result from FetchAddressIntentService. It is built with a
	 * Handler created in onCreate, so onReceiveResult runs on the main thread. It stores the
	 * address but does not touch tvAddress; the new text appears at the next setAddressAndGpsText
	 * call.
	 */
	public class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {

			// Create a Map for events
			HashMap<String, String> paramsGeo = new HashMap<>();
			// Logs an analytics event with the user id as a string each time a result arrives,
			// whether or not an address was found.
			paramsGeo.put("user_id" , String.valueOf(ServiceParser.castObjectToLong(Long.valueOf(Globals.getInstance().getUserId(SettingsMyLocationActivity.this)))));
			Logger.d(TAG, "Flurry Event: REQUEST_REVERSE_GEOCODING with parameters: "
								+ " user_id = " + String.valueOf(ServiceParser.castObjectToLong(Long.valueOf(Globals.getInstance().getUserId(SettingsMyLocationActivity.this)))));

			AnalyticsHelper.getInstance().logEvent(SettingsMyLocationActivity.this, "REQUEST_REVERSE_GEOCODING", paramsGeo);

			// The service has to put its address bundle under this key; with no bundle, the stored
			// address falls back to the getting-location text below.
			Bundle bundle = resultData.getBundle("za.co.melrilor.sos.RESULT_DATA_KEY");

			if (bundle != null){
				String streetName      = bundle.getString("street");
				String suburb          = bundle.getString("sublocality");
				String city            = bundle.getString("locality");  //city on Google Maps
				String provinceOfState = bundle.getString("administrative_area");
				String country         = bundle.getString("country");
				String countryCode     = bundle.getString("country_code");
				String zipCode         = bundle.getString("postal_code");
				String formattedAddress= bundle.getString("formatted_address");

				// Save address information to singleton
				HashMap<String, Object> address = new HashMap<>();
				// Uses the same keys as the bundle, so SOS receives the address fields under the
				// names the service used.
				address.put("street", streetName);
				address.put("sublocality", suburb);
				address.put("locality", city);
				address.put("administrative_area", provinceOfState);
				address.put("country", country);
				address.put("country_code", countryCode);
				address.put("postal_code", zipCode);
				address.put("formatted_address", formattedAddress);

				// Stored whatever the result code is, and any key missing from the bundle is
				// stored as null, since Bundle.getString returns null for absent keys.
				SOS.setAddress(address);

				Logger.d(TAG, "Address output >>> "
						+ " street: " + streetName
						+ " subLocality: " + suburb
						+ " locality: " + city
						+ " administrativeArea: " + provinceOfState
						+ " country: " + country
						+ " countryCode: " + countryCode
						+ " formattedAddress: " + zipCode
						+ " formattedAddress: " + formattedAddress);

				// Set address of current location
				if (resultCode == AppConstants.SUCCESS_RESULT) {
					// Only SUCCESS_RESULT uses the formatted address; any other code with a bundle
					// present stores the no-address text, and a missing bundle stores the
					// getting-location text.
					LocationUpdateManager.getInstance().setUserAddress(formattedAddress);
				} else {
					LocationUpdateManager.getInstance().setUserAddress(getString(R.string.no_address_found));
				}
			} else{
				LocationUpdateManager.getInstance().setUserAddress(getString(R.string.location_getting_location));
			}
		}
	}

    /**
     * Only onLocationChanged acts; status and provider changes are ignored, and the provider check
     * happens once in onCreate.
     */
    private LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
	        handleLocationUpdate(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is added, which is why this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_settings_my_location);
        myLocationIsOpen = true;

        fragmentManager = getSupportFragmentManager();

        // A new activity instance always starts with a null client, so each creation builds and
        // connects a fresh one.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }

        // locationListener is assigned at construction and never set to null in this class, so in
        // practice the test depends only on whether loci is null.
        if (loci == null || locationListener == null  ) {
            loci = new LocationHelper(locationListener);
        }
	    // Listening continues until onDestroy calls stopListening; onPause and onStop leave it
	    // running.
	    loci.startListening(this,
			    AppConstants.default_location_time_interval,
			    AppConstants.default_location_time_interval,
			    AppConstants.default_distance_interval);

        // The receiver must exist before startIntentService, which puts it into the service
        // intent; moving this line below that call would pass null.
        mResultReceiver = new AddressResultReceiver(new Handler());
	    // Requests an address at once from whatever location LocationUpdateManager already holds,
	    // without waiting for a new fix or for the client to connect.
	    startIntentService();

        final TextViewPlus headerText = findViewById(R.id.tv_header_text);
	    setHeaderColour();

        final LinearLayout containerLayout = findViewById(R.id.lin_my_location_container);

	    final LinearLayout myLocationBackButton = findViewById(R.id.ll_navigation_back);
	    myLocationBackButton.setOnClickListener(this);

        headerText.setText(getResources().getString(R.string.header_my_location));
	    containerLayout.setVisibility(View.VISIBLE);

	    HashMap<String, String> params = new HashMap<>();
	    AnalyticsHelper.getInstance().logEvent(this, "VIEW_LOCATION", params);

        // Check for GPS etc
        // Alert/Dialog Fragment
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // The alert shows if either the GPS or the network provider is off, so both must be
        // enabled to skip it; for example, GPS on with network off still shows it.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {

            // Set up an alert
            this.alert = new AlertDialogFragment();
            this.alert.setParentFragment(false);
            title = getResources().getString(R.string.dialog_title_no_gps);
            message = getResources().getString(R.string.dialog_message_error_no_gps);
            // Two buttons; these values are read back through onDialogSetNeutral,
            // onDialogPositiveButtonSet and onDialogNegativeButtonSet.
            oneButton = false;
            positiveButton = getResources().getString(R.string.action_settings);
            negativeButton = getResources().getString(R.string.action_cancel);
           // Showing a fragment can throw, for example after the fragment manager has saved its
           // state, so a failure here is only logged.
           try {
	           this.alert.show(fragmentManager, "NO GPS");
           } catch (Exception e) {
	           Logger.e(TAG, "Could not display alert: " + e.getMessage());
           }
        }

	    shareLocationButton = (RelativeLayout) findViewById(R.id.rl_button_share_location);

	    mapView = (RelativeLayout) findViewById(R.id.rl_map_info);

	    // Location info / map button layout
	    LinearLayout locationInfoLayout = (LinearLayout) findViewById(R.id.lin_location_info);

	    // Initialse map button layout
	    RelativeLayout resizeMapView = (RelativeLayout) findViewById(R.id.rl_button_map_size);
	    this.resizeMap = (ImageView) findViewById(R.id.rl_button_map_size_arrows);
	    this.resizeMapBackground = (ImageView) findViewById(R.id.rl_button_map_size_background);
	    RelativeLayout mapButton = (RelativeLayout) findViewById(R.id.rl_button_location_map);
	    this.mapButtonBackground = (ImageView) findViewById(R.id.iv_map_button_background);
	    RelativeLayout hybridButton = (RelativeLayout) findViewById(R.id.rl_button_location_hybrid);
	    this.hybridButtonBackground = (ImageView) findViewById(R.id.iv_hybrid_button_background);
	    RelativeLayout terrainButton = (RelativeLayout) findViewById(R.id.rl_button_location_terrain);
	    this.terrainButtonBackground = (ImageView) findViewById(R.id.iv_terrain_button_background);

	    // GPS and address text boxes
	    tvAddress = (TextViewPlus) findViewById(R.id.tv_location_address);
	    tvGPSHeading = (TextViewPlus) findViewById(R.id.tv_gps_heading);
	    tvGPS = (TextViewPlus) findViewById(R.id.tv_location_gps);

	    // Get user's current location
	    userLocation  = (LocationUpdateManager.getInstance().getCurrentLatLng());

	    // GPS info on bottom changer
        LinearLayout gpsContainer = (LinearLayout) findViewById(R.id.lin_container_gps_format);
        // Tapping the GPS row opens the format chooser handled in onClick.
        gpsContainer.setOnClickListener(this);

	    // Populate address info and GPS text boxes
	    setAddressAndGpsText();

	    // Set listeners for map and button clicks
	    mapView.setOnClickListener(this);
	    locationInfoLayout.setOnClickListener(this);
	    resizeMapView.setOnClickListener(this);
        shareLocationButton.setOnClickListener(this);
	    mapButton.setOnClickListener(this);
	    hybridButton.setOnClickListener(this);
	    terrainButton.setOnClickListener(this);

	    // Map setup comes last; when the map still has to load, setUpMap runs later from
	    // onMapReady.
	    setUpMapIfNeeded();

    }

    /**
     * Builds the Play services client with this activity as both connection and failure listener
     * and connects immediately; onConnected runs when the connection completes, and onStop
     * disconnects it.
     */
    private void buildGoogleApiClient() {
        this.mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
	    mGoogleApiClient.connect();
    }

	/**
	 * Creates an intent, adds location data to it as an extra, and starts the intent service for
	 * fetching an address.
	 */
	protected void startIntentService() {
		// The logged coordinates come from the same Location object that is passed to the service
		// below.
		Logger.d(TAG,"Location is " +
				            LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() + ", " +
                            LocationUpdateManager.getInstance().getCurrentLocation().getLongitude()
		);
		// Create an intent for passing to the intent service responsible for fetching the address.
		Intent intent = new Intent(this, FetchAddressIntentService.class);

		// Pass the result receiver as an extra to the service.
		intent.putExtra("za.co.melrilor.sos.RECEIVER", mResultReceiver);

		// Pass the location data as an extra to the service.
		intent.putExtra("za.co.melrilor.sos.LOCATION_DATA_EXTRA", LocationUpdateManager.getInstance().getCurrentLocation());

		// Start the service.
		startService(intent);
	}

	/**
	 * Stores {@code newLocation} if it is a better reading than the current location, then
	 * refreshes the text and requests the address, or shows an error popup if no valid location exists.
	 *
	 * @param newLocation
	 */
	private void handleLocationUpdate(final Location newLocation) {
		Logger.d(TAG, "We have an update in the user's location!");

		//Store the Location if it is better than the current one
		if (LocationHelper.isBetterLocation(newLocation, LocationUpdateManager.getInstance().getCurrentLocation())) {
			// Only a fix that LocationHelper.isBetterLocation judges better replaces the stored
			// one; a worse fix still triggers the refresh below, which uses the stored fix.
			Logger.d(TAG, "New location was better than the current location");
			LocationUpdateManager.getInstance().setCurrentLocation(newLocation);
		}

		// Fetch the user's location
		if (LocationUpdateManager.isCurrentLocationValid()) {

			// Refreshes the text first, so the address shown is the one stored by the last
			// receiver result, not the one requested next.
			setAddressAndGpsText();

			// With the client connected, the lookup starts at once; otherwise the flag defers it
			// to onConnected or onResume.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				Logger.d(TAG, "Get the address - handleLocationUpdate");
				startIntentService();
			} else {
				mAddressRequested = true;
			}

		} else {
			//Show no internet/No location found information.
			if (alert != null) {
					// Dismisses the earlier alert, such as the no-GPS prompt, so the two dialogs
					// are not stacked.
					alert.dismiss();
				}

            // Runs on every update that finds no valid location, creating a new popup each time.
            showNoGPSInternetPopup();
        }

    }

	/**
	 * The fields are filled before the fragment is created and shown, so the onDialog...Set
	 * callbacks return the location-error text rather than the earlier no-GPS text.
	 */
	private void showNoGPSInternetPopup() {
        oneButton   	 = false;
        title 	         = getResources().getString(R.string.dialog_title_location_error);
        positiveButton = getResources().getString(R.string.action_retry);
        negativeButton = getResources().getString(R.string.action_home);
        message        = getResources().getString(R.string.dialog_message_location_error);
        // Set up an alert
        alert = new AlertDialogFragment();
        alert.setParentFragment(false);
        try {
	        alert.show(getSupportFragmentManager(), "ERROR LOCATION");
        } catch (Exception e) {
	        Logger.e(TAG, "Could not display alert. ERROR LOCATION " + e.getMessage() );
        }
    }


    /**
     * Starts a deferred address request once connected. With no valid location it does nothing,
     * and with no Geocoder it shows a toast and returns. mAddressRequested is not cleared here, so
     * each later connection with a valid location starts the lookup again.
     */
    @Override
    public void onConnected(Bundle bundle) {

	    // Call to the Geocoding API
		if (LocationUpdateManager.isCurrentLocationValid()) {

			// Determine whether a Geocoder is available.
			if (!Geocoder.isPresent()) {
				Toast.makeText(this, R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
				return;
			}

			if (mAddressRequested) {
				startIntentService();
			}
		}

    }

    /**
     * Suspension and failure are ignored; the next connection attempt comes from onResume.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

	/**
	 * When googleMap is null, getMapAsync delivers the map to onMapReady, which stores it and
	 * calls setUpMap.
	 */
	private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
	        mapFragment.getMapAsync(this);
        } else {
			        // A map is already cached, so it is configured directly.
			        setUpMap();
        }
    }

	@Override
	public void onMapReady(GoogleMap gMap) {
		// The null check protects setUpMap, which dereferences googleMap without checking it.
		if (gMap != null){
			googleMap = gMap;
			setUpMap();
		}
	}

	/**
	 * Sets listeners and the normal map type first. Only if fine or coarse location permission is
	 * granted does it go on to the my-location layer, gestures, padding and the initial camera.
	 * Any exception is logged, leaving the steps before it applied.
	 */
	private void setUpMap() {
		try {
			googleMap.setOnCameraChangeListener(this);
			googleMap.setOnMapClickListener(this);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// The early return needs both permissions to be denied; with either one granted, setup
			// continues. Without this check, setMyLocationEnabled would throw a SecurityException.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				return;
			}
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.getUiSettings().setRotateGesturesEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);
			googleMap.getUiSettings().setTiltGesturesEnabled(true);

			// Leave room at the bottom for the button bar
			int bottomPadding = (int) getResources().getDimension(R.dimen.height_button_dialog);
			int leftPadding = 0;
			int rightPadding = 0;
			int topPadding = 0;
			// Bottom padding keeps the button bar from covering the map's own controls;
			// getDimension gives pixels and the int cast truncates, so for example a dimension of
			// 48 px gives 53 px of padding.
			googleMap.setPadding(leftPadding, topPadding, rightPadding, bottomPadding + 5);
			// Zoom level 13, centred on the location captured in onCreate.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 13));
		} catch (Exception e) {
			Logger.e(TAG, "setUpMap" + e.getMessage());
		}
    }

	/**
     * Full screen map click event
     */
    public void fullScreenMap(){
        mapFullScreen = true;
        shareLocationButton.setVisibility(View.GONE);
        resizeMap.setImageResource(R.drawable.buttons_arrows_contract);
        resizeMapBackground.setImageResource(R.drawable.shape_button_blue);

        // Fills the parent and pins its top and bottom to the container's edges, so the map covers
        // the whole container.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        p.addRule(RelativeLayout.ALIGN_TOP, R.id.lin_my_location_container);
        p.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lin_my_location_container);

        mapView.setLayoutParams(p);
    }

    /**
     * Minimize map click event
     */
    public void minimizeMap(){
        mapFullScreen = false;
        shareLocationButton.setVisibility(View.VISIBLE);
        resizeMap.setImageResource(R.drawable.buttons_arrows_expand);
        resizeMapBackground.setImageResource(R.drawable.shape_button_grey);

        // Restores the map to wrap its content between the location info block and the share
        // button, which is made visible again above.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        p.addRule(RelativeLayout.BELOW, R.id.lin_location_info);
        p.addRule(RelativeLayout.ABOVE, R.id.rl_button_share_location);

        mapView.setLayoutParams(p);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map expands it; it shrinks again through the resize button or a tap on
        // the location info.
        fullScreenMap();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Set address and GPS information in the correct text boxes
     */
    private void setAddressAndGpsText(){

        // Each branch leaves the view visible; with no stored address, it shows the
        // getting-location text instead.
        if (tvAddress != null) {

	        if (!TextUtils.isEmpty(LocationUpdateManager.getInstance().getUserAddress())) {
                try {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(LocationUpdateManager.getInstance().getUserAddress());
                } catch (Exception e) {
                	Logger.e(TAG, "Exception caught setting address bar: " + e.getMessage());
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(getResources().getString(R.string.location_getting_location));
                }
            } else {
	            Logger.e(TAG, "USER_ADDRESS was null or empty.");

                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(getResources().getString(R.string.location_getting_location));
            }
        }

        if (tvGPS != null){
	        if (LocationUpdateManager.isCurrentLocationValid()) {
                try {
	                tvGPSHeading.setVisibility(View.VISIBLE);
                    tvGPS.setVisibility(View.VISIBLE);

                    // The preference is the format last saved by the chooser in onClick.
                    String newGPSFormat = String.valueOf(prefsMan.getPreferredGPSFormat(this));

	                String accuracy = "";
	                // Zero is a real accuracy and is shown; only the -1 sentinel from getAccuracy
	                // hides it. For example, an accuracy of 12.5 is rounded and shown as 13m.
	                if (getAccuracy() > -1) {
		                accuracy = " (" + getResources().getString(R.string.map_accuracy) + " " + getAccuracy() + "m)";
	                }

	                String gpsString = GPSStringFormatter.changeUserGPSPreferredFormat(this, newGPSFormat, LocationUpdateManager.getInstance().getCurrentLocation());

	                // The formatter signals failure with an empty string or "Could not convert.";
	                // raw coordinates are then shown instead.
	                if (gpsString.equalsIgnoreCase("") || gpsString.equalsIgnoreCase("Could not convert.")) {

		                // Cuts each coordinate's decimal text to five digits after the point,
		                // without rounding. For example, -33.9248685 has its point at index 3, so
		                // substring(0, 9) gives -33.92486. A value with fewer than five decimals
		                // makes substring throw, and the catch below then hides both GPS views.
		                tvGPS.setText(String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLatitude()).substring( 0, String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLatitude()).indexOf(".") + 6).concat(" ")
				                              .concat( String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLongitude()).substring( 0, String.valueOf(LocationUpdateManager.getInstance().getCurrentLocation().getLongitude()).indexOf(".") + 6) )
				                              .concat( accuracy )
		                );
	                } else {
		                tvGPS.setText(gpsString.concat(accuracy) );
	                }

                } catch (Exception e) {
	                Logger.e(TAG, "Exception caught setting address bar: " + e.getMessage());
	                // Any failure hides the coordinates rather than showing a partial line.
	                tvGPSHeading.setVisibility(View.GONE);
                    tvGPS.setVisibility(View.GONE);
                }
            } else {
	            tvGPSHeading.setVisibility(View.GONE);
                tvGPS.setVisibility(View.GONE);
	            //Could not retrieve GPS currently
            }
        }
    }

	/**
	 * Rounds the current fix's accuracy in metres to an int, or returns -1 when there is no valid
	 * location.
	 */
	private int getAccuracy() {

		if (LocationUpdateManager.isCurrentLocationValid()) {
			return Math.round(LocationUpdateManager.getInstance().getCurrentLocation().getAccuracy());
		} else {

			return -1;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		myLocationIsOpen = true;
	}

	@Override
	public void onStop() {
		myLocationIsOpen = false;

		// Disconnects the client; onResume reconnects it, and a fix arriving in between sets
		// mAddressRequested instead of starting a lookup.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() )
			mGoogleApiClient.disconnect();
		super.onStop();
	}

    @Override
    protected void onResume(){
        myLocationIsOpen = true;

        super.onResume();

	    // Only stores the map, and setUpMap is not called on this path; onPause clears googleMap,
	    // so this runs on every resume.
	    if (googleMap == null) {
		    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		    mapFragment.getMapAsync(gMap -> googleMap = gMap);
	    }

	    // Reconnects after onStop disconnected the client.
	    if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() ) {
		    mGoogleApiClient.connect();
	    }

	    //Fetch location
	    if (loci == null || locationListener == null  ) {
		    loci = new LocationHelper(locationListener);
	    }
	    loci.startListening(this,
			    AppConstants.default_location_time_interval,
			    AppConstants.default_location_time_interval,
			    AppConstants.default_distance_interval);

	    // Follows the same connected-or-defer rule as handleLocationUpdate; if the connect above
	    // has not completed, the flag leaves the lookup to onConnected.
	    if (LocationUpdateManager.isCurrentLocationValid())
	    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
			    Logger.d(TAG, "onResume: valid location");
			    startIntentService();
		    } else {
	    		mAddressRequested = true;
		    }
    }

	@Override
	protected void onPause(){
		myLocationIsOpen = false;
		// The map is static and is cleared on every pause. Until it is assigned again on resume,
		// the map-type buttons only change their backgrounds.
		googleMap = null;
		super.onPause();
	}

    @Override
    protected void onDestroy(){
		myLocationIsOpen = false;

        // Drops the static map so no later instance reuses it.
        googleMap = null;

	    if ( loci != null )
		    loci.stopListening();	//stop getting GPS and other location updates once screen is no longer needed. This helps save on Battery.

        super.onDestroy();
    }

	@Override
	public void onBackPressed() {

		// Returns RESULT_CANCELED with an empty intent and finishes without calling super,
		// matching the on-screen back button in onClick.
		myLocationIsOpen = false;
		googleMap = null;

        //get the result back, no result
        Intent returnIntent = new Intent();
	    setResult(Activity.RESULT_CANCELED, returnIntent);

	    finish();
	}



    /**
     * Click event handler
     * @param view
     * @see View.OnClickListener
     */
	public void onClick(View view) {

		// Reset first, so the flag is true only when the latest click was the share button.
		flag_sharingLocation = false;


		switch (view.getId()) {
			case R.id.ll_navigation_back:
				//get the result back, no result
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				myLocationIsOpen = false;
				googleMap = null;
				finish();
				break;
			case R.id.rl_button_share_location: {
				flag_sharingLocation = true;

				// Share location via: Email or SMS/Text
				String subject = getResources().getString(R.string.share_location_subject);
				// Joins string resources with the displayed GPS text and the raw latitude and
				// longitude, so the message carries the user's chosen format as well as the
				// full-precision numbers.
				String locationText = getResources().getString(R.string.share_location_text_1) +
						tvGPS.getText() + getResources().getString(R.string.share_location_url) +
						LocationUpdateManager.getInstance().getCurrentLocation().getLatitude() +
						getResources().getString(R.string.share_location_text_3) +
						LocationUpdateManager.getInstance().getCurrentLocation().getLongitude();

				// Create share intent
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, locationText);
				sendIntent.putExtra("android.intent.extra.SUBJECT", subject);
				sendIntent.setType("text/plain");

				// The chooser lists the apps that accept a plain-text ACTION_SEND.
				startActivity(Intent.createChooser(sendIntent, "Share my location via..."));

			}
			break;

			case R.id.rl_button_location_map:
				// When googleMap is null, only the button backgrounds change and the map type is
				// left as it was.
				mapButtonBackground.setImageResource(R.drawable.shape_button_blue);
				hybridButtonBackground.setImageResource(R.drawable.shape_button_grey);
				terrainButtonBackground.setImageResource(R.drawable.shape_button_grey);
				if (googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;

			case R.id.rl_button_location_hybrid:
				mapButtonBackground.setImageResource(R.drawable.shape_button_grey);
				hybridButtonBackground.setImageResource(R.drawable.shape_button_blue);
				terrainButtonBackground.setImageResource(R.drawable.shape_button_grey);
				if (googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				break;

			case R.id.rl_button_location_terrain:
				mapButtonBackground.setImageResource(R.drawable.shape_button_grey);
				hybridButtonBackground.setImageResource(R.drawable.shape_button_grey);
				terrainButtonBackground.setImageResource(R.drawable.shape_button_blue);
				if (googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				break;

			case R.id.rl_button_map_size:
				// Toggles between the two sizes according to mapFullScreen.
				if (mapFullScreen){
					minimizeMap();
				}else if (!mapFullScreen){
					fullScreenMap();
				}
				break;

			case R.id.lin_location_info:
				// A tap on the location info only shrinks the map and never expands it.
				minimizeMap();
				break;

			case R.id.lin_container_gps_format:
				try {
					// The array order defines which in the callback: 0, 1 and 2 select the cases
					// below, and the same literals are passed to the formatter and saved as the
					// preference.
					final String[] items = {"Decimal degrees", "Degrees decimal minutes", "Degrees, minutes, seconds"};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(R.string.dialog_title_gps_format)
							.setItems(items, (dialog, which) -> {

								String accuracy;

								// Computed once when a choice is made, from the current fix.
								accuracy = defaultAccuracyFormat();

                                switch (which) {

                                    // If they have picked Decimal degrees format.
                                    case 0:
                                        Logger.d(TAG, "GPS format selected -> decimal degrees");

                                        String gpsString = GPSStringFormatter.changeUserGPSPreferredFormat(this, "Decimal degrees", LocationUpdateManager.getInstance().getCurrentLocation());
                                        tvGPSHeading.setVisibility(View.VISIBLE);
	                                    tvGPS.setVisibility(View.VISIBLE);
	                                    // When the formatter fails, the saved preference is
	                                    // decimal degrees and the text comes from
	                                    // defaultGPSFormat, which already includes the accuracy.
	                                    if (gpsString.equalsIgnoreCase("")||gpsString.equalsIgnoreCase("Could not convert.")) {
		                                    prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
		                                    tvGPS.setText(defaultGPSFormat());
	                                    }else{
		                                    prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
		                                    tvGPS.setText(gpsString.concat(accuracy) );
	                                    }
                                        break;

                                    // If they have picked Decimal degrees minutes format.
                                    case 1:
                                        Logger.d(TAG, "GPS format selected -> degrees decimal minutes");

                                        String gpsString2 = GPSStringFormatter.changeUserGPSPreferredFormat(this, "Degrees decimal minutes", LocationUpdateManager.getInstance().getCurrentLocation());
                                        tvGPSHeading.setVisibility(View.VISIBLE);
		                                    tvGPS.setVisibility(View.VISIBLE);
		                                    if (gpsString2.equalsIgnoreCase("")||gpsString2.equalsIgnoreCase("Could not convert.")) {
	                                        // On failure, the saved preference falls back to
	                                        // decimal degrees to match the decimal text that
	                                        // defaultGPSFormat shows, not the chosen format.
	                                        prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
	                                        tvGPS.setText(defaultGPSFormat());
		                                    }else{
			                                    prefsMan.setPreferredGPSFormat(this, "Degrees decimal minutes");
			                                    tvGPS.setText(gpsString2.concat(accuracy) );
		                                    }
                                        break;

                                    // If they have picked degrees, minutes, seconds format.
                                    case 2:
                                        Logger.d(TAG, "GPS format selected -> degrees minutes seconds");

                                        String gpsString3 = GPSStringFormatter.changeUserGPSPreferredFormat(this, "Degrees, minutes, seconds", LocationUpdateManager.getInstance().getCurrentLocation());
                                        tvGPSHeading.setVisibility(View.VISIBLE);
		                                    tvGPS.setVisibility(View.VISIBLE);
		                                    if (gpsString3.equalsIgnoreCase("")||gpsString3.equalsIgnoreCase("Could not convert.")) {
	                                        prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
	                                        tvGPS.setText(defaultGPSFormat());
		                                    }else{
		                                        prefsMan.setPreferredGPSFormat(this, "Degrees, minutes, seconds");
		                                        tvGPS.setText(gpsString3.concat(accuracy) );
		                                    }

                                        break;

                                    // setItems reports only indexes 0 to 2 for three items, so
                                    // this branch repeats the decimal-degrees case.
                                    default:
                                        Logger.d(TAG, "GPS format selected -> default");

                                        String gpsString5 = GPSStringFormatter.changeUserGPSPreferredFormat(this, "Decimal degrees", LocationUpdateManager.getInstance().getCurrentLocation());
                                        tvGPSHeading.setVisibility(View.VISIBLE);
		                                    tvGPS.setVisibility(View.VISIBLE);
		                                    if (gpsString5.equalsIgnoreCase("")||gpsString5.equalsIgnoreCase("Could not convert.")) {
	                                        prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
		                                    tvGPS.setText(defaultGPSFormat());
		                                    }else{
			                                    prefsMan.setPreferredGPSFormat(this, "Decimal degrees");
		                                        tvGPS.setText(gpsString5.concat(accuracy) );
	                                    }

                                        break;
                                }
							});
					AlertDialog alert = builder.create();
					// The dialog only changes the text and the saved preference; dismissing it
					// without a choice leaves both unchanged.
					alert.show();
				} catch (Exception e) {
					//We catch the exception here but can't handle it in a way the user will see
					Logger.d(TAG, "Could not display alert to select GPS format.");
				}
				break;
		}
	}

	/**
	 * Formats the current location as decimal degrees with six decimals, followed by the accuracy.
	 *
	 * @return the formatted text, or an empty string if it could not be built
	 */
    private String defaultGPSFormat() {

        // Displayed if showing current location
        String strLatLng = "";
	    try {
		    // String.format with %.6f rounds rather than truncating and follows the default
		    // locale, so a locale with a comma separator gives commas; for example, -33.9248685
		    // becomes -33.924869. The accuracy text is appended after the longitude.
		    strLatLng = String.format("%.6f", LocationUpdateManager.getInstance().getCurrentLocation().getLatitude()).concat(" ") +
				                String.format("%.6f", LocationUpdateManager.getInstance().getCurrentLocation().getLongitude())
				.concat(defaultAccuracyFormat());
	    }  catch (Exception ex) {
		    // On any failure, the empty string set above is returned.
		    Logger.e(TAG, "decimalDegrees: " + ex.getMessage());
	    }

        return strLatLng;
    }

	/**
	 * Produces an accuracy string based on the accuracy of the current location.
	 *
	 * @return the accuracy text, or an empty string if there is no valid location
	 */
	private String defaultAccuracyFormat() {

		String accuracy = "";

		// Uses the same accuracy text as setAddressAndGpsText; both getAccuracy calls read the
		// current fix.
		if (getAccuracy() > -1) {
			accuracy = " (" + getResources().getString(R.string.map_accuracy) + " " + getAccuracy() + "m)";
		}

		return accuracy;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears the sharing flag whenever a result comes back to this activity.
        flag_sharingLocation = false;

  }

    /**
     * Each dialog button only logs the fragment tag and dismisses the dialog; the tag ("NO GPS" or
     * "ERROR LOCATION") does not select a different action.
     */
    public void onDialogPositive(DialogFragment dialog) {
        Logger.d( TAG,"Got positive from " + dialog.getTag() );

        try {
            dialog.dismiss();
        } catch (Exception e) {
	        Logger.e(TAG, "onDialogPositive dismiss: " + e.getMessage());
        }
    }

    public void onDialogNegative(DialogFragment dialog) {
        Logger.d( TAG,"Got negative from " + dialog.getTag() );
        try {
            dialog.dismiss();
        } catch (Exception e) {
	        Logger.e(TAG, "onDialogPositive dismiss: " + e.getMessage());
        }

    }

    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d( TAG,"Got neutral from " + dialog.getTag() );
        try {
            dialog.dismiss();
        } catch (Exception e) {
	        Logger.e(TAG, "onDialogPositive dismiss: " + e.getMessage());
        }
    }

    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    /**
     * Returns oneButton; both alerts in this activity set it to false before showing.
     */
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        return oneButton;
    }

    /**
     * No cancel or dismiss listener is supplied to the fragment.
     */
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;
    }

    public void onDialogBackButton(DialogFragment dialog) {
    }

    /**
     * Returns the message field assigned just before the current alert was shown.
     */
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }

    public String onDialogTitleSet(DialogFragment dialog) {
        return title;
    }

    public String onDialogPositiveButtonSet(DialogFragment dialog) {
        return positiveButton;
    }

    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return negativeButton;
    }

    /**
     * Logs a Base64 SHA digest for each signing signature of the named package, computed over the
     * bytes of signature.toString(); lookup and digest failures are only logged.
     */
    private void getShaKey(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "za.co.melrilor.sos",
                    PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toString().getBytes());
		        Logger.v(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
        } catch (PackageManager.NameNotFoundException e) {
	        Logger.e(TAG, "getShaKey NameNotFoundException: " + e.getMessage() );
        } catch (NoSuchAlgorithmException e) {
	        Logger.e(TAG, "getShaKey NoSuchAlgorithmException: " + e.getMessage() );
        }
    }



}
