/*
 * Shows three tutorial pages in a swipeable pager with a dot indicator, and clears the first-time
 * flag as soon as the screen is created. Both the back button and the Skip control go through
 * displayAlert, which shows a confirmation dialog tagged "DISMISS TUTORIAL CARDS". That dialog
 * takes its title, message and button labels from the listener methods here, which return static
 * fields filled in onCreate. A positive answer on that tag opens MainActivity and finishes this
 * screen. Because displayAlert is static and uses the static fragmentManager, it depends on
 * onCreate having run first.
 */
package za.co.melrilor.sos.activities.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.frag.TutorialAutomaticTriggersFragment;
import za.co.melrilor.sos.frag.TutorialMainFeaturesFragment;
import za.co.melrilor.sos.frag.TutorialSettingsFragment;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.ui.TextViewPlus;

/**
 * Displays the tutorial slides.
 */
public class RegisterTutorialActivity extends BaseActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener{

    static final String TAG = "RegisterTutorial";
    /**
     * The dialog text fields are static, so they are shared by every instance and hold whatever
     * the most recent onCreate stored; the dialog callbacks below only read them.
     */
    private static String title;
    private static String message;
    private static boolean oneButton;
    private static String positiveButton;
    private static String negativeButton;
    /**
     * Captured in onCreate so the static displayAlert can show a dialog; it stays null until then.
     */
    private static FragmentManager fragmentManager;


    private Context context;
    private static SharedPrefsManager prefsMan=new SharedPrefsManager();

    @Override
    public void onBackPressed(){
        // Back does not leave directly; it asks for confirmation, and only a positive answer
        // closes the tutorial.
        displayAlert();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Window features have to be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        context=this;
        // The first-time flag is cleared on entry, so a user who leaves the tutorial by any route
        // is not sent through it again.
        prefsMan.setFirstTime(this,false);

        // Set before the Skip listener is attached, so any displayAlert triggered from this screen
        // has a manager to show the dialog on.
        fragmentManager=getSupportFragmentManager();
        title = getResources().getString(R.string.dialog_title_dismiss_tutorial);
        message = getResources().getString(R.string.dialog_message_dismiss_tutorial);
        // False here makes onDialogSetNeutral return false, so the dialog is not asked for the
        // single neutral button and uses the positive and negative labels below.
        oneButton = false;
        positiveButton = getResources().getString(R.string.action_ok);
        negativeButton = getResources().getString(R.string.action_cancel);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator is bound to the pager so its dots follow the three adapter pages.
        circlePageIndicator.setViewPager(viewPager);

        //capture click on "Skip"
        ((TextViewPlus)findViewById(R.id.tv_action_skip)).setOnClickListener(this);

    }


    @Override
     public void onClick(View view){
        // Only the Skip view registers this listener; other ids fall through with no action.
        switch (view.getId()) {
            case R.id.tv_action_skip:
                displayAlert();
                break;
            default:
                break;
        }
    }

    /**
     * handles the positive choice made in AlertDialog
     */
    @Override
    public void onDialogPositive(DialogFragment dialog) {
        Logger.d(TAG, "Got positive from " + dialog.getTag());
        // Matched case-insensitively against the tag passed to show in displayAlert; other dialogs
        // are only dismissed.
        if (dialog.getTag().equalsIgnoreCase("DISMISS TUTORIAL CARDS")) {
            new SharedPrefsManager().setFirstTime(context, false);

            Intent i = new Intent(context, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
            // removed instead of a second copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // Finishing removes the tutorial, so back from MainActivity does not return here.
            finish();
        }
        // Any exception from dismiss is logged and otherwise ignored, so the positive path still
        // completes.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    /**
     * handles the negative choice made in AlertDialog
     */
    @Override
    public void onDialogNegative(DialogFragment dialog) {
        Logger.d(TAG, "Got negative from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }

    /**
     * handles the neutral choice made in AlertDialog
     */
    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        Logger.d(TAG, "Got neutral from " + dialog.getTag());
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Logger.d("Dismiss Dialog Error", "Pressed ok - " + e.toString());
        }
    }


    /**
     * Left empty, so this screen takes no extra action when the dialog reports its back button.
     */
    @Override
    public void onDialogBackButton(DialogFragment dialog) {

    }

    /**
     * set the neutral button as a single button, courtesy of AlertDialogFragment
     */
    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        return oneButton;
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        // Always false for this screen's confirmation dialog.
        return false;
    }

    /**
     * set the message contents of the dialog, courtesy of AlertDialogFragment
     */
    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }

