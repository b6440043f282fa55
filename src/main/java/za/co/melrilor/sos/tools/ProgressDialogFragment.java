/*
 * Shows a title-less dialog that displays one of three sections of a single layout: an animated
 * loading indicator, or a panel for "myself" or "someone else". The section is chosen from
 * dialogType when the view is created, and the cancellable flag is read when the dialog is
 * created, so both setters must be called before showing. newLoadingDialog preconfigures a
 * non-cancellable loading dialog. show(FragmentManager) fills in a missing type and reuses it as
 * the fragment tag, and the show that takes a tag records the display time.
 */
package za.co.melrilor.sos.tools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Timer;
import java.util.TimerTask;

import za.co.melrilor.sos.R;

public class ProgressDialogFragment extends DialogFragment {
    final String TAG = "ProgressDialogFragment";

    /**
     * Any type other than "myself" or "someone else" (compared ignoring case) selects the loading
     * section; this is the value newLoadingDialog and show use for that case.
     */
    public final static String DIALOG_TYPE_LOADING = "LOADING";
    /**
     * Read only in onCreateDialog, so changing it after the dialog has been created has no effect
     * on that dialog.
     */
    boolean cancellable = false;
    boolean hasParentFragment = false;
    /**
     * Stays 0 until show runs, unless set through setTimeShown. It holds the wall-clock millis at
     * the moment show is called, not when the dialog appears, since the transaction commit is
     * asynchronous.
     */
    long timeShown;


    RelativeLayout dialogLoading;
    RelativeLayout dialogMyself;
    RelativeLayout dialogSomeoneElse;

    String dialogType;

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    public ProgressDialogFragment() {
        cancellable = false;
        hasParentFragment = false;
    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public static ProgressDialogFragment newLoadingDialog() {
        ProgressDialogFragment f = newInstance();
        f.setDialogType(DIALOG_TYPE_LOADING);
        f.setCancellable(false);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, null);

        dialogLoading = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        dialogMyself = (RelativeLayout) rootView.findViewById(R.id.rl_myself);
        dialogSomeoneElse = (RelativeLayout) rootView.findViewById(R.id.rl_someone_else);

        // Exactly one of the three sections is made visible. With a null type nothing is toggled,
        // so the layout's own visibility settings stand and only an error is logged.
        if(dialogType != null) {
            if (dialogType.equalsIgnoreCase("myself")) {
                dialogLoading.setVisibility(View.GONE);
                dialogMyself.setVisibility(View.VISIBLE);
                dialogSomeoneElse.setVisibility(View.GONE);
            } else if (dialogType.equalsIgnoreCase("someone else")) {
                dialogLoading.setVisibility(View.GONE);
                dialogMyself.setVisibility(View.GONE);
                dialogSomeoneElse.setVisibility(View.VISIBLE);
            } else {
                dialogLoading.setVisibility(View.VISIBLE);
                dialogMyself.setVisibility(View.GONE);
                dialogSomeoneElse.setVisibility(View.GONE);
                ImageView image1 = (ImageView) rootView.findViewById(R.id.iv_loading);
                image1.setBackgroundResource(R.drawable.xml_animation_progress_dialog);
                AnimationLoop animationLoop = new AnimationLoop(image1);
                // The animation is started from a timer 100 ms later rather than at once, so the
                // view exists before start is called; run() executes on the timer thread and
                // posts the start to the main thread.
                Timer t = new Timer(false);
                t.schedule(animationLoop, 100);
            }
        } else {
            Logger.e(TAG, "Dialog Type is NULL");
        }



        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.d(TAG, "onDismiss");
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hide the dialog title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set in-/cancelable
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);

        return dialog;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void show(FragmentManager fragmentManager) {
        // An unset or empty type falls back to loading, and the type doubles as the fragment tag,
        // e.g. "LOADING".
        if (TextUtils.isEmpty(dialogType)) {
            dialogType = DIALOG_TYPE_LOADING;
        }
        this.show(fragmentManager, dialogType);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction;

        // Set the time when this fragment was shown
        timeShown = System.currentTimeMillis();

        // commit throws IllegalStateException once the host has saved its state. That case is
        // logged and the dialog is not added, while timeShown has already been updated.
        try {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);

            fragmentTransaction.commit();
        } catch (IllegalStateException exception) {
            Logger.d("ABSDIALOGFRAG", "Exception", exception);
        }
    }

    public long getTimeShown() {
        return timeShown;
    }

    public void setTimeShown(long timeShown) {
        this.timeShown = timeShown;
    }

    /**
     * Runs once on the timer thread. The cast requires the image background set in onCreateView to
     * be an AnimationDrawable.
     */
    class AnimationLoop extends TimerTask {
        ImageView img1;

        AnimationLoop(ImageView im) {
            img1 = im;
        }

        @Override
        public void run() {
            AnimationDrawable frameAnimation = (AnimationDrawable) img1
                    .getBackground();
            // Start the animation ( looped playback by default) on the thread that owns the view.
            img1.post(frameAnimation::start);
        }
    }
}
