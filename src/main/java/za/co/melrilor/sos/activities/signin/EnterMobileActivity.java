/*
 * Runs the sign-in screen where the user picks a country and types a mobile number. Each edit or
 * country change runs updateForm, which validates the number with libphonenumber, enables the send
 * button and shows errors only once the field counts as touched. Pressing send does one of two
 * things. If a Facebook-supplied number is marked verified and matches the entry, it is confirmed
 * through Facebook. Otherwise the number goes to the server to request a PIN. On creation, a
 * Facebook verification in progress first signs in with Facebook to prefill the number. Successful
 * replies are saved to SignInStore or Globals, and the sign-in progress is advanced before the
 * next screen opens.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.browser.customtabs.CustomTabsIntent;

import butterknife.BindColor;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.countrypicker.CountryPicker;
import com.facebook.AccessToken;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.models.SignInStore;
import za.co.melrilor.sos.tools.AnalyticsHelper;
import za.co.melrilor.sos.tools.FriendlyAlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.tubes.ServerHelper;
import za.co.melrilor.sos.tubes.ServiceParser;
import za.co.melrilor.sos.ui.TextViewPlus;

public class EnterMobileActivity extends BaseActivity {
	private static final String TAG = "EnterMobileActivity";

	/**
	 * HTML markup, rendered through Html.fromHtml so the coloured span shows and the escaped
	 * ampersand displays as a plain one.
	 */
	private static final String termsString = "After verification you will be prompted to accept the <font color='#156bb2'>terms &amp; conditions</font>.";
	/**
	 * Region that gets the extra leading-zero and length rules in isMobileNumberValid and the
	 * local-format error message in updateForm.
	 */
	private static final String defaultRegion = "ZA";

	/**
	 * Gates error display in updateForm. It is set once ten or more digits are typed or send is
	 * pressed, and this class never clears it.
	 */
	private boolean isTouched = false;
	/**
	 * E.164 form of the number last sent by submitMobileNumber, kept so the success callback
	 * stores exactly what was sent rather than re-reading the field.
	 */
	private String requestedMobileNumber = "";
	/**
	 * Region code used for every parse and validity check. Only the country picker changes it.
	 */
	private String region = defaultRegion;

	/**
	 * Kept in a field so the picker's own listener can dismiss it. A new instance replaces it on
	 * every pickCountry call.
	 */
	private CountryPicker countryPicker;

	@BindView(R.id.v_country_picker) View countryPickerView;
	@BindView(R.id.tv_country) TextViewPlus countryText;
	@BindView(R.id.iv_flag) ImageView flag;
	@BindView(R.id.input_mobile_number) TextInputLayout mobileNumberInput;
	@BindView(R.id.et_mobile_number) EditText mobileNumberField;
	@BindView(R.id.tv_terms) TextViewPlus termsText;
	@BindView(R.id.button_send_pin) AppCompatButton sendPinButton;
	@BindColor(R.color.sos_blue) int toolbarColour;
	@BindString(R.string.dialog_title_select_country) String selectCountryString;
	@BindString(R.string.country_template) String countryTemplateString;
	@BindString(R.string.send_pin) String sendPinString;
	@BindString(R.string.confirm_mobile) String confirmMobileString;
	@BindString(R.string.error_invalid_mobile_number) String invalidMobileString;
	@BindString(R.string.error_invalid_mobile_number_local) String invalidLocalMobileString;
	@BindString(R.string.dialog_title_error) String dialogErrorTitle;
	@BindString(R.string.dialog_message_parsing_error) String dialogDefaultParsingError;
	@BindString(R.string.dialog_message_error_communication) String dialogDefaultCommsError;
	@BindString(R.string.action_ok) String dialogOk;
	@BindString(R.string.URL_API_JSON) String apiEndpointUrlString;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_mobile);
		ButterKnife.bind(this);

		// actionBar comes from BaseActivity and is guarded because it can be null.
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle("Enter Mobile Number");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		configureView();

		// Runs after configureView so the views and listeners exist before the Facebook reply
		// prefills the field.
		if (SignInStore.isFacebookVerificationInProgress(this)) {
			signInWithFacebook();
		}
	}

	private void configureView() {
		countryPickerView.setOnClickListener(view -> pickCountry());
		mobileNumberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts digits after getMobileNumber strips spaces. For example, "082 123 4567"
				// becomes "0821234567", whose length of 10 marks the field touched, so errors stay
				// hidden while a shorter number is still being typed.
				if (getMobileNumber().length() >= 10) {
					isTouched = true;
				}
				// Also fires on the programmatic setText in updateFormText.
				updateForm();
			}
		});
		// SPANNABLE keeps the colour span produced from the HTML.
		termsText.setText(Html.fromHtml(termsString), TextView.BufferType.SPANNABLE);
		termsText.setOnClickListener(view -> showTerms());
		// Sets the initial button state, which is disabled while the field is empty.
		sendPinButton.setEnabled(isValid());
		sendPinButton.setOnClickListener(view -> sendPin());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides the keyboard before the activity pauses.
		hideKeyboard();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation reports a cancel to the caller, while back press keeps the default
		// behaviour.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	private void pickCountry() {
		Logger.d(TAG, "pickCountry");

		try {
			// A fresh picker is built on each call with an empty list argument.
			countryPicker = CountryPicker.newInstance(selectCountryString, new ArrayList<>());
			countryPicker.setListener((name, code, dialCode, flagDrawableResID) -> {
				Logger.d(TAG, "Country picked: name=" + name + "; code=" + code + "; dialCode=" + dialCode);
				try {
					if (countryPicker != null) {
						countryPicker.dismiss();
					}
				} catch (Exception e) {
					Logger.e(TAG, "Could not dismiss country picker.", e);
				}
				// The picked country code becomes the parsing region, and updateForm then rechecks
				// the number already typed against it.
				region = code;

				RequestOptions options = new RequestOptions().fitCenter();
				Glide
                    .with(EnterMobileActivity.this)
                    .load(flagDrawableResID)
                    .apply(options)
                    .into(flag);

				countryText.setText(String.format(countryTemplateString, name, dialCode));
				updateForm();
			});
		} catch (Exception e) {
			// If construction throws, countryPicker keeps its previous value or stays null, and
			// the show block below catches the resulting failure.
			Logger.e(TAG, "Could not configure country picker.", e, true);
		}

		try {
			// A picker already added or in layout is dismissed and shown again rather than shown
			// twice.
			if (!countryPicker.isAdded() && !countryPicker.isInLayout()) {
				countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
			} else {
				countryPicker.dismiss();
				countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
			}
		} catch (Exception e) {
			Logger.e(TAG, "Could not display country picker.", e);
		}
	}

	private void showTerms() {
		Logger.d(TAG, "showTerms");
		// The default request parameters, serialized to JSON, are appended as the request query
		// value of the terms page URL.
		String url = apiEndpointUrlString + "webview/terms_and_conditions?request=" + ServerCaller.toJSON(SharedPrefsManager.getDefaultRequestParams(this));
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(toolbarColour);
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(this, Uri.parse(url));
	}

	private void sendPin() {
		Logger.d(TAG, "sendPin");
		// Forces touched so pressing send reveals the error even for a short entry.
		isTouched = true;
		updateForm();
		if (!isValid()) {
			return;
		}

		// Takes the Facebook path only when the stored Facebook number is verified and is exactly
		// the same as the entered number parsed for the current region. Any mismatch falls through
		// to the PIN request.
		if (SignInStore.getInstance().isFacebookMobileVerified(this)) {
			Phonenumber.PhoneNumber newPhoneNumber = SignInStore.parsePhoneNumber(getMobileNumber(), region);
			Phonenumber.PhoneNumber facebookPhoneNumber = SignInStore.getInstance().getPhoneNumber(this);

			if (facebookPhoneNumber != null && facebookPhoneNumber.exactlySameAs(newPhoneNumber)) {
				verifyWithFacebook();
				return;
			}
		}

		submitMobileNumber(getMobileNumber(), region);
	}

	private void showVerifyMobile() {
		Logger.d(TAG, "showVerifyMobile");
		Intent intent = new Intent(EnterMobileActivity.this, VerifyMobileActivity.class);
		startActivity(intent);
	}

	private void showEnterDetails() {
		Logger.d(TAG, "showEnterDetails");
		Intent intent = new Intent(EnterMobileActivity.this, EnterDetailsActivity.class);
		startActivity(intent);
	}

	private void updateFormText() {
		// The label reflects the Facebook-verified flag. The setText on the next line retriggers
		// the TextWatcher, so updateForm runs again there.
		sendPinButton.setText(SignInStore.getInstance().isFacebookMobileVerified(this) ? confirmMobileString : sendPinString);
        mobileNumberField.setText(SignInStore.getInstance().getLocalMobileNumber(this));

		updateForm();
	}

	private void updateForm() {
		boolean isValid = isValid();

		sendPinButton.setEnabled(isValid);

		if (isTouched) {
            if (isMobileNumberValid())
                mobileNumberInput.setErrorEnabled(false);
            else {
                // Outside the default region, or when the entry starts with 0, the generic message
                // is shown. In the default region without a leading 0 (for example "821234567"),
                // the local-format message is shown instead.
                mobileNumberInput.setError(
					!(defaultRegion.equalsIgnoreCase(region)) || getMobileNumber().startsWith("0")
                        ? invalidMobileString
                        : invalidLocalMobileString);
            }
		}
	}

	private boolean isValid() {
		return isMobileNumberValid();
	}

	private boolean isMobileNumberValid() {
		String mobileNumber = getMobileNumber();
		Phonenumber.PhoneNumber phoneNumber = SignInStore.parsePhoneNumber(mobileNumber, region);
		// A null parse counts as invalid. Otherwise libphonenumber must accept the number for the
		// selected region specifically.
		boolean isValid = phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumberForRegion(phoneNumber, region);

		// Adds the default-region rules: the E.164 text must exceed 10 characters and the entry
		// must start with 0. For example, "0821234567" gives "+27821234567" (12 characters) and
		// passes, while "821234567" fails the leading-zero check.
		if (defaultRegion.equalsIgnoreCase(region) && phoneNumber != null) {
			String e164 = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			isValid = isValid && e164 != null && e164.length() > 10 && mobileNumber.startsWith("0");
		}

		// Empty input and any non-digit, including a leading '+', make the number invalid.
		return !TextUtils.isEmpty(mobileNumber) && TextUtils.isDigitsOnly(mobileNumber) && isValid;
	}

	private String getMobileNumber() {
		// Only surrounding whitespace and inner spaces are removed, so dashes or brackets remain
		// and fail the digit check.
		return mobileNumberField.getText().toString().trim().replace(" ", "");
	}

	private void signInWithFacebook() {
		showLoading();
		// On a fetch error only the loading state is cleared, with no message shown.
		SignInStore.fetchFacebookMe(this, () -> {
			try {
				JSONObject me = SignInStore.getInstance().getFacebookDetails(this);
				// A missing id is passed on to the server as null.
				String facebookId = me.has("id") ? me.getString("id") : null;
				String accessToken = AccessToken.getCurrentAccessToken().getToken();
				ServerHelper.signInWithFacebook(EnterMobileActivity.this, facebookId, accessToken, response -> {
					hideLoading();
					boolean success = ServiceParser.getSuccess(response);

					if (success) {
						onSignInWithFacebookSuccess(response);
					} else {
						String message = ServiceParser.getErrorMessage(response);

						if (TextUtils.isEmpty(message)) {
							message = dialogDefaultParsingError;
						}

						FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, message, dialogOk);
					}
				}, err -> {
					hideLoading();
					FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, dialogDefaultCommsError, dialogOk);
				});
			} catch (JSONException e) {
				Logger.e(TAG, "signInWithFacebook fetchFacebookMe", e, true);
			}
		}, err -> {
			hideLoading();
		});
	}

	private void verifyWithFacebook() {
		showLoading();
		String facebookId = AccessToken.getCurrentAccessToken().getUserId();
		String accessToken = AccessToken.getCurrentAccessToken().getToken();
		// Sends the stored server-formatted number, which sendPin has already matched against the
		// entered one.
		String mobileNumber = SignInStore.getInstance().getServerFormattedMobileNumber(this);

		ServerHelper.verifyWithFacebook(this, facebookId, accessToken, mobileNumber, response -> {
			hideLoading();
			boolean success = ServiceParser.getSuccess(response);

			if (success) {
				// Each outcome is logged as a Facebook sign-up, true on success and false on
				// failure.
				AnalyticsHelper.getInstance().logSignUp(this, "Facebook", true);
				onFacebookVerified(response);
			} else {
				AnalyticsHelper.getInstance().logSignUp(this, "Facebook", false);

				String message = ServiceParser.getErrorMessage(response);

				if (TextUtils.isEmpty(message)) {
					message = dialogDefaultParsingError;
				}

				FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, message, dialogOk);

				// Mark the Facebook mobile number as unverified.
				SignInStore.getInstance().setFacebookMobileVerified(this, false);

				// With the flag cleared, the button relabels to send PIN, and the next press takes
				// the SMS path.
				updateFormText();
			}
		}, err -> {
			hideLoading();
			FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, dialogDefaultCommsError, dialogOk);
		});
	}

    private void submitMobileNumber(String mobileNumber, String region) {
		Logger.d(TAG, "submitMobileNumber: mobileNumber=" + mobileNumber + "; region=" + region);

		Phonenumber.PhoneNumber number = SignInStore.parsePhoneNumber(mobileNumber, region);

		// An unparsable number shows a toast and sends no request.
		if (number == null) {
			Toast.makeText(EnterMobileActivity.this, "Error submitting mobile number.", Toast.LENGTH_LONG).show();
			return;
		}

		// The number is sent in E.164 form, for example "0821234567" in ZA becomes "+27821234567".
		requestedMobileNumber = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);

        Logger.d(TAG, "submitMobileNumber: requestedMobileNumber=" + requestedMobileNumber);

		showLoading();
		ServerHelper.signInWithMobile(EnterMobileActivity.this, requestedMobileNumber, response -> {
			hideLoading();

			if (ServiceParser.getSuccess(response)) {
				AnalyticsHelper.getInstance().logSignUp(this, "Mobile", true);
				onSubmitMobileNumberSuccess(response);
			} else {
				AnalyticsHelper.getInstance().logSignUp(this, "Mobile", false);

				String message = ServiceParser.getErrorMessage(response);

				if (TextUtils.isEmpty(message)) {
					message = dialogDefaultParsingError;
				}

				FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, message, dialogOk);
			}
		}, err -> {
			hideLoading();
			FriendlyAlertDialogFragment.showOkAlert(getSupportFragmentManager(), dialogErrorTitle, dialogDefaultCommsError, dialogOk);
		});
	}

	private void onSignInWithFacebookSuccess(Map<String, Object> response) {
		Logger.d(TAG, "onSignInWithFacebookSuccess");

		// Missing keys default to an empty number and unverified, which leaves the button on the
		// send PIN path.
		String mobileNumber = response.containsKey("mobile_number") ? (String) response.get("mobile_number") : "";
        boolean verified = response.containsKey("verified") ? (boolean) response.get("verified") : false;

		SignInStore.getInstance().setMobileNumber(this, mobileNumber);
		SignInStore.getInstance().setFacebookMobileVerified(this, verified);

		updateFormText();
	}

	private void onFacebookVerified(Map<String, Object> response) {
		Logger.d(TAG, "onFacebookVerified");
		// Stores the server's user id and access token, then copies the mobile number saved in
		// SignInStore into Globals.
		Globals.getInstance().setUserId(this, ServiceParser.castObjectToLong(response.get("user_id")));
		Globals.getInstance().setAccessToken(this, (String) response.get("access_token"));
		Globals.getInstance().setMobileNumber(this, SignInStore.getInstance().getMobileNumber(this));

		// Progress is recorded before the next screen opens. This activity is not finished, so it
		// stays on the back stack.
		SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.ENTER_DETAILS);
		showEnterDetails();
	}

	private void onSubmitMobileNumberSuccess(Map<String, Object> response) {
		Logger.d(TAG, "onSubmitMobileNumberSuccess");
		// Records when the PIN was requested, together with the number and the user id from the
		// reply.
		SignInStore.getInstance().setTimeVerificationSent(this, System.currentTimeMillis());
		SignInStore.getInstance().setMobileNumber(this, requestedMobileNumber);
		SignInStore.getInstance().setUserId(this, ServiceParser.castObjectToLong(response.get("user_id")));

		SignInStore.getInstance().setProgress(this, SignInStore.SignInProgress.VERIFY_MOBILE_NUMBER);
		showVerifyMobile();
	}
}
