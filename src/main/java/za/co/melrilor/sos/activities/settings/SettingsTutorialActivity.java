/*
 * Tutorial screen: a ViewPager of six fixed pages, each built from one tutorial fragment, with a
 * dot indicator and a skip action. Opening it clears the first-time flag in SharedPrefsManager.
 * Back finishes with RESULT_CANCELED and skip with RESULT_OK, so the caller can tell the two exits
 * apart. Each time the adapter builds a page, it scrolls the static scrollView of every tutorial
 * fragment class that has one back to the top.
 */
package za.co.melrilor.sos.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.BaseActivity;
import za.co.melrilor.sos.frag.TutorialAutomaticTriggersFragment;
import za.co.melrilor.sos.frag.TutorialEmergencyFragment;
import za.co.melrilor.sos.frag.TutorialFeaturesUnderSettingsFragment;
import za.co.melrilor.sos.frag.TutorialFindNearMeFragment;
import za.co.melrilor.sos.frag.TutorialJourneyFragment;
import za.co.melrilor.sos.frag.TutorialTestingMySOSFragment;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.ui.TextViewPlus;

public class SettingsTutorialActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "SettingsTutorialActivity";

	private ViewPager pager;
	/**
	 * Static, so it holds the skip view of the most recently created instance until another
	 * onCreate replaces it.
	 */
	public static TextViewPlus buttonSkip;
	/**
	 * Static and shared by every instance of this activity.
	 */
	private static SharedPrefsManager prefsMan = new SharedPrefsManager();

	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		try {
			// The adapter is detached before super.onDestroy; any exception is logged and teardown
			// continues.
			if (pager != null) {
				pager.setAdapter(null);
			}
		} catch (Exception e) {
			Logger.e(TAG, "Pager adapter clearance error: " + e.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * Every case, including default, only logs the level; nothing is released here.
	 */
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	    switch (level) {
	        case TRIM_MEMORY_RUNNING_MODERATE:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        case TRIM_MEMORY_RUNNING_LOW:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        case TRIM_MEMORY_RUNNING_CRITICAL:
	        	Logger.d(TAG, "onTrimMemory: level = " + level);
	        	
	        	break;

	        case TRIM_MEMORY_UI_HIDDEN:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        case TRIM_MEMORY_BACKGROUND:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        case TRIM_MEMORY_MODERATE:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        case TRIM_MEMORY_COMPLETE:
	            Logger.d(TAG, "onTrimMemory: level = " + level);
	            break;

	        default:
	        	Logger.d(TAG, "onTrimMemory: level = " + level);
	        break;
	    }
	}

    public void onLowMemory() 
    {        
        super.onLowMemory();
        // Logged at error level, unlike the trim levels above.
        Logger.e(TAG, "onLowMemory");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Allows the user to scroll through tutorial fragments. The purpose of this is a quick explanation what the app is for, and
        // where the user can enter customizable data.

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tutorial);

		// Runs on every creation, before any page is seen, so the flag is cleared even if the user
		// backs out or skips at once.
		prefsMan.setFirstTime(this, false);

		pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator follows the pager's position and page count.
		titleIndicator.setViewPager(pager);
		buttonSkip = (TextViewPlus) findViewById(R.id.tv_action_skip);
		buttonSkip.setOnClickListener(this);
	}

    @Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.tv_action_skip) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class MyPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Holds the page built most recently; it is overwritten on every getItem call.
		 */
		private Fragment fragment;
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			
			// getCount returns 6, so the pager asks only for positions 0 to 5; any other position
			// falls to default and gets the first page again.
			switch (pos) {
			case 0:
				fragment = TutorialAutomaticTriggersFragment.newInstance(getResources().getString(R.string.tutorial_title_automatic_triggers));
				scrollAllToTop();
				return fragment;
			case 1:
				fragment = TutorialEmergencyFragment.newInstance(getResources().getString(R.string.tutorial_title_emergency));
				scrollAllToTop();
				return fragment;
			case 2:
				fragment = TutorialTestingMySOSFragment.newInstance(getResources().getString(R.string.tutorial_title_testing_mysos));
				scrollAllToTop();
				return fragment;
			case 3:
				fragment = TutorialFindNearMeFragment.newInstance(getResources().getString(R.string.tutorial_title_fnm));
				scrollAllToTop();
				return fragment;
            case 4:
                fragment = TutorialJourneyFragment.newInstance(getResources().getString(R.string.tutorial_title_journey));
                scrollAllToTop();
                return fragment;
			case 5:
				fragment = TutorialFeaturesUnderSettingsFragment.newInstance(getResources().getString(R.string.tutorial_title_other_features));
				scrollAllToTop();
				return fragment;
			default:
				fragment = TutorialAutomaticTriggersFragment.newInstance(getResources().getString(R.string.tutorial_title_automatic_triggers));
				scrollAllToTop();
				return fragment;
			}
		}
		
		/**
		 * Called on every getItem, so pages that already have a scroll view jump back to the top
		 * whenever the pager builds another page. Any class whose static scrollView is still null
		 * is skipped.
		 */
		private void scrollAllToTop()
		{
			if(TutorialAutomaticTriggersFragment.scrollView != null)
			 TutorialAutomaticTriggersFragment.scrollView.fullScroll(View.FOCUS_UP);
			
			if(TutorialEmergencyFragment.scrollView != null)
			 TutorialEmergencyFragment.scrollView.fullScroll(View.FOCUS_UP);
			
			if(TutorialTestingMySOSFragment.scrollView != null)
			 TutorialTestingMySOSFragment.scrollView.fullScroll(View.FOCUS_UP);
			
			if(TutorialFindNearMeFragment.scrollView != null)
			 TutorialFindNearMeFragment.scrollView.fullScroll(View.FOCUS_UP);

            if(TutorialJourneyFragment.scrollView != null)
             TutorialJourneyFragment.scrollView.fullScroll(View.FOCUS_UP);
			
			if(TutorialFeaturesUnderSettingsFragment.scrollView != null)
			 TutorialFeaturesUnderSettingsFragment.scrollView.fullScroll(View.FOCUS_UP);
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem; adding a page means adding a case there and raising
			// this count.
			return 6;
		}
	}
}
