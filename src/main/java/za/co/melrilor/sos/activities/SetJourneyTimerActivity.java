/*
 * Lets the user pick a journey length on an hour wheel and a five-minute wheel, then asks
 * JourneyManager to create the journey and waits for a local broadcast that reports the outcome.
 * The dialog fields (title, message, button labels, oneButton) are shared by every
 * AlertDialogFragment this activity shows, so each path sets them before calling show, and the
 * onDialog*Set callbacks hand them back. If the phone is on silent or vibrate, journey creation
 * waits until the "SILENT" dialog's neutral button is pressed. A success broadcast ends the
 * activity through ReturnToMain, which returns the planned duration to the caller.
 */
package za.co.melrilor.sos.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AudioHelper;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.RandomnessHelper;
import za.co.melrilor.sos.ui.TextViewPlus;

public class SetJourneyTimerActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener, View.OnClickListener  {

    final String TAG = "SetJourneyTimerActivity";

    FragmentManager fragmentManager;
    private Context context;
    private NumberPicker npMinutes;
    private AlertDialogFragment alert;
    private String message = "";
    private String title = "";
    private String positiveButton = "OK";
    private String negativeButton = "CANCEL";
    /**
     * Returned from onDialogSetNeutral, so it decides the button layout of the next dialog shown.
     */
    private boolean oneButton = false;
    private TextViewPlus journeyDuration;
    /**
     * The picked label with seconds appended, for example "01:30:00". It is kept so
     * onDialogNeutral can start a deferred journey with the same value.
     */
    private String plannedDuration;
    /**
     * Holds real hours and real minutes (0, 5 … 55), not the minute picker's index.
     */
    private int hours = 0;
    private int minutes = 0;
    /**
     * A five-character random code, made new on each start attempt that passes the zero check.
     */
    String batchCode;
    /**
     * Taken from the launch extras under JOURNEY_SERVICE_TYPE_ID. It stays 0 when no extras
     * arrive, and Bundle.getInt also gives 0 if the key is absent.
     */
    int JourneyServiceType = 0;

    /**
     * The hardware back button gives the same cancelled result as the on-screen back button in
     * onClick.
     */
    @Override
    public void onBackPressed(){
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();

        Logger.d(TAG, ">>>>>ON RESUME");
        // Registered here and removed in onPause, so journey-start results are handled only while
        // this activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(JourneyStateReceiver,new IntentFilter("co.za.mysos.JOURNEY_START_STATE_CHANGED"));
    }

    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(JourneyStateReceiver);
        Logger.d(TAG, "Pause SOSServiceProviderActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_journey_timer);

        Bundle extras = null;
        if (getIntent() != null)
            extras = getIntent().getExtras();
        // If the intent carries no extras, the saved instance state bundle is read in their place.
        if (extras == null && savedInstanceState != null)
        {
            extras = savedInstanceState;
            Logger.d(TAG,"Retrieved extras from saved instance state.");
        }

        if (extras == null) {
            // A launch without extras is logged to Crashlytics as a non-fatal exception, and the
            // activity goes on with service type 0.
            Throwable stackTrace = new Throwable("SetJourneyTimerActivity launched without bundled extras.");
            FirebaseCrashlytics.getInstance().recordException(stackTrace);
            JourneyServiceType = 0;
        }
        else{
            JourneyServiceType = extras.getInt("JOURNEY_SERVICE_TYPE_ID");
        }

        fragmentManager = getSupportFragmentManager();
        context = this;
        TextViewPlus lblHeader = (TextViewPlus) findViewById(R.id.tv_header_text);
        lblHeader.setText(getResources().getString(R.string.header_track_me));
        LinearLayout llBack = (LinearLayout)findViewById(R.id.ll_navigation_back);
        RelativeLayout rlStartJourneyTimer = (RelativeLayout)findViewById(R.id.rl_journey_start_timer);
        llBack.setOnClickListener(this);
        rlStartJourneyTimer.setOnClickListener(this);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Despite its name, the flag is true only when both the GPS and the network providers are
        // on. If either one is off, the two-button "NO GPS" dialog appears.
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!isNetworkEnabled) {
            alert = new AlertDialogFragment();
            alert.setParentFragment(false);
            title = getResources().getString(R.string.dialog_title_no_gps);
            message = getResources().getString(R.string.dialog_message_error_no_gps_journey);
            oneButton = false;
            // The positive label is "Settings". onDialogPositive matches the "NO GPS" tag and
            // opens the location settings screen.
            positiveButton = getResources().getString(R.string.action_settings);
            negativeButton = getResources().getString(R.string.action_cancel);
            try{
                alert.show(fragmentManager, "NO GPS");
            }catch(Exception e){
                Logger.e(TAG,"Could not display alert.");
                e.printStackTrace();
            }
        }