    /**
     * set the onCancelListener, courtesy of AlertDialogFragment
     */
    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        // Returning null gives the dialog no cancel listener; the same holds for the dismiss
        // listener below.
        return null;
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;
    }

    /**
     * sets title, courtesy of AlertDialogFragment
     */
    @Override
    public String onDialogTitleSet(DialogFragment dialog) {
        return title;
    }

    /**
     * sets positive button label, courtesy of AlertDialogFragment
     */
    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog) {
        return positiveButton;
    }

    /**
     * sets negative button label, courtesy of AlertDialogFragment
     */
    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return negativeButton;
    }

    /**
     * displays Alert to confirm that the user wants to dismiss the tutorial sequence.
     */
    public static void displayAlert(){
        // A new dialog is built on every call, so each Skip or back press shows a fresh one.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setParentFragment(false);

        try {
            // This tag is the one onDialogPositive compares against; if show throws, the error is
            // logged and no dialog appears.
            alertDialogFragment.show(fragmentManager, "DISMISS TUTORIAL CARDS");
        } catch (Exception e) {
            Logger.e(TAG, "Could not display alert. DISMISS TUTORIAL CARDS" ,e);
        }
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the page most recently built by getItem and is overwritten on each call.
         */
        private Fragment fragment;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases 0 to 2 in getItem; any other position reaches the default
            // branch.
            return 3;
        }

        @Override
        public Fragment getItem(int pos){
            // Each position builds its fragment with a heading read from string resources; for
            // example position 1 yields the main features page with the main features title.
            switch(pos){

                case 0: /* AUTOMATIC TRIGGERS */
                {
                    String heading
                            = RegisterTutorialActivity.this.getResources().getString(R.string.tutorial_title_automatic_triggers);
                    fragment = TutorialAutomaticTriggersFragment.newInstance(heading);
                    // Every page build scrolls all three tutorial pages back to the top, not only
                    // the one being created.
                    scrollAllToTop();
                    break;
                }
                case 1: /* MAIN FEATURES */
                {
                    String heading
                            = RegisterTutorialActivity.this.getResources().getString(R.string.tutorial_title_main_features);
                    fragment = TutorialMainFeaturesFragment.newInstance(heading);
                    scrollAllToTop();
                    break;
                }
                case 2: /* SETTINGS */
                {
                    String heading
                            = RegisterTutorialActivity.this.getResources().getString(R.string.tutorial_title_settings);
                    fragment = TutorialSettingsFragment.newInstance(heading);
                    scrollAllToTop();
                    break;
                }
                // Positions outside 0 to 2 fall back to the automatic triggers page.
                default: /* AUTOMATIC TRIGGERS */
                {
                    String heading
                            = RegisterTutorialActivity.this.getResources().getString(R.string.tutorial_title_automatic_triggers);
                    fragment = TutorialAutomaticTriggersFragment.newInstance(heading);
                    scrollAllToTop();
                    break;
                }


            }
            return fragment;
        }
        /* scrolls every tutorial page back to the top */
        private void scrollAllToTop(){
            // Each static scrollView is checked for null first, because a page's view may not have
            // been created yet.
            if(TutorialAutomaticTriggersFragment.scrollView != null){
               TutorialAutomaticTriggersFragment.scrollView.fullScroll(View.FOCUS_UP);
            }

            if(TutorialMainFeaturesFragment.scrollView != null){
                TutorialMainFeaturesFragment.scrollView.fullScroll(View.FOCUS_UP);
            }
            if(TutorialSettingsFragment.scrollView != null){
                TutorialSettingsFragment.scrollView.fullScroll(View.FOCUS_UP);
            }
        }

    }
}
