/*
 * Shows the details of one nearby service provider, taken from Intent extras, and turns taps into
 * actions: a map route, a phone call, a support report page or the provider's website. onCreate
 * reads each extra once into fields and views, logs a view event, and attaches click listeners to
 * the website and phone rows only when they have data, so onClick can rely on those values being
 * non-empty. The title and message fields are shared with the AlertDialogFragment callbacks, which
 * return them, so they are set before each show call. Every finish call here sets RESULT_CANCELED
 * with a "source" extra that tells the caller what closed the screen.
 */
package za.co.melrilor.sos.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.frag.FindNearMeFragment;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Serves as its own click listener and as the AlertDialogFragment listener that supplies dialog
 * text and buttons and receives the user's answer.
 */
public class FNMServiceProviderDetailActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener
{
	final String TAG = "FnmSerProvdrDetailAct";
	/**
	 * onActivityResult matches this code to end the phone call's timed analytics event; it differs
	 * from 2 and 3 below.
	 */
	protected static final int REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER = 0;
	/**
	 * Results for this code and the next reach onActivityResult, but no case matches them, so only
	 * the flag reset applies.
	 */
	private static final int REQUEST_CODE_SETTINGS = 2;
	private static final int REQUEST_CODE_OPEN_SP_WEBSITE_URL = 3;
	private Context context;
	FragmentManager fragmentManager;
	private RelativeLayout navigationLayout;
	private String title;
	private String message;
	/**
	 * Zero is the getIntExtra default and means no provider id was passed, which makes onCreate
	 * show the error dialog instead of the details.
	 */
	private int fnmServiceProviderId = 0;
	/**
	 * One map is reused for every analytics event; each use clears it and puts back type_id and
	 * service_provider_id, so no keys carry over from an earlier event.
	 */
	private HashMap<String, String> flurryParams = new HashMap<String, String>();
	private String websiteURL = "";
	private TextViewPlus spName;
	/**
	 * These three flags record which outward action the last tap started; onClick and
	 * onActivityResult both reset them.
	 */
	private boolean flag_openedWebsite = false;
	private boolean flag_requestedNavigation = false;
	private boolean flag_callingServiceProvider = false;
	private String telephone;
	/**
	 * Defaults to 0 when the extra is missing; the navigation tap treats a latitude and longitude
	 * that are both non-positive as no location.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onBackPressed()
	{
		// Turns hardware back into the same cancelled result as the header arrow, tagged
		// "hardware_back" so the caller can tell the two apart.
		Intent i = new Intent();
		i.putExtra("source", "hardware_back");
		setResult(RESULT_CANCELED, i);
		finish();
	}

	@Override
	protected void onStart()
	{
		Logger.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Logger.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Logger.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// hide title bar before setting content
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title request above has to come before any content is set, because Android
		// rejects window feature requests after setContentView.
		super.onCreate(savedInstanceState);

		// load activity
		setContentView(R.layout.activity_fnm_service_provider_detail);
		context = this;
		fragmentManager = getSupportFragmentManager();
		// Each extra is read once here; missing strings come back null and missing numbers come
		// back 0, and the checks below handle both.
		fnmServiceProviderId = getIntent().getIntExtra("fnmServiceProviderId", 0);
		String name = getIntent().getStringExtra("name");
		String notes = getIntent().getStringExtra("notes");
		telephone = getIntent().getStringExtra("telephone");
		double distance = getIntent().getDoubleExtra("distance_to_poi", 0);
		String address = getIntent().getStringExtra("address");
		String dataSource = getIntent().getStringExtra("data_source");
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		String operatingHours = getIntent().getStringExtra("operating_hours");
		websiteURL = getIntent().getStringExtra("website_url");
		flurryParams = new HashMap<String, String>();
		flurryParams.put("type_id", String.valueOf(FindNearMeFragment.FNM_SERVICE_TYPE_ID));
		flurryParams.put("service_provider_id", String.valueOf(fnmServiceProviderId));
		AnalyticsHelper.getInstance().logEvent(this, "VIEW_FNM_SERVICE_PROVIDER",
											   flurryParams);

		// sort header
		((LinearLayout) findViewById(R.id.ll_navigation_back)).setOnClickListener(this);
		((TextViewPlus) findViewById(R.id.tv_header_text)).setText(getResources().getString(R.string.header_find_near_me));
		setHeaderColour();

		// sort report incorrect data
		((TextViewPlus) findViewById(R.id.iv_report_incorrect_data)).setOnClickListener(this);

		// find text views
		spName = (TextViewPlus) findViewById(R.id.tv_fnm_sp_name);
		TextViewPlus notesText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_notes);
		TextViewPlus locationText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_location);
		TextViewPlus numberText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_number);
		TextViewPlus dataSourceText = (TextViewPlus) findViewById(R.id.tv_data_source);
		TextViewPlus websiteURLHeaderText = (TextViewPlus) findViewById(R.id.fnm_sp_website_url_heading);
		TextViewPlus websiteURLText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_website_url);
		TextViewPlus operatingHoursHeaderText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_operating_hours_heading);
		TextViewPlus operatingHoursText = (TextViewPlus) findViewById(R.id.tv_fnm_sp_operating_hours);
		// TextUtils.isEmpty treats null as empty. Without a URL the heading and value are both
		// hidden, and the value gets no listener.
		if (!TextUtils.isEmpty(websiteURL))
		{
			websiteURLText.setOnClickListener(this);
			websiteURLText.setText(websiteURL);
			websiteURLText.setVisibility(View.VISIBLE);
		}
		else
		{
			websiteURLHeaderText.setVisibility(View.GONE);
			websiteURLText.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(operatingHours))
		{
			operatingHoursText.setText(operatingHours);
			operatingHoursText.setVisibility(View.VISIBLE);
		}
		else
		{
			operatingHoursHeaderText.setVisibility(View.GONE);
			operatingHoursText.setVisibility(View.GONE);
		}

		// handle clicking the number but only if the fnm service provider has a tel number
		LinearLayout phoneCallLayout = (LinearLayout) findViewById(R.id.lin_fnm_sp_number);
		// With no number the row gets no listener, so the call branch in onClick never sees a null
		// or empty telephone.
		if (!TextUtils.isEmpty(telephone))
		{
			phoneCallLayout.setOnClickListener(this);
		}

		// handle navigation
		navigationLayout = (RelativeLayout) findViewById(R.id.lin_fnm_sp_navigation);
		// The navigation row is always clickable; whether the location is usable is checked at tap
		// time.
		navigationLayout.setOnClickListener(this);

		// set up data for display

		// if the fnmServiceProviderId is not found, inform the user that the selected
		// FNM Service Provider was not found
		if (fnmServiceProviderId == 0)
		{
			// With id 0 the text views keep their layout defaults, and the dialog's OK button (see
			// onDialogPositive) finishes the activity with source "error".
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.setParentFragment(false);
			// Set before show so that onDialogTitleSet and onDialogMessageSet return this error
			// text.
			title = getResources().getString(R.string.dialog_title_error);
			message = getResources().getString(R.string.dialog_message_error_fnm_service_provider_details);
			try
			{
				dialog.show(getSupportFragmentManager(), "SHOW FNM SP DETAILS");
			}
			catch (Exception e)
			{
				// A failure to show is only logged, and the activity stays open without details.
				Logger.e(TAG, "Could not display alert.");
				e.printStackTrace();
			}
		}

		// but if it is found, set the text of the elements
		else
		{
			if (!TextUtils.isEmpty(name))
			{
				spName.setText(name);
			}
			// A null notes extra leaves the notes view as the layout defines it; only an empty
			// string hides it.
			if (notes != null)
			{
				if (TextUtils.isEmpty(notes))
				{
					notesText.setVisibility(View.GONE);
				}
				else
				{
					notesText.setVisibility(View.VISIBLE);
					notesText.setText(notes);
				}
			}
			// A missing address or telephone falls back to a placeholder string rather than hiding
			// the row.
			if (TextUtils.isEmpty(address))
			{
				locationText.setText(getResources().getString(R.string.no_address));
			}
			else
			{
				locationText.setText(address);
			}
			if (TextUtils.isEmpty(telephone))
			{
				numberText.setText(getResources().getString(R.string.text_no_telephone_number));
			}
			else
			{
				numberText.setText(telephone);
			}
			if (TextUtils.isEmpty(dataSource))
			{
				// Appends to the label text already in the layout, so layout text L and source S
				// display as LS. The app name is credited when no source is given.
				dataSourceText.setText(dataSourceText.getText().toString() + getResources().getString(R.string.app_name));
			}
			else
			{
				dataSourceText.setText(dataSourceText.getText().toString() + dataSource);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each returning activity clears all three flags, whatever action started it.
		super.onActivityResult(requestCode, resultCode, data);

		// reset our flags
		flag_openedWebsite = false;
		flag_requestedNavigation = false;
		flag_callingServiceProvider = false;

		switch (requestCode)
		{
		// Only the call request has follow-up work: it ends the Flurry timed event named like the
		// event logged on the phone tap, with the same type and provider id.
		case REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER:
			// end the timed event
			if (flurryParams != null)
			{
				flurryParams.clear();
			}
			flurryParams.put("type_id", String.valueOf(FindNearMeFragment.FNM_SERVICE_TYPE_ID));
			flurryParams.put("service_provider_id", String.valueOf(fnmServiceProviderId));
			FlurryAgent.endTimedEvent("CLICK_FNM_DETAIL_PHONE", flurryParams);
			break;
		default:
			break;
		}
	}

	//
	// Handle Alerts
	//

	@Override
	public void onDialogPositive(DialogFragment dialog)
	{
		Logger.d(TAG, "Got positive from " + dialog.getTag());
		boolean flag_continue = false;

		// Only the missing-details dialog closes the activity on OK. The "COULD NOT NAVIGATE"
		// dialog and any others are just dismissed, so the user stays on the details.
		if (dialog.getTag().equalsIgnoreCase("SHOW FNM SP DETAILS"))
		{
			flag_continue = true;
		}

		// Errors from dismiss or finish are swallowed, so a dialog answer does not crash the
		// activity.
		try
		{
			if (flag_continue)
			{
				dialog.dismiss();
				Intent i = new Intent();
				i.putExtra("source", "error");
				setResult(RESULT_CANCELED, i);
				finish();
			}
			else
			{
				dialog.dismiss();
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onDialogNegative(DialogFragment dialog)
	{
		Logger.d(TAG, "Got negative from " + dialog.getTag());
		try
		{
			// Negative and neutral answers only dismiss the dialog, and any error during the
			// dismiss is ignored.
			dialog.dismiss();
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onDialogNeutral(DialogFragment dialog)
	{
		Logger.d(TAG, "Got positive from " + dialog.getTag());
		try
		{
			dialog.dismiss();
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public String onDialogMessageSet(DialogFragment dialog)
	{
		// Returns whatever message the last dialog set, so the missing-details dialog and the
		// navigation dialog share this field.
		return message;
	}

	@Override
	public boolean onDialogSetBad(DialogFragment dialog)
	{
		return false;
	}

	@Override
	public String onDialogTitleSet(DialogFragment dialog)
	{
		return title;
	}

	@Override
	public String onDialogPositiveButtonSet(DialogFragment dialog)
	{
		return getResources().getString(R.string.action_ok);
	}

	@Override
	public String onDialogNegativeButtonSet(DialogFragment dialog)
	{
		return null;
	}

	@Override
	public boolean onDialogSetNeutral(DialogFragment dialog)
	{
		return true;
	}

	@Override
	public void onDialogBackButton(DialogFragment dialog)
	{

	}

	@Override
	public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog)
	{
		return null;
	}

	@Override
	public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog)
	{
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// Clearing all flags first means a branch that sets none of them, such as the back arrow
		// or the report link, leaves all three false.
		flag_openedWebsite = false;
		flag_requestedNavigation = false;
		flag_callingServiceProvider = false;

		switch (v.getId())
		{
		// Mirrors onBackPressed but tags the result "header_back".
		case R.id.ll_navigation_back: // back
			Intent i = new Intent();
			i.putExtra("source", "header_back");
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		case R.id.lin_fnm_sp_navigation: // navigate to service provider
			flag_openedWebsite = false;
			flag_requestedNavigation = true;
			flag_callingServiceProvider = false;
			// Counts as missing only when both coordinates are non-positive. For example, the
			// defaults 0,0 show the error, while -33.9,18.4 passes because the longitude is above
			// 0.
			if (!(latitude > 0) && !(longitude > 0)) // no usable location
			{
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setParentFragment(false);
				// Uses plain literals rather than resources. The "COULD NOT NAVIGATE" tag makes
				// onDialogPositive only dismiss this dialog.
				title = "ERROR";
				message = "There was a problem retrieving the service provider's location. Please try again later.";
				try
				{
					dialog.show(getSupportFragmentManager(), "COULD NOT NAVIGATE");
				}
				catch (Exception e)
				{
					Logger.e(TAG, "Could not display alert.");
					e.printStackTrace();
				}
			}
			else
			{
				if (flurryParams != null)
				{
					flurryParams.clear();
				}
				flurryParams.put("type_id",
								 String.valueOf(FindNearMeFragment.FNM_SERVICE_TYPE_ID));
				flurryParams.put("service_provider_id", String.valueOf(fnmServiceProviderId));
				AnalyticsHelper.getInstance().logEvent(this, "CLICK_FNM_DETAIL_NAVIGATION", flurryParams);
				spName.getText().toString();

				// Locale.ENGLISH keeps a dot as the decimal separator. %f prints latitude -33.9 as
				// -33.900000, where a comma locale would print -33,900000 and break the lat,lng
				// pair.
				String uriString = String.format(Locale.ENGLISH,"http://maps.google.com/maps?&daddr=%f,%f",latitude, longitude);
				Uri uri = Uri.parse(uriString);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				// Targets the maps activity by explicit class first. If that class is absent,
				// startActivity throws ActivityNotFoundException, and the fallback below lets any
				// app that views the URI handle it.
				intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					// Google Maps is not installed, let any maps application handle it
					try
					{
						Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(unrestrictedIntent);
					}
					catch (ActivityNotFoundException innerEx)
					{
						// When neither the explicit nor the implicit viewer exists, the user is
						// told with a toast instead of the app crashing.
						Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
					}
				}

			}
			break;
		case R.id.lin_fnm_sp_number: // call fnm service provider
			flag_openedWebsite = false;
			flag_requestedNavigation = false;
			flag_callingServiceProvider = true;
			if (flurryParams != null)
			{
				flurryParams.clear();
			}
			flurryParams.put("type_id", String.valueOf(FindNearMeFragment.FNM_SERVICE_TYPE_ID));
			flurryParams.put("service_provider_id", String.valueOf(fnmServiceProviderId));
			AnalyticsHelper.getInstance().logEvent(this, "CLICK_FNM_DETAIL_PHONE",
												   flurryParams);
			Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
			try
			{
				// here, check that permission is granted and if not
				// request permissions from user
				if (!(ActivityCompat.checkSelfPermission(
						this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED))
				{
					// Without CALL_PHONE this tap only requests the permission under request code
					// 5 and places no call.
					ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.CALL_PHONE},
							5);
				}
				else // Permission is already granted to do stuff
				{
					// Started for a result so that onActivityResult sees request code 0 when the
					// user returns and can end the call's timed event.
					startActivityForResult(phoneIntent, REQUEST_CODE_CALL_FNM_SERVICE_PROVIDER);
				}
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Failed to make FNM detail phone call: " + e.getMessage());
			}
			break;
		case R.id.iv_report_incorrect_data: // start report FNM data activity
			if (flurryParams != null)
			{
				flurryParams.clear();
			}
			flurryParams.put("type_id", String.valueOf(FindNearMeFragment.FNM_SERVICE_TYPE_ID));
			flurryParams.put("service_provider_id", String.valueOf(fnmServiceProviderId));
			AnalyticsHelper.getInstance().logEvent(this, "CLICK_FNM_DETAIL_REPORT",
												   flurryParams);
			// Opens the support web view inside settings and passes the provider id as a string,
			// so the report refers to this provider.
			Intent intent = new Intent(context, SettingsActivity.class);
			intent.putExtra("option", "webview/support");
			intent.putExtra("service_provider_id", String.valueOf(fnmServiceProviderId));
			startActivityForResult(intent, REQUEST_CODE_SETTINGS);
			break;
		case R.id.tv_fnm_sp_website_url: // open service providers URL in web browser
			flag_openedWebsite = true;
			flag_requestedNavigation = false;
			flag_callingServiceProvider = false;
			try
			{
				if (!websiteURL.startsWith("http://") && !websiteURL.startsWith("https://"))
				{
					Logger.d(TAG, "URL did not include protocol. Adding http://");
					websiteURL = "http://" + websiteURL;
				}
				Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteURL));
				// If no app can handle the intent, the exception is caught below and only logged.
				startActivityForResult(newIntent, REQUEST_CODE_OPEN_SP_WEBSITE_URL);
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Could not open link browser.", e);
			}
			break;
		default:
			break;
		}
	}
}
