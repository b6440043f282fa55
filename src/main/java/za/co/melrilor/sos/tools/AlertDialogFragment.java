/*
 * Shows a full-screen alert whose title, message, layout and button actions all come from an
 * AlertDialogListener. onAttach finds that listener on the parent fragment or on the host
 * activity. onCreateDialog builds a dialog with no title that can't be cancelled, and it sends
 * back presses to the listener. onCreateView then inflates the layout and picks one of two button
 * arrangements from the positive button's text. Clicks, cancel and dismiss are all passed on to
 * the listener. A host that shows the dialog from a fragment must call setParentFragment(true)
 * before attaching it; the flag is kept in the arguments so a recreated dialog finds the same
 * listener.
 */
package za.co.melrilor.sos.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;

public class AlertDialogFragment extends DialogFragment {

    final String                    TAG = "AlertDialogFragment";
    /**
     * Chooses where onAttach looks for the listener: the parent fragment when true, the activity
     * when false.
     */
    boolean                         hasParentFragment = false;
    /**
     * Set once in onAttach. Every callback below uses it without a null check, so it must hold a
     * listener before the dialog or view is built.
     */
    AlertDialogListener             alertDialogListener;

    public AlertDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Asks the listener for every text and mode each time the view is built, so a rebuilt view
     * reflects the listener's current answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_alert, container, false);

        //======================================
        // Configuration of all the components
        //======================================
        TextView    lblMessage                  = v.findViewById(R.id.tv_alert_message);
        TextView    lblTitle                    = v.findViewById(R.id.tv_alert_title);
        View        alertNormalContainer        = v.findViewById(R.id.rel_alert_container_normal);
        View        alertEmergencyContainer     = v.findViewById(R.id.rel_alert_container_activate_emergency);

        // Set text
        lblMessage.setText(alertDialogListener.onDialogMessageSet(this));
        // A null title gives an empty label; otherwise the title is shown in capitals, so
        // "Warning" becomes "WARNING".
        lblTitle.setText(alertDialogListener.onDialogTitleSet(this) != null ? alertDialogListener.onDialogTitleSet(this).toUpperCase() : "");

