package za.co.melrilor.sos.tools;

import android.util.Patterns;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.models.SignInStore;

/**
 * Form field checks. Each check clears or sets the field's error, so the user sees which field is
 * wrong.
 */
public class Validation {

    public static boolean hasText(EditText editText) {
        // Cleared first, so a field that now passes loses the message from an earlier check.
        editText.setError(null);
        // Whitespace alone counts as empty.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(editText.getContext().getString(R.string.error_field_required));
            return false;
        }
        return true;
    }

    /**
     * An empty field passes unless required is true.
     */
    public static boolean isValidEmailAddress(EditText editText, boolean required) {
        String email = editText.getText().toString().trim();
        editText.setError(null);
        if (email.isEmpty()) {
            if (required) {
                editText.setError(editText.getContext().getString(R.string.error_field_required));
            }
            // An optional empty field passes with no error shown.
            return !required;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editText.setError(editText.getContext().getString(R.string.error_invalid_email));
            return false;
        }
        return true;
    }

    /**
     * Checks a number given with its dialling code, e.g. "+27821234567" with region "ZA".
     *
     * @return the number in the E.164 form the server stores, or "" with an error set on the field
     */
    public static String isValidPhoneNumber(EditText editText, String numberWithDialCode, String isoRegion) {
        Phonenumber.PhoneNumber phoneNumber = SignInStore.parsePhoneNumber(numberWithDialCode, isoRegion);
        // The dialling code decides the country, so a code shared by several countries (+1, +44)
        // is not held to the one region the picker looked up.
        if (phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
            // For example, "+27 82 123 4567" gives "+27821234567".
            return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        editText.setError(editText.getContext().getString(R.string.error_invalid_mobile_number));
        // Callers must test for "" and not null to detect a rejected number.
        return "";
    }
}
