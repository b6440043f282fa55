/*
 * Screen where the user picks a resolution reason and clears the current emergency. Tapping send
 * stores the reason on AlertManager's current alert, asks AlertManager to clear it with this
 * activity's handler, and shows a waiting dialog. Results come back either as an emergency-state
 * local broadcast while the screen is resumed or as handler messages. Either way, the waiting
 * dialog is dismissed and ShowAlert receives the state. ShowAlert fills the text fields that
 * AlertDialogFragment reads back through the listener callbacks. The dialog's tag then decides
 * whether a button retries, aborts or closes with RESULT_OK.
 */
package za.co.melrilor.sos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PauseHandler;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.ui.TextViewPlus;

public class ClearEmergencyActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener, View.OnClickListener {
	FragmentManager fragmentManager;
	private AlertDialogFragment alert;
	/**
	 * Passed to AlertManager.clearAlert. Its activity reference is set in onResume and cleared in
	 * onDestroy, and it is paused and resumed alongside the screen.
	 */
	public ConcreteHandler handler = new ConcreteHandler();
	ProgressDialogFragment mProgressDialog;
	Spinner spinner;
	private ArrayAdapter<String> adapter;
	private Context context;

	RelativeLayout clearEmergencyButton;
	EditText etResolution;
	/**
	 * Holds a single space until the spinner's listener first fires, then the label of the chosen
	 * reason.
	 */
	String resolution = " ";
	private boolean haveShownThisMessage = false;
	final String TAG = "ClearEmergencyActivity";


	private ArrayList<HashMap<String, Object>> emergencyContactsArray;



	private	String serverDateTime = "";

	private SharedPrefsManager prefsMan = new SharedPrefsManager();

	/**
	 * The dialog callbacks return these fields as they stand, so ShowAlert has to set them before
	 * calling show.
	 */
	private String   message        = "";
	private String   title          = "";
	private String   positiveButton = "OK";
	private String   negativeButton = "CANCEL";
	private boolean  oneButton = false;
	