        // A positive button text of "myself" selects the emergency activation layout
        if (alertDialogListener.onDialogPositiveButtonSet(this).toUpperCase().equalsIgnoreCase("myself")) {
            alertNormalContainer.setVisibility(View.GONE);
            alertEmergencyContainer.setVisibility(View.VISIBLE);

            // In this layout the button labels come from the layout itself; no button text is read
            // from the listener.
            RelativeLayout btnAlertMyself           = v.findViewById (R.id.rl_alert_myself_button);
            RelativeLayout btnAlertSomeonElse       = v.findViewById (R.id.rl_alert_someone_else_button);

            // onclick
            btnAlertMyself.setOnClickListener(view -> {
                // The neutral setting is read at click time. True sends the tap to onDialogNeutral
                // instead of onDialogPositive, the same rule the normal positive button uses.
                if (alertDialogListener.onDialogSetNeutral(this)){
                    // Only 1 button
                    alertDialogListener.onDialogNeutral(this);
                }else {
                    // Positive
                    alertDialogListener.onDialogPositive(AlertDialogFragment.this);
                }
            });
            // This button always goes to onDialogNegative, even when the neutral setting is true.
            btnAlertSomeonElse.setOnClickListener(view -> alertDialogListener.onDialogNegative(AlertDialogFragment.this));

        }else {
            //==================================
            // Else the alert necessary for non emergency activation
            //==================================
            alertNormalContainer.setVisibility(View.VISIBLE);
            alertEmergencyContainer.setVisibility(View.GONE);

            // Positive button
            TextView tvAlertPositive = v.findViewById(R.id.tv_alert_positive);
            ImageView btnAlertPositive= v.findViewById (R.id.iv_alert_positive_button);
            tvAlertPositive.setText(alertDialogListener.onDialogPositiveButtonSet(this).toUpperCase());

            // onclick
            btnAlertPositive.setOnClickListener(view -> {
                if (alertDialogListener.onDialogSetNeutral(this)){
                    // Only 1 button
                    alertDialogListener.onDialogNeutral(this);
                }else {
                    // Positive
                    alertDialogListener.onDialogPositive(AlertDialogFragment.this);
                }
            });

            // Negative button
            RelativeLayout  rlAlertNegative     = v.findViewById(R.id.rl_alert_negative_button);
            TextView        tvAlertNegative     = v.findViewById(R.id.tv_alert_negative);
            ImageView       btnAlertNegative    = v.findViewById(R.id.iv_alert_negative_button);

            // In neutral mode the negative button is hidden and onDialogNegativeButtonSet is never
            // called, so the listener may return null for it then.
            if (alertDialogListener.onDialogSetNeutral(this)){
                rlAlertNegative.setVisibility(View.GONE);
            }else {
                rlAlertNegative.setVisibility(View.VISIBLE);
                // Outside neutral mode the negative text is upper-cased and so must not be null.
                tvAlertNegative.setText(alertDialogListener.onDialogNegativeButtonSet(this).toUpperCase());

                // onclick negative button
                btnAlertNegative.setOnClickListener(view -> alertDialogListener.onDialogNegative(this));
            }
        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        Context context = getContext();
        // Falls back to SOS.getContext() when the fragment has no context yet.
        if (context == null) context = SOS.getContext();

        // Create the Alert dialog
        Dialog dialog = new Dialog(context, getTheme()){
            // Replaces the default back handling: a back press only notifies the listener and
            // never closes the dialog itself, so the listener must dismiss it if that is wanted.
            @Override
            public void onBackPressed() {
                alertDialogListener.onDialogBackButton(AlertDialogFragment.this);
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both settings off, neither the back key nor a touch outside closes the dialog; it
        // goes away only when code dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(alertDialogListener.onDialogCancel(AlertDialogFragment.this));
        dialog.setOnDismissListener(alertDialogListener.onDialogDismiss(AlertDialogFragment.this));
        return dialog;
    }

    // DialogFragment makes itself the dialog's cancel and dismiss listener once the dialog is
    // created, so the listener's own callbacks are handed on from here.
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The base class runs first, then the listener's handler. A null returned by
        // onDialogCancel means there is nothing extra to call.
        super.onCancel(dialog);
        DialogInterface.OnCancelListener onCancel = alertDialogListener.onDialogCancel(this);
        if (onCancel != null) onCancel.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Logger.d(TAG, "onDismiss");
        super.onDismiss(dialog);
        // As with cancel, a null listener handler is skipped after the base class has handled the
        // dismiss.
        DialogInterface.OnDismissListener onDismiss = alertDialogListener.onDialogDismiss(this);
        if (onDismiss != null) onDismiss.onDismiss(dialog);
    }

    /*
     * Override onAttach to make sure that the container activity has implemented the callback
     * interface. If not, it throws an exception.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The lookup runs only while no listener is set, so a listener found on an earlier
            // attach is kept.
            if (alertDialogListener == null) {
                // A dialog the fragment manager recreates gets its flag back from the arguments.
                if (getArguments() != null) hasParentFragment = getArguments().getBoolean("hasParentFragment");
                // With the flag true, the parent fragment must implement the interface; otherwise
                // the cast fails and the handler below rethrows it with a hint.
                if (hasParentFragment) alertDialogListener = (AlertDialogListener) getParentFragment();
                else alertDialogListener = (AlertDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement AlertDialogListener. If its parent is a fragment, setParentFragment to true!");
        }
    }

    /**
     * An inner, non-static class, so each Settings needs an enclosing AlertDialogFragment. Its six
     * values match the listener's text and mode callbacks, and the constructor assigns all of
     * them.
     */
    public class Settings{
        boolean isNeural    = true;
        boolean isNegative  = false;
        public String message = "";
        public String title = "";
        public String positiveButton = "";
        public String negativeButton = "";

        public Settings(boolean isNeural, boolean isNegative, String message, String title, String positiveButton, String negativeButton){
            this.isNeural = isNeural;
            this.isNegative = isNegative;
            this.message = message;
            this.title = title;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }
    }

    // Define AlertDialog interface with callback methods that must be overridden for each instance of this dialog
    public interface AlertDialogListener{
        void                    onDialogPositive(DialogFragment dialogFragment);
        void                    onDialogNegative(DialogFragment dialogFragment);
        void                    onDialogNeutral(DialogFragment dialogFragment);
        void                    onDialogBackButton(DialogFragment dialogFragment);
        String                  onDialogTitleSet(DialogFragment dialogFragment);
        String                  onDialogMessageSet(DialogFragment dialogFragment);
        String                  onDialogPositiveButtonSet(DialogFragment dialogFragment);
        String                  onDialogNegativeButtonSet(DialogFragment dialogFragment);
        /**
         * True gives single-button mode: the negative button is hidden, and the positive or myself
         * button calls onDialogNeutral.
         */
        boolean                 onDialogSetNeutral(DialogFragment dialogFragment);
        boolean                 onDialogSetBad(DialogFragment dialogFragment);
        /**
         * May return null; onCancel and onDismiss then skip the extra handler.
         */
        DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialogFragment);
        DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialogFragment);
    }

    /**
     * Replaces the arguments with a new Bundle that holds only this flag, so arguments set earlier
     * are lost. Call it before the fragment is added, because Android refuses setArguments once a
     * fragment is added and its state is saved.
     */
    public void setParentFragment(boolean hasParentFragment){
        this.hasParentFragment = hasParentFragment;
        Bundle arguments = new Bundle();
        arguments.putBoolean("hasParentFragment", hasParentFragment);
        setArguments(arguments);
    }
}
