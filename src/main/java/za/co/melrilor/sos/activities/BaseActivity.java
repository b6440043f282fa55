/*
 * Shared base for the app's screens: it hides the support action bar, logs lifecycle calls, tells
 * AppForegroundStateManager when a screen becomes visible or hidden, and decides when a new usage
 * session begins. onStop stamps the session end time. Shortly after each onStart,
 * sessionStartCheck compares that stamp with the current time, and a gap over 1500 ms opens a new
 * session. For a signed-in user past first use whose gap also exceeds the cooldown, it switches on
 * the automatic timer. Subclasses also get helpers for a single loading dialog, hiding the
 * keyboard, finishing as cancelled and tinting the header.
 */
package za.co.melrilor.sos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.events.AutomaticTriggerEvent;
import za.co.melrilor.sos.models.Session;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.AppForegroundStateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class BaseActivity extends AppCompatActivity {
	static final String TAG = "BaseActivity";
	protected ActionBar actionBar;
	protected boolean isLoading = false;
	protected ProgressDialogFragment loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG,"onCreate: " + this.getClass().getSimpleName());
		// getSupportActionBar returns null when the theme supplies no action bar, hence the check
		// before hiding it.
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.i(TAG,"onDestroy: " + this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.i(TAG,"onResume: " + this.getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		Logger.i(TAG,"onPause: " + this.getClass().getSimpleName());
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.i(TAG, "onStart: " + this.getClass().getSimpleName());
		AppForegroundStateManager.getInstance().onActivityVisible(this);

		final BaseActivity activity = this;
		// A Handler built without a Looper binds to the calling thread's looper, so the delayed
		// check runs on the main thread.
		Handler uiHandler = new Handler();
		uiHandler.postDelayed(() -> { // small wait for onStop to set endTime first for the below sessionStartCheck
			// When one screen opens another, the new screen's onStart can come before the old
			// one's onStop. After the wait, the fresh end stamp makes the gap small, so moving
			// between screens does not count as a new session.
			activity.sessionStartCheck();
        }, 750);
	}

	@Override
	protected void onStop() {
		long now = System.currentTimeMillis();

		// The end time is written on every stop, including moves between this app's own screens;
		// only the gap measured later decides whether a session ended.
		Session.getInstance().setEndTime(getApplicationContext(), now);
		Logger.i(TAG, "onStop: " + this.getClass().getSimpleName());

		AppForegroundStateManager.getInstance().onActivityNotVisible(this);
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		Logger.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		Logger.d(TAG, "onTrimMemory: level=" + level);
		super.onTrimMemory(level);
	}

	/**
	 * Closes the screen and reports RESULT_CANCELED to whichever activity started it for a result.
	 */
	protected void goBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void hideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		View v = getCurrentFocus();
		if (inputManager != null && v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Example: the last stop was stamped at 10,000 ms and now is 10,900, so the gap is 900 and
	 * nothing happens. If now is 20,000, the gap is 10,000 and the start time becomes 20,000.
	 */
	private void sessionStartCheck() {
	    long now = System.currentTimeMillis();

	    SharedPrefsManager  prefsManager = new SharedPrefsManager();

        long sessionTimeStart = Session.getInstance().getStartTime(getApplicationContext());
        long sessionTimeEnd = Session.getInstance().getEndTime(getApplicationContext());

        long timeSinceLastSession = now - sessionTimeEnd;

        // The second test keeps a session from restarting while the stored start is later than the
        // stored end, which holds from a session start until the next onStop.
        if (timeSinceLastSession > 1500 && sessionTimeEnd - sessionTimeStart >= 0) {
            // The start is written before the timer branches, so SOS.onSessionStart runs for every
            // new session, whether or not the timer is enabled.
            Session.getInstance().setStartTime(getApplicationContext(), now);

            if (!SignInStore.isSignedIn(this)) {
                Logger.d(TAG, "sessionStartCheck: Automatic Timer NOT activated due to user not being signed in.");
            } else if (prefsManager.getFirstTime(this)) {
                Logger.d(TAG, "sessionStartCheck: Automatic Timer NOT activated due to first time user.");
            } else if (timeSinceLastSession > AppConstants.automaticTimerCoolDown) {
                Logger.i(TAG, "sessionStartCheck: Automatic Timer being activated.");
                prefsManager.setAutomaticTimerEnabled(this, true);
                if  (this instanceof MainActivity) {
                    ((MainActivity) this).showAutomaticTimer(TAG);
                } else {
                    Logger.d(TAG, "sessionStartCheck: Start MainActivity for Automatic Timer.");
                    Intent automaticTimerIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // These flags replace the existing task, leaving MainActivity as its only
                    // activity.
                    automaticTimerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getApplicationContext().startActivity(automaticTimerIntent);
                    // A sticky post stays on the bus, so MainActivity, which starts
                    // asynchronously, can still receive the event after it registers.
                    EventBus.getDefault().postSticky(new AutomaticTriggerEvent(System.currentTimeMillis()));
                }
            } else  {
                Logger.d(TAG, "sessionStartCheck: Automatic Timer NOT activated due to cooldown.");
            }

            SOS.onSessionStart(this);
        }
    }

	protected void showLoading() {
		// isLoading keeps a second dialog from being created. It is set after the try whatever
		// happens inside it, and only hideLoading clears it.
		if (!this.isLoading) {
			try {
				this.loading = ProgressDialogFragment.newLoadingDialog();
				if (!this.loading.isAdded()) { // This ProgressDialogFragment instance is not currently added to an activity, so we can now show it
					this.loading.show(getSupportFragmentManager());
				}
			} catch (Exception e) {
				Logger.e(TAG, "showLoading: " + e.getMessage());
			}
			this.isLoading = true;
		}
	}

	protected void hideLoading() {
		// The dialog is dismissed and the flag reset even if the dialog was created but is not
		// yet visible.
		if (this.loading != null) {
			try {
				this.isLoading = false;
				this.loading.dismiss();
				// Dropping the reference turns a repeated hideLoading into a no-op.
				this.loading = null;
			} catch (Exception e) {
				Logger.e(TAG, "hideLoading: " + e.getMessage());
			}
		}
	}

	/**
	 * The header is blue by default and red while AlertManager reports an emergency as active or
	 * pending. Layouts without lin_header are left unpainted.
	 */
	protected void setHeaderColour() {
		try {
			LinearLayout header = (LinearLayout) findViewById(R.id.lin_header);
			int colour = getResources().getColor(R.color.sos_blue);
			if (AlertManager.getInstance().isEmergencyActiveOrPending()) {
				colour = getResources().getColor(R.color.sos_red);
			}

			if (header != null) {
				header.setBackgroundColor(colour);
			}
		} catch (Exception e) {
			Logger.e(TAG, "setHeaderColour", e);
		}
	}
}
