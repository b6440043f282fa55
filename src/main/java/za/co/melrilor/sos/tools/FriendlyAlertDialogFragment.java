/*
 * Shows a one- or two-button alert as a DialogFragment whose text, button mode and cancel
 * behaviour come from a Settings object held in a field. Callers either set up an instance with
 * the setters or use the static build and show helpers, which fill Settings and the listeners
 * before showing. onCreateDialog reads the cancel flags and onCreateView reads the text and button
 * mode, so every setting must be in place before the fragment is shown. Button and back presses go
 * to the AlertDialogListener, and each button press then dismisses the fragment through
 * dismissSafely.
 */
package za.co.melrilor.sos.tools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import za.co.melrilor.sos.R;

public class FriendlyAlertDialogFragment extends DialogFragment {
    private static final String TAG = "FriendlyAlertDialogFragment";
    /**
     * Receives button and back-press events; it may stay null, in which case a button press only
     * dismisses the dialog.
     */
    protected AlertDialogListener alertDialogListener;
    protected DialogInterface.OnCancelListener onCancelListener;
    protected DialogInterface.OnDismissListener onDismissListener;

    /**
     * setSettings replaces this whole object, while setCancelable and setCanceledOnTouchOutside
     * write into whichever instance is current, so call setSettings first or those two values are
     * lost.
     */
    Settings settings;

    public FriendlyAlertDialogFragment(){
       settings = new Settings();
    }


    public void setAlertDialogListeners(AlertDialogListener alertDialogListener, DialogInterface.OnCancelListener onCancelListener, DialogInterface.OnDismissListener onDismissListener){
        this.alertDialogListener = alertDialogListener;
        this.onCancelListener = onCancelListener;
        this.onDismissListener = onDismissListener;
    }


    public void setSettings(Settings settings){
        this.settings = settings;
    }

    /**
     * The flag is also stored in Settings because onCreateDialog passes settings.cancelable to the
     * dialog and the back-press override checks it.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);

        this.settings.cancelable = cancelable;
    }

    /**
     * Only records the flag; it reaches the dialog in onCreateDialog, so calling this after the
     * dialog exists does not change it.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.settings.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * Returns null for null settings; otherwise builds through the one-argument overload and sets
     * all three listeners directly, and any of them may be null.
     */
    public static FriendlyAlertDialogFragment build(Settings settings, AlertDialogListener alertDialogListener, DialogInterface.OnCancelListener onCancelListener, DialogInterface.OnDismissListener onDismissListener){
        if(settings == null) return null;

        FriendlyAlertDialogFragment frag = FriendlyAlertDialogFragment.build(settings);
        frag.alertDialogListener = alertDialogListener;
        frag.onCancelListener = onCancelListener;
        frag.onDismissListener = onDismissListener;

        return frag;
    }

    public static FriendlyAlertDialogFragment build(Settings settings){
        if(settings == null) return null;

        FriendlyAlertDialogFragment frag = new FriendlyAlertDialogFragment();

        frag.setSettings(settings);

        return frag;
    }


