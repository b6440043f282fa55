/*
 * Sends analytics events to Flurry and Firebase Analytics, and sets the user id on those two and
 * on Crashlytics, through one shared instance. logRawEvent is the common path: it turns a
 * parameter map into a Flurry string map and a Firebase Bundle. The typed logEvent first sends a
 * standard Firebase event chosen by event type, then, if given a name, a custom event through
 * logRawEvent. Every logging method catches its exceptions and writes them to Logger, so a failing
 * analytics call never reaches its caller. Sign-up and login are recorded only on success.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    /**
     * Chooses the standard event in the typed logEvent: 1 gives SELECT_CONTENT, 2 gives VIEW_ITEM,
     * 3 gives VIEW_ITEM_LIST. Any other value sends no standard event.
     */
    public static final int     EVENT_TYPE_CLICK                = 1;
    public static final int     EVENT_TYPE_VIEW                 = 2;
    public static final int     EVENT_TYPE_LIST                 = 3;

    /**
     * Mapped to the content-type names "SOS", "FNM" and "JOURNEY"; any other value sends an empty
     * content type.
     */
    public static final int     CONTENT_TYPE_EMERGENCY          = 1;
    public static final int     CONTENT_TYPE_FNM                = 2;
    public static final int     CONTENT_TYPE_JOURNEY            = 3;

    /**
     * Created when the class loads; getInstance hands out this same object.
     */
    private static AnalyticsHelper instance = new AnalyticsHelper();

    public static AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    /**
     * Applies one id to all three services. Unlike the logging methods it has no try/catch, so an
     * exception from any of them reaches the caller.
     */
    public void setUserID(Context context, String userID){
        // Set Flurry id
        FlurryAgent.setUserId(userID);

        // Set Google Firebase id
        FirebaseAnalytics.getInstance(context).setUserId(userID);

        // Set Google Crashlytics id
        FirebaseCrashlytics.getInstance().setUserId(userID);
    }

    public void logEvent(Context context, String eventName, Map<String, String> parameters){
        try {
            // Wrapping the map in an unmodifiable view lets a String-valued map pass as
            // Map<String, Object>. A null map throws here, and the exception is caught and logged.
            logRawEvent(context, eventName, Collections.unmodifiableMap(parameters));
        }catch (Exception e){
            Logger.e(TAG, "Exception mapping analytics parameters: " + e);
        }
    }

    /**
     * A null map fails in the loop after the debug log line, and the failure is caught and logged.
     * Values that are neither String nor Number, including null values, are dropped without
     * notice.
     */
    public void logRawEvent(Context context, String eventName, Map<String, Object> parameters){
        try {
            Logger.d(TAG, "Log event: " + eventName + " parameters: " + parameters);
            Map<String, String> flurryParams = new HashMap<>();
            Bundle stageParams = new Bundle();

            for (Map.Entry<String, Object> entry : parameters.entrySet()){
                if (entry.getValue() instanceof String) {
                    // Flurry
                    flurryParams.put(entry.getKey(), (String) entry.getValue());

                    // Google Firebase
                    stageParams.putString(entry.getKey(), (String) entry.getValue());

                }else if (entry.getValue() instanceof Number ){
                    // Flurry
                    flurryParams.put(entry.getKey(), String.valueOf(entry.getValue()));

                    // Google Firebase
                    stageParams.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Both services receive the same event name and the same key set.
            FlurryAgent.logEvent(eventName, flurryParams);
            FirebaseAnalytics.getInstance(context).logEvent(eventName, stageParams);
        }catch (Exception e){
            Logger.e(TAG, "logRawEvent: " + e);
        }
    }

    /**
     * Fills empty fields with defaults before sending: id "-1", category "unknown", name "none". A
     * name longer than 36 characters is cut to its first 36; a 40-character name loses its last 4.
     */
    public void logEvent(Context context, int eventType, int contentType, String contentID, String contentName, Number contentDepth, String categoryName, String eventName, Map<String, Object> parameters){
        try {
            if (TextUtils.isEmpty(contentID)) contentID            = "-1";
            if (TextUtils.isEmpty(categoryName)) categoryName      = "unknown";
            if (TextUtils.isEmpty(contentName)) contentName        = "none";
            // The defaults above make contentName non-null, so its length can be read safely.
            if (contentName.length() > 36) contentName             = contentName.substring(0, 36);

            // Get the content type name
            String contentTypeName = "";
            switch (contentType){
                case CONTENT_TYPE_EMERGENCY:
                    contentTypeName = "SOS";
                    break;

                case CONTENT_TYPE_FNM:
                    contentTypeName = "FNM";
                    break;

                case CONTENT_TYPE_JOURNEY:
                    contentTypeName = "JOURNEY";
                    break;
            }

            // Data to log
            Bundle stageParams = new Bundle();

            // Log event for analytics
            switch (eventType){
                case EVENT_TYPE_CLICK:
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_ID, contentID);
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
                    stageParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentTypeName);
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categoryName);
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, stageParams);
                    break;

                case EVENT_TYPE_VIEW:
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_ID, contentID);
                    // Only view events carry the depth. A null contentDepth is sent as the text
                    // "null".
                    stageParams.putString("item_location_id", String.valueOf(contentDepth));
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
                    stageParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentTypeName);
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categoryName);
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, stageParams);
                    break;

                // List events send only the category; the id, name and content type are dropped.
                case EVENT_TYPE_LIST:
                    stageParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categoryName);
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, stageParams);
                    break;
            }

            // Log more detailed event interaction
            if (!TextUtils.isEmpty(eventName)) logRawEvent(context, eventName, parameters);
        }catch (Exception e){
            Logger.e(TAG, "logEvent: " + e);
        }
    }

    /**
     * A missing method is logged as an error and nothing is sent. A failed sign-up sends nothing
     * and logs nothing.
     */
    public void logSignUp(Context context, String method, boolean isSuccess){
        try {
            if (TextUtils.isEmpty(method)) {
                Logger.e(TAG, "logSignUp requires a method.");
                return;
            }

            if (isSuccess){
                Bundle stageParams = new Bundle();
                stageParams.putString("sign_up_method", method);
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SIGN_UP, stageParams);
            }
        } catch (Exception e){
            Logger.e(TAG, "logSignUp: " + e);
        }
    }

    public void logLogin(Context context, String method, boolean isSuccess){
        try {
            if (TextUtils.isEmpty(method)) {
                Logger.e(TAG, "logLogin requires a method.");
                return;
            }

            if (isSuccess){
                Bundle stageParams = new Bundle();
                // The login method is stored under the same "sign_up_method" key that logSignUp
                // uses.
                stageParams.putString("sign_up_method", method);
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.LOGIN, stageParams);
            }
        } catch (Exception e){
            Logger.e(TAG, "logLogin: " + e);
        }
    }
}
