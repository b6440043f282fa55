package za.co.melrilor.sos.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks which activities are visible, and tells listeners when the app as a whole comes into or
 * leaves the foreground. Activities report themselves in onStart and onStop; as the next screen
 * starts before the previous one stops, moving between screens keeps the app in the foreground.
 */
public class AppForegroundStateManager {

    private static final String TAG = "AppForegroundStateMgr";

    public interface OnAppForegroundStateChangeListener {
        void onAppForegroundStateChange(AppForegroundState newState);
    }

    public enum AppForegroundState {
        IN_FOREGROUND,
        NOT_IN_FOREGROUND
    }

    /**
     * Nothing is synchronised. All calls are expected on the main thread, where activity lifecycle
     * callbacks run.
     */
    private static AppForegroundStateManager ourInstance = new AppForegroundStateManager();

    /**
     * A set, so an activity reported twice (SettingsActivity.onStop and then BaseActivity.onStop)
     * is counted once.
     */
    private final Set<Activity> visibleActivities = new HashSet<>();
    private final List<OnAppForegroundStateChangeListener> listeners = new ArrayList<>();
    /**
     * Starting as NOT_IN_FOREGROUND makes the first visible activity send IN_FOREGROUND to the
     * listeners.
     */
    private AppForegroundState appForegroundState = AppForegroundState.NOT_IN_FOREGROUND;

    public static AppForegroundStateManager getInstance() {
        return ourInstance;
    }

    private AppForegroundStateManager() { }

    public void addListener(OnAppForegroundStateChangeListener listener) {
        // A list, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public void onActivityVisible(Activity activity) {
        visibleActivities.add(activity);
        determineAppForegroundState();
    }

    public void onActivityNotVisible(Activity activity) {
        // Removing an activity that is not in the set changes nothing, and no listener is told.
        visibleActivities.remove(activity);
        determineAppForegroundState();
    }

    public boolean isAppInForeground() {
        return appForegroundState == AppForegroundState.IN_FOREGROUND;
    }

    private void determineAppForegroundState() {
        AppForegroundState newState = visibleActivities.isEmpty()
                ? AppForegroundState.NOT_IN_FOREGROUND : AppForegroundState.IN_FOREGROUND;
        // Listeners hear only real changes. Moving between screens, where the set never empties,
        // sends nothing.
        if (newState != appForegroundState) {
            appForegroundState = newState;
            Logger.d(TAG, "App is now " + newState);
            for (OnAppForegroundStateChangeListener listener : listeners) {
                // Listeners are called synchronously in the order they were added. Adding a
                // listener from inside this callback would break the iteration.
                listener.onAppForegroundStateChange(newState);
            }
        }
    }
}