	@Override
	public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
		return null;
	}

	@Override
	public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
		return null;
	}

	private boolean smsSentSuccessfully = true;
	private boolean onRetry = false;
	private boolean emergencyCleared = false;

	/**
	 * True while a waiting dialog from onClick or onDialogPositive is up. DismissActiveDialogue
	 * resets it, so at most one waiting dialog is opened at a time.
	 */
	private  boolean  showingDialog = false;

	private String resolutionTextInSMS = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request has to come before any content is set, which is why it runs ahead
		// of super.onCreate and setContentView.
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_clear_emergency);
		fragmentManager = getSupportFragmentManager();

		emergencyContactsArray = new ArrayList<HashMap<String, Object>>();


		// Back navigation
		LinearLayout goBack = (LinearLayout) findViewById(R.id.ll_navigation_back);
		goBack.setOnClickListener(this);
		// Header
		TextViewPlus header = (TextViewPlus) findViewById(R.id.tv_header_text);
		header.setText(getResources().getString(R.string.header_clear_emergency));

		// context must be set before setSpinner, which builds the adapter from it. Moving this
		// below the setSpinner call would pass null to the adapter.
		context=this;
		// Resolution spinner
		etResolution = (EditText) findViewById(R.id.input_clear_emergency_resolution);


		clearEmergencyButton = (RelativeLayout) findViewById(R.id.rl_button_clear_emergency_send);
		spinner = (Spinner) findViewById(R.id.spinner_resolutions);

		ArrayList<String> spinnerArray = new ArrayList<String>();
		String[] stringArray = getResources().getStringArray(R.array.clear_emergency_reasons);
		for (String s : stringArray) {
			spinnerArray.add(s);
		}
		setSpinner(spinnerArray);
		spinner.setSelection(0);

		//Get resolution string selected by user
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {

				// Only the entry whose index equals position is acted on. The free-text field is
				// shown only when that entry matches the "other" reason resource.
				for (int i = 0; i < spinnerArray.size(); i++) {
					if (position == i) {
						resolution = spinnerArray.get(i);
						if (spinnerArray.get(i).equalsIgnoreCase(getResources().getString(R.string.clear_emergency_reason_other))) {
							etResolution.setVisibility(View.VISIBLE);
						} else {
							etResolution.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});


		// Buttons
		clearEmergencyButton.setOnClickListener(this);
		

	}
	
	@Override
	public void onBackPressed() {
		// A visible result dialog is answered as if its negative button were pressed, which for
		// the known tags also closes the screen.
		if ( alert!=null && alert.isVisible() ) {
			onDialogNegative( alert );
		} else {
			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);
			finish();
		}
	}

	private void setSpinner(ArrayList<String> spinnerArray) {
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
				spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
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
		handler.setActivity(this);
		handler.resume();
		Logger.d(TAG, ">>>>>ON RESUME");
		// The receiver is registered only between onResume and onPause, so state broadcasts sent
		// while paused do not reach this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(AlertStateReceiver,
				new IntentFilter("co.za.mysos.EMERGENCY_STATE_CHANGED"));

	}
	
	@Override
	public void onPause() {
		super.onPause();
		handler.pause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(AlertStateReceiver);

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.setActivity(null);
	}

	// ALERT MANAGER: Event receiver for emergency state events.
	private BroadcastReceiver AlertStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing extra yields -1. ShowAlert displays nothing for a state other than
			// EMERGENCY_CLEAR_FAIL or EMERGENCY_NONE.
			int state = intent.getIntExtra("co.za.mysos.EMERGENCY_STATE_VALUE", -1);
			Logger.d(TAG, "SyncEngineReceiver: " + action);
			if ("co.za.mysos.EMERGENCY_STATE_CHANGED".equals(action)) {

				DismissActiveDialogue();
				ShowAlert(state);

			}
		}
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.ll_navigation_back:
				Intent goBack = new Intent();
				setResult(RESULT_CANCELED, goBack);
				finish();
				break;


			// Any click other than back lands here; the send button is the only other view given
			// this listener.
			default:

				// Here the compare is with the literal "other", not the resource string the
				// spinner listener uses.
				if (resolution.equalsIgnoreCase("other")) {
				    // Example: reason "Other" with the typed text "false alarm" gives "Other -
				    // false alarm".
				    resolutionTextInSMS = "Other - " + etResolution.getText().toString();
				} else {
				    resolutionTextInSMS = resolution;
                }
				// The label, with any typed text for the other reason, is stored on the alert.
				AlertManager.getInstance().getCurrentAlert().EMERGENCY_RESOLUTION = resolutionTextInSMS;

				// The handler lets AlertManager report the clear result as a message to
				// processMessage.
				AlertManager.getInstance().clearAlert(handler);

				if (!showingDialog) {
					mProgressDialog = new ProgressDialogFragment();
					mProgressDialog.setDialogType("LOAD");

					try {
						mProgressDialog.show(fragmentManager, "WAITING FOR CALLS");
					} catch (Exception e) {
						Logger.e(TAG, "Could not display alert.");
					}

					showingDialog = true;
				}
		}//END CASE
	}

	@Override
	public void onDialogPositive(DialogFragment dialog) {
		try {
			dialog.dismiss();
		} catch (Exception x) {}
		Logger.d(TAG, "Got positive from " + dialog.getTag());

		// Both failure tags move the state machine to retry before a new waiting dialog is shown
		// for the retried attempt.
		if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_NOTIFY_FAIL")) {
			AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
		} else if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_FAIL")) {
			AlertManager.getInstance().nextState("STATE_RESULT_RETRY");
		}
		if (dialog.getTag().equalsIgnoreCase("NOTICE")) {
			setResult(RESULT_OK);
			finish();
		} else if (!showingDialog) {
			mProgressDialog = new ProgressDialogFragment();
			mProgressDialog.setDialogType("LOAD");

			try {
				mProgressDialog.show(fragmentManager, "WAITING FOR CALLS");
			} catch (Exception e) {
				Logger.e(TAG, "Could not display alert.");
				e.printStackTrace();
			}

			showingDialog = true;
		}
	}
	
	@Override
	public void onDialogNegative(DialogFragment dialog) {
		try {
			dialog.dismiss();
		} catch (Exception x) {}
		Logger.d(TAG, "Got negative from " + dialog.getTag());


		if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_NOTIFY_FAIL")) {
			AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
			Logger.d(TAG, "Don't retry the call(s). Go back to the calling activity.");
		} else if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_FAIL")) {
			AlertManager.getInstance().nextState("STATE_RESULT_ABORT");
			Logger.d(TAG, "Don't retry the call(s). Go back to the calling activity.");
		} else if (dialog.getTag().equalsIgnoreCase("NOTICE")) {
			Logger.d(TAG, "Don't retry the call(s). Go back to the calling activity.");
		}
		// After the failure tags abort, every path closes the screen with RESULT_OK.
		setResult(RESULT_OK);
		finish();

	}
	
	@Override
	public void onDialogNeutral(DialogFragment dialog) {
		Logger.d(TAG, "Got neutral from " + dialog.getTag());

		try {
			dialog.dismiss();
		} catch (Exception x) {}
		if (dialog.getTag().equalsIgnoreCase("NOTICE")) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onDialogSetNeutral(DialogFragment dialog) {
		// The success notice sets this to true (a single OK button), and the failure dialog sets
		// it to false.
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
		return negativeButton;
	}

	@Override
	public void onDialogBackButton(DialogFragment dialog) {
		// Back on a known tag behaves like the negative button; back on any other tag is ignored.
		if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_NOTIFY_FAIL")) {
			onDialogNegative(dialog);
		} else if (dialog.getTag().equalsIgnoreCase("EMERGENCY_CLEAR_FAIL")) {
			onDialogNegative(dialog);
		} else if (dialog.getTag().equalsIgnoreCase("NOTICE")) {
			onDialogNegative(dialog);
		}
	}
	
	public void ShowAlert ( final int state ) {
		// A new fragment is made for each state, and alert always points at the latest one, which
		// onBackPressed checks.
		alert = new AlertDialogFragment();
		alert.setParentFragment(false);

		if ( (state == AlertManager.EmergencyState.EMERGENCY_CLEAR_FAIL.getValue()) ) {

			// For a failed clear, the text depends on whether the current alert was raised for
			// someone else. Either way the positive button retries and the negative button is OK.
			if (AlertManager.getInstance().getCurrentAlert().EMERGENCY_ENTITY.equalsIgnoreCase("someone else")) {
				oneButton =false;
				title = getResources().getString(R.string.dialog_title_error);
				message = getResources().getString(R.string.dialog_message_error_emergency_cleared_someone_else);
				positiveButton = getResources().getString(R.string.action_try_again);
				negativeButton = getResources().getString(R.string.action_ok);
			} else {
				oneButton =false;
				title = getResources().getString(R.string.dialog_title_error);
				message = getResources().getString(R.string.dialog_message_error_emergency_cleared_myself);
				positiveButton = getResources().getString(R.string.action_try_again);
				negativeButton = getResources().getString(R.string.action_ok);
			}


			try {
				alert.show(getSupportFragmentManager(), "EMERGENCY_CLEAR_FAIL");
			} catch (Exception e) {
				Logger.e(TAG, "Could not display alert.");
				e.printStackTrace();
			}
		}

		if ( (state == AlertManager.EmergencyState.EMERGENCY_NONE.getValue()) ) {
			alert = new AlertDialogFragment();
			alert.setParentFragment(false);

			// The last alert is read here, not the current one, since at this state the emergency
			// has already been cleared.
			if (AlertManager.getInstance().getLastAlert().EMERGENCY_ENTITY.equalsIgnoreCase("someone else")) {
				oneButton = true;
				positiveButton = getResources().getString(R.string.action_ok);
				message = getResources().getString(R.string.dialog_message_emergency_cleared_someone_else);
			}
			else {
				oneButton = true;
				message = getResources().getString(R.string.dialog_message_emergency_cleared_myself);
				positiveButton = getResources().getString(R.string.action_ok);
			}

			try {
				alert.show(getSupportFragmentManager(), "NOTICE");
			} catch (Exception e) {
				Logger.e(TAG, "Could not display alert.");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Resetting showingDialog lets the next send or retry open a fresh waiting dialog.
	 */
	public void DismissActiveDialogue() {
		if ( mProgressDialog != null ) {
			mProgressDialog.dismiss();
			showingDialog = false;
		}
	}


	/**
	 * A static nested class holds no hidden reference to the activity; it reaches the screen only
	 * through the activity field set from outside.
	 */
	static class ConcreteHandler extends PauseHandler {
		
		protected Activity activity;
		
		final void setActivity( Activity a ) {
			activity = a;
		}
		
		@Override
		protected final boolean storeMessage( Message message ) {
			// All incoming messages should be stored for asynchronous processing.
			return true;
		}
		
		@Override
		protected final void processMessage( Message message ) {
			if ( activity != null ) {
				// State machine call result message
				if (message.what == 4609089) {
					// Only arg1 equal to 1 is acted on, and arg2 carries the emergency state
					// handed to ShowAlert.
					if ( message.arg1 == 1 ) {
						((ClearEmergencyActivity) activity).DismissActiveDialogue();
						((ClearEmergencyActivity) activity).ShowAlert( message.arg2 );
					}
				}
			}
		}
	}
	@Override
	public boolean onDialogSetBad(DialogFragment dialog) {
		return false;
	}

}
