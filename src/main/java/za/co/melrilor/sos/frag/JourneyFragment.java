/*
 * Shows one badge per journey service type so the user can start a timed journey, and swaps the
 * badges for a countdown panel and a live map while a journey timer runs. onCreate reads the
 * service-type list from shared prefs, and onCreateView builds the badges through layoutBadges. It
 * then picks each badge's image and click handling from sign-in state and from the AlertManager
 * and JourneyManager singletons. Tapping a badge checks the location providers and the current
 * fix, then opens SetJourneyTimerActivity; an OK result shows the timer, whose runnable re-reads
 * the current journey every 500 ms. The clear button asks JourneyManager to stop, and
 * JourneyStateReceiver, registered only between onResume and onPause, handles the outcome.
 */
package za.co.melrilor.sos.frag;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.SetJourneyTimerActivity;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.ImageHelper;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.GestureProofScrollView;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Serves as the click listener for every badge and for the clear-timer button, and as the
 * map-ready callback for the nested map fragment.
 */
public class JourneyFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    final static String TAG = "JourneyFragment";
    private FragmentManager fragmentManager;
    /**
     * Holds one ImageView per service type, in the same order as journeyServiceTypes. Each view's
     * id is set to its type's "id", and onClick relies on that id to find the tapped badge.
     */
    public ImageView[] badges;
    private GestureProofScrollView containerBadges;
    private View containerTimer;
    public RelativeLayout TIMER_BACKGROUND;
    private RelativeLayout clearTimerButton;
    public TextViewPlus TIMER_COUNT_DOWN;
    /**
     * Each map is read through the keys "id", "image_url_active", "image_url_disabled" and
     * "image_url_emergency". When this is null, onCreateView relaunches MainActivity and builds no
     * badges.
     */
    private ArrayList<HashMap<String, Object>> journeyServiceTypes;
    private SupportMapFragment mapFragment = null;
    /**
     * Set in onMapReady and cleared in stopMap. startMap uses null here to decide whether to
     * request the map again.
     */
    private GoogleMap googleMap = null;
    private static final float DEFAULT_MAP_ZOOM = 13;
    /**
     * Tracks the zoom of the last camera move so that location-driven camera updates keep the
     * user's zoom instead of snapping back to 13.
     */
    private float mapZoom = DEFAULT_MAP_ZOOM;
    /**
     * Matched in onActivityResult to recognise the timer picker's result.
     */
    private static final int REQUEST_CODE_SET_JOURNEY_TIMER = 0;
    View view;
    /**
     * Loading dialog shown while a stop request is in flight. JourneyStateReceiver dismisses it on
     * any broadcast it gets.
     */
    ProgressDialogFragment pDialog = null;

    /**
     * Stores s under the argument key "string".
     */
    public static JourneyFragment newInstance(String s) {
        JourneyFragment fragment = new JourneyFragment();
        Bundle b = new Bundle();
        b.putString("string", s);
        fragment.setArguments(b);
        return fragment;
    }

    public JourneyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, which branches on whether this list is null.
        super.onCreate(savedInstanceState);

        //Retrieve Journey Service Types from shared prefs
        journeyServiceTypes =
                SharedPrefsManager.getSharedPrefsObject(
                        getActivity(),
                        "journey_list", "JOURNEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view field must be set before layoutBadges runs, because that method finds the
        // column containers through it.
        view = inflater.inflate(R.layout.frag_journey, container, false);

        this.fragmentManager = getFragmentManager();
        this.containerBadges = (GestureProofScrollView) view.findViewById(R.id.sv_container_badges);
        this.containerTimer = view.findViewById(R.id.lin_container_timer);
        this.TIMER_BACKGROUND = (RelativeLayout) view.findViewById(R.id.rl_journey_timer);
        this.TIMER_BACKGROUND.setBackgroundColor(getResources().getColor(R.color.sos_blue));
        this.clearTimerButton = (RelativeLayout) view.findViewById(R.id.rl_journey_clear_timer);
        this.clearTimerButton.setOnClickListener(this);
        TIMER_COUNT_DOWN = (TextViewPlus) view.findViewById(R.id.tv_timer_countdown);
        // The banner starts hidden here, and showJourneyTimer makes it visible again when a timer
        // runs.
        MainActivity.JOURNEY_TIMER_BANNER.setVisibility(View.GONE);

        // Retrieve the content view that renders the map.
        mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // With no list, badges stays null and the inflated view is returned empty while
        // MainActivity is started again.
        if (journeyServiceTypes == null) {
            //No journey service types available
            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            this.startActivity(mainIntent);

        } else {

            // Must run before the loops below, which index badges[badgeIndex] in the same order as
            // journeyServiceTypes.
            layoutBadges();

            //Not Signed In
            if (!SignInStore.isSignedIn(getContext())) {
                // Signed out: every badge shows its disabled image and has its listener removed,
                // so none can be tapped.
                int badgeIndex = 0;
                for (HashMap<String, Object> type : journeyServiceTypes) {
                    ImageHelper.load((String) type.get("image_url_disabled"), badges[badgeIndex]);
                    badges[badgeIndex].setOnClickListener(null);
                    badgeIndex++;
                }
            } else {
                //Signed In
                if (AlertManager.getInstance().isEmergencyActiveOrPending()) {
                    //Alert Active
                    // SCROLL TO TOP WHEN EMERGENCY IS ACTIVE
                    MainActivity.scrollView.fullScroll(ScrollView.FOCUS_UP);

                    // With an emergency active or pending, the timer panel is hidden. This also
                    // cancels pending ticks and drops the map.
                    hideJourneyTimer();
                    //Timeout Active
                    if ("journey_overdue".equals(AlertManager.getInstance().getCurrentAlert().EVENT_TYPE)) {

                        // Overdue journey: the current journey's type gets its emergency image and
                        // the rest get disabled images. For example, with ids 3, 5 and 7 and a
                        // current type of 5, only badges[1] shows the emergency image, and no
                        // badge is clickable.
                        int badgeIndex = 0;
                        for (HashMap<String, Object> type : journeyServiceTypes) {

                            int id = ServiceParser.castObjectToInteger(type.get("id"));
                            String inactiveUrl = (String) type.get("image_url_disabled");
                            String emergencyUrl = (String) type.get("image_url_emergency");
                            if (JourneyManager.getInstance().currentJourney.JOURNEY_SERVICE_TYPE_ID == id) {
                                ImageHelper.load(emergencyUrl, badges[badgeIndex]);
                            } else {
                                ImageHelper.load(inactiveUrl, badges[badgeIndex]);
                            }
                            badges[badgeIndex].setOnClickListener(null);
                            badgeIndex++;
                        }


                    } else {
                        // Any other emergency: all badges are disabled and not clickable.
                        int badgeIndex = 0;
                        for (HashMap<String, Object> type : journeyServiceTypes) {
                            ImageHelper.load((String) type.get("image_url_disabled"), badges[badgeIndex]);
                            badges[badgeIndex].setOnClickListener(null);
                            badgeIndex++;
                        }
                    }
                } else {
                    //No Alert
                    if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                        // A running timer replaces the badges with the countdown and starts the
                        // map.
                        showJourneyTimer();
                    } else {
                        //Timer not yet running
                        hideJourneyTimer();

                        // Remembers the first type's active URL so badges[0] can fall back to it
                        // when no type matches the current journey.
                        String firstActiveJourneyIconUrl = "";

                        //Timeout Not Active
                        boolean selectedBadgeSet = false;
                        int badgeIndex = 0;
                        for (HashMap<String, Object> type : journeyServiceTypes) {

                            int id = ServiceParser.castObjectToInteger(type.get("id"));
                            String activeUrl = (String) type.get("image_url_active");
                            String inactiveUrl = (String) type.get("image_url_active");
                            if (badgeIndex == 0) {
                                //First badge is the default

                                firstActiveJourneyIconUrl = (String) type.get("image_url_active");
                            }


                            // The badge whose type id equals the current journey's type id gets
                            // the active image and marks that a selection exists.
                            if (JourneyManager.getInstance().currentJourney.JOURNEY_SERVICE_TYPE_ID == id) {
                                ImageHelper.load(activeUrl, badges[badgeIndex]);
                                selectedBadgeSet = true;
                            } else {
                                ImageHelper.load(inactiveUrl, badges[badgeIndex]);
                            }
                            // This idle, signed-in, no-emergency branch is the only one in
                            // onCreateView that makes badges clickable.
                            badges[badgeIndex].setOnClickListener(this);
                            badgeIndex++;
                        }

                        // Skipped for empty journeyServiceTypes, where badges[0] would be out of range.
                        if (!selectedBadgeSet && badges.length > 0)
                            ImageHelper.load(firstActiveJourneyIconUrl, badges[0]);

                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The map is started only when no emergency is active or pending and a timer is running.
        // startMap does nothing if a map is already held.
        if (!AlertManager.getInstance().isEmergencyActiveOrPending()) {
            if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                startMap();
            }
        }
    }

    @Override
    public void onStop() {
        // Dropping the map and the location listener on stop means position updates no longer move
        // the camera while the fragment is not visible.
        stopMap();
        super.onStop();
    }

    /**
     * Creates the badges and splits them between two column containers, sharing one LayoutParams
     * whose size and bottom margin come from dimen resources. Index i goes to the odd column when
     * i+1 is odd: with 5 types, indices 0, 2 and 4 go to the odd column and 1 and 3 to the even
     * one.
     */
    private void layoutBadges() {
        this.badges = new ImageView[journeyServiceTypes.size()];
        int badgeWidth = (int) getActivity().getResources().getDimension(R.dimen.width_badge);
        int badgeHeight = (int) getActivity().getResources().getDimension(R.dimen.height_badge);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(badgeWidth, badgeHeight);
        int margin = (int) getActivity().getResources().getDimension(R.dimen.margin_badges);
        params.bottomMargin = margin;
        LinearLayout containerOddBadges =
                (LinearLayout) view.findViewById(R.id.lin_container_odd_badges);
        LinearLayout containerEvenBadges =
                (LinearLayout) view.findViewById(R.id.lin_container_even_badges);
        for (int badgeIndex = 0; badgeIndex < journeyServiceTypes.size(); badgeIndex++) {

            int service_type_id =
                    ServiceParser.castObjectToInteger(
                            journeyServiceTypes.get(badgeIndex).get("id")
                    );
            //Circle badges into two columns
            if (isOdd(badgeIndex+1)) {
                this.badges[badgeIndex] = new ImageView(getActivity());
                badges[badgeIndex].setLayoutParams(params);
                badges[badgeIndex].setAdjustViewBounds(true);
                badges[badgeIndex].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // If loading the placeholder drawable runs out of memory, the error is logged and
                // the badge is still added, just without the placeholder.
                try {
                    this.badges[badgeIndex].setImageResource(R.drawable.img_badge_loading);
                } catch (OutOfMemoryError e) {
                    Logger.e(TAG, "OutOfMemoryError caught: ", e);
                }
                // The service type id becomes the view id, which is how onClick maps a tapped view
                // back to its type.
                badges[badgeIndex].setId(service_type_id);
                containerOddBadges.addView(badges[badgeIndex]);
            } else {
                this.badges[badgeIndex] = new ImageView(getActivity());
                badges[badgeIndex].setLayoutParams(params);
                badges[badgeIndex].setAdjustViewBounds(true);
                badges[badgeIndex].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                try {
                    this.badges[badgeIndex].setImageResource(R.drawable.img_badge_loading);
                } catch (OutOfMemoryError e) {
                    Logger.e(TAG, "OutOfMemoryError caught: ", e);
                }
                badges[badgeIndex].setId(service_type_id);
                containerEvenBadges.addView(badges[badgeIndex]);
            }
        }
    }

    /**
     * Tests the lowest bit, so the test also holds for negatives. For example, -3 & 1 is 1, so -3
     * counts as odd.
     */
    public boolean isOdd(int val) {
        return (val & 0x01) != 0;
    }

    @Override
    public void onClick(View view) {
        //Cancel Automatic Timer if started
        if (MainActivity.AUTOMATIC_TIMER_RUNNING)
            MainActivity.clearAutomaticTimer("onClick > SosFragment");

        //Check Clear Timer Button
        if (view.getId() == this.clearTimerButton.getId()) {
            //Show progress dialog for cancelling journey
            pDialog = ProgressDialogFragment.newLoadingDialog();
            pDialog.show(fragmentManager);

            JourneyManager.getInstance().stopJourney();
        } else {
            final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Both the GPS and the network providers must be enabled. If either is off, or no
            // LocationManager exists, the no-GPS dialog is shown instead of starting a journey.
            if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                //Check for GPS
                MainActivity.alert = new AlertDialogFragment();
                MainActivity.alert.setParentFragment(false);
                MainActivity.title = getResources().getString(R.string.dialog_title_no_gps);
                MainActivity.message = getResources().getString(R.string.dialog_message_error_no_gps);
                MainActivity.oneButton = false;
                MainActivity.positiveButton = getResources().getString(R.string.action_settings);
                MainActivity.negativeButton = getResources().getString(R.string.action_continue);
                // Any exception from show is logged rather than thrown, so the tap handler returns
                // normally.
                try {
                    MainActivity.alert.show(fragmentManager, "NO GPS");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert:" + e.getMessage());
                }

            } else {
                //Check for location
                if (!LocationUpdateManager.isCurrentLocationValid()) {
                    //Cannot update location
                    MainActivity.alert = new AlertDialogFragment();
                    MainActivity.alert.setParentFragment(false);
                    MainActivity.title = getResources().getString(R.string.dialog_title_location_unknown);
                    MainActivity.message = getResources().getString(R.string.dialog_message_error_no_location);
                    MainActivity.oneButton = true;
                    MainActivity.positiveButton = getResources().getString(R.string.action_ok);
                    try {
                        MainActivity.alert.show(getFragmentManager(), "NO LOCATION");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert:" + e.getMessage());
                    }
                } else {
                    //GPS IS ENABLED !
                    for (int badgeNumber = 1; badgeNumber < this.badges.length + 1; badgeNumber++) {
                        //Check which journey type was selected
                        if (view.getId() == badges[badgeNumber - 1].getId()) {
                            final int id = badges[badgeNumber - 1].getId();

                            String firstActiveJourneyIconUrl = "";
                            int badgeIndex = 0;
                            boolean selectedBadgeSet = false;
                            // Redraws the badge images the same way as onCreateView's idle branch,
                            // falling back to badges[0], but leaves the click listeners as they
                            // are.
                            for (HashMap<String, Object> type : journeyServiceTypes) {

                                int serviceId = ServiceParser.castObjectToInteger(type.get("id"));
                                String activeUrl = (String) type.get("image_url_active");
                                String inactiveUrl = (String) type.get("image_url_active");
                                if (badgeIndex == 0) {
                                    //First badge is the default
                                    firstActiveJourneyIconUrl = (String) type.get("image_url_active");
                                }

                                if (JourneyManager.getInstance().currentJourney.JOURNEY_SERVICE_TYPE_ID == serviceId) {
                                    ImageHelper.load(activeUrl, badges[badgeIndex]);
                                    selectedBadgeSet = true;
                                } else {
                                    ImageHelper.load(inactiveUrl, badges[badgeIndex]);
                                }
                                badgeIndex++;
                            }

                            if (!selectedBadgeSet) {
                                ImageHelper.load(firstActiveJourneyIconUrl, badges[0]);
                            }

                            // Logs the tapped service type id as the "type_id" analytics
                            // parameter.
                            Map<String, String> optionalParams = new HashMap<String, String>();
                            optionalParams.put("type_id",String.valueOf(id));

                            //Log analytics event
                            AnalyticsHelper.getInstance().logEvent(getContext(), "VIEW_JOURNEY_TYPE", optionalParams);

                            //Timer not yet running, init timer picker activity
                            setJourneyTimer(id);

                            break;
                        }
                    }
                }
            } //endif GPS
        } //endif Clear Timer Button
    }

    /**
     * Runs after a successful stop broadcast: hides the timer panel and makes every badge
     * clickable again.
     */
    private void resetUI() {

        hideJourneyTimer();

        //Timeout Not Active
        int badgeIndex = 0;
        for (HashMap<String, Object> type : journeyServiceTypes) {

            String activeUrl = (String) type.get("image_url_active");
            String inactiveUrl = (String) type.get("image_url_active");

            // Compares the service type id to the list index badgeIndex rather than to the type's
            // "id" value.
            if (JourneyManager.getInstance().currentJourney.JOURNEY_SERVICE_TYPE_ID == badgeIndex) {
                ImageHelper.load(activeUrl, badges[badgeIndex]);
            } else {
                ImageHelper.load(inactiveUrl, badges[badgeIndex]);
            }
            badges[badgeIndex].setOnClickListener(this);
            badgeIndex++;
        }
    }

    /**
     * Hides the badges, scrolls the host to the top, shows the banner, and schedules the first
     * countdown tick 500 ms later.
     */
    private void showJourneyTimer() {
        containerBadges.setVisibility(View.GONE);
        containerTimer.setVisibility(View.VISIBLE);

        //Scroll right top
        MainActivity.scrollView.fullScroll(ScrollView.FOCUS_UP);

        //Banner
        MainActivity.JOURNEY_TIMER_BANNER.setBackgroundResource(R.color.sos_blue);
        MainActivity.JOURNEY_TIMER_BANNER.setVisibility(View.VISIBLE);

        //Timer
        this.TIMER_BACKGROUND.setBackgroundResource(
                JourneyManager.getInstance().currentJourney.FLAG_JOURNEY_TIMER_RUNNING_OUT
                        ? R.color.sos_red : R.color.sos_blue);
        this.timerHandler.postDelayed(this.timerRunnable, 500);

        //Map
        startMap();
    }

    /**
     * Removing pending callbacks stops the countdown loop. stopMap then detaches the location
     * listener.
     */
    private void hideJourneyTimer() {
        MainActivity.JOURNEY_TIMER_BANNER.setVisibility(View.GONE);
        containerBadges.setVisibility(View.VISIBLE);
        containerTimer.setVisibility(View.GONE);
        this.timerHandler.removeCallbacks(this.timerRunnable);

        //Map
        stopMap();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
     * runnable posts back to that thread.
     */
    Handler timerHandler = new Handler();

    /**
     * Each tick copies the display text and colour from the current journey. It re-posts itself
     * every 500 ms while the timer runs; otherwise it hides the panel, which ends the loop within
     * one tick of the journey stopping.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            TIMER_COUNT_DOWN.setText(JourneyManager.getInstance().currentJourney.JOURNEY_TIME_TO_SHOW);
            TIMER_BACKGROUND.setBackgroundResource(
                    JourneyManager.getInstance().currentJourney.FLAG_JOURNEY_TIMER_RUNNING_OUT
                            ? R.color.sos_red : R.color.sos_blue);
            if (JourneyManager.getInstance().currentJourney.JOURNEY_TIMER_RUNNING) {
                timerHandler.postDelayed(this, 500);
            } else {
                hideJourneyTimer();
            }
        }
    };

    //SUPPORT MAP
    private void startMap() {
        // Requests the map only when none is held and the map fragment exists. onMapReady then
        // stores the result in googleMap.
        if (googleMap == null) {
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        }
    }

    /**
     * Detaches the location listener and drops the map reference only when a map was held, so the
     * next startMap requests a fresh one.
     */
    private void stopMap() {
        if (googleMap != null) {
            LocationUpdateManager.getInstance().setLatLngUpdateListener(null);
            googleMap = null;
        }
    }

    /**
     * Passes the service id under "JOURNEY_SERVICE_TYPE_ID". The picker's result returns to
     * onActivityResult with REQUEST_CODE_SET_JOURNEY_TIMER.
     */
    public void setJourneyTimer(int service_id) {
        Bundle b = new Bundle();
        b.putInt("JOURNEY_SERVICE_TYPE_ID", service_id);
        Intent timer = new Intent(getActivity(), SetJourneyTimerActivity.class);
        timer.putExtras(b);
        startActivityForResult(timer, REQUEST_CODE_SET_JOURNEY_TIMER);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Any other result leaves the badge screen as it is.
        if (requestCode == REQUEST_CODE_SET_JOURNEY_TIMER && resultCode == -1) {
            //Timer set
            //Initiate Receiver to receive results from Activity logic
            if (MainActivity.journeyTrackingBroadcastReceiver == null) {
                Logger.d(TAG, "Journey tracking -> Register journeyTrackingBroadcastReceiver.");
                MainActivity.journeyTrackingBroadcastReceiver = new MainActivity.JourneyTrackingBroadcastReceiver();
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        MainActivity.journeyTrackingBroadcastReceiver,
                        new IntentFilter("za.co.melrilor.sos.MESSAGE_PROCESSED"));
            }
            showJourneyTimer();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause, so stop results are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                JourneyStateReceiver,
                new IntentFilter("co.za.mysos.JOURNEY_STOP_STATE_CHANGED"));

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(JourneyStateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the outcome of a stop request: it first dismisses any loading dialog, then acts on
     * the state code.
     */
    private BroadcastReceiver JourneyStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (pDialog != null)
                pDialog.dismiss();

            String action = intent.getAction();
            // A missing state extra reads as 0 and is therefore handled as success.
            int state = intent.getIntExtra("co.za.mysos.JOURNEY_STATE_VALUE", 0);
            String msg = intent.getStringExtra("co.za.mysos.JOURNEY_STATE_ERR_MESSAGE");
            Logger.d(TAG, "JourneyStateReceiver: " + action);

            if ("co.za.mysos.JOURNEY_STOP_STATE_CHANGED".equals(action)) {
                // 0 = success, 1 = API error, 2 = parsing error
                if (state == 0) {
                    resetUI();
                } else if (state == 1) {
                    // An API error shows the message carried in the broadcast, while a parsing
                    // error (state 2) uses a fixed string resource.
                    MainActivity.message = msg;
                    MainActivity.alert = new AlertDialogFragment();
                    MainActivity.alert.setParentFragment(false);
                    MainActivity.oneButton = true;
                    MainActivity.title = getResources().getString(R.string.dialog_title_error);
                    MainActivity.positiveButton = getResources().getString(R.string.action_ok);
                    try {
                        MainActivity.alert.show(getFragmentManager(), "CLEAR TIMER API ERROR");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert: " + e.getMessage());
                    }
                } else if (state == 2) {
                    MainActivity.alert = new AlertDialogFragment();
                    MainActivity.alert.setParentFragment(false);
                    MainActivity.oneButton = true;
                    MainActivity.title = getResources().getString(R.string.dialog_title_error);
                    MainActivity.message = getResources().getString(R.string.dialog_message_parsing_error);
                    MainActivity.positiveButton = getResources().getString(R.string.action_ok);
                    try {
                        MainActivity.alert.show(getFragmentManager(), "CLEAR TIMER PARSING ERROR");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert: " + e.getMessage());
                    }
                }
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before the permission check, so googleMap is non-null even when the
        // setup below is skipped.
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Without either fine or coarse location permission, the map stays plain: no my-location
        // layer, no initial camera move and no follow listener.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);

        // The first camera move uses the default zoom of 13. Later moves use mapZoom.
        googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                        LocationUpdateManager.getInstance().getCurrentLatLng(),
                        DEFAULT_MAP_ZOOM));

        // Follows each new position at the current mapZoom. The null check matters because stopMap
        // clears googleMap while an update may still arrive.
        LocationUpdateManager.getInstance().setLatLngUpdateListener(
                new LocationUpdateManager.LatLngUpdateListener() {
                    @Override
                    public void latLngUpdated(LatLng latLng) {
                        if (googleMap != null) {
                            googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            latLng,
                                            mapZoom));
                        }
                    }
                });
        // Records the zoom on every camera move, including those caused by pinching. For example,
        // if the user pinches to 16, the next location update recentres the map at zoom 16.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (googleMap != null) {
                    CameraPosition pos = googleMap.getCameraPosition();
                    if (pos != null) {
                        mapZoom = pos.zoom;
                    }
                }
            }
        });
    }
}