    public interface AlertDialogListener{
        void onButtonPressed(DialogFragment dialog, int buttonTypePressed);
        void onBackPressed(DialogFragment dialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from onLayoutRequired, so a subclass layout must still hold the
        // message, title and both button views looked up below, while alert_container may be
        // absent.
        View v = inflater.inflate(onLayoutRequired(), container, false);

        TextView message = (TextView) v.findViewById(R.id.tv_alert_message);
        message.setText(settings.message == null? "" : settings.message);

        TextView title = (TextView) v.findViewById(R.id.tv_alert_title);
        // Title and button labels are shown upper-cased and null or empty ones become "", while
        // the message is shown as given, with null as "".
        title.setText(TextUtils.isEmpty(settings.title)? "" : settings.title.toUpperCase());

        View alertContainer = ((View) v.findViewById(R.id.alert_container));
        if(alertContainer != null)
        alertContainer.setVisibility(View.VISIBLE);

        RelativeLayout positiveButton = (RelativeLayout) v.findViewById(R.id.rl_alert_positive_button);
        TextView positiveButtonText = (TextView) v.findViewById(R.id.tv_alert_positive);
        positiveButtonText.setText(TextUtils.isEmpty(settings.positiveButtonText)?"": settings.positiveButtonText.toUpperCase());
        // In neutral mode the single button reports NEUTRAL and any other buttonType reports
        // POSITIVE; the fragment is then dismissed whether or not a listener is set.
        positiveButton.setOnClickListener(v1 -> {
            if(alertDialogListener != null)
            alertDialogListener.onButtonPressed(this, settings.buttonType == ButtonType.NEUTRAL? ButtonType.NEUTRAL: ButtonType.POSITIVE);

            dismissSafely(this);
        });

        RelativeLayout negativeButton = (RelativeLayout) v.findViewById(R.id.rl_alert_negative_button);
        TextView negativeButtonText = (TextView) v.findViewById(R.id.tv_alert_negative);

        // Only NEUTRAL hides the second button; every other buttonType, POSITIVE and NEGATIVE
        // included, shows both.
        if(settings.buttonType == ButtonType.NEUTRAL) negativeButton.setVisibility(View.GONE);
        else{
            negativeButton.setVisibility(View.VISIBLE);
            negativeButtonText.setText(TextUtils.isEmpty(settings.negativeButtonText)?"": settings.negativeButtonText.toUpperCase());
            negativeButton.setOnClickListener(v1 -> {
                if(alertDialogListener != null)
                alertDialogListener.onButtonPressed(this, ButtonType.NEGATIVE);

                dismissSafely(this);
            });
        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        // Overriding onBackPressed without calling super stops back from cancelling the dialog;
        // when cancelable, the press is only forwarded to the listener, which must dismiss the
        // dialog itself.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if(settings.cancelable && alertDialogListener != null){
                    alertDialogListener.onBackPressed(FriendlyAlertDialogFragment.this);
                }
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(settings.cancelable);

        dialog.setCanceledOnTouchOutside(settings.canceledOnTouchOutside);

        // Each listener is installed only when it is non-null.
        if(onCancelListener != null) dialog.setOnCancelListener(onCancelListener);
        if(onDismissListener != null) dialog.setOnDismissListener(onDismissListener);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.d(TAG, "onDismiss");
        super.onDismiss(dialog);
    }

    /**
     * Dismisses only a fragment that is visible and has a fragment manager, otherwise does
     * nothing; an exception from dismiss is logged, not thrown.
     */
    public static void dismissSafely(DialogFragment dialogFragment){
        try {

            if(dialogFragment != null && dialogFragment.isVisible() && dialogFragment.getFragmentManager() != null)
                dialogFragment.dismiss();

        }catch (Exception e){
            Logger.e(TAG, "dismissSafely: "+e.getMessage());
        }
    }
    /**
     * Subclasses override this to swap in another layout with the same view ids.
     */
    protected int onLayoutRequired(){

        return R.layout.dialog_simple_alert;
    }


    /**
     * The defaults give a neutral, non-cancelable dialog with empty text; the public fields are
     * read when the dialog and its views are created.
     */
    public static class Settings {
        public int buttonType = 0;
        public String message = "";
        public String title = "";
        public String positiveButtonText = "";
        public String negativeButtonText = "";
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;

        public Settings(int buttonType, String title, String message, String positiveButtonText, String negativeButtonText){
            this.buttonType = buttonType;
            this.title = title;
            this.message = message;
            this.positiveButtonText = positiveButtonText;
            this.negativeButtonText = negativeButtonText;
        }

        public Settings() { }

        /**
         * Neutral mode shows only the positive label, so the negative label is left empty.
         */
        public static Settings neutralSettings(String title, String message, String buttonText){
            return new Settings(FriendlyAlertDialogFragment.ButtonType.NEUTRAL, title, message, buttonText, "");
        }

