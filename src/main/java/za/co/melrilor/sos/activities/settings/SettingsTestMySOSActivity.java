/*
 * Settings screen that sends a test emergency request to the server, lets the user turn a monthly
 * reminder alarm on or off, and hides debug actions behind gestures on the info text. Pressing the
 * test button shows a loading state and calls ServiceCalls.testSosEmergency with the current
 * location. The reply comes back through parse, which hides the loading state and shows an
 * AlertDialogFragment. Before showing any AlertDialogFragment, the code sets the shared title,
 * message, oneButton and positiveButton fields, and the fragment reads them back through the
 * onDialog...Set callbacks. The reminder toggle only changes a field; the preference is saved and
 * the alarm set or cancelled when the user leaves through the system back button or the back
 * arrow.
 */
package za.co.melrilor.sos.activities.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.services.NotificationReceiver;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.LocationUpdateManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServiceCalls;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Acts as its own server callback, click and long-click listener, and dialog content provider, so
 * the server reply, the buttons and the dialogs all meet in the fields of this one instance.
 */
public class SettingsTestMySOSActivity extends BaseActivity  implements ServerCaller.ServerResponseCallback, View.OnClickListener, View.OnLongClickListener, AlertDialogFragment.AlertDialogListener {


	static final String TAG = "TestMySOSActivity";
	/**
	 * The most recent alert; each path that shows one replaces it with a fresh instance.
	 */
	private AlertDialogFragment alert;

	/** One or two non-custom buttons. **/
	private boolean oneButton = true;

	/**
	 * Working copy of the reminder preference. It is read in onCreate, changed by the toggle, and
	 * written back only by the two exit paths.
	 */
	boolean monthlyReminderState;

	/**
	 * Content for the next AlertDialogFragment, returned by onDialogTitleSet, onDialogMessageSet
	 * and onDialogPositiveButtonSet; it must be set before alert.show so the fragment reads the
	 * right values.
	 */
	private String title, message, positiveButton = "OK";
	private SharedPrefsManager prefsMan = new SharedPrefsManager();
	/**
	 * Loading dialog from onLongClick; stays null until the first long press, and both log-task
	 * callbacks check it before dismissing.
	 */
	ProgressDialogFragment pDialog = null;
	FragmentManager dialogManager = getSupportFragmentManager();
	static final int SEND_MAIL_REQUEST = 1;

	/**
	 * Counts double-taps inside the current one-second window; tapRunnable sets it back to 0 when
	 * the window runs out without another double-tap.
	 */
	private int tapCounter = 0;
	private Handler tapHandler = new Handler(Looper.getMainLooper());
	private Runnable tapRunnable = () -> tapCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		dialogManager = getSupportFragmentManager();

		setContentView(R.layout.activity_settings_test_mysos);

		// START - FIREBASE ANALYTICS -
		HashMap<String, String> eventMap = new HashMap<String, String>();

		// Logs the screen view with an empty parameter map.
		AnalyticsHelper.getInstance().logEvent(this, "VIEW_TEST_MYSOS", eventMap);
		// END - FIREBASE ANALYTICS -

		// set up the GUI methods
		final TextViewPlus tvHeaderText = (TextViewPlus) findViewById(R.id.tv_header_text);
		setHeaderColour();

		LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.lin_test_my_sos_container);
        final RelativeLayout rlTryAgain = (RelativeLayout) findViewById(R.id.rl_button_try_again);
		RelativeLayout rlCallFailed = (RelativeLayout) findViewById(R.id.rl_call_failed);
		// The call-failed panel starts hidden.
		rlCallFailed.setVisibility(View.GONE);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_navigation_back);
		rlTryAgain.setOnClickListener(this);
		llBack.setOnClickListener(this);

		tvHeaderText.setText(getResources().getString(R.string.header_test_mysos));

		layoutContainer.setVisibility(View.VISIBLE);

		/* Set references to text, buttons, etc. in the view */
		TextView infoText = findViewById(R.id.tv_test_my_sos_info);
		// A long press on the info text starts the log export in onLongClick.
		infoText.setOnLongClickListener(this);

		// Triple-tap to toggle the development mode
		GestureDetectorCompat gd = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {

				// Trace: the first double-tap shows "1..." and sets the counter to 1, and the
				// second shows "2..." and sets it to 2. A third double-tap, each within a second
				// of the previous one, toggles developer mode, so the toggle takes three
				// double-taps.
				if (tapCounter >= 2) {

					// If we reach 2 taps within 1 second (while the user is still deciding whether to
					// tap), we toggle developer mode.
					toggleDeveloperMode();

				} else {

					Toast.makeText(SettingsTestMySOSActivity.this, (tapCounter + 1) + "...", Toast.LENGTH_SHORT).show();

					tapCounter++;
					// Removing the pending reset before posting a new one restarts the one-second
					// window on every double-tap.
					tapHandler.removeCallbacks(tapRunnable);
					tapHandler.postDelayed(tapRunnable, TimeUnit.SECONDS.toMillis(1));
				}
				return true;
			}
		});

		// Every touch on the info text is fed to the detector, which calls onDoubleTap when it
		// recognises a double-tap.
		infoText.setOnTouchListener((view, event) -> gd.onTouchEvent(event));

		RelativeLayout testMySOSButton = (RelativeLayout) findViewById(R.id.rl_button_test_my_sos);


		/* MONTHLY REMINDER PREFERENCE */

		monthlyReminderState = prefsMan.getMonthlyReminderState(this);
		ToggleButton tbMonthlyReminder = (ToggleButton) findViewById(R.id.tb_monthly_reminder_switch);
		tbMonthlyReminder.setChecked(monthlyReminderState);
		tbMonthlyReminder.setChecked(monthlyReminderState);
		// Only the field changes here; nothing is saved until the user leaves the screen.
		tbMonthlyReminder.setOnCheckedChangeListener((buttonView, isChecked) -> {
			monthlyReminderState = isChecked;
		});

		testMySOSButton.setOnClickListener(this);
	}

	@Override
	public void parse(Context ctx, String service, Map<String, Object> result) {
		// Replies for any other service name are ignored.
		if (service.equals("test_sos_emergency")) {
			hideLoading();
			parseTestSOSEmergency(result);
		}
	}

	/**
	 * Turns the server reply into one of three alerts: a confirmation on success, the server's
	 * error text on failure, or a generic error if reading the reply throws.
	 */
	public void parseTestSOSEmergency(Map<String, Object> result) {
		try {

			// Any exception from here on, including while reading error codes or messages, falls
			// through to the outer catch and its generic error alert.
			boolean success = ServiceParser.getSuccess(result);

			if (success) {
				alert = new AlertDialogFragment();
				alert.setParentFragment(false);

				title = getResources().getString(R.string.dialog_title_test_mysos);
				message = getResources().getString(R.string.dialog_message_test_mysos);
				oneButton = true;
				positiveButton = getResources().getString(R.string.action_ok);

				try {
					// show can throw, for example after the activity state has been saved; the
					// failure is only logged and no alert appears.
					alert.show(dialogManager, "TEST MY SOS");
				} catch (Exception e) {
					Logger.e(TAG, "Could not display alert.");
					e.printStackTrace();
				}
			} else {
				// Handle error
				int error = ServiceParser.getErrorCode(result);
				String msg = ServiceParser.getErrorMessage(result);

				Logger.v(TAG, "API call failed: " + error + " - " + msg);

				// Form validation error
				if (error == 902) {
					// With validation errors ["a", "b"], the message becomes "a\nb" and replaces
					// the server's error message.
					String validationErrorMessage = TextUtils.join("\n", ServiceParser.getValidationErrors(result));
					Logger.v(TAG, "Form validation errors: " + validationErrorMessage);
					msg = validationErrorMessage;
				}

				message = msg;
				title = getResources().getString(R.string.dialog_title_error);
				oneButton = true;
				positiveButton = getResources().getString(R.string.action_ok);

				alert = new AlertDialogFragment();
				alert.setParentFragment(false);

				try {
					alert.show(dialogManager, "TEST MY SOS PARSE ERROR");
				} catch (Exception e) {
					Logger.e(TAG, "Could not display alert.");
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, "Parsing problem.", e);
			alert = new AlertDialogFragment();
			alert.setParentFragment(false);

			title = getResources().getString(R.string.dialog_title_error);
			oneButton = true;
			positiveButton = getResources().getString(R.string.action_ok);
			message = getResources().getString(R.string.dialog_message_error_activate_emergency);
			/* If data could not be downloaded or parsed from the server for some strange reason. */

			try {
				alert.show(dialogManager, "SERVER ERROR");
			} catch (Exception ex) {
				Logger.e(TAG, "Could not display alert.");
				ex.printStackTrace();
			}
		}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Saves the toggle and applies the alarm before finishing, the same steps as the back arrow in
	 * onClick, so both exits keep the user's choice.
	 */
	@Override
	public void onBackPressed() {

		prefsMan.setMonthlyReminderState(this, monthlyReminderState);
		setMonthlyReminderAlarm();

		Intent backToSettings = new Intent();
		// Both exits report RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED, backToSettings);
		finish();

	}

	/*
	 * ===================================================== Alert Dialog Fragment
	 * =====================================================
	 */

	@Override
	public void onDialogPositive(DialogFragment dialog) {

		Logger.d(TAG, "Got positive from " + dialog.getTag());
		try {
			// Exceptions from dismiss are swallowed; the button press has already been logged.
			dialog.dismiss();
		} catch (Exception e) {
		}

	}

	@Override
	public void onDialogNegative(DialogFragment dialog) {
		Logger.d(TAG, "Got negative from " + dialog.getTag());
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDialogNeutral(DialogFragment dialog) {
		Logger.d(TAG, "Got neutral from " + dialog.getTag());
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
		return null;
	}

	@Override
	public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
		return null;
	}

	@Override
	public void onDialogBackButton(DialogFragment dialog) {
	}

	@Override
	public boolean onDialogSetBad(DialogFragment dialog) {
		return false;
	}

	@Override
	public boolean onDialogSetNeutral(DialogFragment dialog) {
		// True for every alert built here, since each path that shows an alert sets oneButton to
		// true.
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

	@Override
	public String onDialogNegativeButtonSet(DialogFragment dialog) {
		// The same fixed label for every alert, whatever the content.
		return "CANCEL";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_navigation_back) {
			prefsMan.setMonthlyReminderState(this, monthlyReminderState);
			setMonthlyReminderAlarm();

			Intent backToSettings = new Intent();
			setResult(RESULT_CANCELED, backToSettings);
			finish();

		} else if (id == R.id.rl_button_test_my_sos) {

			showLoading();
			// Reads latitude and longitude from LocationUpdateManager's current location; the
			// reply arrives later in parse under the service name "test_sos_emergency".
			ServiceCalls.testSosEmergency(this, LocationUpdateManager.getInstance().getCurrentLocation().getLatitude(), LocationUpdateManager.getInstance().getCurrentLocation().getLongitude(), "", this);

		}
	}

	/**
	 * Sets the monthly alarm that fires NotificationReceiver while the reminder is on, first a
	 * month from now, and cancels it when off. The receiver checks the preference again.
	 */
	private void setMonthlyReminderAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Because the request code and intent are the same on every call, this PendingIntent
		// matches the one registered earlier, so setting replaces the existing alarm and cancel
		// removes it.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0,
			new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		if (monthlyReminderState) {
			Calendar cal = Calendar.getInstance();
			// Calendar clamps to the end of shorter months: adding one month to 31 January gives
			// the last day of February.
			cal.add(Calendar.MONTH, 1);
			// Repeats every 30 days, not on calendar months, and the inexact timing lets the
			// system shift delivery; RTC_WAKEUP wakes the device when it fires.
			alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				30 * AlarmManager.INTERVAL_DAY, alarmIntent);
		} else {
			alarmMgr.cancel(alarmIntent);
		}
	}

	/**
	 * Toggles Developer Mode.
	 */
	private void toggleDeveloperMode() {
		// Cancels the pending reset and zeroes the counter, so the next toggle again needs three
		// fresh double-taps.
		tapHandler.removeCallbacks(tapRunnable);
		tapCounter = 0;
		if (DebugHelper.isDeveloperModeEnabled(this)) {
			DebugHelper.disableDeveloperMode(this);
		} else {
			DebugHelper.enableDeveloperMode(this);
		}
	}

	/**
	 * Creates an intent that allows the user to email the log file.
	 *
	 * @param context
	 */
	private void emailLogs(Context context) {
		// Builds the subject and body, collects the full path of every file in the log directory
		// and hands them to DebugHelper.email. Any exception is logged and recorded to Crashlytics
		// instead of being shown to the user.
		try {
			Context cntxt = context;

			// hh is the 12-hour clock, and a adds the AM/PM marker.
			CharSequence now = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date());

			String subject = String.format("mySOS > Device Logs (%s)", DebugHelper.getDeviceName());
			String message = String.format("Hello,\n\nAttached to this email are the log files I have in my possession.\n" +
					"I hope this is helpful.\n\n" +
					"mySOS version: %s\n" +
					"Model: %s\n" +
					"Android: %s\n" +
					"Exported: %s\n\n" +
					"Kind regards.\n\n", DebugHelper.getAppVersion(this), DebugHelper.getDeviceName(), DebugHelper.getOSVersion(), now.toString());

			List<String> fileList = new ArrayList<>();
			String path = DebugHelper.getDefaultLogPath(cntxt);
			// With no log path, the user gets the write-failure alert and no email is started.
			if (path == null) {
				showEmailLogsFailed();
				return;
			}

			Logger.d(TAG, "Path: " + path);

			File directory = new File(path);
			// listFiles returns null when the path is not a readable directory. An empty directory
			// gives an empty array, and the email still goes ahead with no attachments.
			File[] files = directory.listFiles();

			if (files == null) {
				Logger.e(TAG, "Logs files not present.");
				new AlertDialog.Builder(this)
						.setTitle("Log Error")
						.setMessage("Log files were not found. They might still be writing to disk or there could have been an error. Please try again in a moment.")
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							// Continue
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				return;
			}

			for (File file : files) {
				// Files are referenced by full path, joined with "/".
				fileList.add(path + "/" + file.getName());
			}

			DebugHelper.email(SettingsTestMySOSActivity.this, 1, "", "", subject, message, fileList);
		} catch (Exception e) {
			Logger.e(TAG, "emailLogs: " + e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Shows the log error alert, used when the log path is missing and when the save task reports
	 * failure.
	 */
	private void showEmailLogsFailed() {
		alert = new AlertDialogFragment();
		alert.setParentFragment(false);

		title = getResources().getString(R.string.dialog_title_error);
		oneButton = true;
		positiveButton = getResources().getString(R.string.action_ok);
		message = getResources().getString(R.string.dialog_message_error_writing_logs);

		try {
			alert.show(dialogManager, "WRITE LOG FILES - FIAL");
		} catch (Exception e) {
			Logger.e(TAG, "Could not display alert.");
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(View v) {

		// Order matters here: the task is created with its listener, the loading dialog is shown,
		// then the task runs. On success the dialog is dismissed and the logs are emailed; on
		// failure the dialog is dismissed and the error alert is shown.
		DebugHelper.SaveLogsTask task = new DebugHelper.SaveLogsTask(getApplicationContext(), new DebugHelper.SaveLogsTask.SaveLogsTaskListener() {
			@Override
			public void onLogsSaved() {

				if (pDialog != null) pDialog.dismiss();

				emailLogs(getApplicationContext());
			}

			@Override
			public void onLogsFailed() {

				if (pDialog != null) pDialog.dismiss();

				showEmailLogsFailed();
			}
		});

		// pDialog is assigned before execute so that either callback can dismiss it.
		pDialog = ProgressDialogFragment.newLoadingDialog();
		pDialog.show(dialogManager);

		task.execute();

		// Returning true consumes the long press.
		return true;
	}
}