        journeyDuration = (TextViewPlus)findViewById(R.id.tv_planed_journey_duration);
        setHeaderColour();

        NumberPicker npHours = (NumberPicker)findViewById(R.id.np_journey_hour);
        npMinutes = (NumberPicker)findViewById(R.id.np_journey_minute);

        // Builds 12 zero-padded labels in five-minute steps: i=0 gives "00", i=1 gives "05", i=2
        // gives "10", and i=11 gives "55". The index always equals i here.
        final String [] displayedValues = new String[12];

        int index = 0;
        for(int i = 0; i <= 11; i++){
            int value = i * 5;
            if(value < 60){
                if(value < 10) {
                    displayedValues[index] = "0" + String.valueOf(value);
                    index = index + 1;
                }
                else{
                    displayedValues[index] = String.valueOf(value);
                    index = index + 1;
                }
            }
        }

        // The hour wheel runs from 0 to 23 and wraps, so scrolling past 23 returns to 0.
        npHours.setMinValue(0);
        npHours.setMaxValue(23);
        npHours.setWrapSelectorWheel(true);

        // Pads single digits, so 7 shows as "07".
        npHours.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                if(value < 10){
                    return "0" + Integer.toString(value);
                }
                else{
                    return Integer.toString(value);
                }
            }
        });

        // The minute wheel's values are indexes 0–11 into displayedValues, and those labels are
        // what the user sees.
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(11);
        npMinutes.setWrapSelectorWheel(true);
        npMinutes.setDisplayedValues(displayedValues);

        npMinutes.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                if(value < 10){
                    return "0" + Integer.toString(value);
                }
                else{
                    return Integer.toString(value);
                }
            }
        });

        // Stores the new hour and rewrites the label as HH:MM, padding each part under 10. For
        // example, hours 7 with minutes 5 gives "07:05", and hours 12 with minutes 30 gives
        // "12:30".
        npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int value) {
                hours = value;
                if(hours < 10 && minutes < 10){
                    journeyDuration.setText("0" + hours + ":0" + minutes);
                }
                else if(minutes < 10){
                    journeyDuration.setText( hours + ":0" + minutes);
                }
                else if(hours < 10){
                    journeyDuration.setText("0" + hours + ":" + minutes);
                }
                else{
                    journeyDuration.setText(hours + ":" + minutes);
                }
            }
        });

        npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int value) {
                // Turns the wheel index into minutes through its label, for example index 3 → "15"
                // → 15. The label is then rebuilt with the same padding rules as the hour
                // listener.
                minutes = Integer.parseInt(displayedValues[npMinutes.getValue()]);
                if(hours < 10 && minutes < 10){
                    journeyDuration.setText("0" + hours + ":0" + minutes);
                }
                else if(minutes < 10){
                    journeyDuration.setText( hours + ":0" + minutes);
                }
                else if(hours < 10){
                    journeyDuration.setText("0" + hours + ":" + minutes);
                }
                else{
                    journeyDuration.setText(hours + ":" + minutes);
                }
            }
        });
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {

            case R.id.ll_navigation_back:
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;
            case R.id.rl_journey_start_timer:
                // Reads the duration from the label text rather than from the fields, so the zero
                // check and the planned duration both depend on that text being in HH:MM form.
                plannedDuration = journeyDuration.getText().toString() + ":00";
                // A "00:00" pick gives "00:00:00" and shows a one-button error dialog, so no
                // journey is created.
                if(plannedDuration.equalsIgnoreCase("00:00:00")) {
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);
                    oneButton = true;
                    title = getResources().getString(R.string.dialog_title_error);
                    positiveButton = getResources().getString(R.string.action_ok);
                    message = getResources().getString(R.string.dialog_message_error_timer_zero);
                    try{
                        alert.show(fragmentManager, "CLEAR EMERGENCY API ERROR");
                    }catch(Exception e){
                        Logger.e(TAG,"Could not display alert.");
                        e.printStackTrace();
                    }
                }
                else{
                    // The code is made before the silent check, so a journey started later from
                    // the "SILENT" dialog uses this same code.
                    batchCode = RandomnessHelper.randomAlphaNumeric(5);
                    // On silent or vibrate, a one-button dialog tagged "SILENT" appears, and
                    // onDialogNeutral starts the journey when it is answered.
                    if (AudioHelper.isOnSilentOrVibrate(((AudioManager) context.getSystemService(AUDIO_SERVICE)))) {
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        oneButton = true;
                        title = getResources().getString(R.string.dialog_title_start_journey);
                        positiveButton = getResources().getString(R.string.action_ok);
                        message = getResources().getString(R.string.dialog_message_switch_off_silent);
                        try {
                            alert.show(fragmentManager, "SILENT");
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert.", e);
                        }
                    } else {
                        // The result is not returned here. It arrives later through
                        // JourneyStateReceiver.
                        JourneyManager.getInstance().createJourney(plannedDuration, hours, minutes, JourneyServiceType, batchCode);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Receives JOURNEY_START_STATE_CHANGED. State 1 or 2 shows an error dialog, state 0 calls
     * ReturnToMain, and any other value is ignored.
     */
    private BroadcastReceiver JourneyStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without the state extra reads as 0 and takes the success path.
            int receivedState = intent.getIntExtra("co.za.mysos.JOURNEY_STATE_VALUE", 0);
            Logger.d(TAG, "JourneyStateReceiver: "+ action);

            if("co.za.mysos.JOURNEY_START_STATE_CHANGED".equals(action)){

                // 0 = success, 1 = API call error, 2 = parse error
                switch (receivedState) {

                    case 1:
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        // Each error dialog sets the shared fields before show, because the
                        // callbacks return whatever was set last.
                        oneButton = true;
                        title = getResources().getString(R.string.dialog_title_error);
                        message = getResources().getString(R.string.dialog_journey_message_error_communication);
                        positiveButton = getResources().getString(R.string.action_ok);
                        try{
                            alert.show(getSupportFragmentManager(), "START JOURNEY API ERROR");
                        }catch(Exception e){
                            Logger.e(TAG,"Could not display alert.");
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        alert = new AlertDialogFragment();
                        alert.setParentFragment(false);
                        oneButton = true;
                        title = getResources().getString(R.string.dialog_title_error);
                        message = getResources().getString(R.string.dialog_journey_message_parsing_error);
                        positiveButton = getResources().getString(R.string.action_ok);
                        try{
                            alert.show(getSupportFragmentManager(), "START JOURNEY PARSING ERROR");
                        }catch(Exception e){
                            Logger.e(TAG,"Could not display alert.");
                            e.printStackTrace();
                        }
                        break;
                    case 0:
                        ReturnToMain();
                        break;
                }
            }
        }
    };

    /**
     * Only the "NO GPS" dialog does extra work on positive, opening the location settings. Every
     * dialog is then dismissed, and any exception from dismiss is ignored.
     */
    @Override
    public void onDialogPositive(DialogFragment dialog) {
        Logger.d(TAG, "Got positive from " + dialog.getTag());
        if (dialog.getTag().equalsIgnoreCase("NO GPS")) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {
        Logger.d(TAG, "Got negative from " + dialog.getTag());
        try{
            dialog.dismiss();
        }catch(Exception e){}
    }

    /**
     * For the "SILENT" tag this starts the journey with the duration, hours, minutes, service type
     * and batch code saved when the start button was clicked.
     */
    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());
        if(dialog.getTag().equalsIgnoreCase("SILENT")){
            JourneyManager.getInstance().createJourney(plannedDuration, hours, minutes, JourneyServiceType, batchCode);
        }
        try{
            dialog.dismiss();
        }catch(Exception e){}
    }

    /**
     * Returns no listener, so the activity adds no dismiss handling.
     */
    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;    }

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog) {
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    /**
     * True for every dialog shown after the "NO GPS" dialog, since each of those paths sets
     * oneButton to true.
     */
    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        return oneButton;
    }

    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }

    @Override
    public String onDialogTitleSet(DialogFragment dialog) {
        return title;
    }

    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog) {
        return positiveButton;
    }

    /**
     * Single-button paths do not reset negativeButton, so it keeps the last value set, which
     * starts as "CANCEL".
     */
    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return negativeButton;
    }

    /**
     * Treats a JOURNEY_ID above 0 on the current journey as a created journey and returns
     * RESULT_OK with its duration under "planned_duration". Otherwise the result is
     * RESULT_CANCELED. Both branches finish the activity.
     */
    public void ReturnToMain()
    {
        if (JourneyManager.getInstance().currentJourney.JOURNEY_ID > 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("planned_duration", JourneyManager.getInstance().currentJourney.JOURNEY_DURATION_TIME);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }
}
