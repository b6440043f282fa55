/*
 * Central place for runtime permission checks: a singleton holding the list of dangerous
 * permissions the app asks for, plus static helpers used around permission requests.
 * getPermissionsNeeded walks that list against the app context and returns the entries not yet
 * granted, in list order, each with a user-readable label. The static helpers check groups of
 * permissions, inspect request results and rationale flags, and skip permissions whose minimum API
 * level in MIN_SDK_PERMISSIONS is above the running device. The target SDK version is read once
 * from the package manager and cached.
 */
package za.co.melrilor.sos.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import za.co.melrilor.sos.SOS;

public class PermissionManager {

    // List of permission request codes
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    public static final int REQUEST_CODE_READ_CONTACTS_PERMISSION = 2;
    public static final int REQUEST_CODE_STORAGE_PERMISSIONS = 4;
    public static final int REQUEST_CODE_PHONE_PERMISSIONS = 5;
    public static final int REQUEST_CODE_LOCATION_PERMISSIONS = 6;
    public static final int REQUEST_CODE_CAMERA_PERMISSIONS = 7;


    /**
     * Maps a permission name to the lowest API level where it exists; names absent from the map
     * are assumed to exist everywhere.
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

    private static PermissionManager ourInstance = new PermissionManager();

    public static PermissionManager getInstance() {
        return ourInstance;
    }

    /**
     * Holds seven entries, or eight on Android 10 (Q) and later, where background location is
     * added; the capacity of 5 only sizes the first allocation. Both storage permissions share the
     * label "Access Storage", so the needed list can show that label twice.
     */
    private ArrayList<DangerousPermission> DangerousPermissionsList = new ArrayList<>(5);

    private PermissionManager() {
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.CALL_PHONE, "Make Calls"));
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "Access Storage"));
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, "Network Location"));
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, "GPS Location"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, "Location while in the background"));
        }
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.READ_PHONE_STATE, "Phone State"));
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, "Access Storage"));
        DangerousPermissionsList.add(new DangerousPermission(android.Manifest.permission.PROCESS_OUTGOING_CALLS, "Detect Outgoing Calls"));
    }

    static {
        MIN_SDK_PERMISSIONS = new SimpleArrayMap<>();
        MIN_SDK_PERMISSIONS.put("android.permission.CALL_PHONE", 1);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", 4);
        MIN_SDK_PERMISSIONS.put("android.permission.ACCESS_COARSE_LOCATION", 1);
        MIN_SDK_PERMISSIONS.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MIN_SDK_PERMISSIONS.put(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, 1);
        }
        MIN_SDK_PERMISSIONS.put(android.Manifest.permission.READ_PHONE_STATE, 1);
        MIN_SDK_PERMISSIONS.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 4);
        MIN_SDK_PERMISSIONS.put(android.Manifest.permission.CAMERA, 4);
    }


    /**
     * A non-static inner class, so each instance keeps a reference to the PermissionManager that
     * created it and needs one to be constructed.
     */
    public class DangerousPermission {
        public String PermissionName;
        public String CommonName;

        public DangerousPermission(String permissionName, String commonName) {
            this.PermissionName = permissionName;
            this.CommonName = commonName;
        }
    }

    /**
     * Checks all given permissions have been granted.
     *
     * @param grantResults results
     * @return returns true if all permissions have been granted.
     */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array counts as not granted, unlike hasSelfPermissions, where no names
        // means true.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // One denial is enough: results {0, -1} return false, since PERMISSION_GRANTED is 0.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    private static boolean permissionExists(String permission) {
        Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
        //noinspection RedundantIfStatement
        if (null == minVersion || Build.VERSION.SDK_INT >= minVersion) {
            return true;
        }
        return false;
    }

    /**
     * Checks all given names of permissions.
     *
     * @param context     Context.
     * @param permissions permissions.
     * @return returns true if all permissions have been granted.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // Permissions that do not exist on this API level are skipped rather than failing the
        // check, and an empty argument list returns true.
        for (String permission : permissions) {
            if (PermissionManager.permissionExists(permission)) {
                if (!PermissionManager.hasSelfPermission(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hasSelfPermission(Context context, String permission) {
        try {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException t) {
            return false;
        }
    }

    /**
     * Checks all given names of permission.
     *
     * @param activity    Activity.
     * @param permissions permissions.
     * @return returns true if a rationale should be shown for any of the permissions.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        // Returns on the first permission that needs a rationale; an empty list gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 marks a value not read yet; volatile makes a value cached on one thread visible to the
     * others.
     */
    private static volatile int targetSdkVersion = -1;

    public static int getTargetSdkVersion(Context context) {
        if (targetSdkVersion != -1) {
            return targetSdkVersion;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return targetSdkVersion;
    }

    public List<DangerousPermission> getPermissionsNeeded() {
        List<DangerousPermission> permissionsNeeded = new ArrayList<>();

        for (DangerousPermission dangerousPermission : DangerousPermissionsList) {
            // Uses the application context from SOS and checks every entry, ignoring
            // MIN_SDK_PERMISSIONS; a fresh list is built on each call.
            int hasPermission = ActivityCompat.checkSelfPermission(SOS.getContext(), dangerousPermission.PermissionName);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(dangerousPermission);
            }
        }

        return permissionsNeeded;
    }

    /**
     * Checks if app has permission
     *
     * @param permission permission to be granted
     * @return returns true if permission has been granted.
     */
    public boolean hasPermission(String permission) {
        // Unlike the private hasSelfPermission, this does not catch a RuntimeException from the
        // check.
        int hasPermission = ActivityCompat.checkSelfPermission(SOS.getContext(), permission);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }
}
