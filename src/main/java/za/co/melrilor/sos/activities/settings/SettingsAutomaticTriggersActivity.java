/*
 * Shows and edits the automatic trigger settings: an on/off toggle, a sound toggle and a seek bar
 * that sets a time in seconds. onCreate reads the stored state through SharedPrefsManager,
 * restores the widgets from it, and only then attaches listeners. Toggle changes, the end of a
 * seek-bar drag and both back paths write the current state back through saveSettings. The seek
 * bar's progress is offset by 10, so progress 0 means 10 seconds.
 */
package za.co.melrilor.sos.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

public class SettingsAutomaticTriggersActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "Settings Automatic Triggers Activity";
    /**
     * Static reference to this activity, assigned in onCreate and passed when reading the stored
     * timer state.
     */
    static Context context;
    private TextViewPlus heading;
    private LinearLayout header;
    private RelativeLayout buttonTryAgain;
    private RelativeLayout containerCallFailed;
    private ToggleButton toggleSound;
    private ToggleButton toggleTriggers;
    private SeekBar seekBarTrigger;
    private TextViewPlus automaticTriggerTime;

    private SharedPrefsManager prefsMan = new SharedPrefsManager();
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Mirror the two toggles; the listeners update them and saveSettings writes them out.
     */
    boolean showTrigger, isSoundEnabled;
    private LinearLayout soundTriggerLayout;
    private LinearLayout seekbarInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, so it comes first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        HashMap<String, String> params = new HashMap<>();
        AnalyticsHelper.getInstance().logEvent(this, "VIEW_AUTOMATIC_TRIGGERS", params);

        context = this;

        fragmentManager = getSupportFragmentManager();

        setContentView(R.layout.activity_settings_automatic_timer);
        heading = findViewById(R.id.tv_header_text);
        setHeaderColour();

        heading.setText(getResources().getString(R.string.header_automatic_triggers));

        containerCallFailed = findViewById(R.id.rl_call_failed);
        // The call-failed panel starts hidden; nothing else in this activity makes it visible.
        containerCallFailed.setVisibility(RelativeLayout.GONE);

        buttonTryAgain = findViewById(R.id.rl_button_try_again);
        buttonTryAgain.setOnClickListener(this);

        findViewById(R.id.ll_navigation_back).setOnClickListener(this);

        // The map must hold a Boolean under each of the two state keys, because the casts below
        // unbox them and a missing value would throw.
        HashMap<String, Object> automaticTimerState = SharedPrefsManager.getAutomaticTimerState(context);

        showTrigger = (Boolean)automaticTimerState.get("AUTOMATIC_TIMER_STATE");
        int timeSeconds = ServiceParser.castObjectToInteger(automaticTimerState.get("AUTOMATIC_TIMER_TIME"));
        isSoundEnabled = (Boolean)automaticTimerState.get("AUTOMATIC_TIMER_SOUND_STATE");

        toggleTriggers = findViewById(R.id.tb_automatic_trigger_switch);
        toggleTriggers.setChecked(showTrigger);

        toggleSound = findViewById(R.id.tb_automatic_trigger_sound_switch);
        toggleSound.setChecked(isSoundEnabled);

        soundTriggerLayout = findViewById(R.id.lin_switch_sound);
        seekbarInfo = findViewById(R.id.lin_seekbar_info);

        automaticTriggerTime = findViewById(R.id.tv_automatic_trigger_time);
        seekBarTrigger = findViewById(R.id.sb_automatic_trigger_time);

        // This and the setChecked calls above run before any listener is attached, so restoring
        // the stored state does not trigger a save.
        toggleTriggers.setChecked(showTrigger);

        // Sound switch, seek-bar info and seek bar are shown only while triggers are on, both here
        // and in the toggle listener.
        if(toggleTriggers.isChecked()) {
            automaticTriggerTime.setText(timeSeconds + " " + getResources().getString(R.string.text_seconds));
            soundTriggerLayout.setVisibility(LinearLayout.VISIBLE);
            seekbarInfo.setVisibility(LinearLayout.VISIBLE);
            seekBarTrigger.setVisibility(SeekBar.VISIBLE);
        } else {
            soundTriggerLayout.setVisibility(LinearLayout.GONE);
            seekbarInfo.setVisibility(LinearLayout.GONE);
            seekBarTrigger.setVisibility(SeekBar.GONE);
        }

        // The seek bar starts at 10 seconds, so its progress is the time minus 10
        seekBarTrigger.setProgress(timeSeconds-10);

        // Turning triggers on reveals the controls and sets the label to 60 seconds; turning them
        // off hides them. Either way the new state is saved at once.
        toggleTriggers.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                showTrigger = true;
                soundTriggerLayout.setVisibility(LinearLayout.VISIBLE);
                seekbarInfo.setVisibility(LinearLayout.VISIBLE);
                seekBarTrigger.setVisibility(SeekBar.VISIBLE);
                // The label is set to 60 seconds here, but the seek bar keeps whatever progress it
                // already had.
                automaticTriggerTime.setText("60 " + getResources().getString(R.string.text_seconds));
            } else {
                showTrigger = false;
                soundTriggerLayout.setVisibility(LinearLayout.GONE);
                seekbarInfo.setVisibility(LinearLayout.GONE);
                seekBarTrigger.setVisibility(SeekBar.GONE);
            }

            saveSettings();
        });

        // Sound changes are saved at once, even while triggers are off, in which case saveSettings
        // stores sound as off.
        toggleSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isSoundEnabled = isChecked;
            saveSettings();
        });

        seekBarTrigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettings();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress plus 10: progress 0 shows 10 seconds and progress 50
                // shows 60 seconds.
                int timer = 10;
                if (progress != 0) {
                    timer += progress;
                }

                automaticTriggerTime.setText(timer + " seconds");
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Saves before finishing so that the last seek-bar position is stored even if no drag has
        // ended.
        saveSettings();

        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled here; the try-again button is registered with this
        // listener but has no case.
        switch (view.getId()) {
            case R.id.ll_navigation_back:
                saveSettings();

                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
                break;
        }
    }

    /**
     * Reads the live toggle rather than the showTrigger field. With triggers on, progress 25
     * stores on, the current sound flag and 35 seconds.
     */
    private void saveSettings() {
        if(toggleTriggers.isChecked()) {
            SharedPrefsManager.setAutomaticTimerState(this, showTrigger, isSoundEnabled, getTimeFromBar());
        } else {
            // Triggers off always stores sound off and 60 seconds, whatever the sound toggle or
            // the seek bar show.
            SharedPrefsManager.setAutomaticTimerState(this, false, false, 60);
        }
    }

    /**
     * Turns seek-bar progress into seconds by adding 10, for example progress 0 gives 10. It falls
     * back to 60 when the bar has not been looked up yet.
     */
    private int getTimeFromBar() {
        int timer = 60;

        if(seekBarTrigger == null) {
            return timer;
        }
        else
        {
            timer = seekBarTrigger.getProgress();
            return timer + 10;
        }
    }
}
