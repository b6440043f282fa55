/*
 * Keeps the signed-in user's id, access token and mobile number in one shared instance, caching
 * each in memory and persisting it to the private preferences file named by MAC. Getters reload
 * from the file while the cached value is unset, and setters write both. Sign-out ends the
 * Facebook login session, clears two other stores and this file, then drops the instance so the
 * next getInstance call starts with empty fields.
 */
package za.co.melrilor.sos.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.login.LoginManager;

import za.co.melrilor.sos.constants.Constants;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class Globals {
    private static final String TAG = Globals.class.getSimpleName();

    private static final String MAC = "20131204";

    /**
     * Created eagerly, but clearAll sets it to null, so getInstance recreates it on demand.
     */
    private static Globals instance = new Globals();

    public static Globals getInstance() {
        if(instance == null) {
            instance = new Globals();
        }

        return instance;
    }

    private long userId = 0;
    private String accessToken = "";
    private String mobileNumber = "";

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(MAC, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPrefs(context).edit();
    }

    public static void clearAll(Context context) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(MAC, Context.MODE_PRIVATE).edit();
            // commit writes synchronously, so the file is already empty when the instance is
            // dropped.
            edit.clear().commit();
        }catch(Exception e) {
            Logger.e(TAG, "clearAll", e);
        }
        instance = null;
    }

    public long getUserId(Context context) {
        // A value <= 0 counts as unset; when no id is stored, Constants.GUEST_USER_ID is returned
        // and cached.
        if (userId <= 0) {
            userId = getSharedPrefs(context).getLong("USER_ID", Constants.GUEST_USER_ID);
        }
        return userId;
    }

    public void setUserId(Context context, long userId) {
        this.userId = userId;
        getEditor(context).putLong("USER_ID", userId).apply();
    }

    public String getAccessToken(Context context) {
        if (TextUtils.isEmpty(accessToken)) {
            // When no token is stored, the fallback literal is returned and cached like a real
            // token.
            accessToken = getSharedPrefs(context).getString("ACCESS_TOKEN", "ACCESS_TOKEN_PLACEHOLDER");
        }
        return accessToken;
    }

    public void setAccessToken(Context context, String accessToken) {
        this.accessToken = accessToken;
        getEditor(context).putString("ACCESS_TOKEN", accessToken).apply();
    }

    public String getMobileNumber(Context context) {
        if (TextUtils.isEmpty(mobileNumber)) {
            mobileNumber = getSharedPrefs(context).getString("USER_MOBILE_NUMBER", "");
        }
        return mobileNumber;
    }

    public void setMobileNumber(Context context, String mobileNumber) {
        this.mobileNumber = mobileNumber;
        getEditor(context).putString("USER_MOBILE_NUMBER", mobileNumber).apply();
    }

    /**
     * Reads the platform's ANDROID_ID setting on every call; nothing is cached.
     */
    public String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void signOut(Context context) {
        Logger.d(TAG, "signOut");
        LoginManager.getInstance().logOut();
        SignInStore.clearAll(context);
        SharedPrefsManager.clearAll(context);
        // Runs last because it nulls the instance after the other stores are cleared.
        clearAll(context);
    }

}