        /**
         * POSITIVE selects the two-button mode, since onCreateView only compares buttonType with
         * NEUTRAL.
         */
        public static Settings okCancelSettings(String title, String message, String okText, String cancelText){
            return new Settings(FriendlyAlertDialogFragment.ButtonType.POSITIVE, title, message, okText, cancelText);
        }
    }

    public interface AlertOkListener {
        void onOkPressed();
    }

    public interface AlertCancelListener {
        void onCancel();
    }

    /**
     * Only logs when the manager is null; null text becomes "" and a null label "OK", and build or
     * show errors are logged. No listener is attached, so the press only dismisses.
     */
    public static void showOkAlert(FragmentManager supportFragmentManager, String title, String message, String okButtonLabel) {
        if (supportFragmentManager == null) {
            Logger.w(TAG, "showOkAlert: Invalid support fragment manager.");
            return;
        }

        // The fragment tag is the title as given, even if null
        String tag = title;
        if (title == null) title = "";
        if (message == null) message = "";
        if (okButtonLabel == null) okButtonLabel = "OK";

        try {
            FriendlyAlertDialogFragment.build(
                    FriendlyAlertDialogFragment.Settings.neutralSettings(
                            title, message, okButtonLabel)).show(supportFragmentManager, tag);
        } catch (Exception e) {
            Logger.e(TAG, "showOkAlert", e);
        }
    }

    /**
     * Sends the OK button to okListener, and the cancel button, back press, cancel and dismiss
     * events to cancelListener; either may be null. Null labels fall back to "OK" and "Cancel".
     * The Settings keep cancelable false, so back presses are not forwarded.
     */
    public static void showOkCancelAlert(FragmentManager supportFragmentManager, String title, String message, String okButtonLabel, String cancelButtonLabel, AlertOkListener okListener, AlertCancelListener cancelListener) {
        if (supportFragmentManager == null) {
            Logger.w(TAG, "showOkCancelAlert: Invalid support fragment manager.");
            return;
        }

        // The fragment tag is the title as given, even if null
        String tag = title;
        if (title == null) title = "";
        if (message == null) message = "";
        if (okButtonLabel == null) okButtonLabel = "OK";
        if (cancelButtonLabel == null) cancelButtonLabel = "Cancel";

        try {
            FriendlyAlertDialogFragment.build(
                    FriendlyAlertDialogFragment.Settings.okCancelSettings(
                            title, message, okButtonLabel, cancelButtonLabel),
                    new FriendlyAlertDialogFragment.AlertDialogListener() {
                        @Override
                        public void onButtonPressed(DialogFragment dialog, int buttonTypePressed) {
                            // Two-button mode reports only POSITIVE or NEGATIVE, so the else
                            // branch is the cancel button.
                            if (buttonTypePressed == FriendlyAlertDialogFragment.ButtonType.POSITIVE) {
                                if (okListener != null) okListener.onOkPressed();
                            } else {
                                if (cancelListener != null) cancelListener.onCancel();
                            }
                        }

                        @Override
                        public void onBackPressed(DialogFragment dialog) {
                            if (cancelListener != null) cancelListener.onCancel();
                        }
                    },
                    dialog -> {
                        if (cancelListener != null) cancelListener.onCancel();
                    },
                    dialog -> {
                        if (cancelListener != null) cancelListener.onCancel();
                    }).show(supportFragmentManager, tag);
        } catch (Exception e) {
            Logger.e(TAG, "showOkAlert", e);
        }
    }

    /**
     * Values stored in Settings.buttonType and passed as buttonTypePressed; NEUTRAL is 0, the
     * Settings default.
     */
    public class ButtonType {
        public static final int NEUTRAL = 0;
        public static final int POSITIVE = 1;
        public static final int NEGATIVE = -1;
    }
}
