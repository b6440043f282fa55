/*
 * Fills the activity's annotated fields. The constructor looks up each view by ID under a root
 * view and loads the colour and strings from resources. Lookups fail at bind time if a view is
 * missing or has the wrong type. unbind clears the views and the stored target, so a second call
 * throws. The colour and string values stay set after unbind.
 */
package za.co.melrilor.sos.activities.signin;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.ui.TextViewPlus;

public class EnterMobileActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, and used by unbind to detect a repeated call.
     */
    private EnterMobileActivity target;

    public EnterMobileActivity_ViewBinding(EnterMobileActivity target) {
        // Uses the window's decor view as the root, so every ID is searched across the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    public EnterMobileActivity_ViewBinding(EnterMobileActivity target, View source) {
        this.target = target;

        // The quoted field name is the description given to the lookup for its error report when
        // the view cannot be found.
        target.countryPickerView = Utils.findRequiredView(source, R.id.v_country_picker, "field 'countryPickerView'");
        // Besides presence, the view is checked against the expected class, so a layout type
        // change fails here rather than at first use.
        target.countryText = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryText'", TextViewPlus.class);
        target.flag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'flag'", ImageView.class);
        target.mobileNumberInput = Utils.findRequiredViewAsType(source, R.id.input_mobile_number, "field 'mobileNumberInput'", TextInputLayout.class);
        target.mobileNumberField = Utils.findRequiredViewAsType(source, R.id.et_mobile_number, "field 'mobileNumberField'", EditText.class);
        target.termsText = Utils.findRequiredViewAsType(source, R.id.tv_terms, "field 'termsText'", TextViewPlus.class);
        target.sendPinButton = Utils.findRequiredViewAsType(source, R.id.button_send_pin, "field 'sendPinButton'", AppCompatButton.class);

        Context context = source.getContext();
        Resources resources = context.getResources();
        // The colour is resolved through ContextCompat from the root view's context.
        target.toolbarColour = ContextCompat.getColor(context, R.color.sos_blue);
        target.selectCountryString = resources.getString(R.string.dialog_title_select_country);
        target.countryTemplateString = resources.getString(R.string.country_template);
        target.sendPinString = resources.getString(R.string.send_pin);
        target.confirmMobileString = resources.getString(R.string.confirm_mobile);
        target.invalidMobileString = resources.getString(R.string.error_invalid_mobile_number);
        target.invalidLocalMobileString = resources.getString(R.string.error_invalid_mobile_number_local);
        target.dialogErrorTitle = resources.getString(R.string.dialog_title_error);
        target.dialogOk = resources.getString(R.string.action_ok);
        target.dialogDefaultParsingError = resources.getString(R.string.dialog_message_parsing_error);
        target.dialogDefaultCommsError = resources.getString(R.string.dialog_message_error_communication);
        target.apiEndpointUrlString = resources.getString(R.string.URL_API_JSON);
    }

    @Override
    public void unbind() {
        EnterMobileActivity target = this.target;
        // Guards against unbinding twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clears the target first, so any later unbind call hits the guard above.
        this.target = null;

        // Only view references are released. The primitive colour and the strings stay on the
        // activity.
        target.countryPickerView = null;
        target.countryText = null;
        target.flag = null;
        target.mobileNumberInput = null;
        target.mobileNumberField = null;
        target.termsText = null;
        target.sendPinButton = null;
    }
}
